package com.mineza.endpoint.kafka.configuration.security.ssl;

import io.gravitee.secrets.api.annotation.Secret;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The certificates the client trusts: a PEM text or file, or a JKS/PKCS12 store and its password.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class TrustStore {

    @Builder.Default
    private StoreType type = StoreType.NONE;

    private String location;

    @Secret
    private String password;

    private String certificates;
}
