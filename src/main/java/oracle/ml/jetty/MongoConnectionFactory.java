package oracle.ml.jetty;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;
import java.util.logging.Logger;

import oracle.ml.MongoAccessLog;
import oracle.ml.MongoConfiguration;
import oracle.ml.MongoServer;
import oracle.ml.jetty.db.DatabaseServicesManager;
import oracle.ml.jetty.db.ORDSDatabaseServicesManager;
import oracle.ml.jetty.db.StandaloneDatabaseServicesManager;
import oracle.ml.jetty.monitor.BackgroundMonitors;

import org.eclipse.jetty.io.AbstractConnection;
import org.eclipse.jetty.io.Connection;
import org.eclipse.jetty.io.EndPoint;
import org.eclipse.jetty.io.ssl.SslConnection;
import org.eclipse.jetty.io.ssl.SslHandshakeListener;
import org.eclipse.jetty.server.AbstractConnectionFactory;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.Attributes;
import org.eclipse.jetty.util.component.LifeCycle;
import org.eclipse.jetty.util.ssl.SslContextFactory;

/**
 * A factory for <code>MongoConnection</code>s.
 * Configured through {@link MongoConfiguration}.
 * New connections are either rejected as invalid (for example when the proxy protocol
 * attributes are not valid) or bound to a tenant; that is, they get (or create) the
 * <code>MongoSharedServices</code> instance that corresponds to the connection's host.
 * <br>
 * <b>Note on SSL/TLS</b>: with TLS enabled the end point passed to this factory is the
 * decrypted end point of an {@link SslConnection SslConnection}; the proxy protocol
 * attributes are read from the underlying encrypted end point.
 */
public class MongoConnectionFactory extends AbstractConnectionFactory
{
  /**
   * Names of the end point attributes; get() looks them up by the constant's name, so renaming a
   * constant changes the attribute key.
   */
  enum ConnectionAttribute {
    PP2_TYPE_AUTHORITY,
    PP2_PORT,
    AUTHORITY2,
    VALID;

    /**
     * Returns null when the end point has no attribute map or the attribute is unset; callers must
     * allow for null.
     */
    Object get(EndPoint endPoint) {
      if (endPoint instanceof Attributes.Mapped attributes) {
        return attributes.getAttribute(toString());
      } else {
        return null;
      }
    }
  };

  protected final static Logger LOG = Logger.getLogger(MongoConnectionFactory.class.getName());

  /** Protocol name as used by the {@link ServerConnector} */
  public static String PROTOCOL_NAME = "MONGO";

  private MongoTenants tenants;
  private ServerConnector connector;
  private MongoConfiguration configuration;
  private volatile MongoAsyncAccessLog accessLog;
  private final MongoShutdownHandler shutdown;

  /**
   * Connection that is closed as soon as it opens, so only the close reason and message reach the
   * access log.
   */
  private final class InvalidConnection extends AbstractConnection {
    private final MongoAccessLog.CloseReason reason;
    private final String message;

    private InvalidConnection(EndPoint endPoint, Executor executor, MongoAccessLog.CloseReason reason, String msg) {
      super(endPoint, executor);
      this.reason = reason;
      this.message = msg;
    }

    @Override
    public void onOpen() {
      close();
    }

    @Override
    public void onClose(Throwable cause) {
      // Refused as "not started": there is no access log yet.
      if (accessLog == null) {
        return;
      }
      EndPoint ep = getEndPoint();
      // With TLS the authority attributes live on the encrypted end point.
      if (ep instanceof SslConnection.SslEndPoint decrypted) {
        ep = decrypted.getSslConnection().getEndPoint();
      }
      accessLog.close((String) ConnectionAttribute.PP2_TYPE_AUTHORITY.get(ep),
              MongoConnection.getRemoteAddress(getEndPoint()),
              MongoConnection.getRemotePort(getEndPoint()),
              (String) ConnectionAttribute.AUTHORITY2.get(ep),
              reason, message);
    }

    public void onFillable() {
      // nothing read; close because invalid
      close();
    }
  }

  private String hostname = null;
  private BackgroundMonitors monitors = null;

  /**
   * Standalone setup: tenants come from the given local map and no TLS context factory is passed.
   */
  public MongoConnectionFactory(Properties configuration, Map<?,?> localTenants,
                                ServerConnector connector)
    throws Exception
  {
    this(configuration, new StandaloneDatabaseServicesManager(localTenants), connector, null);
  }

  public MongoConnectionFactory(Properties configuration,
                                DatabaseServicesManager dbServicesManager,
                                ServerConnector connector)
      throws Exception
  {
    this(configuration, dbServicesManager, connector, null);
  }

  public MongoConnectionFactory(Properties configuration,
          DatabaseServicesManager dbServicesManager,
          ServerConnector connector, SslContextFactory sslContextFactory)
          throws Exception {
    super(PROTOCOL_NAME);
    this.tenants =  new MongoTenants(this, dbServicesManager);
    this.configuration = new MongoConfiguration(configuration);
    this.connector = connector;
    this.shutdown = new MongoShutdownHandler(this);
    // Registered as a server bean so shutdown handling follows the server's life cycle.
    this.connector.getServer().addBean(shutdown);
    // Only the ORDS manager needs the parsed configuration before the first tenant is resolved.
    if (dbServicesManager instanceof ORDSDatabaseServicesManager ordsManager) {
      ordsManager.initConfig(this.configuration);
    }
    LOG.severe("ORAMLVERSION "+MongoConnectionFactory.class.getPackage().getImplementationVersion());
  }

