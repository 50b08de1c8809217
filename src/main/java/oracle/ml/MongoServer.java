package oracle.ml;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

import oracle.ml.jetty.MongoConnectionFactory;

import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

/**
 * The standalone server: one connector speaking the Mongo wire protocol, with the tenants of a
 * local map.
 */
public class MongoServer {
  protected final static Logger LOG = Logger.getLogger(MongoServer.class.getName());

  /**
   * @param t A throwable
   * @return Its stack trace as text
   */
  public static String renderException(Throwable t) {
    StringWriter out = new StringWriter();
    t.printStackTrace(new PrintWriter(out));
    return out.toString();
  }

  /**
   * Starts the standalone server.
   * @param configuration The server properties (mongo.port, mongo.hostname, mongo.version, ...)
   * @param tenants Each host mapped to the Mongo version of its tenant
   * @return The started server
   */
  public static Server start(Properties configuration, Map<?,?> tenants) throws Exception {
    Server server = new Server();
    ServerConnector connector = new ServerConnector(server, new ConnectionFactory[0]);
    connector.setPort(Integer.parseInt(configuration.getProperty("mongo.port", "27017")));
    MongoConnectionFactory factory = new MongoConnectionFactory(configuration, tenants, connector);
    factory.setHostname(configuration.getProperty("mongo.hostname"));
    factory.initializeMonitorThreads();
    connector.addConnectionFactory(factory);
    server.addConnector(connector);
    server.setStopTimeout(30000);
    server.setStopAtShutdown(true);
    server.start();
    LOG.info("Listening on port " + connector.getLocalPort());
    return server;
  }

  /**
   * Runs the standalone server until it is stopped.
   * @param args The server properties file and the tenants properties file
   */
  public static void main(String[] args) throws Exception {
    start(load(args[0]), load(args[1])).join();
  }

  private static Properties load(String file) throws IOException {
    Properties properties = new Properties();
    try (InputStream in = new FileInputStream(file)) {
      properties.load(in);
    }
    return properties;
  }
}
