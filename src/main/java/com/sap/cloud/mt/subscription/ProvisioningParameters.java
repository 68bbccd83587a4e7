/*
 * Holds provisioning parameters as a plain string-keyed map, with a typed getter for the database
 * id entry.
 */
package com.sap.cloud.mt.subscription;

import java.util.HashMap;
import java.util.Map;

public class ProvisioningParameters extends HashMap<String, Object>{
	public final static String DATABASE_ID = "database_id";

	public ProvisioningParameters() {}

	public ProvisioningParameters(Map<String, ?> parameters) {
		// A null map gives an empty map, since the HashMap copy constructor would throw on null.
		super(parameters != null ? parameters : new HashMap<>());
	}

	public String getDatabaseId() {
		// Returns null when the key is absent; a non-String value makes this cast throw
		// ClassCastException.
		return (String) get(DATABASE_ID);
	}
}
