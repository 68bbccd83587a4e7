package com.sap.cloud.mt.subscription;

import com.sap.cloud.mt.subscription.exceptions.AuthorityError;
import com.sap.cloud.mt.subscription.exceptions.InternalError;
import com.sap.cloud.mt.subscription.exceptions.NotFound;
import com.sap.cloud.mt.subscription.exceptions.NotSupported;
import com.sap.cloud.mt.subscription.exceptions.ParameterError;
import com.sap.cloud.mt.subscription.json.ApplicationDependency;
import com.sap.cloud.mt.subscription.json.DeletePayload;
import com.sap.cloud.mt.subscription.json.SubscriptionPayload;

import java.util.List;

/**
 * The api to handle all subscription specific tasks.
 */
public interface Subscriber
{

    /**
     * Unsubscribes a tenant.
     *
     * @param tenantId the tenant id.
     * @param deletePayload the data which should be deleted for this tenant.
     * @param jwt a jwt token with authority for the given tenant.
     */
    void unsubscribe( String tenantId, DeletePayload deletePayload, String jwt )
        throws InternalError, ParameterError, AuthorityError;

    /**
     * @return a list of services which are dependent to this application.
     */
    List<ApplicationDependency> getApplicationDependencies() throws AuthorityError;

    /**
     * Subscribes a tenant.
     *
     * @param tenantId The consumer tenant id.
     * @param subscriptionPayload the subscription data for this tenant.
     * @param jwt a jwt token with authority for the given tenant
     * @return the result url to return to to the subscriber.
     */
    String subscribe( String tenantId, SubscriptionPayload subscriptionPayload, String jwt )
        throws InternalError, ParameterError, AuthorityError;

    /**
     * Return the configured url to redirect.
     *
     * @param subscriptionPayload the subscription data for this tenant.
     * @return the result url to return to to the subscriber.
     */
    String getSubscribeUrl( SubscriptionPayload subscriptionPayload )
        throws InternalError, ParameterError, AuthorityError;

    /**
     * Creates tables in all tenants.
     *
     * @param tenants the tenant ids, or "all" for all tenants.
     * @throws InternalError
     * @throws NotSupported
     * @throws ParameterError
     * @throws AuthorityError
     */
    void setupDbTables( List<String> tenants ) throws InternalError, NotSupported, ParameterError, AuthorityError;

    /**
     * Trigger a remote create function for all tenants.
     *
     * @param tenants the tenant ids, or "all" for all tenants.
     * @throws InternalError
     * @throws ParameterError
     * @throws AuthorityError
     * @return a JobId
     */
    String setupDbTablesAsync( List<String> tenants ) throws InternalError, ParameterError, AuthorityError;

    /**
     * Checks the status of a previous job.
     *
     * @param jobId the job id
     * @return The status of this job and optional an exception message.
     * @throws NotSupported
     * @throws InternalError 
     * @throws ParameterError
     * @throws NotFound job id not known
     * @throws AuthorityError
     */
    String updateStatus( String jobId ) throws NotSupported, InternalError, ParameterError, NotFound, AuthorityError;

    /**
     * Calls the SaaS registry.
     *
     * @param ok true if the operation succeeded, false otherwise
     * @param message a message for the SaaS registry
     * @param applicationUrl the application url
     * @param saasRegistryUrl the callback url of the SaaS registry
     * @throws InternalError
     */
    void callSaasRegistry( boolean ok, String message, String applicationUrl, String saasRegistryUrl ) throws InternalError;

    /**
     * Check if a jwt token contains a specific scope. 
     *
     * @param authority a scope
     * @throws AuthorityError base class for missing authorities
     */
    void checkAuthority( SecurityChecker.Authority authority ) throws AuthorityError;
}
