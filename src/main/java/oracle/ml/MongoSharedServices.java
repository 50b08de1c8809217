package oracle.ml;

import java.util.logging.Logger;

import org.bson.BsonBoolean;
import org.bson.BsonDateTime;
import org.bson.BsonDocument;
import org.bson.BsonInt32;
import org.bson.BsonString;

/**
 * The services of one tenant, shared by all of its connections: connection counting against the
 * tenant's service limits, and the replies to commands.
 */
public class MongoSharedServices {
  protected final static Logger LOG = Logger.getLogger(MongoSharedServices.class.getName());

  private final MongoConfiguration configuration;
  private final DatabaseServices dbServices;
  private final MongoAccessLog accessLog;
  private long openConnections;
  private long currentSecond;
  private long openedInSecond;

  public MongoSharedServices(MongoConfiguration configuration, DatabaseServices dbServices,
                             MongoAccessLog accessLog) {
    this.configuration = configuration;
    this.dbServices = dbServices;
    this.accessLog = accessLog;
  }

  /**
   * Counts a new connection.
   * @return false if the tenant's service limits refuse it
   */
  public synchronized boolean openConnection() {
    long second = System.currentTimeMillis() / 1000;
    if (second != currentSecond) {
      currentSecond = second;
      openedInSecond = 0;
    }
    ServiceLimits limits = dbServices.getServiceLimits();
    if (limits != null && (openConnections >= limits.getMaxTCPConnections()
            || openedInSecond >= limits.getMaxTCPConnectionRate())) {
      return false;
    }
    openConnections++;
    openedInSecond++;
    return true;
  }

  /**
   * Uncounts a connection and logs its normal close.
   */
  public void closeConnection(String host, String remoteAddress, int remotePort) {
    synchronized (this) {
      openConnections--;
    }
    accessLog.close(host, remoteAddress, remotePort, null, MongoAccessLog.CloseReason.NORMAL, null);
  }

  /**
   * Runs one command.
   * @param command The command document; its first key names the command
   * @return The reply document
   */
  public BsonDocument execute(BsonDocument command) {
    String name = command.getFirstKey();
    switch (name) {
      case "hello":
      case "isMaster":
      case "ismaster":
        return new BsonDocument("ismaster", BsonBoolean.TRUE)
                .append("isWritablePrimary", BsonBoolean.TRUE)
                .append("maxBsonObjectSize", new BsonInt32(16777216))
                .append("maxMessageSizeBytes", new BsonInt32(48000000))
                .append("maxWriteBatchSize", new BsonInt32(100000))
                .append("localTime", new BsonDateTime(System.currentTimeMillis()))
                .append("minWireVersion", new BsonInt32(0))
                .append("maxWireVersion", new BsonInt32(13))
                .append("ok", new BsonInt32(1));
      case "buildInfo":
      case "buildinfo":
        DatabaseSettings settings = dbServices.getDatabaseSettings();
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
