// Stand-in for the gateway host's API: HTTP headers, names compared ignoring case.
package io.gravitee.gateway.api.http;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public final class HttpHeaders implements Iterable<Map.Entry<String, String>> {

    private final Map<String, List<String>> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public static HttpHeaders create() {
        return new HttpHeaders();
    }

    public String get(CharSequence name) {
        List<String> list = values.get(name.toString());
        return list == null || list.isEmpty() ? null : list.get(0);
    }

    public List<String> getAll(CharSequence name) {
        return values.getOrDefault(name.toString(), List.of());
    }

    public boolean contains(CharSequence name) {
        return values.containsKey(name.toString());
    }

    public HttpHeaders set(CharSequence name, String value) {
        values.remove(name.toString());
        return add(name, value);
    }

    public HttpHeaders set(CharSequence name, Iterable<String> newValues) {
        remove(name);
        newValues.forEach(value -> add(name, value));
        return this;
    }

    public HttpHeaders add(CharSequence name, String value) {
        values.computeIfAbsent(name.toString(), _ -> new ArrayList<>()).add(value);
        return this;
    }

    public HttpHeaders remove(CharSequence name) {
        values.remove(name.toString());
        return this;
    }

    public HttpHeaders clear() {
        values.clear();
        return this;
    }

    public Set<String> names() {
        return Set.copyOf(values.keySet());
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }

    public Map<String, List<String>> toListValuesMap() {
        Map<String, List<String>> copy = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        copy.putAll(values);
        return copy;
    }

    @Override
    public Iterator<Map.Entry<String, String>> iterator() {
        List<Map.Entry<String, String>> entries = new ArrayList<>();
        values.forEach((name, list) -> list.forEach(value -> entries.add(Map.entry(name, value))));
        return entries.iterator();
    }
}
