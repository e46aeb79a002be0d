/*
 * Credentials of type NONE, with nothing to send to the provider.
 */
package com.mineza.endpoint.llm_proxy.configuration;

import lombok.EqualsAndHashCode;

@EqualsAndHashCode(callSuper = true)
public final class NoneAuthentication extends Authentication {

    public NoneAuthentication() {
        super(AuthenticationType.NONE);
    }
}
