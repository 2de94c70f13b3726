package com.mivalor.areafiltering;

/**
 * Hands out ids for jobs and logs when each job has finished or failed.
 */
public final class JobCounter {
	

	private int counter;

	/**
	 * Retrieves the next jobId
	 */
	public final synchronized int nextId() {
		return counter++;
	}
	
	/**
	 * Currently does nothing.
	 */
	public final synchronized void reset() { }

	public final synchronized void logDone(int id) {
		System.out.println("Done job " + id);
	}
	public final synchronized void logFailed(int id) {
		System.out.println("Failed job " + id);
	}
}
