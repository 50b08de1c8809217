package oracle.ml;

/**
 * Settings of one tenant's database.
 */
public interface DatabaseSettings {
  /** @return The Mongo server version reported to this tenant's clients */
  MongoServerVersion getVersion();
}
