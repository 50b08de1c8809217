/*
 * Caches the mongo server version for one ORDS database service and rebuilds it once it expires.
 * get() returns the cached settings while they are fresh; otherwise querySettings reads
 * "mongo.version" from the service's property function, or, when that function is null, from the
 * ADMIN user's user_ords_properties table. Both paths start from the configured version, so a
 * missing value or a caught exception leaves that version in place. The result is stored in a
 * volatile field without locking, so concurrent callers may each run a query before one result is
 * kept.
 */
package oracle.ml.jetty.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.ml.DatabaseSettings;
import oracle.ml.MongoConfiguration;
import oracle.ml.MongoServer;
import oracle.ml.MongoServerVersion;
import oracle.ml.MongoSodaException;

/**
 * Cache for ORDS mongo settings.
 * Currently, this is the mongo server version.
 */
public class ORDSCachedDatabaseSettings {
  protected final static Logger LOG = Logger.getLogger(ORDSCachedDatabaseSettings.class.getName());

  /**
   * Time to live in seconds from system property mongo.settings.ttl (default 60), converted to
   * milliseconds, so 60 gives 60000.
   */
  private static long SETTINGS_TTL =
          TimeUnit.SECONDS.toMillis(Integer.parseInt(System.getProperty("mongo.settings.ttl", "60")));

  final ORDSDatabaseServicesManager.ORDSDatabaseServices dbServices;
  final MongoConfiguration config;
  volatile DatabaseSettingsImpl settings;

  class DatabaseSettingsImpl implements DatabaseSettings {
    final MongoServerVersion version;
    final long expires;

    public DatabaseSettingsImpl(MongoServerVersion version) {
      this.version = version;
      this.expires = System.currentTimeMillis() + SETTINGS_TTL;
    }

    public MongoServerVersion getVersion() {
      return version;
    }

    public long expires() { return expires; }
  }

  public ORDSCachedDatabaseSettings(ORDSDatabaseServicesManager.ORDSDatabaseServices dbServices, MongoConfiguration config) {
    this.dbServices = dbServices;
    this.config = config;
    this.settings = null;
  }

  public DatabaseSettings get() {
    DatabaseSettingsImpl settings = this.settings;
    // The comparison is strictly greater-than, so a read in the exact expiry millisecond still
    // uses the cached value.
    if (settings == null || System.currentTimeMillis() > settings.expires()) {
      settings = querySettings();
      this.settings = settings;
    }
    return settings;
  }

  private DatabaseSettingsImpl querySettings() {
    Function<String,String> properties = dbServices.properties();
    if (properties == null) {
      return getSettingsFromAdminUser();
    }
    MongoServerVersion version = config.getVersion();
    try {
      String versionStr = properties.apply("mongo.version");
      if (versionStr != null) {
        version = new MongoServerVersion(versionStr);
      }
    } catch(RuntimeException|MongoSodaException e) {
      if (LOG.isLoggable(Level.FINE)) {
        LOG.fine(MongoServer.renderException(e));
      }
    }
    return new DatabaseSettingsImpl(version);
  }

  private DatabaseSettingsImpl getSettingsFromAdminUser() {
    MongoServerVersion version = config.getVersion();
    // Connection and statement are closed by try-with-resources; under JDBC, closing the statement
    // also closes its ResultSet.
    try (Connection con = dbServices.getConnection("ADMIN", null);
         PreparedStatement stmt = con.prepareStatement("select value from user_ords_properties where key = 'mongo.version'")) {
      ResultSet rs = stmt.executeQuery();
      // Only the first row is read; with no row the configured version is kept.
      if (rs.next()) {
        version = new MongoServerVersion(rs.getString(1));
      }
    } catch(SQLException|MongoSodaException e) {
      if (LOG.isLoggable(Level.FINE)) {
        LOG.fine(MongoServer.renderException(e));
      }
    }
    return new DatabaseSettingsImpl(version);
  }

}
