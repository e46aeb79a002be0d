// Stand-in for the gateway host's API: a map of names to several values.
package io.gravitee.common.util;

import java.util.LinkedHashMap;
import java.util.List;

public class MultiValueMap<K, V> extends LinkedHashMap<K, List<V>> {

    public V getFirst(K key) {
        List<V> values = get(key);
        return values == null || values.isEmpty() ? null : values.get(0);
    }
}
