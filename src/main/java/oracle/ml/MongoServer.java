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
 * The standalone server, with the tenants of a local map.
 */
public class MongoServer {
  protected final static Logger LOG = Logger.getLogger(MongoServer.class.getName());

  /** @return The stack trace as text */
  public static String renderException(Throwable t) {
    StringWriter out = new StringWriter();
    t.printStackTrace(new PrintWriter(out));
    return out.toString();
  }

  /** Starts the standalone server, whose tenants map each host to its Mongo version. */
  public static Server start(Properties configuration, Map<?,?> tenants) throws Exception {
    // The connector starts with no protocols; the second start adds the Mongo factory, which is
    // then its last one.
    ServerConnector connector = new ServerConnector(new Server(), new ConnectionFactory[0]);
    MongoConnectionFactory factory = new MongoConnectionFactory(configuration, tenants, connector);
    factory.setHostname(configuration.getProperty("mongo.hostname"));
    return start(configuration, factory);
  }

  /** Starts the server of the factory's connector, on mongo.port, with the factory as last protocol. */
  public static Server start(Properties configuration, MongoConnectionFactory factory) throws Exception {
    ServerConnector connector = factory.getServerConnector();
    // Port "0" asks for any free port; the log line below reports the port actually bound.
    connector.setPort(Integer.parseInt(configuration.getProperty("mongo.port", "27017")));
    // Monitor threads are started before the factory is added, so they run before any connection
    // reaches it.
    factory.initializeMonitorThreads();
    connector.addConnectionFactory(factory);
    Server server = connector.getServer();
    server.addConnector(connector);
    // A graceful stop waits up to 30000 ms for active connections; MongoShutdownHandler reads this
    // timeout.
    server.setStopTimeout(30000);
    server.setStopAtShutdown(true);
    server.start();
    LOG.info("Listening on port " + connector.getLocalPort());
    return server;
  }

  /** Runs the standalone server: args are the server and tenants properties files. */
  public static void main(String[] args) throws Exception {
    // args[0] holds the server properties and args[1] the tenants. join keeps main alive until the
    // server stops.
    start(load(args[0]), load(args[1])).join();
  }

  /** @return The properties of the file */
  public static Properties load(String file) throws IOException {
    Properties properties = new Properties();
    try (InputStream in = new FileInputStream(file)) {
      properties.load(in);
    }
    return properties;
  }
}
