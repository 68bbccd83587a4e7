package com.sap.cloud.mt.subscription;

public abstract class AbstractSubscriber implements Subscriber {
	/**
	 * minimum amount of time we expect every TenantProvisioning call to take: 1 second
	 */
	protected static final int MINIMUM_TIME = 1000;

	/**
	 * Sleeps for some time to ensure that each call takes at least one second. Method should be called at the end of a
	 * TenantProvisioning methods to ensure a minimum call duration.
	 * 
	 * @param startTime
	 *        Start time of the function.
	 */
	protected void waitSomeTime(final long startTime) {
		final long endTime = System.nanoTime();
		// startTime must come from System.nanoTime(); dividing by 1,000,000 gives milliseconds, so
		// 400 ms passed means a 600 ms sleep.
		final long passedTimeMillis = (endTime - startTime) / 1000000;
		if (passedTimeMillis < MINIMUM_TIME) {
			try {
				Thread.sleep(MINIMUM_TIME - passedTimeMillis);
			} catch (final InterruptedException e) {
				// An interrupt ends the wait early but restores the flag, so callers can still see
				// it.
				Thread.currentThread().interrupt();
			}
		}
	}
}
