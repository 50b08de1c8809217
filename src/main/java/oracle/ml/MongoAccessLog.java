package oracle.ml;

/**
 * Log of closed connections.
 */
public interface MongoAccessLog {
  /** Why a connection was closed */
  enum CloseReason { NORMAL, INVALID, SEVERE }

  /** Records a closed connection: host, client, proxy's second authority, reason, details. */
  void close(String authority, String remoteAddress, int remotePort, String authority2,
             CloseReason reason, String message);
}
