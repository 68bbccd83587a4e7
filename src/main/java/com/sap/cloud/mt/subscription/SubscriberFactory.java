package com.sap.cloud.mt.subscription;

import com.sap.cloud.mt.subscription.exceptions.InternalError;
import com.sap.cloud.mt.subscription.exits.Exits;

/**
 * Factory to create the different versions of a Subscriber: based on a direct connection to the SaaS Provisioning API,
 * or going through a sidecar
 *
 */
public class SubscriberFactory {
	/**
	 * Creates a new {@link Subscriber} instance that uses a sidecar
	 * 
	 * @param sideCarUrl
	 *            Base URL of the sidecar
	 * @param baseUiUrl
	 *            Base part of the UI URL
	 * @param urlSeparator
	 *            URL separator
	 * @param exits
	 *            Exits that should be instantiated for the instance
	 * @param securityChecker
	 *            The class to verify the clientCredentials for subscription requests
	 * @param saasRegistry
	 *            SaaS registry passed to the subscriber, may be null
	 * @return A new Subscriber instance
	 * @throws InternalError
	 *             if the subscriber cannot be created
	 */
	public static Subscriber createNewSubscriberForSidecar(final String sideCarUrl, final String baseUiUrl,
									final String urlSeparator, final Exits exits, final SecurityChecker securityChecker,
									final SaasRegistry saasRegistry) throws InternalError {
		// The sidecar is reached through its destination, which is set to sideCarUrl; saasRegistry may be null.
		System.setProperty(SidecarAccess.MTX_SIDECAR_DESTINATION, sideCarUrl);
		SidecarAccess sidecarAccess = new SidecarAccess(ProvisioningServiceSpecification.Builder.create().url(sideCarUrl).build());
		return SubscriberSidecarImpl.SubscriberSidecarImplBuilder.create().baseUiUrl(baseUiUrl).urlSeparator(urlSeparator)
				.exits(exits).securityChecker(securityChecker).saasRegistry(saasRegistry).sidecarAccess(sidecarAccess).build();
	}

	/**
	 * Creates a new {@link Subscriber} instance that actually does the full Subscription JOB
	 * 
	 * @param instanceLifecycleManager
	 *            Manager for the instance handling
	 * @param dbDeployer
	 *            A class managing interaction with the HDI containers and the underlying databases
	 * @param baseUiUrl
	 *            Base part of the UI URL
	 * @param urlSeparator
	 *            URL separator
	 * @param exits
	 *            Exits that should be instantiated for the instance
	 * @param securityChecker
	 *            The class to verify the clientCredentials for subscription requests
	 * @param saasRegistry
	 *            SaaS registry passed to the subscriber, may be null
	 * @return A new Subscriber instance
	 * @throws InternalError
	 *             if the subscriber cannot be created
	 */
	public static Subscriber createNewSubscriber(final InstanceLifecycleManager instanceLifecycleManager,
									final DbDeployer dbDeployer, final String baseUiUrl,
									final String urlSeparator, final Exits exits, final SecurityChecker securityChecker,
									final SaasRegistry saasRegistry) throws InternalError {
		// This variant talks to the HDI containers directly rather than delegating to a sidecar
		// URL, so it needs both managers instead of a base URL.
		return new SubscriberImpl(instanceLifecycleManager, dbDeployer, baseUiUrl, urlSeparator, exits,
						securityChecker, saasRegistry, false, null);
	}

	/**
	 * Creates a new {@link Subscriber} instance that uses a sidecar
	 * 
	 * @param sideCarUrl
	 *            Base URL of the sidecar
	 * @param baseUiUrl
	 *            Base part of the UI URL
	 * @param urlSeparator
	 *            URL separator
	 * @param exits
	 *            Exits that should be instantiated for the instance
	 * @param securityChecker
	 *            The class to verify the clientCredentials for subscription requests
	 * @return A new Subscriber instance
	 * @throws InternalError
	 *             if the subscriber cannot be created
	 */
	public static Subscriber createNewSubscriberForSidecar(final String sideCarUrl, final String baseUiUrl,
									final String urlSeparator, final Exits exits, final SecurityChecker securityChecker)
									throws InternalError {
		// For callers without a SaaS registry. It delegates with null, so both overloads build the
		// sidecar subscriber the same way and any change to construction is made in one place.
		return createNewSubscriberForSidecar(sideCarUrl, baseUiUrl, urlSeparator, exits, securityChecker, null);
	}

	/**
	 * Creates a new {@link Subscriber} instance that actually does the full Subscription JOB
	 * 
	 * @param instanceLifecycleManager
	 *            Manager for the instance handling
	 * @param dbDeployer
	 *            A class managing interaction with the HDI containers and the underlying databases
	 * @param baseUiUrl
	 *            Base part of the UI URL
	 * @param urlSeparator
	 *            URL separator
	 * @param exits
	 *            Exits that should be instantiated for the instance
	 * @param securityChecker
	 *            The class to verify the clientCredentials for subscription requests
	 * @return A new Subscriber instance
	 * @throws InternalError
	 *             if the subscriber cannot be created
	 */
	public static Subscriber createNewSubscriber(final InstanceLifecycleManager instanceLifecycleManager,
									final DbDeployer dbDeployer, final String baseUiUrl,
									final String urlSeparator, final Exits exits, final SecurityChecker securityChecker)
									throws InternalError {
		// For callers without a SaaS registry. It delegates with null, so both overloads build the
		// full subscriber through a single constructor call.
		return createNewSubscriber(instanceLifecycleManager, dbDeployer, baseUiUrl, urlSeparator, exits,
						securityChecker, null);
	}
}
