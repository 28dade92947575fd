/*
 * Reads the three JVM system properties of the MQ message fallback feature: a cross-region
 * failover switch and two check intervals in milliseconds. Each synchronized getter fills its
 * cached field on its first call, using one of the two private parsers. Those parsers log a
 * warning and keep the default on malformed, out-of-range or failing input. Once a value is
 * cached, later changes to the system property are not seen.
 */
package com.garletia.extension.mq.internal.fallback;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Class used to fetch the system properties for the MQ messages fallback feature
 */
public final class FallbackSystemProperties {

    // Cache these values once fetched
    private static Boolean crossRegionFailoverFeatureEnabled = null;
    /**
     * A null field means the property has not been read yet; a getter sets it once and never
     * resets it.
     */
    private static Integer primaryRegionStatusCheckIntervalMs = null;
    private static Integer fallbackMessagesCheckIntervalMs = null;

    public static final String CROSS_REGION_FAILOVER_FEATURE_ENABLED_PROPERTY_NAME
            = "cross.region.failover.feature.enabled";
    private static final boolean CROSS_REGION_FAILOVER_FEATURE_ENABLED_DEFAULT = false;

    public static final String PRIMARY_REGION_STATUS_CHECK_INTERVAL_PROPERTY_NAME
            = "primary.region.status.check.interval.ms";
    private static final int PRIMARY_REGION_STATUS_CHECK_INTERVAL_DEFAULT = 60000;
    /**
     * Accepted range is 60000 to 900000 ms inclusive (1 to 15 minutes), and the default sits on
     * the lower bound.
     */
    private static final int PRIMARY_REGION_STATUS_CHECK_INTERVAL_LOWEST = 60000;
    private static final int PRIMARY_REGION_STATUS_CHECK_INTERVAL_HIGHEST = 900000;

    public static final String FALLBACK_MESSAGES_CHECK_INTERVAL_PROPERTY_NAME
            = "fallback.messages.check.interval.ms";
    private static final int FALLBACK_MESSAGES_CHECK_INTERVAL_DEFAULT = 300000;
    /**
     * Accepted range is 60000 to 43200000 ms inclusive (1 minute to 12 hours), and the 300000
     * default (5 minutes) lies inside it.
     */
    private static final int FALLBACK_MESSAGES_CHECK_INTERVAL_LOWEST = 60000;
    private static final int FALLBACK_MESSAGES_CHECK_INTERVAL_HIGHEST = 43200000;

    private static final Logger LOGGER = LoggerFactory.getLogger(FallbackSystemProperties.class);

    private FallbackSystemProperties() {}

    private static int fetchNumericSystemProperty(final String propertyName,
                                                  final int defaultValue,
                                                  final int lowest,
                                                  final int highest) {
        int propertyValue = defaultValue;

        try {
            // An unset property yields the default's own string, which parses back to the default
            // and passes the range check. A value such as "5m" throws NumberFormatException before
            // assignment, so the default is kept.
            propertyValue = Integer.parseInt(System.getProperty(
                                            propertyName, String.valueOf(defaultValue)));

            // Bounds are inclusive, so for the primary interval "60000" is kept, while "30000"
            // logs a warning and returns 60000.
            if (propertyValue < lowest || propertyValue > highest) {
                LOGGER.warn(String.format("%s = %s is not within the valid range [%s, %s], "
                                + "will use the default value %s instead.",
                        propertyName, propertyValue, lowest, highest, defaultValue));
                propertyValue = defaultValue;
            }

        } catch (Exception e) {
            LOGGER.warn(String.format("Error occurred while trying to fetch property %s, using "
                    + "default value %s instead. Error: %s", propertyName, defaultValue, e.getMessage()));
        }

        return propertyValue;
    }

    private static boolean fetchBooleanSystemProperty(final String propertyName,
                                                      final boolean defaultValue) {
        boolean propertyValue = defaultValue;

        try {
            // Lower-casing lets "TRUE" or "False" through, but surrounding whitespace such as "
            // true" still fails the check below.
            String systemPropValue =
                    System.getProperty(propertyName, String.valueOf(defaultValue)).toLowerCase();

            // Only exact "true" or "false" is accepted; "yes" or "1" logs a warning and keeps the
            // default.
            if (!systemPropValue.equals("true") && !systemPropValue.equals("false")) {
                LOGGER.warn(String.format("%s = %s is not a valid boolean value, will use the "
                        + "default value %s instead.", propertyName, systemPropValue, defaultValue));
            } else {
                propertyValue = Boolean.parseBoolean(systemPropValue);
            }

        } catch (Exception e) {
            // Any exception from reading the property lands here, and the default assigned above
            // is returned unchanged.
            LOGGER.warn(String.format("Error occurred while trying to fetch property %s, using "
                            + "default value %s instead. Error: %s", propertyName,
                    defaultValue, e.getMessage()));
        }

        return propertyValue;
    }

    public static synchronized int getPrimaryRegionStatusCheckIntervalMs() {
        // The class-level lock from synchronized means concurrent first callers read and log the
        // property only once.
        if (primaryRegionStatusCheckIntervalMs == null) {
            primaryRegionStatusCheckIntervalMs = fetchNumericSystemProperty(
                    PRIMARY_REGION_STATUS_CHECK_INTERVAL_PROPERTY_NAME,
                    PRIMARY_REGION_STATUS_CHECK_INTERVAL_DEFAULT,
                    PRIMARY_REGION_STATUS_CHECK_INTERVAL_LOWEST,
                    PRIMARY_REGION_STATUS_CHECK_INTERVAL_HIGHEST
            );
        }

        return primaryRegionStatusCheckIntervalMs;
    }

    public static synchronized int getFallbackMessagesCheckIntervalMs() {
        if (fallbackMessagesCheckIntervalMs == null) {
            // Same lazy fill as the primary interval, with the longer upper bound.
            fallbackMessagesCheckIntervalMs = fetchNumericSystemProperty(
                    FALLBACK_MESSAGES_CHECK_INTERVAL_PROPERTY_NAME,
                    FALLBACK_MESSAGES_CHECK_INTERVAL_DEFAULT,
                    FALLBACK_MESSAGES_CHECK_INTERVAL_LOWEST,
                    FALLBACK_MESSAGES_CHECK_INTERVAL_HIGHEST
            );
        }

        return fallbackMessagesCheckIntervalMs;
    }

    public static synchronized boolean getCrossRegionFailoverFeatureEnabled() {
        if (crossRegionFailoverFeatureEnabled == null) {
            // Cached like the intervals, so a failover switch flipped after the first call is not
            // picked up.
            crossRegionFailoverFeatureEnabled = fetchBooleanSystemProperty(
                    CROSS_REGION_FAILOVER_FEATURE_ENABLED_PROPERTY_NAME,
                    CROSS_REGION_FAILOVER_FEATURE_ENABLED_DEFAULT
            );
        }

        return crossRegionFailoverFeatureEnabled;
    }
}
