package oracle.ml.jetty.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.function.Function;

import javax.sql.DataSource;

import oracle.ml.DatabaseServices;
import oracle.ml.DatabaseSettings;
import oracle.ml.MongoConfiguration;
import oracle.ml.ServiceLimits;

/**
 * Database services from the callbacks that the hosting program hands in: "datasource" (host to
 * its data source), "properties" (host to its properties) and "settings" (host to its service
 * limits settings).
 */
public class ORDSDatabaseServicesManager extends ADBServiceLimitsManager implements DatabaseServicesManager {
  private final static String EXTERNAL_SERVICES_DATASOURCE = "datasource";
  private final static String EXTERNAL_SERVICES_PROPERTIES = "properties";

  /**
   * Must be set before getDatabaseServices, because each services object captures it when built.
   */
  private MongoConfiguration configuration;

  /**
   * @param externalServices External services specific to the hosting provider
   */
  public ORDSDatabaseServicesManager(Map<?,?> externalServices) {
    super(externalServices);
  }

  /** @param configuration The server configuration, whose version is the tenants' default */
  public void initConfig(MongoConfiguration configuration) {
    this.configuration = configuration;
  }

  @Override
  public DatabaseServices getDatabaseServices(String host) {
    // The "datasource" callback must be present; this lookup does not check for null.
    Function<String, DataSource> dataSources =
            (Function<String, DataSource>) externalServices.get(EXTERNAL_SERVICES_DATASOURCE);
    DataSource dataSource = dataSources.apply(host);
    // A host without a data source gets no services, so its connections have no tenant.
    return dataSource == null ? null : new ORDSDatabaseServices(host, dataSource);
  }

  /**
   * The database services of one host.
   */
  public class ORDSDatabaseServices implements DatabaseServices {
    private final String host;
    private final DataSource dataSource;
    private final ORDSCachedDatabaseSettings settings;
    private final ADBCachedServiceLimits limits;

    ORDSDatabaseServices(String host, DataSource dataSource) {
      this.host = host;
      this.dataSource = dataSource;
      // The captured configuration supplies the default version when the host has none of its own.
      this.settings = new ORDSCachedDatabaseSettings(this, configuration);
      this.limits = getLimits(host);
    }

    /** @return The host's properties, or null if it has none */
    public Function<String, String> properties() {
      // The "properties" callback is optional; when it is absent, every host has null properties.
      Function<String, Function<String, String>> properties =
              (Function<String, Function<String, String>>) externalServices.get(EXTERNAL_SERVICES_PROPERTIES);
      return properties == null ? null : properties.apply(host);
    }

    /** @return A connection to the host's database */
    public Connection getConnection(String user, String password) throws SQLException {
      return dataSource.getConnection(user, password);
    }

    @Override
    public DatabaseSettings getDatabaseSettings() { return settings.get(); }

    @Override
    public ServiceLimits getServiceLimits() { return limits.get(); }
  }
}
