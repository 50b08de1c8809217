package oracle.ml;

import java.util.Properties;

/**
 * The server settings (mongo.*).
 */
public class MongoConfiguration {
  private final Properties properties;
  private final MongoServerVersion version;

  /** @throws MongoSodaException if mongo.version is missing or invalid */
  public MongoConfiguration(Properties properties) throws MongoSodaException {
    this.properties = properties;
    // The version is parsed once, here, so a missing or malformed mongo.version fails construction
    // instead of a later buildInfo.
    this.version = new MongoServerVersion(properties.getProperty("mongo.version"));
  }

  /** @return Whether connections come through TLS */
  public boolean useSsl() { return Boolean.parseBoolean(properties.getProperty("mongo.ssl")); }

  /** @return Whether the tenant is the TLS server name (SNI) */
  public boolean useSni() { return Boolean.parseBoolean(properties.getProperty("mongo.sni")); }

  /** @return The version reported where a tenant sets none */
  public MongoServerVersion getVersion() { return version; }
}
