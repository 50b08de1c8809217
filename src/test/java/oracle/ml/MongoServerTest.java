/*
 * Starts the standalone server on a system-chosen port with one local tenant, "localhost" at
 * 5.0.1, and drives it through WireClient sockets. Tests check the replies, the access log lines
 * (which reach the logger only when the monitor thread flushes), and the wait of a graceful stop.
 */
package oracle.ml;

import static org.junit.jupiter.api.Assertions.*;

import java.net.Socket;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.logging.LogRecord;

import oracle.ml.jetty.MongoConnectionFactory;
import oracle.ml.jetty.MongoTenants;
import oracle.ml.jetty.db.StandaloneDatabaseServicesManager;

import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.component.LifeCycle;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

public class MongoServerTest {
  /**
   * Records of the async access log, filled only by the monitor thread's flush.
   */
  private final BlockingQueue<LogRecord> accessLog = WireClient.records("oracle.ml.jetty.MongoAsyncAccessLog");
  private final Properties configuration = new Properties();
  /**
   * A bare Server so the AfterEach stop works before connect replaces it.
   */
  private Server server = new Server();

  private Socket connect(String hostname) throws Exception {
    // The connections' host, hence tenant: "localhost" has one, "nobody" has none.
    configuration.setProperty("mongo.hostname", hostname);
    server = MongoServer.start(configuration, Map.of("localhost", "5.0.1"));
    return new Socket("localhost", ((ServerConnector) server.getConnectors()[0]).getLocalPort());
  }

  MongoServerTest() {
    // Port 0 lets the system pick a free port, read back from the connector.
    configuration.setProperty("mongo.port", "0");
    // Reported for tenants without settings; the local tenant overrides it with 5.0.1.
    configuration.setProperty("mongo.version", "4.4.0");
  }

  @AfterEach
  void stop() throws Exception {
    server.stop();
  }

  @Test
  void clientIsBoundToTheTenantOfTheHostname() throws Exception {
    try (Socket socket = connect("localhost")) {
      // An OP_QUERY isMaster, answered by an OP_REPLY that read recognizes.
      socket.getOutputStream().write(WireClient.message(2004, "isMaster"));
      assertTrue(WireClient.read(socket).getBoolean("ismaster").getValue());
      assertEquals(1, WireClient.command(socket, "ping").getInt32("ok").getValue());
      assertEquals("5.0.1", WireClient.command(socket, "buildInfo").getString("version").getValue());
      // 59 is the code execute gives any unknown command.
      assertEquals(59, WireClient.command(socket, "drop").getInt32("code").getValue());
      socket.close();
      // written by the background monitors, started with the connector
      assertNotNull(WireClient.line(accessLog, "localhost 127.0.0.1:" + socket.getLocalPort() + " null NORMAL"));
    }
  }

  @Test
  void hostnameWithoutTenantIsClosed() throws Exception {
    try (Socket socket = connect("nobody")) {
      // null: the server closed instead of replying.
      assertNull(WireClient.command(socket, "ping"));
      assertNotNull(WireClient.line(accessLog, "nobody 127.0.0.1:" + socket.getLocalPort() + " null INVALID"));
    }
  }

  @Test
  void connectionBeforeMonitorsIsClosedThenMonitorsStartAtOnce() throws Exception {
    BlockingQueue<LogRecord> failures = WireClient.records("org.eclipse.jetty.io.SelectorManager");
    // Built by hand so the server accepts connections before initializeMonitorThreads.
    ServerConnector connector = new ServerConnector(server, new ConnectionFactory[0]);
    MongoConnectionFactory factory = new MongoConnectionFactory(configuration, Map.of(), connector);
    connector.addConnectionFactory(factory);
    server.addConnector(connector);
    server.start();
    try (Socket socket = new Socket("localhost", connector.getLocalPort())) {
      assertNull(WireClient.command(socket, "ping"));
    }
    factory.initializeMonitorThreads();
    try (Socket socket = new Socket("localhost", connector.getLocalPort())) {
      assertNull(WireClient.command(socket, "ping"));
      // No hostname was set on this factory, so the logged host is null.
      assertNotNull(WireClient.line(accessLog, "null 127.0.0.1:" + socket.getLocalPort() + " null INVALID"));
    }
    assertTrue(failures.stream().noneMatch(record -> record.getThrown() != null), "no exception");
  }

  @Test
  void stopWaitsForAConnectionInTheMiddleOfAMessage() throws Exception {
    try (Socket socket = connect("localhost")) {
      byte[] ping = WireClient.message(2013, "ping");
      // 10 bytes, fewer than the header, leave the connection active mid-message.
      socket.getOutputStream().write(ping, 0, 10);
      Thread.sleep(300);
      Thread stopper = new Thread(() -> LifeCycle.stop(server));
      stopper.start();
      stopper.join(2000);
      // Two seconds on, stop still waits, within the 30 s stop timeout that MongoServer sets.
      assertTrue(stopper.isAlive(), "stop waits");
      socket.getOutputStream().write(ping, 10, ping.length - 10);
      // The completed message still gets its reply during the stop.
      assertEquals(1, WireClient.read(socket).getInt32("ok").getValue());
      stopper.join(10000);
      assertFalse(stopper.isAlive(), "stopped after the reply");
    }
  }

  @Test
  void rules() throws Exception {
    assertThrows(MongoSodaException.class, () -> new MongoServerVersion("4.x"));

    StandaloneDatabaseServicesManager known = new StandaloneDatabaseServicesManager(Map.of("", "4.0"));
    int[] asked = new int[1];
    // asked[0] is 0 on the first lookup, which finds no services; later lookups find the tenant
    // under "".
    MongoTenants tenants = new MongoConnectionFactory(configuration,
            host -> asked[0]++ == 0 ? null : known.getDatabaseServices(host), new ServerConnector(server)).getTenants();
    assertNull(tenants.getMongoTenant(null));
    assertNotNull(tenants.getMongoTenant(null), "null is \"\", and a host with no services is asked again");
  }
}
