package oracle.ml.jetty.db;

import oracle.ml.DatabaseServices;

/**
 * Manager for database services.
 */
public interface DatabaseServicesManager {
  /**
   * Returns a DatabaseServices for a given tenant.
   * @param host hostname or tenant
   */
  public DatabaseServices getDatabaseServices(String host);
}
