package com.garletia.extension.ftps.api.util;

public class FipsUtil {

  public static final String MULE_SECURITY_MODEL = "mule.security.model";
  public static final String FIPS_140_PREFIX = "fips140-";

  private FipsUtil() {}

  /**
   * True only when mule.security.model is set and starts with "fips140-"; an unset property gives
   * false.
   */
  public static boolean isFipsEnabledEnvironment() {
    String securityModel = System.getProperty(MULE_SECURITY_MODEL);
    return securityModel != null && securityModel.startsWith(FIPS_140_PREFIX);
  }
}
