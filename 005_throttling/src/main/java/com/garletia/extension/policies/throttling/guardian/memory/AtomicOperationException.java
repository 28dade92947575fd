/*
 * Unchecked wrapper, keeping the cause, for failures inside an Atomically closure other than
 * locking.
 */
package com.garletia.extension.policies.throttling.guardian.memory;

public class AtomicOperationException extends RuntimeException {

	public AtomicOperationException(String message, Exception e) {
		super(message, e);
	}
	
}
