/*
 * Mule module error of type FORBIDDEN_CLIENT, raised when a client is rejected. It keeps the
 * client id and the API key alongside a fixed message.
 */
package com.garletia.extension.policies.throttling.api.response;

import com.garletia.extension.policies.throttling.sdk.error.ThrottlingError;
import com.garletia.mule.runtime.gw.api.key.ApiKey;

import org.mule.runtime.extension.api.exception.ModuleException;

public class ForbiddenClient extends ModuleException {

    private static final long serialVersionUID = -7248318743674088245L;
    private final String clientId;
    private final ApiKey api;

    public ForbiddenClient(String clientId, ApiKey api) {
        super("Invalid client id or secret", ThrottlingError.FORBIDDEN_CLIENT);
        this.clientId = clientId;
        this.api = api;
    }

}
