/*
 * Builds an Exits bundle whose hooks each append one string per call, such as "beforeSubscribe
 * t1", to a list that tests compare against an expected order. The fields options and url are read
 * when the hooks run, not when exits() is called, so a test may set them after building a
 * subscriber. payload wraps a subdomain in the nested map shape the subscribe URL logic reads.
 */
package com.sap.cloud.mt.subscription;

import com.sap.cloud.mt.subscription.exits.DependencyExit;
import com.sap.cloud.mt.subscription.exits.Exits;
import com.sap.cloud.mt.subscription.exits.InitDbExit;
import com.sap.cloud.mt.subscription.exits.SubscribeExit;
import com.sap.cloud.mt.subscription.exits.UnSubscribeExit;
import com.sap.cloud.mt.subscription.json.ApplicationDependency;
import com.sap.cloud.mt.subscription.json.SubscriptionPayload;
import com.sap.xsa.core.instancemanager.client.InstanceCreationOptions;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Test helper: the exits of an application that records every call, as "exit tenant value".
 */
class RecordingExits {
    /**
     * Shared by every Exits built from this instance, so several subscribers built in one test
     * append to the same list.
     */
    final List<String> calls = new ArrayList<>();
    /** What the before-subscribe exit returns. */
    InstanceCreationOptions options;
    /** What the subscribe exit gives as URL. */
    URL url;

    Exits exits() {
        // The only dependency onGetDependencies returns; tests expect its xsappname back from
        // getApplicationDependencies.
        ApplicationDependency dependency = new ApplicationDependency();
        dependency.xsappname = "audit";
        // The unsubscribe exit keeps the interface defaults, and the subscribe exit overrides only
        // uiURL, which returns null until a test sets url.
        return new Exits(new UnSubscribeExit() { }, new SubscribeExit() {
            @Override
            public URL uiURL() {
                return url;
            }
        }, new DependencyExit() {
            @Override
            public List<ApplicationDependency> onGetDependencies() {
                return List.of(dependency);
            }
        }, new InitDbExit() {
            @Override
            public void onBeforeInitDb(List<String> tenants) {
                calls.add("beforeInitDb " + tenants.size());
            }

            @Override
            public void onAfterInitDb(Boolean wasSuccessful) {
                calls.add("afterInitDb " + wasSuccessful);
            }
        }, (tenant, payload) -> {
            calls.add("beforeSubscribe " + tenant);
            return options;
        }, (tenant, payload, ok) -> calls.add("afterSubscribe " + tenant + " " + ok),
                (tenant, payload) -> calls.add("beforeUnsubscribe " + tenant),
                (tenant, payload) -> calls.add("afterUnsubscribe " + tenant));
    }

    static SubscriptionPayload payload(String subdomain) {
        return new SubscriptionPayload(Map.of("subscriber", Map.of("subaccountSubdomain", subdomain)));
    }
}
