// Stand-in for the host platform: a trace span; its tags stay in memory.
package kd.bos.trace;

import java.util.LinkedHashMap;
import java.util.Map;

public class TraceSpan implements AutoCloseable {
    private final Map<String, String> tags = new LinkedHashMap<>();

    TraceSpan(String type, String name) {
        tags.put("type", type);
        tags.put("name", name);
    }

    public void addTag(String key, String value) {
        tags.put(key, value);
    }

    @Override
    public void close() {
        tags.put("closed", "true");
    }
}
