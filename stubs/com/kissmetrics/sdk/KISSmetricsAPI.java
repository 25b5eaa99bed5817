/*
 * Stand-in for the client of the KISSmetrics analytics service, which no registry serves. It
 * keeps the events that it records, and records a once-per-install event only once.
 */
package com.kissmetrics.sdk;

import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class KISSmetricsAPI {

    public enum RecordCondition { RECORD_ALWAYS, RECORD_ONCE_PER_INSTALL }

    private static KISSmetricsAPI shared;
    private final List<Map.Entry<String, Map<String, String>>> recorded = new ArrayList<>();
    /**
     * Kept only in memory, so once-per-install names are forgotten when the process ends, whereas
     * the real client persists them across launches.
     */
    private final Set<String> once = new HashSet<>();

    public static synchronized KISSmetricsAPI sharedAPI() {
        if (shared == null)
            shared = new KISSmetricsAPI();
        return shared;
    }

    public synchronized void record(String name, Map<String, String> properties, RecordCondition condition) {
        if (condition == RecordCondition.RECORD_ONCE_PER_INSTALL && !once.add(name))
            return;
        recorded.add(new SimpleEntry<>(name, properties));
    }

    /** The events recorded so far, each its name and properties. */
    public synchronized List<Map.Entry<String, Map<String, String>>> recorded() {
        return new ArrayList<>(recorded);
    }
}
