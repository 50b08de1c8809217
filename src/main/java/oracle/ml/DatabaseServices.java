package oracle.ml;

/**
 * The database services of one tenant.
 */
public interface DatabaseServices {
  /** @return The tenant's database settings, or null if the source has none */
  DatabaseSettings getDatabaseSettings();

  /** @return The tenant's service limits, or null if the source has none */
  ServiceLimits getServiceLimits();
}
