/*
 * Runs the subscription flow end to end against an H2 database. It builds an instance lifecycle
 * manager from one set of H2 credentials, then a Liquibase deployer, exits and a security checker,
 * and hands them all to a subscriber. Subscribing and unsubscribing go through that subscriber,
 * while the tenant list is read back from the lifecycle manager, so the same manager object must
 * be both passed to the factory and queried.
 */
package com.sap.cloud.mt.subscription.example;

import com.sap.cloud.mt.subscription.DbDeployerLiquibase;
import com.sap.cloud.mt.subscription.DbIdentifiers;
import com.sap.cloud.mt.subscription.InstanceLifecycleManager;
import com.sap.cloud.mt.subscription.InstanceLifecycleManagerBuilder;
import com.sap.cloud.mt.subscription.LiquibaseParameters;
import com.sap.cloud.mt.subscription.Subscriber;
import com.sap.cloud.mt.subscription.SubscriberFactory;
import com.sap.cloud.mt.subscription.exits.Exits;
import com.sap.cloud.mt.subscription.exits.SubscribeExit;
import com.sap.cloud.mt.subscription.exits.UnSubscribeExit;
import com.sap.cloud.mt.subscription.json.DeletePayload;
import com.sap.cloud.mt.subscription.json.SubscriptionPayload;

import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * Subscribes two tenants of an application whose tenants live in schemas of an H2 database, then
 * unsubscribes one of them.
 */
public class SubscriptionExample {

    public static void main(String[] args) throws Exception {
        // A single H2 database, named example and reached as user sa, is registered; no other
        // database is added before build.
        InstanceLifecycleManager instanceLifecycleManager = InstanceLifecycleManagerBuilder.create()
                .addDbCredentials(DbIdentifiers.DB.H2, Map.of("username", "sa", "database", "example"))
                .build();
        // The deployer runs example-changelog.xml; with contexts and resource accessor both null,
        // the file is looked up on the class path.
        DbDeployerLiquibase dbDeployer = new DbDeployerLiquibase(new LiquibaseParameters("example-changelog.xml", null, null));
        // the application's exits: no URL of its own, nothing to do before or after
        Exits exits = new Exits(new UnSubscribeExit() { }, new SubscribeExit() { }, null, null,
                (tenant, payload) -> null, (tenant, payload, ok) -> { },
                (tenant, payload) -> true, (tenant, payload) -> { });
        // the application's security checker: every caller may subscribe
        Subscriber subscriber = SubscriberFactory.createNewSubscriber(instanceLifecycleManager, dbDeployer,
                "https://bookshop.example.com", "-", exits, authority -> { });

        for (String tenant : List.of("t1", "t2")) {
            // The payload carries the subdomain under subscriber.subaccountSubdomain, here equal
            // to the tenant id, e.g. {subscriber={subaccountSubdomain=t1}}.
            SubscriptionPayload payload = new SubscriptionPayload(Map.of("subscriber", Map.of("subaccountSubdomain", tenant)));
            System.out.println("Subscribed " + tenant + ", URL " + subscriber.subscribe(tenant, payload, null));
        }
        // The ids go into a TreeSet so they print sorted, e.g. [t1, t2], whatever order
        // getAllTenants yields.
        System.out.println("Tenants: " + new TreeSet<>(instanceLifecycleManager.getAllTenants(true)));
        subscriber.unsubscribe("t1", new DeletePayload(), null);
        // This second listing comes from the same manager after t1 was unsubscribed, so the two
        // printed sets can be compared directly.
        System.out.println("Tenants after unsubscribing t1: " + new TreeSet<>(instanceLifecycleManager.getAllTenants(true)));
    }
}
