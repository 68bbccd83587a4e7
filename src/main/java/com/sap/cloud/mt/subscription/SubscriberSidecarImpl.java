/*
 * Implements the Subscriber operations by delegating to the sidecar: subscribe and unsubscribe go
 * through MtxTools, which is given lambdas that start the sidecar job and poll its status, while
 * database setup and job status call SidecarAccess directly and URL lookup goes through Tools.
 * Instances come only from the nested builder, whose build passes every collected field to the
 * private constructor. That constructor rejects exits without an unsubscribe exit and takes
 * polling parameters from the sidecar's service specification, falling back to a one-hour timeout.
 * Most operations run the security checker first unless withoutAuthorityCheck is set;
 * callSaasRegistry and checkAuthority do not. Synchronous db setup always throws NotSupported.
 */
package com.sap.cloud.mt.subscription;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sap.cloud.mt.subscription.exceptions.AuthorityError;
import com.sap.cloud.mt.subscription.exceptions.InternalError;
import com.sap.cloud.mt.subscription.exceptions.NotFound;
import com.sap.cloud.mt.subscription.exceptions.NotSupported;
import com.sap.cloud.mt.subscription.exceptions.ParameterError;
import com.sap.cloud.mt.subscription.exits.Exits;
import com.sap.cloud.mt.subscription.json.ApplicationDependency;
import com.sap.cloud.mt.subscription.json.DeletePayload;
import com.sap.cloud.mt.subscription.json.SidecarUpgradePayload;
import com.sap.cloud.mt.subscription.json.SubscriptionPayload;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The implementation of the subscriber when the MTX sidecar is being used.
 * It redirects the various calls there.
 *
 */
public class SubscriberSidecarImpl implements Subscriber {
    private static final Logger logger = LoggerFactory.getLogger(SubscriberSidecarImpl.class);

    private final Exits exits;

    private final SecurityChecker securityChecker;
    private final SaasRegistry saasRegistry;
    private final SidecarAccess sidecarAccess;
    private final MtxTools mtxTools;

    private final String baseUiUrl;
    private final String urlSeparator;

    private final boolean withoutAuthorityCheck;

    /**
     * Unset builder fields reach the constructor as null or false; exits and sidecarAccess must be
     * set, because the constructor dereferences both.
     */
    public static final class SubscriberSidecarImplBuilder {
        private Exits exits;
        private String baseUiUrl;
        private String urlSeparator;
        private SecurityChecker securityChecker;
        private SaasRegistry saasRegistry;
        private SidecarAccess sidecarAccess;
        private boolean withoutAuthorityCheck;
        /**
         * Not stored on the subscriber; it is only handed on to MtxTools.
         */
        private HanaEncryptionTool.DbEncryptionMode hanaEncryptionMode;

        private SubscriberSidecarImplBuilder() {
        }

        public static SubscriberSidecarImplBuilder create() {
            return new SubscriberSidecarImplBuilder();
        }

        public SubscriberSidecarImplBuilder exits(Exits exits) {
            this.exits = exits;
            return this;
        }

        public SubscriberSidecarImplBuilder baseUiUrl(String baseUiUrl) {
            this.baseUiUrl = baseUiUrl;
            return this;
        }

        public SubscriberSidecarImplBuilder urlSeparator(String urlSeparator) {
            this.urlSeparator = urlSeparator;
            return this;
        }

        public SubscriberSidecarImplBuilder securityChecker(SecurityChecker securityChecker) {
            this.securityChecker = securityChecker;
            return this;
        }

        public SubscriberSidecarImplBuilder saasRegistry(SaasRegistry saasRegistry) {
            this.saasRegistry = saasRegistry;
            return this;
        }

        public SubscriberSidecarImplBuilder sidecarAccess(SidecarAccess sidecarAccess) {
            this.sidecarAccess = sidecarAccess;
            return this;
        }

        public SubscriberSidecarImplBuilder withoutAuthorityCheck(boolean withoutAuthorityCheck) {
            this.withoutAuthorityCheck = withoutAuthorityCheck;
            return this;
        }

        public SubscriberSidecarImplBuilder hanaEncryptionMode(HanaEncryptionTool.DbEncryptionMode hanaEncryptionMode) {
            this.hanaEncryptionMode = hanaEncryptionMode;
            return this;
        }

        public SubscriberSidecarImpl build() throws InternalError {
            return new SubscriberSidecarImpl(baseUiUrl, urlSeparator, exits,
                securityChecker, saasRegistry, sidecarAccess, withoutAuthorityCheck, hanaEncryptionMode);
        }
    }

    private SubscriberSidecarImpl(String baseUiUrl, String urlSeparator, Exits exits,
                                  SecurityChecker securityChecker, SaasRegistry saasRegistry,
                                  SidecarAccess sidecarAccess, boolean withoutAuthorityCheck,
                                  HanaEncryptionTool.DbEncryptionMode hanaEncryptionMode) throws InternalError {
        this.baseUiUrl = baseUiUrl;
        this.urlSeparator = urlSeparator;
        this.exits = exits;
        this.saasRegistry = saasRegistry;
        // Construction fails here when no unsubscribe exit is registered, before MtxTools is
        // created.
        if (exits.getUnSubscribeExit() == null) {
            throw new InternalError("No unsubscribe exit found");
        }
        this.securityChecker = securityChecker;
        this.sidecarAccess = sidecarAccess;


        // With no polling parameters in the specification, polling defaults to a timeout of
        // Duration.ofHours(1), i.e. 3600 seconds.
        mtxTools = new MtxTools(securityChecker, baseUiUrl, urlSeparator,
            sidecarAccess.getServiceSpecification().getPolling() != null ? sidecarAccess.getServiceSpecification().getPolling() : PollingParameters.Builder.create().timeout(Duration.ofHours(1)).build(),
            hanaEncryptionMode);

        this.withoutAuthorityCheck = withoutAuthorityCheck;
    }

