package com.sap.cloud.mt.subscription;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sap.cloud.mt.subscription.exceptions.AuthorityError;
import com.sap.cloud.mt.subscription.exceptions.InternalError;
import com.sap.cloud.mt.subscription.exceptions.NotFound;
import com.sap.cloud.mt.subscription.exceptions.ParameterError;
import com.sap.cloud.mt.subscription.exits.Exits;
import com.sap.cloud.mt.subscription.json.ApplicationDependency;
import com.sap.cloud.mt.subscription.json.DeletePayload;
import com.sap.cloud.mt.subscription.json.SubscriptionPayload;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The SubscriberStreamlinedMtx handles subscription of tenants and provides the possibility
 * to set up new db tables or update existing ones.
 */
public class SubscriberStreamlinedMtx implements Subscriber {

    /**
     * Tenant list keyword that setupDbTables expands to all tenants returned by the instance
     * lifecycle manager.
     */
    public static final String ALL_TENANTS = "all";
    private static final Logger logger = LoggerFactory.getLogger(SubscriberStreamlinedMtx.class);
    private static final String NO_SAAS_REGISTRY_PROVIDED = "No saas registry provided";
    /**
     * Key under which the upgrade result carries the job id.
     */
    private static final String ID = "ID";
    private final Exits exits;
    private final SecurityChecker securityChecker;
    private final Optional<SaasRegistry> saasRegistry;
    private final ProvisioningService provisioningService;
    private final InstanceLifecycleManager instanceLifecycleManager;
    private final MtxTools mtxTools;
    private final String baseUiUrl;
    private final String urlSeparator;
    private final boolean withoutAuthorityCheck;

    /**
     * Constructor for internal use only.
     *
     * @param exits exits
     * @param baseUiUrl the base url of the project
     * @param urlSeparator the separator in the url
     * @param securityChecker security checker
     * @param saasRegistry saas registry
     * @param provisioningService the service responsible for handling tenant control operations
     * @param instanceLifecycleManager allows list instances to work with HDI Container and low level tools for DB table creation
     * @param withoutAuthorityCheck if true, the authority checks are skipped
     * @param hanaEncryptionMode specifies wether for a new HDI container encryption should be enabled or not
     * @throws InternalError if no unsubscribe exit is provided
     */
    private SubscriberStreamlinedMtx(
            Exits exits,
            String baseUiUrl,
            String urlSeparator,
            SecurityChecker securityChecker,
            SaasRegistry saasRegistry,
            ProvisioningService provisioningService,
            InstanceLifecycleManager instanceLifecycleManager,
            boolean withoutAuthorityCheck,
            HanaEncryptionTool.DbEncryptionMode hanaEncryptionMode
                                        ) throws InternalError
    {
        this.baseUiUrl = baseUiUrl;
        this.urlSeparator = urlSeparator;
        this.exits = exits;
        // The saas registry is optional; callSaasRegistry throws InternalError when none was
        // given.
        this.saasRegistry = Optional.ofNullable(saasRegistry);
        this.instanceLifecycleManager = instanceLifecycleManager;
        // The unsubscribe exit is mandatory, so construction fails with InternalError when it is
        // missing; the subscribe exit is not checked here.
        if( this.exits.getUnSubscribeExit() == null ) {
            throw new InternalError("No unsubscribe exit found");
        }
        this.securityChecker = securityChecker;
        // provisioningService must be non-null here because its polling settings are read; build()
        // guarantees this. Without polling parameters in the specification, the default is a
        // one-hour timeout.
        this.mtxTools = new MtxTools(
                securityChecker,
                baseUiUrl,
                urlSeparator,
                provisioningService.getServiceSpecification().getPolling() != null ? provisioningService.getServiceSpecification().getPolling() : PollingParameters.Builder.create().timeout(Duration.ofHours(1)).build(),
                hanaEncryptionMode);
        this.provisioningService = provisioningService;
        this.withoutAuthorityCheck = withoutAuthorityCheck;
    }