  /** @return The server connector */
  public ServerConnector getServerConnector() { return connector; }

  /** @return The access log */
  public MongoAsyncAccessLog getAccessLog() { return accessLog; }

  public MongoTenants getTenants() { return tenants; }

  public MongoConfiguration getConfiguration() { return configuration; }

  /** @return The background monitors */
  public BackgroundMonitors getMonitors() { return monitors; }

  /** @return The shutdown handler of this connection factory */
  public MongoShutdownHandler getShutdown() { return shutdown; }

  /**
   * Set the hostname used as tenant for connections without TLS
   * @param value The hostname
   */
  public void setHostname(String value) { hostname = value; }

  /**
   * Initializes and starts the monitor threads for this connection factory
   */
  public void initializeMonitorThreads() {
    // The access log is created here and not in the constructor, so newConnection rejects every
    // connection until this has run.
    monitors = new BackgroundMonitors(this);
    accessLog = new MongoAsyncAccessLog();

    // If the connector is already running, the start event has passed and the listener would never
    // fire, so monitors start at once.
    if (connector.isStarted()) {
      monitors.start();
    } else {
      connector.addEventListener(new LifeCycle.Listener() {
        @Override
        public void lifeCycleStarted(LifeCycle event) {
          monitors.start();
        }
      });
    }
  }

  @Override
  public Connection newConnection(Connector con, EndPoint endPoint) {

    // Set only by initializeMonitorThreads; until then connections are closed with reason SEVERE.
    if (accessLog == null) {
      return new InvalidConnection(endPoint, con.getExecutor(), MongoAccessLog.CloseReason.SEVERE, "not started");
    }
    try {
      MongoConnection connection =
              new MongoConnection(con, endPoint, con.getExecutor(), this);
      if (!configuration.useSsl()) {
        // single immediate tenant
        connection.initTenant(tenants.getMongoTenant(hostname), hostname, -1);
        return connection;
      }
      // TLS
      SslConnection.SslEndPoint decryptedEndPoint = (SslConnection.SslEndPoint) endPoint; // nasty but true
      SslConnection sslCon = decryptedEndPoint.getSslConnection();
      EndPoint encryptedEndPoint = sslCon.getEndPoint();
      if (configuration.useSni()) {
        // With SNI the tenant is known only after the handshake, so the connection itself
        // initializes it as the handshake listener.
        sslCon.addHandshakeListener(connection); // defer tenant initialization
        return connection;
      }
      // Proxy protocol attributes live on the encrypted end point, not the decrypted one; a
      // missing VALID counts as invalid.
      Boolean valid = (Boolean) ConnectionAttribute.VALID.get(encryptedEndPoint);
      if (valid == null || !valid) {
        return new InvalidConnection(endPoint, con.getExecutor(), MongoAccessLog.CloseReason.INVALID, null);
      }
      final String host = (String) ConnectionAttribute.PP2_TYPE_AUTHORITY.get(encryptedEndPoint);
      // Unboxing throws if PP2_PORT is unset; that is caught below and gives a SEVERE invalid
      // connection.
      final int port = (int) ConnectionAttribute.PP2_PORT.get(encryptedEndPoint);
      if (host == null) {
        throw new IllegalArgumentException("Host attribute is not set");
      }

      // The tenant is bound only once the handshake succeeds; a failed handshake leaves the
      // connection without a tenant.
      sslCon.addHandshakeListener(new SslHandshakeListener() {
        public void handshakeSucceeded(Event event) {
          connection.initTenant(tenants.getMongoTenant(host), host, port);
        }
      });
      return connection;
    }
    catch(Throwable t) {
      LOG.severe(MongoServer.renderException(t));
      return new InvalidConnection(endPoint, con.getExecutor(), MongoAccessLog.CloseReason.SEVERE, t.getMessage());
    }
  }

  /**
   * Milliseconds between checks for remaining active connections during shutdown
   */
  private final static int WAIT_INCREMENT_MS =
          Integer.getInteger("oracle.ml.jetty.WAIT_INCREMENT_MS", 1000);

  /**
   * Returns a function that waits, at most for the given timeout, until no
   * connection of the server connector is active any more.
   */
  BiFunction<Long, TimeUnit, Void> timedShutdown() {
    return new BiFunction<Long, TimeUnit, Void>() {
      @Override
      public Void apply(Long timeout, TimeUnit unit) {
        // Example: timeout 30 with SECONDS gives stop = now + 30000 ms, checked every
        // WAIT_INCREMENT_MS.
        long stop = System.currentTimeMillis() + unit.toMillis(timeout);
        // do-while makes at least one check even with a zero or negative timeout.
        do {
          boolean remaining = false;
          for (EndPoint ep : getServerConnector().getConnectedEndPoints()) {
            MongoConnection mcon = MongoConnection.unwrapConnection(ep);
            // Only active Mongo connections delay shutdown; other end points and idle connections
            // are ignored.
            if (mcon != null && mcon.isActive()) {
              remaining = true;
              break;
            }
          }
          if (!remaining) return null;

          try {
            Thread.sleep(WAIT_INCREMENT_MS);
          } catch (InterruptedException e) {
            // Interruption ends the wait by throwing instead of returning.
            throw new IllegalStateException(e);
          }
        } while (stop > System.currentTimeMillis());
        // Reaching the deadline returns normally even if connections are still active.
        return null;
      }
    };
  }
}
