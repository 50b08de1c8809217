package oracle.ml.jetty.monitor;

import java.util.logging.Logger;

import oracle.ml.jetty.MongoConnectionFactory;

/**
 * Background work of a {@link MongoConnectionFactory}: flushes its access log every second.
 */
public class BackgroundMonitors {
  protected final static Logger LOG = Logger.getLogger(BackgroundMonitors.class.getName());

  private final MongoConnectionFactory factory;

  public BackgroundMonitors(MongoConnectionFactory factory) {
    this.factory = factory;
  }

  /**
   * Starts the monitor thread (a daemon).
   */
  public void start() {
    Thread thread = new Thread(() -> {
      try {
        while (true) {
          // Sleeps first, so each flush comes about a second after the last one. A closed
          // connection reaches the log within roughly that second.
          Thread.sleep(1000);
          factory.getAccessLog().flush();
        }
      } catch (InterruptedException e) {
        // An interrupt ends the loop. As a daemon, the thread never holds the JVM open.
        LOG.fine("Background monitors stopped");
      }
    }, "mongo-background-monitors");
    thread.setDaemon(true);
    thread.start();
  }
}
