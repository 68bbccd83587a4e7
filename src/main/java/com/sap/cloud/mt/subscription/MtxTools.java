package com.sap.cloud.mt.subscription;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.sap.cloud.mt.subscription.exceptions.AuthorityError;
import com.sap.cloud.mt.subscription.exceptions.InternalError;
import com.sap.cloud.mt.subscription.exceptions.NotFound;
import com.sap.cloud.mt.subscription.exceptions.ParameterError;
import com.sap.cloud.mt.subscription.exits.Exits;
import com.sap.cloud.mt.subscription.json.DeletePayload;
import com.sap.cloud.mt.subscription.json.SubscriptionPayload;
import com.sap.cloud.mt.tools.api.AsyncCallResult;
import com.sap.cloud.mt.tools.api.ServiceResponse;
import com.sap.cloud.mt.tools.exception.InternalException;

import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.NameValuePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Drives asynchronous subscribe and unsubscribe jobs. It starts a job through a caller-supplied
 * executor, then polls the job's status until the job reaches a final state or the configured
 * request timeout is reached.
 */
public class MtxTools {
	public static final Duration SAAS_REGISTRY_WAIT_TIME = Duration.ofMillis(20);

	private final static String X_JOB_ID = "x-job-id";
	private final static String LOCATION = "Location";

	private static Logger logger = LoggerFactory.getLogger(MtxTools.class);
	private static final String STATUS = "status";
	private static final String JOB_ID = "jobID";

	private final SecurityChecker securityChecker;
	private final String baseUiUrl;
	private final String urlSeparator;

	private final PollingParameters pollingParameter;

	private final HanaEncryptionTool.DbEncryptionMode hanaEncryptionMode;

	private static final ObjectMapper mapper = new ObjectMapper();

	public MtxTools(SecurityChecker securityChecker, String baseUiUrl, String urlSeparator, PollingParameters pollingParameter,
			HanaEncryptionTool.DbEncryptionMode hanaEncryptionMode) {
		this.securityChecker = securityChecker;
		this.baseUiUrl = baseUiUrl;
		this.urlSeparator = urlSeparator;
		this.pollingParameter = pollingParameter;
		this.hanaEncryptionMode = hanaEncryptionMode;
	}

	/**
	 * <p>
	 * Waits for completion of a service call that was started asynchronously.
	 * </p>
	 * <p>
	 * The polling parameters contain the maximum waiting time and the interval
	 * in which polling should be triggered.
	 * </p>
	 *
	 * @param jobId            the id related to the service call
	 * @param statusProvider   the status provider is responsible to poll for the
	 *                         job status
	 * @param pollingParameter the maximum waiting time and the polling interval
	 * @return the {@link AsyncCallResult} object with the resulting job status
	 */
	public static AsyncCallResult waitForCompletion(String jobId, StatusProvider statusProvider, PollingParameters pollingParameter) {
		Instant start = Instant.now();

		// Each pass polls first, then checks the timeout, then sleeps. So at least one status poll
		// always happens, even with a zero timeout. The total wait can overrun the timeout by up
		// to one interval plus one status call.
		while (true) {
			logger.debug("Wait for completion of job {}", jobId);
			try {
				Map<String, Object> result = statusProvider.getStatus(jobId);

				// A missing status (null) counts as blank and ends polling with an error. A status
				// that is present but not a string fails the cast, which the catch-all below turns
				// into a failed result.
				if (StringUtils.isBlank((String) result.get(STATUS))) {
					String resultStr = mapper.writeValueAsString(result);
					logger.error("Mtx returned no status for job {}. Mtx returned {}", jobId, resultStr);
					return new AsyncCallResult(new InternalError(
							"Mtx returned no status for job %s. Mtx returned %s".formatted(jobId, resultStr)));
				} else {
					logger.debug("Mtx returned status {} for job {}", result.get(STATUS), jobId);
				}

				// The match ignores case, so "finished" and "Finished" both match. Locale.ENGLISH
				// keeps the upper-casing independent of the default locale.
				switch(((String) result.get(STATUS)).toUpperCase(Locale.ENGLISH)) {
				case "FINISHED": return AsyncCallResult.createOk();
				case "FAILED": return new AsyncCallResult(
						new InternalError("Provisioning service returned with status \"failed\". Mtx returned %s".formatted(mapper.writeValueAsString(result))));
				case "INITIAL":
				case "QUEUED":
				case "RUNNING":
				case "PROCESSING":
					// This break leaves only the switch. Control then falls through to the timeout
					// check and the sleep.
					break; // further wait
				// Any state not listed here ends polling as an error instead of waiting.
				default: return new AsyncCallResult(
						new InternalError("Unexpected status %s. Mtx returned %s".formatted(result.get(STATUS), mapper.writeValueAsString(result))));
				}

			} catch (Exception e) {
				return new AsyncCallResult(e);
			}

			// The time is measured from before the first poll. Because the comparison is >=, an
			// elapsed time equal to the timeout already counts as exceeded.
			if (Duration.between(start, Instant.now()).compareTo(pollingParameter.getRequestTimeout()) >= 0) {
				logger.error("Maximum waiting time for job {} exceeded", jobId);
				return new AsyncCallResult(
						new InternalError("Maximum waiting time on called service exceeded"));
			}

			Tools.waitSomeTime(pollingParameter.getInterval());
		}
	}

