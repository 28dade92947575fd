/*
 * Declares the "proxy" Mule extension with ProxyConfig as its configuration, which supplies the
 * operations.
 */
package com.garletia.extension.policies.proxy;

import org.mule.runtime.extension.api.annotation.Configurations;
import org.mule.runtime.extension.api.annotation.Extension;

@Extension(name = "proxy")
@Configurations({ProxyConfig.class})
public class ProxyConnector {

}
