/*
 * Mule module error of type UNKNOWN_API whose message embeds the string form of the API key that
 * no API matched.
 */
package com.garletia.extension.policies.throttling.api.response;

import com.garletia.extension.policies.throttling.sdk.error.ThrottlingError;
import com.garletia.mule.runtime.gw.api.key.ApiKey;

import org.mule.runtime.extension.api.exception.ModuleException;

public class UnknownAPI extends ModuleException {

    private static final long serialVersionUID = 5886866624499320113L;
    private final ApiKey api;

    public UnknownAPI(ApiKey api) {
        super("There is no API matching: " + api, ThrottlingError.UNKNOWN_API);
        this.api = api;
    }
}