	/**
	 * Looks for the job id in three places, in this order: the x-job-id header, the part of the
	 * Location header after "/jobs/", and the "jobID" field of the JSON body. If the headers are
	 * null, only the body is checked. Throws InternalException when none of them yields a
	 * non-blank id.
	 */
	public static String extractJobId(ServiceResponse<String> response) throws InternalException {
		String jobId = null;

		// check first in header
		if (response.getHeaders() != null) {
			jobId = getFromHeader(response, X_JOB_ID);

			if (StringUtils.isNotBlank(jobId)) {
				return jobId;
			}

			// the job id can also be returned as part of the location header
			String location = getFromHeader(response, LOCATION);

			// getFromHeader returns "" when the header is absent. "".split gives one part, so the
			// code moves on to the body. For example, "/-/cds/jobs/abc" splits into ["/-/cds",
			// "abc"] and gives "abc". A value containing "/jobs/" twice gives three parts and is
			// ignored.
			String[] parts = location.split("/jobs/");
			if (parts.length == 2) {
				jobId = parts[1];

				if (StringUtils.isNotBlank(jobId)) {
					// An id in the "pollJob(" form is rejected here instead of being returned, and
					// the body is not consulted.
					if (jobId.startsWith("pollJob(")) {
						throw new InternalException("The header x-job-id wasn't set");
					}
					return jobId;
				}
			}
		}

		// check if job id is part of json body object
		jobId = (String) getResponseAsMap(response).get(JOB_ID);

		if (StringUtils.isBlank(jobId)) {
			throw new InternalException("No job id returned");
		}

		logger.debug("Returned jobId is {}", jobId);

		return jobId;
	}

	/**
	 * Header names are compared ignoring case, and the first match wins. Returns "" instead of
	 * null when no header of that name exists.
	 */
	private static String getFromHeader(ServiceResponse<String> response, String fieldName) {
		return Arrays.stream(response.getHeaders()).filter(h -> h.getName().equalsIgnoreCase(fieldName))
				.map(NameValuePair::getValue).findFirst().orElse("");
	}

	/**
	 * A missing payload yields an empty map, so the caller's lookup gives null and reports "No job
	 * id returned". A body that is not a JSON object is reported as InternalException.
	 */
	private static Map<String, Object> getResponseAsMap(ServiceResponse<String> response) throws InternalException {
		if (response.getPayload().isPresent()) {
			try {
				return new Gson().fromJson(response.getPayload().get(), Map.class);
			} catch (JsonSyntaxException e) {
				throw new InternalException("No map returned from mtx service", e);
			}

		} else {
			return new HashMap<>();
		}
	}

	/**
	 * Unsubscribes application for a tenant
	 * 
	 * @param tenantId                 the external tenant id
	 * @param unsubscribeExecutor      the method that starts the unsubscribe job and
	 *                                 returns its job id
	 * @param statusProvider           the method to get the status (
	 *                                 {@link ProvisioningService#determineJobStatus(String)})
	 * @param deletePayload            the payload for unsubscribe
	 * @param withoutAuthorityCheck
	 * @param exits
	 * @throws InternalError
	 * @throws ParameterError
	 * @throws AuthorityError
	 */
	public void unsubscribe(String tenantId, UnSubscribeExecutor unsubscribeExecutor, StatusProvider statusProvider,
			DeletePayload deletePayload, boolean withoutAuthorityCheck, Exits exits)
			throws InternalError, ParameterError, AuthorityError {
		// The order is authority check, tenant id check, then the before-exit. Nothing is started
		// unless all three pass.
		if (!withoutAuthorityCheck) {
			securityChecker.checkSubscriptionAuthority();
		}

		Tools.checkExternalTenantId(tenantId);

		// Only Boolean.TRUE starts the job. A null or false from the exit skips the unsubscribe
		// without an error.
		boolean isUnsubscribePossible = Boolean.TRUE.equals(exits.getBeforeUnSubscribeMethod().call(tenantId, deletePayload));

		if (isUnsubscribePossible) {
			String jobId = unsubscribeExecutor.execute();

			AsyncCallResult asyncCallResult = waitForCompletion(jobId, statusProvider, pollingParameter);

			// The after-exit runs only on success. On failure the error is thrown and the
			// after-exit is never called.
			if (!asyncCallResult.isOk() ) {
				throw new InternalError(asyncCallResult.getException());
			}

			exits.getAfterUnSubscribeMethod().call(tenantId, deletePayload);
		} else {
			logger.debug("Unsubscribe exit returned false => skipped unsubscribe for tenant {}", tenantId);
		}
	}

