package com.sap.cloud.mt.subscription;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** This retry wrapper allows you to configure and mimic a retry logic around code that may fail.
 */
public class Retry {
    private final int numOfRetries;
    private final List<Class> retryExceptions = new ArrayList<>();
    private final Duration waitTime;

    /**
     * Copies the exception classes, so later changes to the builder's list do not affect this
     * instance.
     */
    private Retry(int numOfRetries, List<Class> retryExceptions, Duration waitTime) {
        this.numOfRetries = numOfRetries;
        this.retryExceptions.addAll(retryExceptions);
        if (waitTime != null) {
            this.waitTime = waitTime;
        } else {
            this.waitTime = Duration.ofSeconds(1);
        }
    }

    /**
     * Returns result of a supplier, after possibly repeated retries.
     *
     * @param supplier the supplier, that may be repeated after failure
     * @param <T> the return type of the supplier
     * @return the result the supplier obtained
     * @throws Exception if the repeated attempts fail
     */
    public <T> T execute(SupplierWithException<T> supplier) throws Exception {
        // Starts at -1 so the first attempt counts as run 0. With numOfRetries 2 there are up to 3
        // calls and 2 sleeps. Zero or a negative count means a single call.
        int retryRun = -1;

        while(true) {
            retryRun++;
            try {
                return supplier.get();
            } catch (Throwable e) {
                // Only exceptions that are instances of a listed class are retried. Anything else
                // is rethrown at once.
                if(!(retryRun < numOfRetries)) {
                    throw e;
                } else if(!isARetryException(e)) {
                    throw e;
                } else {
                    sleep();
                }
            }
        }
    }

    /**
     * Execute a consumer without a return value, possibly repeating it.
     *
     * @param consumer the consumer, that may be repeated after failure
     * @throws Exception if the repeated attempts fail
     */
    public void execute(ConsumerWithException consumer) throws Exception {
        // Same counting as the supplier variant.
        int retryRun = -1;

        while(true) {
            retryRun++;
            try {
                consumer.accept();
                return;
            } catch (Throwable e) {
                if(!(retryRun < numOfRetries)) {
                    throw e;
                } else if(!isARetryException(e)) {
                    throw e;
                } else {
                    sleep();
                }
            }
        }
    }

    private void sleep() {
        try {
            // Once the thread is interrupted, later sleeps return at once, so the remaining
            // retries run without waiting.
            Thread.sleep(waitTime.toMillis());
        } catch (InterruptedException interruptedException) {
            Thread.currentThread().interrupt();
        }
    }

    private boolean isARetryException(Throwable e) {
        // Subclasses of a listed class also match. An empty list retries nothing.
        return retryExceptions.stream().anyMatch(clazz -> clazz.isInstance(e));
    }

    public final static class RetryBuilder {
        private int numOfRetries;
        private List<Class> retryExceptions = new ArrayList<>();
        private Duration waitTime;

        private RetryBuilder() {
        }

        public static RetryBuilder create() {
            return new RetryBuilder();
        }

        public RetryBuilder numOfRetries(int numOfRetries) {
            this.numOfRetries = numOfRetries;
            return this;
        }

        /**
         * Mark possible Exceptions as "retry-able".
         *
         * @param retryExceptions varargs list of exceptions to retry
         * @return the builder object
         */
        public RetryBuilder retryExceptions(Class... retryExceptions) {
            // Replaces any earlier list rather than adding to it.
            this.retryExceptions = Arrays.asList(retryExceptions);
            return this;
        }

        public RetryBuilder waitTime(Duration waitTime) {
            this.waitTime = waitTime;
            return this;
        }

        public Retry build() {
            return new Retry(numOfRetries, retryExceptions, waitTime);
        }
    }
}
