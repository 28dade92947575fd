/*
 * Serializable marker type for the keys of memories and locks.
 */
package com.garletia.extension.policies.throttling.guardian.memory.access.key;

import java.io.Serializable;

public interface Key extends Serializable {

}
