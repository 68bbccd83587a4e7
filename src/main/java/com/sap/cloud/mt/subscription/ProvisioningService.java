package com.sap.cloud.mt.subscription;

import com.sap.cloud.mt.subscription.exceptions.InternalError;
import com.sap.cloud.mt.subscription.exceptions.NotFound;
import com.sap.cloud.mt.subscription.json.DeletePayload;
import com.sap.cloud.mt.subscription.json.SubscriptionPayload;
import com.sap.cloud.mt.tools.api.CodeTools;
import com.sap.cloud.mt.tools.api.ServiceCall;
import com.sap.cloud.mt.tools.api.ServiceEndpoint;
import com.sap.cloud.mt.tools.api.ServiceResponse;
import com.sap.cloud.mt.tools.exception.InternalException;
import com.sap.cloud.mt.tools.exception.ServiceException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client for the mtx sidecar provisioning endpoints, all reached through one destination. Every
 * endpoint retries on the codes in retryCodes, using the resilience config from the specification.
 */
public class ProvisioningService {
	public final static String MTX_PROVISIONING_SERVICE_DESTINATION = "com.sap.cds.mtxSidecar";

	private final static Logger logger = LoggerFactory.getLogger(ProvisioningService.class);

	// constants for mtx-sidecar service
	private final static String PROVISIONING_ENDPOINT = "/-/cds/saas-provisioning/tenant/";
	private final static String UPGRADE_ENDPOINT = "/-/cds/saas-provisioning/upgrade";
	private final static String JOB_STATUS_ENDPOINT = "/-/cds/jobs/";
	private final static String UNEXPECTED_RETURN_CODE = "Unexpected return code ";

	private final static String PREFER = "prefer";
	private final static String RESPOND_ASYNC = "respond-async";

	/**
	 * This set is shared by all four endpoints. It is filled before the endpoints are built, so
	 * every endpoint retries on 500, 502, 503 and 504.
	 */
	private final Set<Integer> retryCodes = new HashSet<>();

	private final ServiceEndpoint statusEndpoint;
	private final ServiceEndpoint subscribeEndpoint;
	private final ServiceEndpoint unsubscribeEndpoint;
	private final ServiceEndpoint upgradeEndpoint;
	private final ServiceSpecification serviceSpecification;

	public ProvisioningService(ServiceSpecification serviceSpecification) throws InternalError {
		this.serviceSpecification = serviceSpecification;

		retryCodes.add(502);
		retryCodes.add(504);
		retryCodes.add(500);
		retryCodes.add(503);

		try {
			statusEndpoint = ServiceEndpoint.create()
					.destinationName(MTX_PROVISIONING_SERVICE_DESTINATION)
					.path(ProvisioningService.JOB_STATUS_ENDPOINT)
					.returnCodeChecker(c -> {
						// A 404 becomes NotFound so that determineJobStatus can pass it through as
						// its own type. Any other code except 200 is an InternalError. Returning
						// null means the code is accepted.
						if (c == 404) {
							return new NotFound("Job id not known");
						} else if (c != 200) {
							return new InternalError(UNEXPECTED_RETURN_CODE + c);
						}
						return null;
					})
					.retry().forReturnCodes(retryCodes)
					.config(serviceSpecification.getResilienceConfig())
					.end();

			subscribeEndpoint = ServiceEndpoint.create()
					.destinationName(MTX_PROVISIONING_SERVICE_DESTINATION)
					.path(ProvisioningService.PROVISIONING_ENDPOINT)
					.returnCodeChecker(c -> {
						// Subscribe accepts 200 and 202 only. A 204 is rejected here, unlike for
						// unsubscribe and upgrade.
						if (CodeTools.code(c).notIn(202, 200)) {
							return new InternalError(UNEXPECTED_RETURN_CODE + c);
						}
						return null;
					})
					.retry().forReturnCodes(retryCodes)
					.config(serviceSpecification.getResilienceConfig())
					.end();

			unsubscribeEndpoint = ServiceEndpoint.create()
					.destinationName(MTX_PROVISIONING_SERVICE_DESTINATION)
					.path(ProvisioningService.PROVISIONING_ENDPOINT)
					.returnCodeChecker(c -> {
						if (CodeTools.code(c).notIn(202, 200, 204)) {
							return new InternalError(UNEXPECTED_RETURN_CODE + c);
						}
						return null;
					})
					.retry().forReturnCodes(retryCodes)
					.config(serviceSpecification.getResilienceConfig())
					.end();

			upgradeEndpoint = ServiceEndpoint.create()
					.destinationName(MTX_PROVISIONING_SERVICE_DESTINATION)
					.path(ProvisioningService.UPGRADE_ENDPOINT)
					.returnCodeChecker(c -> {
						if (CodeTools.code(c).notIn(202, 200, 204)) {
							return new InternalError(UNEXPECTED_RETURN_CODE + c);
						}
						return null;
					})
					.retry().forReturnCodes(retryCodes)
					.config(serviceSpecification.getResilienceConfig())
					.end();
		} catch (InternalException e) {
			throw new InternalError(e);
		}
	}

