package oracle.ml.jetty.db;

import java.util.Map;
import java.util.function.Function;
import java.util.logging.Logger;

import oracle.ml.ServiceLimits;

/**
 * Utility class to extract service limits settings from external callbacks. The result
 * is cached until the refresh time returned by the callback. If settings are not available,
 * all values for request rate, connection rate, and concurrent connections are set
 * to {@link Long#MAX_VALUE}.
 */
public class ADBServiceLimitsManager
{
  protected final static Logger LOG = Logger.getLogger(ADBServiceLimitsManager.class.getName());

  private final static String EXTERNAL_SERVICES_SETTINGS = "settings";

  enum Settings {
    REQUEST_RATE,
    CONNECTION_RATE,
    MAX_CONNECTIONS,
    REFRESH;           // time in milliseconds until settings are refreshed
  }

  /**
   * Used when no settings are available; expiry Long.MAX_VALUE means these defaults are never
   * refreshed for the host.
   */
  private final static MongoServiceLimitsImpl DEFAULT_SETTINGS =
          new MongoServiceLimitsImpl(Long.MAX_VALUE, Long.MAX_VALUE, Long.MAX_VALUE, Long.MAX_VALUE);
  Map<?,?> externalServices;

  static class MongoServiceLimitsImpl implements ServiceLimits {
    final long expires, requestRate, connectionRate, maxConnections;

    public MongoServiceLimitsImpl(long expires, long requestRate, long connectionRate, long maxConnections) {
      this.expires = expires;
      this.requestRate = requestRate;
      this.connectionRate = connectionRate;
      this.maxConnections = maxConnections;
    }

    long getExpires() { return expires; }

    public long getRequestRate() { return requestRate; }

    @Override
    public long getMaxTCPConnectionRate() { return connectionRate; }

    @Override
    public long getMaxTCPConnections() { return maxConnections; }
  }

  /**
   * Per-host cache; it has no locking, so concurrent callers may both refresh, and the last write
   * wins.
   */
  public class ADBCachedServiceLimits {
    String host;
    MongoServiceLimitsImpl limits;

    public ADBCachedServiceLimits(String host) {
      this.host = host;
    }

    public MongoServiceLimitsImpl get() {
      MongoServiceLimitsImpl limits = this.limits;
      // Refreshes on first use or once the current time passes the expiry.
      if (limits == null || System.currentTimeMillis() > limits.getExpires()) {
        limits = refreshSettings();
      }
      return limits;
    }

    private MongoServiceLimitsImpl refreshSettings() {
      MongoServiceLimitsImpl settings = getDatabaseServiceLimits(host);
      if (settings == null) {
        LOG.fine("No settings returned by external provider. " +
                "No rate or connection limits will be active.");
        settings = DEFAULT_SETTINGS;
      }
      this.limits = settings;
      return settings;
    }
  }

  /**
   * Creates a ADBServiceLimitsManager
   * @param externalServices External services specific to the hosting provider
   */
  public ADBServiceLimitsManager(Map<?,?> externalServices) {
    this.externalServices = externalServices;
  }

  protected ADBCachedServiceLimits getLimits(String host) {
    return new ADBCachedServiceLimits(host);
  }

  /**
   * Extracts the tenancy-specific service limits (request rate, connection rate, maximum connections)
   * passed through external services
   * @param host The host aka the tenant to obtain service limits for
   * @return Service limits, or null if no settings are available
   */
  private MongoServiceLimitsImpl getDatabaseServiceLimits(String host) {
    Function<String, Function<String, Object>> settingsProvider = getSettings();
    Function<String, Object> settings = (settingsProvider == null) ? null : settingsProvider.apply(host);
    if (settings == null) {
      return null;
    }
    Long requestRate = (Long) settings.apply(Settings.REQUEST_RATE.toString());
    // Missing or negative values mean no limit.
    requestRate = (requestRate == null || requestRate < 0L) ? Long.MAX_VALUE : requestRate;

    Long connectionRate = (Long) settings.apply(Settings.CONNECTION_RATE.toString());
    connectionRate = (connectionRate == null || connectionRate < 0L) ? Long.MAX_VALUE : connectionRate;

    Long maxConnections = (Long) settings.apply(Settings.MAX_CONNECTIONS.toString());
    maxConnections = (maxConnections == null || maxConnections < 0L) ? Long.MAX_VALUE : maxConnections;

    Long expires = (Long) settings.apply(Settings.REFRESH.toString());
    // REFRESH is a delay relative to now; example 5000 gives an expiry 5 s ahead, and a missing or
    // negative value never expires.
    expires = (expires == null || expires < 0L) ? Long.MAX_VALUE : System.currentTimeMillis() + expires;

    return new MongoServiceLimitsImpl(expires, requestRate, connectionRate, maxConnections);
  }

  /**
   * Extract settings callback function from the external services, or null if not found.
   * @return Settings callback function if present or null
   */
  public Function<String, Function<String, Object>> getSettings() {
    // Unchecked cast; a value of the wrong type for the "settings" key only fails when the
    // function is applied.
    return (Function<String, Function<String, Object>>) externalServices.get(EXTERNAL_SERVICES_SETTINGS);
  }
}