	/**
	 * Subscribe application for a tenant
	 * 
	 * @param tenantId                 the external tenant id
	 * @param subscribeExecutor        the method that starts the subscribe job and
	 *                                 returns its job id
	 * @param statusProvider           the method to get the status (
	 *                                 {@link ProvisioningService#determineJobStatus(String)}
	 *                                 )
	 * @param subscriptionPayload      the payload for subscribe
	 * @param withoutAuthorityCheck
	 * @param exits
	 * @return the url of the subscriber
	 * @throws InternalError
	 * @throws ParameterError
	 * @throws AuthorityError
	 */
	public String subscribe(String tenantId, SubscribeExecutor subscribeExecutor, StatusProvider statusProvider,
			SubscriptionPayload subscriptionPayload, boolean withoutAuthorityCheck, Exits exits)
			throws InternalError, ParameterError, AuthorityError {
		if (!withoutAuthorityCheck) {
			securityChecker.checkSubscriptionAuthority();
		}

		Tools.checkExternalTenantId(tenantId);

		// The before-exit's result seeds the create options. The encryption parameters are added
		// afterwards, on top of what the exit returned.
		ServiceCreateOptions serviceCreateOptions = new ServiceCreateOptions(
				exits.getBeforeSubscribeMethod().call(tenantId, subscriptionPayload));

		SubscriptionPayloadAccess payloadAccess = SubscriptionPayloadAccess.create(subscriptionPayload.getMap());

		HanaEncryptionTool.addEncryptionParameter(serviceCreateOptions, this.hanaEncryptionMode, payloadAccess);

		// The URL is resolved before any job is started, so a failing URL exit aborts without
		// creating a job.
		String applicationUrl = Tools.getApplicationUrl(
				subscriptionPayload, exits.getSubscribeExit()::uiURL,
				exits.getSubscribeExit()::uiURL, // the same exit is passed for both url providers
				baseUiUrl, urlSeparator);

		String jobId;
		// If starting the job throws InternalError, the after-exit is told false before the error
		// is rethrown. Other exception types skip the after-exit.
		try {
			jobId = subscribeExecutor.execute(serviceCreateOptions);
		} catch (InternalError e) {
			// in case that the call to the service fails
			exits.getAfterSubscribeMethod().call(tenantId, subscriptionPayload, false);
			throw e;
		}

		AsyncCallResult asyncCallResult = waitForCompletion(jobId, statusProvider, pollingParameter);
		// The after-exit always learns the outcome before a failure is thrown, unlike in
		// unsubscribe.
		exits.getAfterSubscribeMethod().call(tenantId, subscriptionPayload, asyncCallResult.isOk());

		if (asyncCallResult.isNotOk()) {
			throw new InternalError(asyncCallResult.getException());
		}

		return applicationUrl;
	}

	@FunctionalInterface
	public interface SupplierWithInternalError<T> {
		T get() throws InternalError;
	}

	/**
	 * Must return a map with a "status" entry. A NotFound thrown here ends waitForCompletion with
	 * a failed result.
	 */
	@FunctionalInterface
	public interface StatusProvider {
		public Map<String, Object> getStatus(String jobId) throws InternalError, NotFound;
	}

	@FunctionalInterface
	public interface SubscribeExecutor {
		public String execute(ServiceCreateOptions serviceCreateOptions) throws InternalError;
	}

	@FunctionalInterface
	public interface SaasRegistryCaller {
		public void callSaasRegistry(boolean subscribe, String subDomain, String appName) throws InternalError;
	}

	@FunctionalInterface
	public interface UnSubscribeExecutor {
		public String execute() throws InternalError;
	}
}