    /**
     * Tenant can be onboarded.
     *
     * @param tenantId the tenant that is to be subscribed
     * @param subscriptionPayload payload sent from the subscription manager
     * @throws ParameterError when some parameters are not as expected
     * @throws InternalError when a fault happened inside the reuse-service
     * @throws AuthorityError when no authority is provided by the caller
     * @return URL  used to reach the tenant newly subscribed, also known as application's URL
     */
    @Override
    public String subscribe(
            String tenantId,
            SubscriptionPayload subscriptionPayload,
            String jwt
                           )
            throws InternalError, ParameterError, AuthorityError {
        // The provisioning call is passed as a function so MtxTools can supply the service create
        // options; determineJobStatus is passed for polling the resulting job.
        return this.mtxTools.subscribe(
                tenantId,
                (serviceCreateOptions) -> this.provisioningService.subscribe(
                        tenantId,
                        subscriptionPayload,
                        serviceCreateOptions
                                                                            ),
                provisioningService::determineJobStatus,
                subscriptionPayload,
                this.withoutAuthorityCheck,
                this.exits);
    }

    /**
     * Get url that can be used to call subscribe.
     * @param subscriptionPayload the payload sent by the subscription manager
     * @return the url
     * @throws InternalError when a fault happened inside the reuse-service
     * @throws ParameterError when some parameters are not as expected
     * @throws AuthorityError when no authority is provided by the caller
     */
    @Override
    public String getSubscribeUrl(SubscriptionPayload subscriptionPayload) throws InternalError, ParameterError, AuthorityError {
        if(!withoutAuthorityCheck) {
            securityChecker.checkSubscriptionAuthority();
        }

        // A subscribe exit must be present, because binding a method reference to a null receiver
        // throws NullPointerException before any URL is built. The same exit method serves as both
        // the override supplier and the payload-to-URL function.
        return Tools.getApplicationUrl(
                subscriptionPayload,
                exits.getSubscribeExit()::uiURL,
                exits.getSubscribeExit()::uiURL,
                baseUiUrl,
                urlSeparator
        );
    }

    /**
     * Tenant isn't needed anymore.
     *
     * @param tenantId the tenant id
     * @param deletePayload payload sent from the subscription manager
     * @throws ParameterError when some parameters are not as expected
     * @throws InternalError when a fault happened inside the reuse-service
     * @throws AuthorityError when no authority is provided by the caller
     */
    @Override
    public void unsubscribe(String tenantId, DeletePayload deletePayload, String jwt) throws InternalError, ParameterError, AuthorityError {
        // Delegates the same way as subscribe, passing the provisioning call and the job status
        // lookup to MtxTools.
        mtxTools.unsubscribe(
                tenantId,
                () -> this.provisioningService.unsubscribe(tenantId, deletePayload),
                this.provisioningService::determineJobStatus,
                deletePayload,
                this.withoutAuthorityCheck,
                exits
                            );
    }

    /**
     * Get application dependencies.
     *
     * @return the application's dependencies
     * @throws AuthorityError when no authority is provided by the caller
     */
    @Override
    public List<ApplicationDependency> getApplicationDependencies() throws AuthorityError {

        if(!withoutAuthorityCheck) {
            securityChecker.checkSubscriptionAuthority();
        }

        // Without a dependency exit the result is an empty list, never null.
        return exits.getDependencyExit() != null ?  exits.getDependencyExit().onGetDependencies() : new ArrayList<>();
    }

    /**
     * Setup HDI container for a list of tenants.
     *
     * @param tenants tenant ids
     * @throws InternalError when a fault happened inside the reuse-service
     * @throws AuthorityError when no authority is provided by the caller
     * @throws ParameterError when some parameters are not as expected
     */
    @Override
    public void setupDbTables(List<String> tenants) throws InternalError, AuthorityError, ParameterError {
        setupDbTables(tenants, false);
    }

    /**
     * Setup HDI container for a list of tenants.
     * This api will let the reuse service know that the caller wishes to proceed asynchronously after initDb
     *
     * @param tenants tenant ids to set up tables (dedicated tenants)
     * @return a JSON document that contains the job id
     * @throws InternalError when a fault happened inside the reuse-service
     * @throws AuthorityError when no authority is provided by the caller
     * @throws ParameterError when some parameters are not as expected
     */
    @Override
    public String setupDbTablesAsync(List<String> tenants) throws InternalError, AuthorityError, ParameterError {
        try {
            // The result map is serialised as pretty-printed JSON; an empty tenant list or an
            // empty "all" expansion gives an empty JSON object.
            return new ObjectMapper().writerWithDefaultPrettyPrinter().writeValueAsString(setupDbTables(tenants, true));
        } catch (JsonProcessingException e) {
            throw new InternalError(e);
        }
    }