	/**
	 * Checks the status of a job of the mtx provisioning service
	 *
	 * @param jobId the jobId
	 * @return job status (the job status is part of the map with key
	 *         "status")
	 * @throws InternalError Errors calling the mtx provisioning service endpoint
	 *                       like <br>
	 *                       - Unable to call endpoint <br>
	 *                       - No or wrong job status returned <br>
	 * @throws NotFound      No status returned - job id not known by the mtx
	 *                       provisioning service
	 */
	public Map<String, Object> determineJobStatus(String jobId) throws InternalError, NotFound {
		ServiceCall getStatus = null;

		try {
			// The id is placed in the path in key form. For example, job "abc" gives
			// "/-/cds/jobs/pollJob(ID='abc')".
			getStatus = statusEndpoint.createServiceCall()
					.http().get().withoutPayload()
					.pathParameter(String.format("pollJob(ID='%s')", jobId))
					.noQuery()
					.enhancer(serviceSpecification.getRequestEnhancer())
					.end();

			logger.debug("Call mtx determine status service with jobId {}", jobId);

			@SuppressWarnings("rawtypes")
			ServiceResponse<Map> response = getStatus.execute(Map.class);

			// An empty body gives an empty map, which waitForCompletion reports as "no status".
			return response.getPayload().orElse(new HashMap<>());

		} catch (InternalException e) {
			throw new InternalError(e);
		} catch (ServiceException e) {
			// rethrow known causes directly
			if (e.getCause() instanceof InternalError) {
				throw (InternalError) e.getCause();
			} else if (e.getCause() instanceof NotFound) {
				throw (NotFound) e.getCause();
			} else {
				throw new InternalError(e);
			}
		}
	}

	/**
	 * Subscribe an application for a tenant with some specific options.
	 *
	 * @param tenantId             the tenant that wants to use the application
	 * @param subscriptionPayload  payload with subscription information for the
	 *                             tenant
	 * @param serviceCreateOptions specific options for subscribe
	 * @return the job id
	 * @throws InternalError Errors calling the mtx provisioning service endpoint
	 *                       like <br>
	 *                       - Unable to call endpoint <br>
	 *                       - No or wrong job status returned <br>
	 */
	public String subscribe(String tenantId, SubscriptionPayload subscriptionPayload,
			ServiceCreateOptions serviceCreateOptions) throws InternalError {
		Map<String, Object> sidecarPayload = Tools.getProvisioningServicePayload(subscriptionPayload,
				serviceCreateOptions);

		try {
			// Subscribe is always requested with "prefer: respond-async". The job id is then taken
			// from the response headers or the response body.
			ServiceCall subscribe = subscribeEndpoint.createServiceCall()
					.http().put()
					.payload(sidecarPayload)
					.pathParameter(tenantId)
					.noQuery()
					.enhancer(serviceSpecification.getRequestEnhancer())
					.insertHeaderFields(getHeaderFieldsForAsyncCall(true))
					.end();

			logger.debug("Call mtx provisioning service method subscribe for tenant {}", tenantId);

			ServiceResponse<String> response = subscribe.execute(String.class);

			return MtxTools.extractJobId(response);

		} catch (InternalException e) {
			throw new InternalError(e);
		} catch (ServiceException e) {
			// rethrow an InternalError cause directly
			if (e.getCause() instanceof InternalError) {
				throw (InternalError) e.getCause();
			}

			throw new InternalError(e);
		}
	}

