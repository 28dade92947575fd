package com.garletia.extension.mq.internal.extension;

import com.garletia.extension.mq.api.exception.AnypointMQError;
import com.garletia.extension.mq.api.source.PollingTypeSubscriberFactory;
import com.garletia.extension.mq.api.source.PrefetchTypeSubscriberFactory;
import com.garletia.extension.mq.api.source.SubscriberFactory;
import com.garletia.extension.mq.internal.config.AnypointMQConfiguration;
import com.garletia.extension.mq.internal.exception.AnypointMQExceptionHandler;
import com.garletia.mq.restclient.client.mq.domain.AnypointMQMessage;

import org.mule.runtime.api.meta.Category;
import org.mule.runtime.extension.api.annotation.Configurations;
import org.mule.runtime.extension.api.annotation.Export;
import org.mule.runtime.extension.api.annotation.Extension;
import org.mule.runtime.extension.api.annotation.OnException;
import org.mule.runtime.extension.api.annotation.SubTypeMapping;
import org.mule.runtime.extension.api.annotation.dsl.xml.Xml;
import org.mule.runtime.extension.api.annotation.error.ErrorTypes;
import org.mule.runtime.extension.api.annotation.license.RequiresEnterpriseLicense;
import org.mule.sdk.api.annotation.JavaVersionSupport;
import org.mule.sdk.api.meta.JavaVersion;

/**
 * This is the main class of an extension, is the entry point from which configurations, connection providers, operations
 * and sources are going to be declared.
 *
 */
@Extension(name = "Anypoint MQ", category = Category.SELECT)
@RequiresEnterpriseLicense(allowEvaluationLicense = true)
@Xml(prefix = "anypoint-mq")
@Export(classes = {AnypointMQMessage.class})
@Configurations({AnypointMQConfiguration.class})
@OnException(AnypointMQExceptionHandler.class)
@ErrorTypes(AnypointMQError.class)
@JavaVersionSupport({JavaVersion.JAVA_8, JavaVersion.JAVA_11, JavaVersion.JAVA_17})
@SubTypeMapping(baseType = SubscriberFactory.class, subTypes = {PollingTypeSubscriberFactory.class, PrefetchTypeSubscriberFactory.class})
public class AnypointMQExtension {
}
