/*
 * Holds the optional JMS authentication: a user name and a password, with the password marked as a
 * secret for the secrets API. Lombok generates accessors and builders for both classes.
 */
package com.mineza.endpoint.jms.configuration.security;

import io.gravitee.secrets.api.annotation.Secret;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class SecurityConfiguration {

    private Authentication auth;

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @Builder
    public static class Authentication {

        private String username;

        @Secret
        private String password;

        /**
         * Credentials count as provided once a user name is set.
         */
        public boolean isProvided() {
            // Only the name is tested, so a null or blank password still counts as provided, while
            // a name made only of whitespace does not.
            return username != null && !username.isBlank();
        }
    }
}