	/**
	 * Unsubscribe an application for a tenant with some specific options.
	 *
	 * @param tenantId      the tenant that wants to use the application
	 * @param deletePayload payload with unsubscribe information for the tenant
	 * @return the job id
	 * @throws InternalError Errors calling the mtx provisioning service endpoint
	 *                       like <br>
	 *                       - Unable to call endpoint <br>
	 *                       - No or wrong job status returned <br>
	 */
	public String unsubscribe(String tenantId, DeletePayload deletePayload) throws InternalError {
		// A null delete payload sends an empty map as the body.
		Map<?, Object> sidecarPayload = deletePayload != null? deletePayload.getMap() : new HashMap<>();

		try {
			ServiceCall unsubscribe = unsubscribeEndpoint.createServiceCall()
					.http().delete()
					.payload(sidecarPayload)
					.pathParameter(tenantId)
					.noQuery()
					.enhancer(serviceSpecification.getRequestEnhancer())
					.insertHeaderFields(getHeaderFieldsForAsyncCall(true))
					.end();

			logger.debug("Call mtx provisioning service method unsubscribe for tenant {}", tenantId);

			ServiceResponse<String> response = unsubscribe.execute(String.class);
			return MtxTools.extractJobId(response);

		} catch (InternalException e) {
			throw new InternalError(e);
		} catch (ServiceException e) {
			// rethrow an InternalError cause directly
			if (e.getCause() instanceof InternalError) {
				throw (InternalError) e.getCause();
			}

			throw new InternalError(e);
		}
	}

	/**
	 * Upgrade the existing application for the given tenantIds. If the tenantIds
	 * set is null or empty, no tenant list is sent to the service.
	 *
	 * @param tenantIds      the tenants to upgrade
	 * @param asynchronously indicates if the call should run asynchronously
	 * @return the upgrade information
	 * @throws InternalError Errors calling the mtx provisioning service endpoint
	 */
	public Map<String, Object> upgrade(Set<String> tenantIds, boolean asynchronously) throws InternalError {
		Map<String, Object> upgradePayload = new HashMap<>();
		// A null or empty set leaves out the "tenants" key entirely, instead of sending an empty
		// list.
		if (tenantIds != null && !tenantIds.isEmpty()) {
			upgradePayload.put("tenants", tenantIds);
		}

		try {
			ServiceCall upgrade = upgradeEndpoint.createServiceCall()
					.http().post()
					.payload(upgradePayload)
					.noPathParameter().noQuery()
					.enhancer(serviceSpecification.getRequestEnhancer())
					.insertHeaderFields(getHeaderFieldsForAsyncCall(asynchronously))
					.end();

			logger.debug("Call mtx provisioning service method upgrade all for tenants {}", tenantIds);

			@SuppressWarnings("rawtypes")
			ServiceResponse<Map> response = upgrade.execute(Map.class);

			return response.getPayload().orElse(new HashMap<>());

		} catch (InternalException e) {
			throw new InternalError(e);
		} catch (ServiceException e) {
			// rethrow an InternalError cause directly
			if (e.getCause() instanceof InternalError) {
				throw (InternalError) e.getCause();
			} else {
				throw new InternalError(e);
			}
		}
	}

	// the prefer header is only added for asynchronous calls
	private Map<String, String> getHeaderFieldsForAsyncCall(boolean async) {
		Map<String, String> headerFields = new HashMap<>();

		if (async) {
			headerFields.put(PREFER, RESPOND_ASYNC);
		}

		return headerFields;
	}

	public ServiceSpecification getServiceSpecification() {
		return serviceSpecification;
	}
}
