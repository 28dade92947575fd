/*
 * Polls a message destination in the background and hands each received message to a
 * MessageListener. start sets the volatile running flag and submits one poll task to a fixed pool;
 * the task asks the destination for up to batchSize messages. When that receive succeeds or fails,
 * its observer first submits the next poll and then dispatches the batch or the error, so polling
 * repeats in a chain until running is false. stop clears the flag and then shuts the pool down.
 */
package com.garletia.extension.mq.internal;

import com.garletia.extension.mq.internal.config.SubscriberConfiguration;
import com.garletia.extension.mq.internal.messagelistener.MessageListener;
import com.garletia.mq.restclient.api.AnypointMQMessage;
import com.garletia.mq.restclient.api.CourierObserver;
import com.garletia.mq.restclient.api.Destination;
import com.garletia.mq.restclient.internal.AbstractCourierRestClient;
import com.garletia.mq.restclient.internal.ExecutorUtils;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/* 
 Creates an AnypointMQ Subscriber
 */
public class Subscriber {

	private static final Logger logger = LoggerFactory.getLogger(Subscriber.class);

	private final Destination destination;
	private final MessageListener messageListener;
	private final SubscriberConfiguration subscriberConfiguration;
	private final ExecutorService executorService;

	
	/**
	 * Volatile because start and stop write it while poll tasks and receive callbacks, which may
	 * run on other threads, read it.
	 */
	private volatile boolean running;
	private final int batchSize;

	public Subscriber(SubscriberConfiguration subscriberConfiguration, Destination destination, MessageListener messageListener, int pollingThreads, int batchSize) {
		this.subscriberConfiguration = subscriberConfiguration;
		this.destination = destination;
		this.messageListener = messageListener;
		this.batchSize = batchSize;
		
		// Any count outside 1 to 5, such as 0 or 6, throws before the pool is created.
		if(pollingThreads < 1 || pollingThreads > 5) {
			throw new RuntimeException("Polling threads must be between 1 to 5. Received: " + pollingThreads);
		}
		
		executorService = Executors.newFixedThreadPool(pollingThreads);
		
	}
	
	
	/*
	 * Method invoked to start the subscriber
	 */
	public synchronized void start() {
		running = true;
		// Each call begins one chain of polls, because every finished receive submits exactly one
		// successor.
		submitWork();
	}
	

	/*
	 * Code to execute in background 
	 */
	private void submitWork() {
		if (running) {
			executorService.submit(() -> { 
				try {

					subscribeForMessages();
					
				} catch (Throwable t) {
					logger.error("Can not subscribe for messages.", t);
					throw t;
				}
			});
		}
	}
	

	/*
	 * Subscribe for new messages
	 */
	private void subscribeForMessages() {
		// The acknowledgement timeout falls back to 120000 when the configuration leaves it null.
		destination.receive(batchSize, 0L, Optional.ofNullable(subscriberConfiguration.getAcknowledgementTimeout()).orElse(120000L)).subscribe(new CourierObserver<List<AnypointMQMessage>>() {
			
			@Override
			// Method invoked when a message is correctly retrieved 
			public void onSuccess(List<AnypointMQMessage> messages) {
				// The next poll is submitted before this batch is dispatched, so receiving
				// overlaps listener work; if stop has run in between, nothing is submitted and the
				// batch is dropped.
				submitWork();
				if (running) {
					for (AnypointMQMessage message : messages) {
						messageListener.onReceive(message);
					}
				}

			}

			@Override
			// Method to handle Errors
			public void onError(Throwable e) {
				submitWork();
				// Timeouts are expected on an empty destination, so they only restart the poll and
				// are not reported to the listener.
				if (!AbstractCourierRestClient.isTimeout(e)) {
					messageListener.onError(e);
				}
			}
		});
	}
	
	
	/*
	 * Stops a subscriber
	 */
	public synchronized void stop() {
		// The flag is cleared first so that callbacks still in flight see it and stop submitting
		// polls to the pool being shut down.
		running = false;
		ExecutorUtils.stopExecutorService(executorService);
	}

}
