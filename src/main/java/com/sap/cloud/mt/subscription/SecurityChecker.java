package com.sap.cloud.mt.subscription;

import com.sap.cloud.mt.subscription.exceptions.AuthorityError;

/**
 * Handed in by the caller, who knows the token of the current request: checks that the caller
 * holds an authority. Only checkAuthority must be implemented.
 */
@FunctionalInterface
public interface SecurityChecker {

    enum Authority {
        SUBSCRIPTION,
        INIT_DB
    }

    /**
     * @param authority the authority the caller must hold
     * @throws AuthorityError if the caller doesn't hold it
     */
    void checkAuthority(Authority authority) throws AuthorityError;

    default void checkSubscriptionAuthority() throws AuthorityError {
        checkAuthority(Authority.SUBSCRIPTION);
    }

    default void checkInitDbAuthority() throws AuthorityError {
        checkAuthority(Authority.INIT_DB);
    }
}
