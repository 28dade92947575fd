package com.garletia.extension.ftps.api.proxy;

import org.mule.runtime.extension.api.annotation.param.display.Summary;
import org.mule.sdk.api.annotation.semantics.connectivity.ConfiguresProxy;

/**
 * Pojo containing the connectivity settings for tunnel HTTP proxies.
 */
@Summary("Enables you to set HTTP tunnel proxy.")
@ConfiguresProxy
public class HttpTunnelProxy extends org.mule.extension.ftp.api.proxy.HttpTunnelProxy implements ProxySettings {

}
