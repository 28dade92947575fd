/*
 * Single-method contract returning an algorithm id string; TierIdGenerator implements it with a
 * lambda.
 */
package com.garletia.extension.policies.throttling.guardian.identity;

public interface Algorithm {
	
	String algorithmId();

}
