package com.garletia.extension.policies.throttling.guardian.idgenerator;

/**
 * Generator of IDs, e.g.: you would like to have unique keys to access some context for static objects. 
 * That same key could exist on a distributed fashion in a different jvm. This generator gives you a key
 * (the master id) to the context and also a key for every other object linked to each context. 
 *
 * @param <MasterIdType> Type of master ID, the key of a context
 * @param <ObjectType> Type of object associate to each context
 */
public interface IdGenerator<MasterIdType, ObjectType> {
	
	/**
	 * Begins a new context and resets the per-context state that create relies on.
	 */
	void newContext();
	
	MasterIdType masterId();
	
	/**
	 * Returns an id for an object linked to the current context.
	 */
	String create(ObjectType config);

}
