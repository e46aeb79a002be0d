package com.mineza.endpoint.kafka.configuration.security.ssl;

import io.gravitee.secrets.api.annotation.Secret;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The client's own certificate: a PEM key and chain (or file), or a JKS/PKCS12 store.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class KeyStore {

    @Builder.Default
    private StoreType type = StoreType.NONE;

    private String location;

    @Secret
    private String password;

    @Secret
    private String key;

    private String certificateChain;

    @Secret
    private String keyPassword;
}
