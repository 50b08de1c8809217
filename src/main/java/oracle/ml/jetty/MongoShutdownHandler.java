package oracle.ml.jetty;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.util.component.Graceful;

/**
 * Graceful shutdown of a {@link MongoConnectionFactory}: the server's stop waits, up to its stop
 * timeout, for the active connections.
 */
public class MongoShutdownHandler implements Graceful {
  private final MongoConnectionFactory factory;
  private volatile boolean shutdown;

  public MongoShutdownHandler(MongoConnectionFactory factory) {
    this.factory = factory;
  }

  @Override
  public CompletableFuture<Void> shutdown() {
    // Set first, so isShutdown is true for the whole wait.
    shutdown = true;
    long timeout = factory.getServerConnector().getServer().getStopTimeout();
    // The wait runs on the common pool, and the returned future completes when timedShutdown
    // returns.
    return CompletableFuture.runAsync(() -> factory.timedShutdown().apply(timeout, TimeUnit.MILLISECONDS));
  }

  @Override
  public boolean isShutdown() { return shutdown; }
}
