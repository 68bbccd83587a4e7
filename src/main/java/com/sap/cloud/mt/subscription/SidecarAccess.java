/*
 * Wraps four sidecar HTTP operations (asynchronous model upgrade, job status lookup, tenant
 * subscribe and tenant unsubscribe) behind methods that build a call on a preconfigured endpoint,
 * execute it and turn library exceptions into InternalError or NotFound. The constructor
 * configures each endpoint once, against the same destination name, with its own return-code
 * checker and one shared retry setup taken from the service specification's resilience config.
 * Upgrade and status calls add headers through the specification's request enhancer, while
 * subscribe and unsubscribe only set the caller's JWT as the Authorization header. Subscribe and
 * unsubscribe return a job id that callers then poll through callSidecarStatus.
 */
package com.sap.cloud.mt.subscription;

import com.sap.cloud.mt.subscription.exceptions.InternalError;
import com.sap.cloud.mt.subscription.exceptions.NotFound;
import com.sap.cloud.mt.subscription.json.DeletePayload;
import com.sap.cloud.mt.subscription.json.SidecarUpgradePayload;
import com.sap.cloud.mt.subscription.json.SubscriptionPayload;
import com.sap.cloud.mt.tools.api.ServiceCall;
import com.sap.cloud.mt.tools.api.ServiceEndpoint;
import com.sap.cloud.mt.tools.api.ServiceResponse;
import com.sap.cloud.mt.tools.exception.InternalException;
import com.sap.cloud.mt.tools.exception.ServiceException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A class to encapsulate access to the sidecar endpoints
 *
 */
public class SidecarAccess {
    /**
     * Destination name that all four endpoints below resolve against.
     */
    public static final String MTX_SIDECAR_DESTINATION = "com.sap.cds.mtxSidecar";

    private static final String SIDECAR_SUBSCRIBE_ENDPOINT = "/mtx/v1/internal/provisioning/subscribe";
    private static final String SIDECAR_UNSUBSCRIBE_ENDPOINT = "/mtx/v1/internal/provisioning/unsubscribe";
    private static final String SIDECAR_UPGRADE_ENDPOINT = "/mtx/v1/model/asyncUpgrade";
    /**
     * Only this path ends with a slash; callSidecarStatus supplies the job id as its path
     * parameter, while the other endpoints use none.
     */
    private static final String SIDECAR_STATUS_ENDPOINT = "/mtx/v1/model/status/";
    private static final String UNEXPECTED_RETURN_CODE = "Unexpected return code ";

    private final ServiceEndpoint upgradeEndpoint;
    private final ServiceEndpoint getStatusEndpoint;
    private final ServiceEndpoint subscribeEndpoint;
    private final ServiceEndpoint unsubscribeEndpoint;

    private final ServiceSpecification serviceSpecification;

    public SidecarAccess(ServiceSpecification serviceSpecification) throws InternalError {
        this.serviceSpecification = serviceSpecification;

        // One set of retryable status codes (500, 502, 503, 504 and 404) is shared by every
        // endpoint built below.
        Set<Integer> retryCodes = new HashSet<>();
        retryCodes.add(502);
        retryCodes.add(504);
        retryCodes.add(500);
        retryCodes.add(503);
        retryCodes.add(404);

        try {
            upgradeEndpoint = ServiceEndpoint.create()
                .destinationName(MTX_SIDECAR_DESTINATION)
                    .path(SIDECAR_UPGRADE_ENDPOINT)
                .returnCodeChecker(c -> {
                    // A checker returns an exception to reject a status code and null to accept
                    // it; upgrade accepts only 200.
                    if (c != 200) {
                        return new InternalError(UNEXPECTED_RETURN_CODE + c);
                    }
                    return null;
                })
                .retry()
                    .forReturnCodes(retryCodes)
                    .config(serviceSpecification.getResilienceConfig())
                .end();


            getStatusEndpoint = ServiceEndpoint.create()
                .destinationName(MTX_SIDECAR_DESTINATION)
                .path(SIDECAR_STATUS_ENDPOINT)
                .returnCodeChecker(c -> {
                    // A 404 is mapped to NotFound rather than InternalError so callers of
                    // callSidecarStatus can tell an unknown job from a failure.
                    if (c == 404) {
                        return new NotFound("Job id not known");
                    }
                    if (c != 200) {
                        return new InternalError(UNEXPECTED_RETURN_CODE + c);
                    }
                    return null;
                })
                .retry()
                    .forReturnCodes(retryCodes)
                    .config(serviceSpecification.getResilienceConfig())
                .end();

            subscribeEndpoint = ServiceEndpoint
                .create()
                .destinationName(MTX_SIDECAR_DESTINATION)
                .path(SIDECAR_SUBSCRIBE_ENDPOINT)
                .returnCodeChecker(c -> {
                    // Subscribe accepts 200, 201 and 202; any other code, e.g. 409, becomes
                    // "Unexpected return code 409".
                    if (c != 201 && c != 200 && c != 202) {
                        return new InternalError(UNEXPECTED_RETURN_CODE + c);
                    }
                    return null;
                })
                .retry()
                    .forReturnCodes(retryCodes)
                    .config(serviceSpecification.getResilienceConfig())
                .end();

            unsubscribeEndpoint = ServiceEndpoint
                .create()
                .destinationName(MTX_SIDECAR_DESTINATION)
                .path(SIDECAR_UNSUBSCRIBE_ENDPOINT)
                .returnCodeChecker(c -> {
                    // Unsubscribe accepts only 202 and 204, so a plain 200 is rejected here even
                    // though subscribe accepts it.
                    if (c != 202 && c != 204) {
                        return new InternalError(UNEXPECTED_RETURN_CODE + c);
                    }
                    return null;
                })
                .retry()
                    .forReturnCodes(retryCodes)
                    .config(serviceSpecification.getResilienceConfig())
                .end();
        } catch (InternalException e) {
            // Builder failures are wrapped so the constructor only ever throws InternalError.
            throw new InternalError(e);
        }
    }

