package com.garletia.extension.ftps.api.proxy;

/**
 * POJO interface grouping the connectivity settings common for all proxies.
 */
public interface ProxySettings extends org.mule.extension.ftp.api.proxy.ProxySettings {

}