    /**
     * Update the status of a job.
     *
     * @param jobId id of the job
     * @return the status as JSON string
     * @throws InternalError when a fault happened inside the reuse-service
     * @throws AuthorityError when no authority is provided by the caller
     * @throws ParameterError when some parameters are not as expected
     * @throws NotFound  job id is not known
     */
    @Override
    public String updateStatus(String jobId)
            throws InternalError, ParameterError, NotFound, AuthorityError {

        if(!withoutAuthorityCheck) {
            // Job status is guarded by the init-db authority, not the subscription authority.
            securityChecker.checkInitDbAuthority();
        }
        if(StringUtils.isBlank(jobId)) {
            logger.warn("An empty jobId was provided");
            // A blank job id is answered with an empty JSON object without querying the
            // provisioning service, but only after the authority check.
            return "{}";
        }
        else {
            // A non-blank id must consist only of ASCII letters, digits, underscores and hyphens;
            // for example "a-1_B" passes and "a.b" is rejected.
            if(!jobId.matches(Tools.SECURE_CHARS)) {
                throw new ParameterError("Job id contains illegal characters");
            }
        }

        try {
            return new ObjectMapper()
                    .writerWithDefaultPrettyPrinter()
                    .writeValueAsString(provisioningService.determineJobStatus(jobId));
        } catch (JsonProcessingException e) {
            throw new InternalError(e);
        }
    }

    /**
     * Report the result of the subscription to the saas registry.
     *
     * @param ok  was the job successful
     * @param message  message passed to the saas registry
     * @param applicationUrl the application url
     * @param saasRegistryUrl the saas registry url to call back
     * @throws InternalError for internal errors
     */
    @Override
    public void callSaasRegistry(
            boolean ok,
            String message,
            String applicationUrl,
            String saasRegistryUrl
                                ) throws InternalError {
        this.saasRegistry.orElseThrow(() -> new InternalError(NO_SAAS_REGISTRY_PROVIDED))
                .callBackSaasRegistry(
                        ok,
                        message,
                        applicationUrl,
                        saasRegistryUrl
                                     );
    }

    /**
     * Check the authority.
     *
     * @param expectedAuthority the expected role
     * @throws AuthorityError when the passed authority differs from the expectation
     */
    @Override
    public void checkAuthority(SecurityChecker.Authority expectedAuthority) throws AuthorityError {
        // This check ignores withoutAuthorityCheck and always runs.
        this.securityChecker.checkAuthority(expectedAuthority);
    }

    /**
     * Internal variant of tenant container setup.
     *
     * @param tenants the tenants
     * @param asynchronously if true create HDI containers asynchronously
     * @return map with promised result
     * @throws InternalError when a fault happened inside the reuse-service
     * @throws AuthorityError when no authority is provided by the caller
     * @throws ParameterError when some parameters are not as expected
     */
    private Map<String, Object> setupDbTables(List<String> tenants, boolean asynchronously)
            throws InternalError, AuthorityError, ParameterError {

        // Authority is checked before any tenant id is validated, so an unauthorised caller gets
        // AuthorityError whatever the input.
        if(!withoutAuthorityCheck) {
            securityChecker.checkInitDbAuthority();
        }

        // basic check
        Tools.checkExternalTenantIds(tenants);

        // empty tenants
        if(tenants.isEmpty()) {
            // An empty list returns before any exit is called, so neither the before-exit nor the
            // after-exit sees it.
            return new HashMap<>();
        }

        if( exits.getInitDbExit() != null ) {
            // The before-exit receives the original list, including duplicates and the "all"
            // keyword, not the expanded tenant set.
            exits.getInitDbExit().onBeforeInitDb(tenants);
        }

        // Duplicate ids collapse here, so each tenant is upgraded once; list order is not kept.
        Set<String> tenantSet = new HashSet<>(tenants);

        try
        {

            // all tenants...
            if (tenantSet.size() == 1 && tenants.get(0).equals(ALL_TENANTS)) {
                // The keyword expands only when it is the sole distinct entry. So ["all","all"]
                // still expands, while ["all","t1"] goes to the upgrade with "all" treated as an
                // ordinary tenant id.
                tenantSet = this.instanceLifecycleManager.getAllTenants(true);
                if (tenantSet.isEmpty()) {
                    // An empty expansion returns before the upgrade, so onBeforeInitDb has already
                    // run but onAfterInitDb is never called.
                    return new HashMap<>();
                }
            }

            // the real operation
            Map<String, Object> result = this.provisioningService.upgrade(tenantSet, asynchronously);

            // The after-exit is called only in synchronous mode; in asynchronous mode it is never
            // called from here, on success or on failure.
            if(!asynchronously && exits.getInitDbExit() != null) {
                exits.getInitDbExit().onAfterInitDb(true);
            }

            if(result.containsKey(ID)) {
                // The id is copied under "jobID" while "ID" stays, so readers of the JSON find it
                // under either key; the map returned by upgrade must accept put.
                result.put("jobID", result.get(ID));
            }
            return result;
        }
        catch (InternalError e){

            // Only InternalError reaches this branch; any other exception propagates without the
            // after-exit, and the caught exception is rethrown unchanged.
            if(!asynchronously && exits.getInitDbExit() != null) {
                exits.getInitDbExit().onAfterInitDb(false);
            }
            throw e;
        }
    }

