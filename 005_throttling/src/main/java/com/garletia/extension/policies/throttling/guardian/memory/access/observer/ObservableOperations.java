/*
 * Keeps a list of observers and notifies them through safely, which applies a Notification to each
 * in insertion order and logs, rather than propagates, any exception an observer throws.
 * Subclasses such as ObservableMemory call it before each operation and may add observers to the
 * protected list.
 */
package com.garletia.extension.policies.throttling.guardian.memory.access.observer;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ObservableOperations<Observer extends OperationsObserver> {

    private static final Logger LOGGER = LoggerFactory.getLogger(ObservableOperations.class);

    protected final List<Observer> observers = new LinkedList<>();

    @SuppressWarnings("unchecked")
    public ObservableOperations(Observer... memoryOperationsObservers) {
        // A null varargs array, as from passing null explicitly, leaves the list empty.
        if (memoryOperationsObservers != null) {
            Collections.addAll(observers, memoryOperationsObservers);
        }
    }

    protected void safely(Notification<Observer> notification) {
        if (observers != null) {
            for (Observer observer : observers) {
                try {
                    notification.notify(observer);
                } catch (Exception e) {
                    LOGGER.error("Observer notification raised and exception for instance: " + observer, e);
                }
            }
        }
    }

    protected interface Notification<Observer extends OperationsObserver> {
        void notify(Observer observer);
    }

}
