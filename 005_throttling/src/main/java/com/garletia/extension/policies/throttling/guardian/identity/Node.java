/*
 * Single-method contract returning the id string of a node.
 */
package com.garletia.extension.policies.throttling.guardian.identity;

public interface Node {
	
	String nodeId();

}
