package com.garletia.extension.ftps.api.proxy;

import org.mule.runtime.extension.api.annotation.param.display.Summary;
import org.mule.sdk.api.annotation.semantics.connectivity.ConfiguresProxy;

/**
 * Pojo containing the connectivity settings for HTTPS proxies.
 */
@Summary("Enables you to set HTTPS tunnel proxy.")
@ConfiguresProxy
public class HttpsTunnelProxy extends org.mule.extension.ftp.api.proxy.HttpsTunnelProxy implements ProxySettings {

}
