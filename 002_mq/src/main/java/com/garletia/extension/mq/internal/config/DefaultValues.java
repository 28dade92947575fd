/*
 * Holds string defaults usable as compile-time constants in annotation default values; the
 * consumer acknowledgement timeout defaults to "0".
 */
package com.garletia.extension.mq.internal.config;

public final class DefaultValues {

  public static final String DEFAULT_CONSUMER_ACK_TIMEOUT = "0";
}
