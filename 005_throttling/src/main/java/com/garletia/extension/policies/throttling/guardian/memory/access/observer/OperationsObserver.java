/*
 * Marker type bounding the observers that ObservableOperations can notify.
 */
package com.garletia.extension.policies.throttling.guardian.memory.access.observer;

public interface OperationsObserver {

}
