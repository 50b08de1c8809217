/*
 * Runs the server as a hosting program would, through OrdsHost with the stub configuration and
 * tenant properties, and connects over TLS. The tenant is named either by an authority in a PROXY
 * v2 header sent before the handshake or, with mongo.sni, by the TLS server name. Tests read
 * buildInfo's version to see which tenant and which version source answered, and the access log
 * for refused connections.
 */
package ords;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.logging.LogRecord;

import javax.net.ssl.SSLSocketFactory;

import oracle.ml.MongoServer;
import oracle.ml.WireClient;

import org.bson.BsonDocument;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

public class HostedTest {
  private final BlockingQueue<LogRecord> accessLog = WireClient.records("oracle.ml.jetty.MongoAsyncAccessLog");
  /**
   * Kept so a test can change a tenant's properties while the server runs.
   */
  private Properties tenants;
  private Server server;

  private void start(String sni) throws Exception {
    Properties configuration = MongoServer.load("stubs/ords.properties");
    configuration.setProperty("mongo.port", "0");
    // "true" makes the TLS server name, not the proxied authority, pick the tenant.
    configuration.setProperty("mongo.sni", sni);
    tenants = MongoServer.load("stubs/ords-tenants.properties");
    server = OrdsHost.start(configuration, tenants);
  }

  @AfterEach
  void stop() throws Exception {
    server.stop();
  }

  /** TLS, after a PROXY v2 header when an authority is given */
  private Socket connect(String authority, int valid, String serverName) throws Exception {
    int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    Socket socket = new Socket("localhost", port);
    if (authority != null) {
      socket.getOutputStream().write(ByteBuffer.allocate(35 + authority.length())
              .put(new byte[] {13, 10, 13, 10, 0, 13, 10, 'Q', 'U', 'I', 'T', 10, 0x21, 0x11})
              .putShort((short) (19 + authority.length())).putLong(0x7F0000017F000001L).putInt(40000 << 16)
              .put((byte) 2).putShort((short) authority.length()).put(authority.getBytes())
              .put((byte) 0xE1).putShort((short) 1).put((byte) valid).array());
    }
    // TLS over the same socket, so the header goes out in the clear first; serverName is sent as
    // SNI.
    return ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket, serverName, port, true);
  }

  /** @return buildInfo's version, or null when closed */
  private String version(String authority, int valid, String serverName) throws Exception {
    try (Socket socket = connect(authority, valid, serverName)) {
      BsonDocument reply = WireClient.command(socket, "buildInfo");
      return reply == null ? null : reply.getString("version").getValue();
    } catch (IOException closed) {
      return null;
    }
  }

  @Test
  void proxiedConnectionIsBoundToItsAuthority() throws Exception {
    start("false");
    assertEquals("6.0.0", version("alpha.localhost", 1, "localhost"));
    assertEquals("5.0.3", version("beta.localhost", 1, "localhost"), "from its database");
    assertEquals("4.4.0", version("odd.localhost", 1, "localhost"), "the configuration's");
    assertNull(version("unknown.localhost", 1, "localhost"), "no data source");
  }

  @Test
  void invalidProxiedConnectionIsLoggedWithItsAuthority() throws Exception {
    start("false");
    // Refused, yet logged under its authority and proxied address.
    assertNull(version("alpha.localhost", 0, "localhost"));
    assertNotNull(WireClient.line(accessLog, "alpha.localhost 127.0.0.1:40000 null INVALID"));
  }

  @Test
  void serverNameIsTheTenantWithSni() throws Exception {
    start("true");
    // No header: the SNI name alone picks the tenant.
    assertEquals("6.0.0", version(null, 0, "alpha.localhost"));
    assertEquals("5.0.3", version(null, 0, "beta.localhost"));
  }

  @Test
  void versionIsCachedForTheSettingsTtl() throws Exception {
    start("false");
    assertEquals("5.0.3", version("beta.localhost", 1, "localhost"));
    // Opens beta's database through the datasource URL in its properties to change the stored
    // version.
    try (Connection db = DriverManager.getConnection(tenants.getProperty("beta.localhost.datasource"), "ADMIN", "")) {
      db.createStatement().executeUpdate("UPDATE user_ords_properties SET value = '7.0.1'");
      // Right after the update the cached version still answers.
      assertEquals("5.0.3", version("beta.localhost", 1, "localhost"));
      Thread.sleep(1100);
      // 1.1 s later the cache has expired and the new value is read.
      assertEquals("7.0.1", version("beta.localhost", 1, "localhost"));
      db.createStatement().executeUpdate("UPDATE user_ords_properties SET value = '5.0.3'");
    }
  }

  @Test
  void maxConnectionsRefusesTheSecondUntilRefreshed() throws Exception {
    start("false");
    try (Socket first = connect("limited.localhost", 1, "localhost")) {
      assertEquals(1, WireClient.command(first, "ping").getInt32("ok").getValue());
      // The first connection is still open and counted, so this one exceeds the tenant's maximum.
      assertNull(version("limited.localhost", 1, "localhost"));
      assertNotNull(WireClient.line(accessLog, "limited.localhost 127.0.0.1:40000 null INVALID"));
      tenants.setProperty("limited.localhost.MAX_CONNECTIONS", "-1");
      // Time for the changed limit to be read again.
      Thread.sleep(600);
      assertEquals("4.2.0", version("limited.localhost", 1, "localhost"), "read again: negative is no limit");
    }
  }
}
