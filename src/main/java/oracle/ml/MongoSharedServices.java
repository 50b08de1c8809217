/*
 * Keeps one tenant's connection counts and answers its commands. openConnection admits a
 * connection only while the service limits allow one more open connection and one more opening in
 * the current wall-clock second; it asks for the limits on every call. closeConnection lowers the
 * open count and logs a NORMAL close. execute answers a few commands itself, taking buildInfo's
 * version from the tenant's settings or else from the server configuration.
 */
package oracle.ml;

import org.bson.BsonDocument;
import org.bson.BsonInt32;
import org.bson.BsonString;

/**
 * The services of one tenant, shared by its connections.
 */
public class MongoSharedServices {
  private final MongoConfiguration configuration;
  private final DatabaseServices dbServices;
  private final MongoAccessLog accessLog;
  /**
   * Admitted and not yet closed; read and written only under this object's monitor.
   */
  private long openConnections;
  /**
   * Epoch second of the latest openConnection call, and the connections admitted within it.
   */
  private long currentSecond;
  private long openedInSecond;

  public MongoSharedServices(MongoConfiguration configuration, DatabaseServices dbServices,
                             MongoAccessLog accessLog) {
    this.configuration = configuration;
    this.dbServices = dbServices;
    this.accessLog = accessLog;
  }

  /** Counts a new connection. @return false if the tenant's service limits refuse it */
  public synchronized boolean openConnection() {
    // Example: with a rate limit of 2, calls at 10.2 s and 10.9 s fall in second 10 and are
    // admitted, a third at 10.95 s is refused, and one at 11.0 s resets the count to 0 and is
    // admitted.
    long second = System.currentTimeMillis() / 1000;
    if (second != currentSecond) {
      currentSecond = second;
      openedInSecond = 0;
    }
    ServiceLimits limits = dbServices.getServiceLimits();
    if (limits != null && (openConnections >= limits.getMaxTCPConnections()
            || openedInSecond >= limits.getMaxTCPConnectionRate())) {
      // A refused call changes no count, so there is nothing to undo for it.
      return false;
    }
    openConnections++;
    openedInSecond++;
    return true;
  }

  /** Uncounts a connection and logs its normal close. */
  public void closeConnection(String host, String remoteAddress, int remotePort) {
    synchronized (this) {
      openConnections--;
    }
    accessLog.close(host, remoteAddress, remotePort, null, MongoAccessLog.CloseReason.NORMAL, null);
  }

  /** @return The reply to the command that the document's first key names */
  public BsonDocument execute(BsonDocument command) {
    String name = command.getFirstKey();
    switch (name) {
      case "hello":
      case "isMaster":
      case "ismaster":
        return BsonDocument.parse("{ismaster: true, isWritablePrimary: true, maxBsonObjectSize: 16777216,"
                + " maxMessageSizeBytes: 48000000, maxWriteBatchSize: 100000, localTime: {$date: "
                + System.currentTimeMillis() + "}, minWireVersion: 0, maxWireVersion: 13, ok: 1}");
      case "buildInfo":
      case "buildinfo":
        DatabaseSettings settings = dbServices.getDatabaseSettings();
        // Settings are fetched on each call, so a changed version shows at the next buildInfo.
        MongoServerVersion version = settings == null ? configuration.getVersion() : settings.getVersion();
        return new BsonDocument("version", new BsonString(version.toString())).append("ok", new BsonInt32(1));
      case "ping":
        return new BsonDocument("ok", new BsonInt32(1));
      default:
        return new BsonDocument("ok", new BsonInt32(0))
                .append("errmsg", new BsonString("no such command: '" + name + "'"))
                .append("code", new BsonInt32(59))
                .append("codeName", new BsonString("CommandNotFound"));
    }
  }
}
