/*
 * Drives tenant subscription, unsubscription and database setup for a multitenant application by
 * combining an instance lifecycle manager, a DB deployer, configurable exits and a security
 * checker. Public operations first run an authority check unless withoutAuthorityCheck is set,
 * then validate external tenant ids. subscribe asks the before-subscribe exit for instance
 * creation options, adds encryption parameters and hands off to createInstanceAndOnBoard, which
 * branches on the container status and reports the outcome to the after-subscribe exit.
 * unsubscribe lets the before-unsubscribe exit veto deletion, and setupDbTables deploys to each
 * real tenant while gathering per-tenant failures into one error.
 */
package com.sap.cloud.mt.subscription;

import com.sap.cloud.mt.subscription.exceptions.AuthorityError;
import com.sap.cloud.mt.subscription.exceptions.InternalError;
import com.sap.cloud.mt.subscription.exceptions.NotSupported;
import com.sap.cloud.mt.subscription.exceptions.ParameterError;
import com.sap.cloud.mt.subscription.exceptions.UnknownTenant;
import com.sap.cloud.mt.subscription.exits.AfterSubscribeMethod;
import com.sap.cloud.mt.subscription.exits.AfterUnSubscribeMethod;
import com.sap.cloud.mt.subscription.exits.Exits;
import com.sap.cloud.mt.subscription.json.ApplicationDependency;
import com.sap.cloud.mt.subscription.json.Cloner;
import com.sap.cloud.mt.subscription.json.DeletePayload;
import com.sap.cloud.mt.subscription.json.SubscriptionPayload;
import com.sap.xsa.core.instancemanager.client.InstanceCreationOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SubscriberImpl implements Subscriber {
    /**
     * A tenant list holding only this string makes setupDbTablesInt expand the request to every
     * tenant the lifecycle manager returns.
     */
    public static final String ALL_TENANTS = "all";
    private static final Logger logger = LoggerFactory.getLogger(SubscriberImpl.class);
    /**
     * Compared case-insensitively with the payload's event type in createInstanceAndOnBoard; a
     * match skips DB deployment for an existing container.
     */
    private static final String UPDATE = "UPDATE";

    private final InstanceLifecycleManager instanceLifecycleManager;
    private final DbDeployer dbDeployer;
    private final Exits exits;
    private final String baseUiUrl;
    private final String urlSeparator;
    private final SecurityChecker securityChecker;
    private final SaasRegistry saasRegistry;
    /**
     * When true, the subscription and init-db authority checks in the public operations are
     * skipped; checkAuthority still delegates to the security checker unconditionally.
     */
    private final boolean withoutAuthorityCheck;
    private final HanaEncryptionTool.DbEncryptionMode hanaEncryptionMode;

    SubscriberImpl(
        InstanceLifecycleManager instanceLifecycleManager,
        DbDeployer dbDeployer, String baseUiUrl,
        String urlSeparator,
        Exits exits, SecurityChecker securityChecker,
        SaasRegistry saasRegistry,
        boolean withoutAuthorityCheck,
        HanaEncryptionTool.DbEncryptionMode hanaEncryptionMode) throws InternalError {
        this.instanceLifecycleManager = instanceLifecycleManager;
        this.dbDeployer = dbDeployer;
        this.exits = exits;
        this.baseUiUrl = baseUiUrl;
        this.urlSeparator = urlSeparator;
        // Construction fails with InternalError when the exits carry no unsubscribe exit.
        if (exits.getUnSubscribeExit() == null) {
            throw new InternalError("No unsubscribe exit found");
        }
        this.securityChecker = securityChecker;
        this.saasRegistry = saasRegistry;
        this.withoutAuthorityCheck = withoutAuthorityCheck;
        this.hanaEncryptionMode = hanaEncryptionMode;
    }

    @Override
    public void unsubscribe(String tenantId, DeletePayload deletePayload, String jwt) throws InternalError, ParameterError, AuthorityError {
        if (!withoutAuthorityCheck) {
            securityChecker.checkSubscriptionAuthority();
        }
        Tools.checkExternalTenantId(tenantId);
        // The before-unsubscribe exit decides; false leaves the instance in place and the
        // after-unsubscribe exit is not called.
        boolean processUnsubscribe = exits.getBeforeUnSubscribeMethod().call(tenantId, Cloner.clone(deletePayload));
        if (processUnsubscribe) {
            deleteInstance(tenantId, deletePayload, exits.getAfterUnSubscribeMethod());
        } else {
            logger.debug("Unsubscribe exit returned false=> No unsubscription performed");
        }
    }

    @Override
    public List<ApplicationDependency> getApplicationDependencies() throws AuthorityError {
        if (!withoutAuthorityCheck) {
            securityChecker.checkSubscriptionAuthority();
        }
        return exits.getDependencyExit().onGetDependencies();
    }
    @Override
    public String subscribe(String tenantId, SubscriptionPayload subscriptionPayload, String jwt) throws InternalError, ParameterError, AuthorityError {
        if (!withoutAuthorityCheck) {
            securityChecker.checkSubscriptionAuthority();
        }
        Tools.checkExternalTenantId(tenantId);
        InstanceCreationOptions instanceCreationOptions = null;
        try {
            // If the before-subscribe exit fails, the after-subscribe exit is still told of a
            // failed subscription (false) before the error is rethrown, although no container was
            // touched.
            instanceCreationOptions = exits.getBeforeSubscribeMethod().call(tenantId, Cloner.clone(subscriptionPayload));
        } catch (InternalError internalError) {
            exits.getAfterSubscribeMethod().call(tenantId,Cloner.clone(subscriptionPayload), false);
            throw internalError;
        }
        // The URL is resolved before any container work and is the value returned when onboarding
        // succeeds.
        String subscriptionUrl = Tools.getApplicationUrl(subscriptionPayload, exits.getSubscribeExit()::uiURL, exits.getSubscribeExit()::uiURL, baseUiUrl, urlSeparator);
        // An exit returning null means default options, so the encryption step below always has an
        // object to add to.
        if (instanceCreationOptions == null) {
            instanceCreationOptions = new InstanceCreationOptions();
        }
        SubscriptionPayloadAccess payloadAccess = SubscriptionPayloadAccess.create(subscriptionPayload.getMap());
        // Encryption parameters are added after the exit has run, based on the configured mode and
        // the payload.
        HanaEncryptionTool.addEncryptionParameter(instanceCreationOptions, hanaEncryptionMode, payloadAccess);
        createInstanceAndOnBoard(tenantId, subscriptionPayload, subscriptionUrl, instanceCreationOptions, exits.getAfterSubscribeMethod());
        return subscriptionUrl;
    }

    @Override
    public String getSubscribeUrl(SubscriptionPayload subscriptionPayload) throws InternalError, ParameterError, AuthorityError {
        if (!withoutAuthorityCheck) {
            securityChecker.checkSubscriptionAuthority();
        }
        return Tools.getApplicationUrl(subscriptionPayload, exits.getSubscribeExit()::uiURL, exits.getSubscribeExit()::uiURL, baseUiUrl, urlSeparator);
    }

    @Override
    public void setupDbTables(List<String> tenants) throws InternalError, ParameterError, AuthorityError {
        if (!withoutAuthorityCheck) {
            securityChecker.checkInitDbAuthority();
        }
        setupDbTablesInt(tenants);
    }

    @Override
    public String setupDbTablesAsync(List<String> tenants) throws ParameterError, AuthorityError {
        if (!withoutAuthorityCheck) {
            securityChecker.checkInitDbAuthority();
        }
        // Ids are validated on the calling thread so a bad id fails the request with
        // ParameterError before any asynchronous work starts.
        for (String tenantId : tenants) {
            Tools.checkExternalTenantId(tenantId);
        }
        ExecutorService executor = null;
        try {
            // A new single-thread executor per call; shutdown in the finally block still lets the
            // already submitted task run to completion but accepts no further tasks, so the thread
            // ends once deployment is done.
            executor = Executors.newSingleThreadExecutor();
            // Fire and forget: the returned string is always empty, and an error from the task is
            // only logged.
            CompletableFuture.supplyAsync(() -> {
                try {
                    setupDbTablesInt(tenants);
                } catch (InternalError | ParameterError | AuthorityError error) {
                    logger.error("Could not init DB asynchronously. Error is {}", error.getMessage());
                }
                return "";
            }, executor);
        } finally {
            if (executor != null) {
                executor.shutdown();
            }
        }
        return "";
    }

    @Override
    public String updateStatus(String jobId) throws NotSupported, InternalError, AuthorityError {
        if (!withoutAuthorityCheck) {
            securityChecker.checkInitDbAuthority();
        }
        logger.debug("Update status is only supported with sidecar");
        // Always throws once the authority check has passed, so callers must handle NotSupported.
        throw new NotSupported("Update status is only supported with sidecar");
    }


    @Override
    public void callSaasRegistry(boolean ok, String message, String applicationUrl, String saasRegistryUrl) throws InternalError {
        // Delegates without any authority check, unlike the other operations.
        saasRegistry.callBackSaasRegistry(ok, message, applicationUrl, saasRegistryUrl);
    }

    @Override
    public void checkAuthority(SecurityChecker.Authority authority) throws AuthorityError {
        securityChecker.checkAuthority(authority);
    }

    private void setupDbTablesInt(List<String> tenants) throws InternalError, ParameterError, AuthorityError {
        for (String tenantId : tenants) {
            Tools.checkExternalTenantId(tenantId);
        }
        // Only the exact list ["all"] expands: all tenants are fetched and passed back through the
        // public setupDbTables, so the init-db authority check runs again on that path; a list
        // such as ["all", "t1"] is treated as ordinary tenant ids.
        if (tenants.size() == 1 && tenants.get(0).equals(ALL_TENANTS)) {
            setupDbTables(new ArrayList<>(instanceLifecycleManager.getAllTenants(true)));
            return;
        }
        // The init-db exit is optional; when it is null both the before and after hooks are
        // skipped.
        if (exits.getInitDbExit() != null) {
            exits.getInitDbExit().onBeforeInitDb(tenants);
        }
        // A one-element array lets the lambda below append to the message, since a lambda cannot
        // reassign a local variable.
        String[] message ={""};
        // Tenants rejected by FilterTenants.realTenants are skipped without error, although they
        // were still passed to onBeforeInitDb.
        tenants.stream().filter(FilterTenants.realTenants()).forEach(tenantId -> {
            try {
                DataSourceInfo dataSourceInfo = instanceLifecycleManager.getDataSourceInfo(tenantId, false);
                dbDeployer.populate(dataSourceInfo, tenantId);
            } catch (InternalError e) {
                // A failure does not stop the loop; if tenants t1 and t2 both fail, the message
                // becomes "Error in deployment:" followed by one line for t1 and one for t2.
                if (message[0].isEmpty()) {
                    message[0] = "Error in deployment:";
                }
                message[0] = message[0] + "\n Could not perform deployment for tenant "+ tenantId + " Error is:" + e.getMessage();
            } catch (UnknownTenant ignore) {
                // unknown tenants are skipped
            }
        });
        if (exits.getInitDbExit() != null) {
            // The after hook receives true only when no tenant failed, and it runs before the
            // aggregated InternalError is thrown.
            exits.getInitDbExit().onAfterInitDb(message[0].isEmpty());
        }
        if(!message[0].isEmpty()) {
            throw new InternalError(message[0]);
        }
    }

    /**
     * The instance is deleted first; the after-unsubscribe exit runs only if deletion returned
     * without throwing.
     */
    private void deleteInstance(String tenantId, DeletePayload deletePayload, AfterUnSubscribeMethod afterUnSubscribeMethod) throws InternalError {
        instanceLifecycleManager.deleteInstance(tenantId);
        afterUnSubscribeMethod.call(tenantId, Cloner.clone(deletePayload));
    }

    /**
     * Reports the outcome to the given exit, true after a successful deployment and false on each
     * failure path handled here before the error is rethrown, and returns the passed url on
     * success.
     */
    public String createInstanceAndOnBoard(String tenantId, SubscriptionPayload subscriptionPayload, String url, InstanceCreationOptions instanceCreationOptions, AfterSubscribeMethod exit) throws InternalError {
        InstanceLifecycleManager.ContainerStatus instanceStatus = instanceLifecycleManager.getContainerStatus(tenantId);
        // A container left in CREATION_ERROR is deleted and its status read again, so it normally
        // continues as DOES_NOT_EXIST and is recreated; any other status after deletion ends in
        // the wrong-status branch.
        if (instanceStatus == InstanceLifecycleManager.ContainerStatus.CREATION_ERROR) {
            logger.debug("Container for tenant {} has status CREATION_FAILED", tenantId);
            logger.debug("Delete container to fix problem");
            instanceLifecycleManager.deleteInstance(tenantId);
            instanceStatus = instanceLifecycleManager.getContainerStatus(tenantId);
        }
        logger.debug("Subscribe tenant {}", tenantId);
        // An existing container means resubscription: the schema is deployed again unless the
        // event type is UPDATE.
        if (instanceStatus == InstanceLifecycleManager.ContainerStatus.OK) {
            // already exists
            try {
                DataSourceInfo dataSourceInfo = instanceLifecycleManager.getDataSourceInfo(tenantId, false);
                String eventType = SubscriptionPayloadAccess.create(subscriptionPayload.getMap()).getEventType();
                if (eventType != null && eventType.equalsIgnoreCase(UPDATE)) {
                    logger.debug("Event type is UPDATE, no DB deployment performed");
                } else {
                    dbDeployer.populate(dataSourceInfo, tenantId);
                }
                exit.call(tenantId, Cloner.clone(subscriptionPayload), true);
                return url;
            } catch (UnknownTenant unknownTenant) {
                logger.error("Tenant {} was deleted in parallel session", tenantId);
                exit.call(tenantId, Cloner.clone(subscriptionPayload), false);
                throw new InternalError("Tenant was deleted in parallel session");
            } catch (InternalError internalError) {
                logger.error("Could not deploy to DB container for tenant {}", tenantId);
                exit.call(tenantId, Cloner.clone(subscriptionPayload), false);
                throw internalError;
            }
        } else if (instanceStatus == InstanceLifecycleManager.ContainerStatus.DOES_NOT_EXIST) {
            // create
            logger.debug("Create new instance for tenant {}", tenantId);
            // Provisioning and binding parameters come from the before-subscribe exit's options
            // plus the encryption parameters added in subscribe.
            instanceLifecycleManager.createNewInstance(tenantId, new ProvisioningParameters(instanceCreationOptions.getProvisioningParameters()),
                    new BindingParameters(instanceCreationOptions.getBindingParameters()));
            DataSourceInfo dataSourceInfo = null;
            try {
                dataSourceInfo = instanceLifecycleManager.getDataSourceInfo(tenantId, false);
            } catch (UnknownTenant unknownTenant) {
                logger.error("Tenant {} was deleted in parallel session", tenantId);
                exit.call(tenantId, Cloner.clone(subscriptionPayload), false);
                throw new InternalError("Could not create DB container");
            }
            logger.debug("Populate schema for new for tenant {}", tenantId);
            try {
                dbDeployer.populate(dataSourceInfo, tenantId);
                exit.call(tenantId, Cloner.clone(subscriptionPayload), true);
                return url;
            } catch (InternalError internalError) {
                logger.error("Could not deploy to DB container for tenant {}", tenantId);
                // Deployment failed on a freshly created container, so the container is removed; a
                // failure while deleting is only logged so the original deployment error is the
                // one rethrown.
                try {
                    logger.debug("Delete DB container for tenant {}", tenantId);
                    instanceLifecycleManager.deleteInstance(tenantId);
                } catch (Exception e) {
                    logger.error("Could not delete DB container for tenant {}", tenantId);
                }
                exit.call(tenantId, Cloner.clone(subscriptionPayload), false);
                throw internalError;
            }
        } else {
            // Any status other than OK and DOES_NOT_EXIST, including a CREATION_ERROR that
            // persists after deletion, fails the subscription.
            logger.error("Instance for tenant id {} has wrong status {}", tenantId, instanceStatus);
            exit.call(tenantId, Cloner.clone(subscriptionPayload), false);
            throw new InternalError("Instance has wrong status");
        }
    }

    public DbDeployer getDbDeployer() {
        return dbDeployer;
    }
}
