package oracle.ml.jetty;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Logger;

import oracle.ml.MongoAccessLog;

/**
 * Access log that only queues entries on close; {@link #flush()} writes them out.
 */
public class MongoAsyncAccessLog implements MongoAccessLog {
  protected final static Logger LOG = Logger.getLogger(MongoAsyncAccessLog.class.getName());

  /**
   * A concurrent queue lets connection threads add while the monitor thread drains.
   */
  private final Queue<String> entries = new ConcurrentLinkedQueue<>();

  @Override
  public void close(String authority, String remoteAddress, int remotePort, String authority2,
                    CloseReason reason, String message) {
    entries.add(authority + " " + remoteAddress + ":" + remotePort + " " + authority2 + " " + reason + " " + message);
  }

  /**
   * Writes the queued entries to the log, one line each.
   */
  public void flush() {
    String entry;
    // Drains until the queue is empty. An entry added meanwhile is written now or on the next
    // flush.
    while ((entry = entries.poll()) != null) {
      LOG.info(entry);
    }
  }
}
