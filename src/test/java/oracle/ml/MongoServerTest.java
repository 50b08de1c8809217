package oracle.ml;

import static org.junit.jupiter.api.Assertions.*;

import java.io.OutputStream;
import java.net.Socket;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.logging.LogRecord;

import oracle.ml.jetty.MongoConnectionFactory;
import oracle.ml.jetty.MongoTenants;
import oracle.ml.jetty.db.DatabaseServicesManager;

import org.bson.BsonDocument;
import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The standalone server, run as MongoServer starts it, talked to over the wire.
 */
public class MongoServerTest {
  private final BlockingQueue<LogRecord> accessLog = WireClient.records("oracle.ml.jetty.MongoAsyncAccessLog");
  private Server server;

  private static Properties configuration(String hostname) {
    Properties configuration = new Properties();
    configuration.setProperty("mongo.port", "0");
    configuration.setProperty("mongo.version", "4.4.0");
    if (hostname != null) {
      configuration.setProperty("mongo.hostname", hostname);
    }
    return configuration;
  }

  private Socket connect(String hostname) throws Exception {
    server = MongoServer.start(configuration(hostname), Map.of("localhost", "5.0.1"));
    return new Socket("localhost", ((ServerConnector) server.getConnectors()[0]).getLocalPort());
  }

  @AfterEach
  void stop() throws Exception {
    server.stop();
  }

  @Test
  void clientIsBoundToTheTenantOfTheHostname() throws Exception {
    try (Socket socket = connect("localhost")) {
      socket.getOutputStream().write(WireClient.message(2004, "isMaster"));
      assertTrue(WireClient.read(socket.getInputStream()).getBoolean("ismaster").getValue());
      assertEquals(1, WireClient.command(socket, "ping").getInt32("ok").getValue());
      assertEquals("5.0.1", WireClient.command(socket, "buildInfo").getString("version").getValue());
      BsonDocument unknown = WireClient.command(socket, "drop");
      assertEquals(59, unknown.getInt32("code").getValue());
    }
    // written by the background monitors, started with the connector
    assertNotNull(WireClient.line(accessLog, "localhost 127.0.0.1:"));
  }

  @Test
  void hostnameWithoutTenantIsClosed() throws Exception {
    try (Socket socket = connect("nobody")) {
      assertNull(WireClient.command(socket, "ping"));
    }
    assertTrue(WireClient.line(accessLog, "nobody ").contains(" INVALID "));
  }

  @Test
  void connectionBeforeMonitorsIsClosedThenMonitorsStartAtOnce() throws Exception {
    BlockingQueue<LogRecord> failures = WireClient.records("org.eclipse.jetty.io.SelectorManager");
    server = new Server();
    ServerConnector connector = new ServerConnector(server, new ConnectionFactory[0]);
    MongoConnectionFactory factory = new MongoConnectionFactory(configuration(null), Map.of(), connector);
    connector.addConnectionFactory(factory);
    server.addConnector(connector);
    server.start();
    try (Socket socket = new Socket("localhost", connector.getLocalPort())) {
      assertNull(WireClient.command(socket, "ping"));
    }
    factory.initializeMonitorThreads();
    try (Socket socket = new Socket("localhost", connector.getLocalPort())) {
      assertNull(WireClient.command(socket, "ping"));
    }
    assertNotNull(WireClient.line(accessLog, " INVALID "));
    assertTrue(failures.stream().noneMatch(record -> record.getThrown() != null), "no exception logged");
  }

  @Test
  void stopWaitsForAConnectionInTheMiddleOfAMessage() throws Exception {
    try (Socket socket = connect("localhost")) {
      byte[] ping = WireClient.message(2013, "ping");
      OutputStream out = socket.getOutputStream();
      out.write(ping, 0, 10);
      Thread.sleep(300);
      Thread stopper = new Thread(() -> {
        try {
          server.stop();
        } catch (Exception e) {
          throw new IllegalStateException(e);
        }
      });
      stopper.start();
      stopper.join(2000);
      assertTrue(stopper.isAlive(), "stop waits");
      out.write(ping, 10, ping.length - 10);
      assertEquals(1, WireClient.read(socket.getInputStream()).getInt32("ok").getValue());
      stopper.join(10000);
      assertFalse(stopper.isAlive(), "stopped after the reply");
    }
  }

  @Test
  void rules() throws Exception {
    assertThrows(MongoSodaException.class, () -> new MongoServerVersion("4.x"));
    assertThrows(MongoSodaException.class, () -> new MongoServerVersion("1.2.3.4"));
    assertEquals("4", new MongoServerVersion("4").toString());

    server = new Server();
    String[] asked = new String[1];
    DatabaseServicesManager manager = host -> {
      DatabaseServices known = asked[0] == null ? null : new MongoServerTest.NoServices();
      asked[0] = host;
      return known;
    };
    MongoTenants tenants = new MongoTenants(
            new MongoConnectionFactory(configuration(null), manager, new ServerConnector(server)), manager);
    assertNull(tenants.getMongoTenant(null));
    assertEquals("", asked[0]);
    assertNotNull(tenants.getMongoTenant(null), "a host that had no services is asked again");
  }

  private static class NoServices implements DatabaseServices {
    public DatabaseSettings getDatabaseSettings() { return null; }

    public ServiceLimits getServiceLimits() { return null; }
  }
}
