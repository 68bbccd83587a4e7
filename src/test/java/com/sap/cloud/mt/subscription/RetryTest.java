/*
 * Checks a Retry set to two retries, no wait, and InternalError as the only retried type. A listed
 * exception is retried until the call succeeds or the attempts run out. Any other exception passes
 * through on the first attempt.
 */
package com.sap.cloud.mt.subscription;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sap.cloud.mt.subscription.exceptions.InternalError;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class RetryTest {
    /**
     * Two retries mean three attempts in all, which is why the always-failing supplier below is
     * expected to run 3 times.
     */
    private final Retry retry = Retry.RetryBuilder.create()
            .numOfRetries(2)
            .waitTime(Duration.ZERO)
            .retryExceptions(InternalError.class)
            .build();
    private final AtomicInteger calls = new AtomicInteger();

    @Test
    void repeatsAListedExceptionUpToItsCount() throws Exception {
        assertEquals("done", retry.execute(() -> {
            if (calls.incrementAndGet() < 3) {
                throw new InternalError("again");
            }
            return "done";
        }));
        // Resets the counter so the next count covers only the always-failing supplier.
        calls.set(0);
        SupplierWithException<String> failing = () -> {
            calls.incrementAndGet();
            throw new InternalError("always");
        };
        assertThrows(InternalError.class, () -> retry.execute(failing));
        assertEquals(3, calls.get());
    }

    @Test
    void rethrowsAnyOtherExceptionAtOnce() {
        ConsumerWithException failing = () -> {
            calls.incrementAndGet();
            throw new IllegalStateException("other");
        };
        assertThrows(IllegalStateException.class, () -> retry.execute(failing));
        // A single call shows that IllegalStateException was not retried.
        assertEquals(1, calls.get());
    }
}
