package oracle.ml;

/**
 * Connection limits of one tenant.
 */
public interface ServiceLimits {
  /** @return The most connections that may be opened within one second */
  long getMaxTCPConnectionRate();

  /** @return The most connections that may be open at once */
  long getMaxTCPConnections();
}
