/*
 * Declares the FTPS extension for the Mule runtime, which reuses the FTP connector's operations,
 * directory listener source and file error types. FtpsConnectionProvider is its only connection
 * provider, and its XML elements use the ftps prefix. Subtype mappings let a configuration choose
 * explicit or implicit FTPS mode and an HTTP or HTTPS tunnel proxy. Four Bouncy Castle jars are
 * declared as optional external libraries, each recognised by a class it must contain; two of
 * those classes are the ones FtpsConnectionProvider loads by name during initialise.
 */
package com.garletia.extension.ftps.api;

import com.garletia.extension.ftps.api.mode.FtpsExplicitMode;
import com.garletia.extension.ftps.api.mode.FtpsImplicitMode;
import com.garletia.extension.ftps.api.mode.FtpsMode;
import com.garletia.extension.ftps.api.proxy.HttpTunnelProxy;
import com.garletia.extension.ftps.api.proxy.HttpsTunnelProxy;
import com.garletia.extension.ftps.api.proxy.ProxySettings;

import org.mule.extension.ftp.api.FileError;
import org.mule.extension.ftp.api.FtpFileMatcher;
import org.mule.extension.ftp.api.matchers.FileMatcher;
import org.mule.extension.ftp.internal.FtpConnector;
import org.mule.extension.ftp.internal.FtpOperations;
import org.mule.extension.ftp.internal.source.FtpDirectoryListener;
import org.mule.runtime.api.meta.Category;
import org.mule.runtime.api.meta.ExternalLibraryType;
import org.mule.runtime.extension.api.annotation.Extension;
import org.mule.runtime.extension.api.annotation.ExternalLib;
import org.mule.runtime.extension.api.annotation.ExternalLibs;
import org.mule.runtime.extension.api.annotation.Operations;
import org.mule.runtime.extension.api.annotation.Sources;
import org.mule.runtime.extension.api.annotation.SubTypeMapping;
import org.mule.runtime.extension.api.annotation.SubTypesMapping;
import org.mule.runtime.extension.api.annotation.connectivity.ConnectionProviders;
import org.mule.runtime.extension.api.annotation.dsl.xml.Xml;
import org.mule.runtime.extension.api.annotation.error.ErrorTypes;
import org.mule.runtime.extension.api.annotation.license.RequiresEnterpriseLicense;
import org.mule.runtime.extension.api.annotation.license.RequiresEntitlement;
import org.mule.sdk.api.annotation.JavaVersionSupport;
import org.mule.sdk.api.meta.JavaVersion;

/**
 * Besides naming the extension, these annotations require an enterprise license, accept an
 * evaluation license, and check the ftps-connector entitlement.
 */
@Extension(name = "FTPS", category = Category.PREMIUM)
@Operations(FtpOperations.class)
@RequiresEnterpriseLicense(allowEvaluationLicense = true)
@RequiresEntitlement(name = "ftps-connector")
@SubTypesMapping({
    // Each mapping lists the concrete types a configuration may use where the base type is
    // declared, such as the ftpsMode and proxy parameters of the connection provider.
    @SubTypeMapping(baseType = FtpsMode.class, subTypes = {FtpsExplicitMode.class, FtpsImplicitMode.class}),
    @SubTypeMapping(baseType = FileMatcher.class, subTypes = FtpFileMatcher.class),
    @SubTypeMapping(baseType = ProxySettings.class, subTypes = {HttpTunnelProxy.class, HttpsTunnelProxy.class})
})
@ConnectionProviders(FtpsConnectionProvider.class)
@ErrorTypes(FileError.class)
@Sources({FtpDirectoryListener.class})
@Xml(prefix = "ftps")
@ExternalLibs( {
                 // Every library is optional, so the extension deploys without them; outside FIPS
                 // environments, FtpsConnectionProvider.initialise then fails when the provider
                 // classes cannot be loaded.
                 @ExternalLib(name = "BC Provider",
                     description = "BC Provider for FTPS Session Reuse",
                     nameRegexpMatcher = FtpsConnector.PROVIDER_FILE_NAME_PATTERN,
                     requiredClassName = FtpsConnector.BC_PROVIDER_CLASS,
                     type = ExternalLibraryType.JAR,
                     coordinates = FtpsConnector.BCPROV_GAV,
                     optional = true
                 ),
              @ExternalLib(name = "BCJSSE Provider",
                  description = "BCJSSE Provider for FTPS Session Reuse",
                  nameRegexpMatcher = FtpsConnector.PROVIDER_FILE_NAME_PATTERN,
                  requiredClassName = FtpsConnector.BCJSSE_PROVIDER_CLASS,
                  type = ExternalLibraryType.JAR,
                  coordinates = FtpsConnector.BCTLS_GAV,
                  optional = true
              ),
              @ExternalLib(name = "BCPKIX Provider",
                  description = "BCPKIX Provider for FTPS Session Reuse",
                  nameRegexpMatcher = FtpsConnector.PROVIDER_FILE_NAME_PATTERN,
                  requiredClassName = FtpsConnector.BCPKIX_REQUIRED_CLASS,
                  type = ExternalLibraryType.JAR,
                  coordinates = FtpsConnector.BCPKIX_GAV,
                  optional = true
              ),
              @ExternalLib(name = "BCUTIL Provider",
                  description = "BCUTIL Provider for FTPS Session Reuse",
                  nameRegexpMatcher = FtpsConnector.PROVIDER_FILE_NAME_PATTERN,
                  requiredClassName = FtpsConnector.BCUTIL_REQUIRED_CLASS,
                  type = ExternalLibraryType.JAR,
                  coordinates = FtpsConnector.BCUTIL_GAV,
                  optional = true
              )
})
@JavaVersionSupport({JavaVersion.JAVA_8, JavaVersion.JAVA_11, JavaVersion.JAVA_17})
public class FtpsConnector extends FtpConnector {

  // Maven group:artifact:version coordinates, one per external library declaration.
  static final String BCPROV_GAV = "org.bouncycastle:bcprov-jdk18on:1.78.1";
  static final String BCTLS_GAV = "org.bouncycastle:bctls-jdk18on:1.78.1";
  static final String BCPKIX_GAV = "org.bouncycastle:bcpkix-jdk18on:1.78.1";
  static final String BCUTIL_GAV = "org.bouncycastle:bcutil-jdk18on:1.78.1";

  // Matches any file name ending in .jar, so a supplied jar is accepted by the class it contains
  // rather than by its name; for example, both bcprov.jar and custom.jar match.
  static final String PROVIDER_FILE_NAME_PATTERN = "(.*)\\.jar";
  // The same class name that FtpsConnectionProvider.initialise loads reflectively, so both strings
  // must change together.
  static final String BC_PROVIDER_CLASS = "org.bouncycastle.jce.provider.BouncyCastleProvider";
  // Also loaded reflectively by initialise, which calls its (boolean, Provider) constructor.
  static final String BCJSSE_PROVIDER_CLASS = "org.bouncycastle.jsse.provider.BouncyCastleJsseProvider";
  // Neither this class nor the next is loaded by the connection provider; each only serves as a
  // presence check identifying its jar.
  static final String BCPKIX_REQUIRED_CLASS = "org.bouncycastle.pkix.jcajce.X509CertStoreSelector";
  static final String BCUTIL_REQUIRED_CLASS = "org.bouncycastle.asn1.eac.EACObjectIdentifiers";
}
