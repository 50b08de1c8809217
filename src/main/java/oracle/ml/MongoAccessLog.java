package oracle.ml;

/**
 * Log of closed connections.
 */
public interface MongoAccessLog {
  /** Why a connection was closed */
  enum CloseReason { NORMAL, INVALID, SEVERE }

  /**
   * Records a closed connection.
   * @param authority The connection's host (tenant), or null
   * @param remoteAddress The client's address
   * @param remotePort The client's port
   * @param authority2 The second authority given by the proxy, or null
   * @param reason Why it was closed
   * @param message Details, or null
   */
  void close(String authority, String remoteAddress, int remotePort, String authority2,
             CloseReason reason, String message);
}
