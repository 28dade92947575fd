/*
 * Combines a node id and an algorithm id into one serializable identity.
 */
package com.garletia.extension.policies.throttling.guardian.identity;

import java.io.Serializable;

public interface Identity extends Node, Algorithm, Serializable {
}
