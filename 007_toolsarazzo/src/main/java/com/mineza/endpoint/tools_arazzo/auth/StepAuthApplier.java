package com.mineza.endpoint.tools_arazzo.auth;

import com.mineza.endpoint.tools_arazzo.configuration.StepAuthConfig;

import io.gravitee.node.logging.NodeLoggerFactory;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

/**
 * Builds auth headers for outgoing backend steps. Picks the matching stepAuth
 * entry (longest matching base URL) and dispatches by type.
 *
 * <p>The class only produces headers; it does not send any request itself.
 *
 * <p>Failures throw {@link IOException} instead of silently returning no
 * auth headers.
 */
public class StepAuthApplier {

    private static final Logger log = NodeLoggerFactory.getLogger(StepAuthApplier.class);

    private final List<StepAuthConfig> stepAuths;
    private final OAuthTokenClient tokenClient;

    public StepAuthApplier(List<StepAuthConfig> stepAuths, OAuthTokenClient tokenClient) {
        // A null list becomes empty, so select never iterates null. tokenClient is only used for
        // the client-credentials and token-exchange types.
        this.stepAuths = stepAuths != null ? stepAuths : List.of();
        this.tokenClient = tokenClient;
    }

    /**
     * Build auth headers for the given request URL. Returns an empty map when
     * no stepAuth matches.
     *
     * @param requestUrl absolute URL of the outgoing backend call
     * @param subjectToken inbound end-user bearer (used for token-exchange subject_token
     *                     and passthrough). May be null when no inbound auth is present.
     */
    public Map<String, String> headersFor(String requestUrl, String subjectToken) throws IOException {
        // Null when nothing matches, or when requestUrl is null.
        StepAuthConfig auth = select(requestUrl);
        Map<String, String> headers = new LinkedHashMap<>();
        if (auth == null || auth.isNone()) {
            return headers;
        }
        if (auth.isBearer()) {
            requireNotBlank(auth.getToken(), "bearer token", auth.getBaseUrl());
            headers.put("Authorization", "Bearer " + auth.getToken());
        } else if (auth.isApiKey()) {
            requireNotBlank(auth.getApiKey(), "apiKey", auth.getBaseUrl());
            headers.put(auth.getEffectiveApiKeyHeader(), auth.getApiKey());
        } else if (auth.isBasic()) {
            requireNotBlank(auth.getUsername(), "username", auth.getBaseUrl());
            // A null password is encoded as empty. For example, user "u" with no password gives
            // "u:", which encodes to "Basic dTo=".
            String raw = auth.getUsername() + ":" + (auth.getPassword() == null ? "" : auth.getPassword());
            headers.put("Authorization", "Basic " + Base64.getEncoder().encodeToString(raw.getBytes(StandardCharsets.UTF_8)));
        } else if (auth.isPassthrough()) {
            // Fails rather than sending the backend call with no Authorization header.
            if (!notBlank(subjectToken)) {
                throw new IOException("passthrough auth configured for " + auth.getBaseUrl()
                        + " but no inbound subject token present");
            }
            headers.put("Authorization", "Bearer " + subjectToken);
        } else if (auth.isClientCredentials()) {
            String token = tokenClient.clientCredentialsToken(auth);
            if (!notBlank(token)) {
                throw new IOException("client-credentials token fetch failed for " + auth.getBaseUrl()
                        + " (tokenUrl=" + auth.getTokenUrl() + ", clientId=" + auth.getClientId() + ")");
            }
            headers.put("Authorization", "Bearer " + token);
        } else if (auth.isTokenExchange()) {
            // subjectToken is passed through even when null or blank; hasSubject in the error
            // shows which case occurred.
            String token = tokenClient.tokenExchangeToken(auth, subjectToken);
            if (!notBlank(token)) {
                throw new IOException("token-exchange failed for " + auth.getBaseUrl()
                        + " (tokenUrl=" + auth.getTokenUrl() + ", clientId=" + auth.getClientId()
                        + ", hasSubject=" + notBlank(subjectToken) + ")");
            }
            headers.put("Authorization", "Bearer " + token);
        } else {
            // An unrecognised type throws rather than returning empty headers, so a misconfigured
            // entry is not mistaken for an unauthenticated backend.
            throw new IOException("Unsupported stepAuth type '" + auth.getType()
                    + "' for backend " + auth.getBaseUrl());
        }
        return headers;
    }

    private static void requireNotBlank(String value, String fieldName, String baseUrl) throws IOException {
        if (!notBlank(value)) {
            throw new IOException("stepAuth type requires " + fieldName
                    + " but value is blank for backend " + baseUrl);
        }
    }

