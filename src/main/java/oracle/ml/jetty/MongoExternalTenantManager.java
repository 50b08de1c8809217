/*
 * Adds no behavior of its own: it builds an ORDSDatabaseServicesManager from the given external
 * services map.
 */
package oracle.ml.jetty;

import java.util.Map;

import oracle.ml.jetty.db.ORDSDatabaseServicesManager;

/**
 * Extension of ORDSDatabaseServicesManager
 *
 */
public class MongoExternalTenantManager extends ORDSDatabaseServicesManager {
	public MongoExternalTenantManager(Map<?, ?> externalServices) {
		super(externalServices);
	}
}
