package oracle.ml.jetty.db;

import java.util.HashMap;
import java.util.Map;

import oracle.ml.DatabaseServices;
import oracle.ml.DatabaseSettings;
import oracle.ml.MongoServerVersion;
import oracle.ml.MongoSodaException;
import oracle.ml.ServiceLimits;

/**
 * Database services of the standalone server: the local tenants map each host to the Mongo
 * version that its tenant reports; tenants have no service limits.
 */
public class StandaloneDatabaseServicesManager implements DatabaseServicesManager {
  private final Map<String, DatabaseServices> services = new HashMap<>();

  /**
   * @param localTenants Each host mapped to its tenant's Mongo version
   * @throws MongoSodaException if a version is invalid
   */
  public StandaloneDatabaseServicesManager(Map<?,?> localTenants) throws MongoSodaException {
    for (Map.Entry<?,?> tenant : localTenants.entrySet()) {
      // String.valueOf accepts any key and value types, such as a Properties map. One invalid
      // version fails the whole constructor.
      MongoServerVersion version = new MongoServerVersion(String.valueOf(tenant.getValue()));
      services.put(String.valueOf(tenant.getKey()), new DatabaseServices() {
        // DatabaseSettings has a single method, so a lambda returning the fixed version serves.
        public DatabaseSettings getDatabaseSettings() { return () -> version; }

        // Null limits mean openConnection applies no limit.
        public ServiceLimits getServiceLimits() { return null; }
      });
    }
  }

  @Override
  public DatabaseServices getDatabaseServices(String host) {
    // An unknown host yields null, so it has no tenant.
    return services.get(host);
  }
}