    /**
     * Posts the upgrade payload and returns the raw response body, or an empty string when the
     * response carries no payload.
     */
    public String callSidecarUpgrade(SidecarUpgradePayload upgradePayload) throws InternalError {
        try {
            ServiceCall upgrade = upgradeEndpoint.createServiceCall()
                .http()
                    .post()
                    .payload(upgradePayload)
                    .noPathParameter()
                    .noQuery()
                    .enhancer(serviceSpecification.getRequestEnhancer())
                .end();
            ServiceResponse<String> response = upgrade.execute(String.class);
            return response.getPayload().orElse("");
        } catch (InternalException e) {
            throw new InternalError(e);
        } catch (ServiceException e) {
            // When the cause is an InternalError, such as one produced by the return-code checker,
            // it is rethrown unchanged instead of being wrapped a second time.
            if (e.getCause() instanceof InternalError) {
                throw (InternalError) e.getCause();
            }

            throw new InternalError(e);
        }
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    public Map<String, Object> callSidecarStatus(String jobId) throws InternalError, NotFound {
        try {
            ServiceCall getStatus = getStatusEndpoint.createServiceCall()
                .http()
                    .get()
                    .withoutPayload()
                    .pathParameter(jobId)
                    .noQuery()
                    .enhancer(serviceSpecification.getRequestEnhancer())
                .end();
            // Map is requested as a raw type, which is why unchecked and rawtype warnings are
            // suppressed on this method.
            ServiceResponse<Map> response = getStatus.execute(Map.class);

            // A 404 response that reaches this point is turned into the same NotFound that the
            // return-code checker produces.
            if (response.getHttpStatusCode() == 404) {
                throw new NotFound("Job id not known");
            }
            // A response without a body yields an empty map, not null.
            return response.getPayload().orElse(new HashMap<>());
        } catch (InternalException e) {
            throw new InternalError(e);
        } catch (ServiceException e) {
            if (e.getCause() instanceof InternalError) {
                throw (InternalError) e.getCause();
            }
            // NotFound is unwrapped as well, so callers receive the checked exception this method
            // declares.
            if (e.getCause() instanceof NotFound) {
                throw (NotFound) e.getCause();
            }

            throw new InternalError(e);
        }
    }

    /**
     * Builds the body from the subscription payload and service options via Tools, posts it with
     * the caller's JWT and extracts the job id from the response text through MtxTools.
     */
    public String callSidecarSubscribe(String tenantId, String jwt, SubscriptionPayload subscriptionPayload, ServiceCreateOptions serviceCreateOptions) throws InternalError {

        Map<String, Object> payload = Tools.getSubscriptionPayloadForSidecar(subscriptionPayload, serviceCreateOptions);
        // Because these keys are put after the helper builds the map, they replace any entries
        // with the same keys.
        payload.put("subscribedTenantId", tenantId);
        payload.put("async", true);

        try {
            // The JWT is sent unchanged as the Authorization header; the specification's request
            // enhancer is not applied to this call.
            ServiceCall subscribe = subscribeEndpoint.createServiceCall()
                .http()
                    .post()
                    .payload(payload)
                    .noPathParameter()
                    .noQuery()
                    .enhancer(request -> request.addHeader("Authorization", jwt))
                .end();
            return MtxTools.extractJobId(subscribe.execute(String.class));
        } catch (InternalException ex) {
            throw new InternalError(ex);
        } catch (ServiceException e) {
            if (e.getCause() instanceof InternalError) {
                throw (InternalError) e.getCause();
            }

            throw new InternalError(e);
        }
    }

    public String callSidecarUnsubscribe(String tenantId, String jwt, DeletePayload deletePayload) throws InternalError {

        // A null delete payload yields a body that holds only the tenant id and the async flag.
        Map<String, Object> payload = deletePayload != null ? deletePayload.getMap() : new HashMap<>();
        payload.put("subscribedTenantId", tenantId);
        payload.put("async", true);
        try {
            ServiceCall unsubscribe = unsubscribeEndpoint.createServiceCall()
                .http()
                    .post()
                    .payload(payload)
                    .noPathParameter()
                    .noQuery()
                    .enhancer(request -> request.addHeader("Authorization", jwt))
                .end();
            return MtxTools.extractJobId(unsubscribe.execute(String.class));
        } catch (InternalException ex) {
            throw new InternalError(ex);
        } catch (ServiceException e) {
            if (e.getCause() instanceof InternalError) {
                throw (InternalError) e.getCause();
            }

            throw new InternalError(e);
        }
    }

    /**
     * Lets SubscriberSidecarImpl read polling parameters from the same specification.
     */
    public ServiceSpecification getServiceSpecification() {
        return serviceSpecification;
    }
}
