/*
 * Static helpers that turn endpoint settings into factory inputs: a broker URL into scheme, host
 * and port metadata, and the custom property map into java.util.Properties.
 */
package com.mineza.endpoint.jms.connection.provider;

import com.mineza.endpoint.jms.configuration.JmsEndpointConnectorConfiguration;

import java.net.URI;
import java.util.Properties;

import lombok.experimental.UtilityClass;

@UtilityClass
public class JmsConnectionFactoryProviderUtils {

    /**
     * Reads scheme, host and port from a broker URL. For a {@code failover:(...)} URL the first broker
     * listed inside the parentheses is described; query parts are ignored.
     */
    public static JmsConnectionMetadata parseUrlToMetadata(String brokerUrl) {
        String url = brokerUrl.trim();
        // A parenthesis marks a failover list, so the first entry inside it is taken. A missing
        // closing parenthesis takes the rest of the string.
        int open = url.indexOf('(');
        if (open >= 0) {
            int close = url.indexOf(')', open);
            url = url.substring(open + 1, close < 0 ? url.length() : close).split(",")[0].trim();
        } else if (url.startsWith("failover:")) {
            url = url.substring("failover:".length()).split(",")[0].trim();
        }
        // URI.create throws IllegalArgumentException on a malformed URL. A query on the chosen
        // entry is parsed apart from host and port and so does not affect them.
        URI uri = URI.create(url);
        // URI reports -1 when no port is given, and that value is stored as null.
        return new JmsConnectionMetadata(uri.getScheme(), uri.getHost(), uri.getPort() < 0 ? null : uri.getPort());
    }

    public static Properties mapCustomProperties(JmsEndpointConnectorConfiguration configuration) {
        Properties properties = new Properties();
        if (configuration.getCustomProperties() != null) {
            configuration.getCustomProperties().forEach((key, value) -> {
                // Entries with a null key or value are skipped, because Properties, being a
                // Hashtable, rejects nulls.
                if (key != null && value != null) {
                    properties.setProperty(key, value);
                }
            });
        }
        return properties;
    }
}
