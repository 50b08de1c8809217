package oracle.ml.jetty;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import oracle.ml.DatabaseServices;
import oracle.ml.MongoSharedServices;
import oracle.ml.jetty.db.DatabaseServicesManager;

/**
 * A map of tenants.
 * This class links to the database services manager to get the corresponding database services
 * for the connection host. See getMongoTenant(String) method.
 */
public class MongoTenants {
  protected final static Logger LOG = Logger.getLogger(MongoTenants.class.getName());

  private DatabaseServicesManager dbServicesManager;
  private Map<String, MongoSharedServices> tenants = new ConcurrentHashMap<>();
  private MongoConnectionFactory factory;

  public MongoTenants(MongoConnectionFactory factory, DatabaseServicesManager dbServicesManager) {
    this.dbServicesManager = dbServicesManager;
    this.factory = factory;
  }

  public Map<String, MongoSharedServices> getMap() { return tenants; }

  /**
   * Returns (or creates, if needed) a MongoSharedServices object for the given host (tenant).
   * @param host The hostname
   * @return A MongoSharedServices object for this tenant
   */
  public MongoSharedServices getMongoTenant(String host) {
    // A null host maps to the "" key, so connections without a known host share one tenant.
    if (host == null) {
      host = "";
    }
    // computeIfAbsent runs initializeTenant at most once per host at a time; a null result is not
    // stored, so a host with no services is retried on its next lookup.
    return tenants.computeIfAbsent(host, (k) -> initializeTenant(k));
  }

  private MongoSharedServices initializeTenant(String host) {
    DatabaseServices dbServices = dbServicesManager.getDatabaseServices(host);
    if (dbServices == null) {
      // Returns null when the manager knows no services for this host.
      return null;
    }
    // Takes the access log at creation time; a tenant created before initializeMonitorThreads
    // keeps a null log.
    return new MongoSharedServices(factory.getConfiguration(), dbServices, factory.getAccessLog());
  }

  public DatabaseServicesManager getDatabaseServicesManager() {
    return dbServicesManager ;
  }
}
