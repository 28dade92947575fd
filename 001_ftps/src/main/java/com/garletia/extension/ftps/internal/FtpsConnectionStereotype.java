package com.garletia.extension.ftps.internal;

import org.mule.runtime.extension.api.stereotype.StereotypeDefinition;

/**
 * Stereotype of the FTPS connection.
 */
public class FtpsConnectionStereotype implements StereotypeDefinition {
}