    @Override
    public void unsubscribe(String tenantId, DeletePayload deletePayload, String jwt) throws InternalError, ParameterError, AuthorityError {
        // The first lambda starts the sidecar unsubscribe and returns its job id; the second polls
        // that job's status; the authority check is left to MtxTools through the flag.
        mtxTools.unsubscribe(tenantId, () -> sidecarAccess.callSidecarUnsubscribe(tenantId, jwt, deletePayload),
            (jobId) -> sidecarAccess.callSidecarStatus(jobId),
            deletePayload,
            withoutAuthorityCheck,
            exits);
    }

    @Override
    public List<ApplicationDependency> getApplicationDependencies() throws AuthorityError {
        if (!withoutAuthorityCheck) {
            securityChecker.checkSubscriptionAuthority();
        }

        // Without a dependency exit the result is an empty list rather than null.
        return exits.getDependencyExit() != null ? exits.getDependencyExit().onGetDependencies() : new ArrayList<>();
    }

    @Override
    public String subscribe(String tenantId, SubscriptionPayload subscriptionPayload, String jwt) throws InternalError, ParameterError, AuthorityError {
        // MtxTools supplies the instance creation options to the first lambda, which starts the
        // sidecar subscription and returns the job id that the second lambda polls.
        return mtxTools.subscribe(tenantId,
            (instanceCreationOptions) -> sidecarAccess.callSidecarSubscribe(tenantId, jwt, subscriptionPayload, instanceCreationOptions),
            (jobId) -> sidecarAccess.callSidecarStatus(jobId),
            subscriptionPayload,
            withoutAuthorityCheck,
            exits);
    }

    @Override
    public String getSubscribeUrl(SubscriptionPayload subscriptionPayload) throws InternalError, ParameterError, AuthorityError {
        if (!withoutAuthorityCheck) {
            securityChecker.checkSubscriptionAuthority();
        }

        // The subscribe exit's uiURL is passed for both URL callbacks, so a subscribe exit must be
        // registered.
        return Tools.getApplicationUrl(subscriptionPayload, exits.getSubscribeExit()::uiURL, exits.getSubscribeExit()::uiURL, baseUiUrl, urlSeparator);
    }

    @Override
    public void setupDbTables(List<String> tenants) throws InternalError, NotSupported, AuthorityError {
        // The authority check runs first, so an unauthorized caller gets AuthorityError instead of
        // NotSupported.
        if (!withoutAuthorityCheck) {
            securityChecker.checkInitDbAuthority();
        }
        logger.debug("Synchronous init db is not supported with sidecar");
        throw new NotSupported("Synchronous init db is not supported with sidecar");
    }

    @Override
    public String setupDbTablesAsync(List<String> tenants) throws InternalError, AuthorityError {
        if (!withoutAuthorityCheck) {
            securityChecker.checkInitDbAuthority();
        }

        SidecarUpgradePayload upgradePayload = new SidecarUpgradePayload();
        // The tenant list must be non-null; it is copied into the payload array, and the sidecar's
        // raw response body is returned.
        upgradePayload.tenants = tenants.toArray(new String[tenants.size()]);
        return sidecarAccess.callSidecarUpgrade(upgradePayload);
    }

    @Override
    public String updateStatus(String jobId) throws InternalError, ParameterError, NotFound, AuthorityError {
        if (!withoutAuthorityCheck) {
            securityChecker.checkInitDbAuthority();
        }

        // After the authority check, a blank id returns the empty JSON object "{}" without
        // contacting the sidecar.
        if (StringUtils.isBlank(jobId)) {
            logger.warn("An empty jobId was provided");
            return "{}";
        }
        // The id becomes a path segment of the status call, so only letters, digits, underscore
        // and hyphen pass: "job-42_a" is accepted, "a/b" is rejected.
        if (!jobId.matches("^[_a-zA-Z0-9\\-]+$")) {
            throw new ParameterError("Job id contains illegal characters");
        }
        Map<String, Object> resultMap = sidecarAccess.callSidecarStatus(jobId);
        try {
            // Serializes the status map back to JSON; a NotFound from the status call propagates
            // unchanged.
            return new ObjectMapper().writeValueAsString(resultMap);
        } catch (JsonProcessingException e) {
            throw new InternalError(e);
        }
    }

    @Override
    public void callSaasRegistry(boolean ok, String message, String applicationUrl, String saasRegistryUrl) throws InternalError {
        // Delegates directly without any authority check.
        saasRegistry.callBackSaasRegistry(ok, message, applicationUrl, saasRegistryUrl);
    }

    @Override
    public void checkAuthority(SecurityChecker.Authority authority) throws AuthorityError {
        // Checks the given authority even when withoutAuthorityCheck is set.
        securityChecker.checkAuthority(authority);
    }
}
