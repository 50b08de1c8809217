/*
 * Stand-in for the hosting program (ORDS): external services from a tenants file, databases in H2,
 * and the connector: PROXY protocol v2, its attributes, TLS, then the Mongo protocol.
 */
package ords;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.function.Function;

import javax.sql.DataSource;

import oracle.ml.MongoServer;
import oracle.ml.jetty.MongoConnectionFactory;
import oracle.ml.jetty.MongoExternalTenantManager;

import org.eclipse.jetty.io.Connection;
import org.eclipse.jetty.io.EndPoint;
import org.eclipse.jetty.server.AbstractConnectionFactory;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.ProxyConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.util.Attributes;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.h2.jdbcx.JdbcDataSource;

public class OrdsHost {
  /** Starts the server; the keystore is ords.keystore, the tenants' settings &lt;host&gt;.&lt;name&gt;. */
  public static Server start(Properties configuration, Properties tenants) throws Exception {
    Map<String, Object> services = new HashMap<>();
    services.put("datasource", (Function<String, DataSource>) host -> {
      JdbcDataSource dataSource = new JdbcDataSource();
      dataSource.setURL(tenants.getProperty(host + ".datasource"));
      return dataSource.getURL() == null ? null : dataSource;
    });
    services.put("properties", (Function<String, Function<String, String>>) host ->
            tenants.containsKey(host + ".mongo.version") ? key -> tenants.getProperty(host + "." + key) : null);
    services.put("settings", (Function<String, Function<String, Object>>) host -> key -> {
      String value = tenants.getProperty(host + "." + key);
      return value == null ? null : Long.valueOf(value);
    });
    SslContextFactory.Server ssl = new SslContextFactory.Server();
    ssl.setKeyStorePath(configuration.getProperty("ords.keystore"));
    ssl.setKeyStorePassword(configuration.getProperty("ords.keystore.password"));
    ServerConnector connector = new ServerConnector(new Server(), new ProxyConnectionFactory(),
            new ProxyAttributes(), new SslConnectionFactory(ssl, MongoConnectionFactory.PROTOCOL_NAME));
    return MongoServer.start(configuration,
            new MongoConnectionFactory(configuration, new MongoExternalTenantManager(services), connector, ssl));
  }

  /** Runs the host: args are the server and tenants properties files. */
  public static void main(String[] args) throws Exception {
    start(MongoServer.load(args[0]), MongoServer.load(args[1])).join();
  }

  /** Hands the proxied end point on to TLS, with the attributes of its PROXY header. */
  static class ProxyAttributes extends AbstractConnectionFactory {
    ProxyAttributes() {
      super("proxy-attributes");
    }

    @Override
    public Connection newConnection(Connector connector, EndPoint endPoint) {
      AttributedEndPoint attributed = new AttributedEndPoint(endPoint);
      if (endPoint instanceof ProxyConnectionFactory.ProxyEndPoint) {
        ProxyConnectionFactory.ProxyEndPoint proxied = (ProxyConnectionFactory.ProxyEndPoint) endPoint;
        byte[] valid = proxied.getTLV(0xE1);
        attributed.setAttribute("PP2_TYPE_AUTHORITY", text(proxied.getTLV(0x02)));
        attributed.setAttribute("AUTHORITY2", text(proxied.getTLV(0xE0)));
        attributed.setAttribute("VALID", valid != null && valid.length == 1 && valid[0] == 1);
        attributed.setAttribute("PP2_PORT", ((InetSocketAddress) proxied.getLocalSocketAddress()).getPort());
      }
      return connector.getConnectionFactory("SSL").newConnection(connector, attributed);
    }

    private static String text(byte[] value) {
      return value == null ? null : new String(value);
    }
  }

  /** An end point with attributes that delegates every EndPoint method to the wrapped one. */
  static class AttributedEndPoint extends Attributes.Mapped implements EndPoint {
    private final EndPoint endPoint;

    AttributedEndPoint(EndPoint endPoint) {
      this.endPoint = endPoint;
    }

    public SocketAddress getLocalSocketAddress() { return endPoint.getLocalSocketAddress(); }
    public SocketAddress getRemoteSocketAddress() { return endPoint.getRemoteSocketAddress(); }
    public boolean isOpen() { return endPoint.isOpen(); }
    public long getCreatedTimeStamp() { return endPoint.getCreatedTimeStamp(); }
    public void shutdownOutput() { endPoint.shutdownOutput(); }
    public boolean isOutputShutdown() { return endPoint.isOutputShutdown(); }
    public boolean isInputShutdown() { return endPoint.isInputShutdown(); }
    public void close(Throwable cause) { endPoint.close(cause); }
    public int fill(ByteBuffer buffer) throws IOException { return endPoint.fill(buffer); }
    public boolean flush(ByteBuffer... buffers) throws IOException { return endPoint.flush(buffers); }
    public Object getTransport() { return endPoint.getTransport(); }
    public long getIdleTimeout() { return endPoint.getIdleTimeout(); }
    public void setIdleTimeout(long idleTimeout) { endPoint.setIdleTimeout(idleTimeout); }
    public void fillInterested(Callback callback) { endPoint.fillInterested(callback); }
    public boolean tryFillInterested(Callback callback) { return endPoint.tryFillInterested(callback); }
    public boolean isFillInterested() { return endPoint.isFillInterested(); }
    public void write(Callback callback, ByteBuffer... buffers) { endPoint.write(callback, buffers); }
    public Callback cancelWrite(Throwable cause) { return endPoint.cancelWrite(cause); }
    public Connection getConnection() { return endPoint.getConnection(); }
    public void setConnection(Connection connection) { endPoint.setConnection(connection); }
    public void onOpen() { endPoint.onOpen(); }
    public void onClose(Throwable cause) { endPoint.onClose(cause); }
    public void upgrade(Connection connection) { endPoint.upgrade(connection); }
    public SslSessionData getSslSessionData() { return endPoint.getSslSessionData(); }
    public boolean isSecure() { return endPoint.isSecure(); }
  }
}
