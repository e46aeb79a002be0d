// Stand-in for the gateway host's API: the clock.
package io.gravitee.common.utils;

import java.time.Instant;

public final class TimeProvider {

    private TimeProvider() {}

    public static Instant instantNow() {
        return Instant.now();
    }
}