    // builder pattern
    public static final class Builder{
        private Exits exits;
        private SecurityChecker securityChecker;
        private SaasRegistry saasRegistry;
        private String baseUiUrl;
        private String urlSeparator;
        private ProvisioningService provisioningService;
        private InstanceLifecycleManager instanceLifecycleManager;
        private boolean withoutAuthorityCheck;
        private HanaEncryptionTool.DbEncryptionMode hanaEncryptionMode;

        private Builder(){}

        /**
         * Instances can only be obtained here because the constructor is private.
         */
        public static Builder create(){
            return new Builder();
        }

        public Builder exits(Exits exits) {
            this.exits = exits;
            return this;
        }

        public Builder securityChecker(SecurityChecker securityChecker) {
            this.securityChecker = securityChecker;
            return this;
        }

        public Builder saasRegistry(SaasRegistry saasRegistry) {
            this.saasRegistry = saasRegistry;
            return this;
        }

        public Builder provisioningService(ProvisioningService provisioningService){
            this.provisioningService = provisioningService;
            return this;
        }

        public Builder baseUiUrl(String baseUiUrl) {
            this.baseUiUrl = baseUiUrl;
            return this;
        }

        public Builder urlSeparator(String urlSeparator) {
            this.urlSeparator = urlSeparator;
            return this;
        }

        public Builder instanceLifecycleManager(InstanceLifecycleManager instanceLifecycleManager){
            this.instanceLifecycleManager = instanceLifecycleManager;
            return this;
        }

        public Builder withoutAuthorityCheck(boolean withoutAuthorityCheck) {
            this.withoutAuthorityCheck = withoutAuthorityCheck;
            return this;
        }

        public Builder hanaEncryptionMode(HanaEncryptionTool.DbEncryptionMode hanaEncryptionMode) {
            this.hanaEncryptionMode = hanaEncryptionMode;
            return this;
        }

        /**
         * Provisioning service, exits, security checker and instance lifecycle manager are
         * required. Saas registry, URL settings and encryption mode may stay null, and authority
         * checks stay enabled unless withoutAuthorityCheck(true) was called.
         */
        public SubscriberStreamlinedMtx build() throws InternalError {
            if(this.provisioningService == null) {
                throw new InternalError("No provisioning service provided");
            }
            if(this.exits == null) {
                throw new InternalError("No exits provided");
            }
            if(this.securityChecker == null) {
                throw new InternalError("No security checker provided");
            }
            if(this.instanceLifecycleManager == null){
                throw new InternalError("No instance lifecycle manager provided");
            }
            return new SubscriberStreamlinedMtx(
                    this.exits,
                    this.baseUiUrl,
                    this.urlSeparator,
                    this.securityChecker,
                    this.saasRegistry,
                    this.provisioningService,
                    this.instanceLifecycleManager,
                    this.withoutAuthorityCheck,
                    this.hanaEncryptionMode
            );
        }

    }
}