    /**
     * Pick the StepAuthConfig whose baseUrl is the longest URL-prefix match
     * for {@code requestUrl}. Both URLs are normalized (trailing slash and
     * query/fragment stripped, host lower-cased) before matching, so
     *
     * <pre>
     *   stepAuth.baseUrl = https://api.example.com
     *   requestUrl       = https://api.example.com/state/WA
     *   match
     *
     *   stepAuth.baseUrl = https://petstore3.swagger.io/api/v3
     *   requestUrl       = https://petstore3.swagger.io/api/v3/pet/1
     *   match
     *
     *   stepAuth.baseUrl = https://api.example.com
     *   requestUrl       = https://api.example.com.other.example/...
     *   no match (host comparison rather than substring containment)
     * </pre>
     */
    StepAuthConfig select(String requestUrl) {
        if (requestUrl == null || stepAuths.isEmpty()) return null;
        String normalizedRequest = normalizeBaseUrl(requestUrl);
        StepAuthConfig best = null;
        String bestBase = "";
        for (StepAuthConfig s : stepAuths) {
            String base = normalizeBaseUrl(s.getBaseUrl());
            // Entries whose baseUrl is null or blank never match.
            if (base.isBlank()) continue;
            // Strict greater-than means that when two bases have the same length, the earlier
            // entry in the list wins.
            if (matches(normalizedRequest, base) && base.length() > bestBase.length()) {
                bestBase = base;
                best = s;
            }
        }
        return best;
    }

    /**
     * Match {@code requestUrl} against an already-normalized {@code base}.
     */
    static boolean matches(String requestUrl, String base) {
        return requestUrl.equals(base)
                || requestUrl.startsWith(base + "/")
                || requestUrl.startsWith(base + "?");
    }

    /**
     * Normalize a base URL for prefix matching:
     *
     * <ul>
     *   <li>strip trailing slash, e.g. {@code https://api.example.com/} →
     *       {@code https://api.example.com};</li>
     *   <li>strip query and fragment — a base URL with a query string
     *       isn't useful, and treating the query as significant would
     *       cause spurious non-matches;</li>
     *   <li>lower-case scheme and host so {@code HTTP://API.example.com}
     *       matches {@code http://api.example.com} (DNS is
     *       case-insensitive; the path is preserved verbatim);</li>
     *   <li>strip the scheme's default port (443 for https, 80 for http)
     *       so {@code https://example.com} and {@code https://example.com:443}
     *       compare equal;</li>
     *   <li>fall back to trailing-slash strip only when the input isn't a
     *       parseable absolute URL (e.g. {@code /api} path-only values).</li>
     * </ul>
     */
    static String normalizeBaseUrl(String url) {
        if (url == null) return "";
        String trimmed = url.trim();
        if (trimmed.isEmpty()) return "";

        // Strip query and fragment manually so we can reassemble with
        // a lowercased host; java.net.URI does the structural parse.
        int queryIdx = indexOfAny(trimmed, '?', '#');
        if (queryIdx >= 0) {
            trimmed = trimmed.substring(0, queryIdx);
        }

        try {
            // URI.create throws IllegalArgumentException on invalid syntax, which is caught below.
            URI uri = URI.create(trimmed);
            String scheme = uri.getScheme();
            String host = uri.getHost();
            // A relative value such as "/api" has no scheme or host.
            if (scheme == null || host == null) {
                // Either relative URL or path-only — fall back to trailing-slash strip.
                return stripTrailingSlash(trimmed);
            }
            StringBuilder sb = new StringBuilder();
            // Only scheme, host, port and path are rebuilt, so any user-info in the URL is
            // dropped.
            sb.append(scheme.toLowerCase()).append("://").append(host.toLowerCase());
            int port = uri.getPort();
            // getPort returns -1 when no port is given, so nothing is appended.
            if (port > 0 && !isSchemeDefaultPort(scheme, port)) {
                sb.append(':').append(port);
            }
            String path = uri.getRawPath();
            if (path != null && !path.isEmpty()) {
                sb.append(stripTrailingSlash(path));
            }
            return sb.toString();
        } catch (IllegalArgumentException e) {
            return stripTrailingSlash(trimmed);
        }
    }

    private static boolean isSchemeDefaultPort(String scheme, int port) {
        return ("https".equalsIgnoreCase(scheme) && port == 443)
                || ("http".equalsIgnoreCase(scheme) && port == 80);
    }

    private static String stripTrailingSlash(String value) {
        // Removes only one slash, so "x//" becomes "x/".
        return value.endsWith("/") ? value.substring(0, value.length() - 1) : value;
    }

    /** Returns the lowest index of {@code a} or {@code b} in {@code value}, or -1. */
    private static int indexOfAny(String value, char a, char b) {
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            if (ch == a || ch == b) return i;
        }
        return -1;
    }

    private static boolean notBlank(String s) {
        return s != null && !s.isBlank();
    }
}
