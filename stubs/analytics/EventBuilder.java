// Stand-in for Google Analytics' event hit builder: it builds the hit's fields as a map for
// Tracker.send, which sends nothing anywhere.
package analytics;

import java.util.HashMap;
import java.util.Map;

public class EventBuilder {

    private final Map<String, String> hit = new HashMap<>();

    public EventBuilder setCategory(String category) {
        hit.put("category", category);
        return this;
    }

    public EventBuilder setAction(String action) {
        hit.put("action", action);
        return this;
    }

    public EventBuilder setLabel(String label) {
        hit.put("label", label);
        return this;
    }

    public Map<String, String> build() {
        return new HashMap<>(hit);
    }
}
