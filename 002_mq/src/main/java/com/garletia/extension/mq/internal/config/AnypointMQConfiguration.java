package com.garletia.extension.mq.internal.config;

import com.garletia.extension.mq.internal.connection.AnypointMQConnectionProvider;
import com.garletia.extension.mq.internal.operation.AnypointMQOperations;
import com.garletia.extension.mq.internal.source.AnypointMQSource;

import org.mule.runtime.extension.api.annotation.Configuration;
import org.mule.runtime.extension.api.annotation.Operations;
import org.mule.runtime.extension.api.annotation.Sources;
import org.mule.runtime.extension.api.annotation.connectivity.ConnectionProviders;

/**
 * This class represents an extension configuration, declaring its operations, sources and connection providers.
 *
 */
@Configuration
@Operations({AnypointMQOperations.class})
@Sources({AnypointMQSource.class})
@ConnectionProviders({AnypointMQConnectionProvider.class})
public class AnypointMQConfiguration {
}
