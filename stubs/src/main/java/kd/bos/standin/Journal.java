// Stand-in for the host platform: the journal of what the project sends to the host (service calls, messages, notices).
package kd.bos.standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Journal {
    private static final List<String> LINES = Collections.synchronizedList(new ArrayList<>());

    private Journal() {
    }

    public static void add(String kind, String text) {
        LINES.add(kind + ": " + text);
    }

    public static List<String> lines() {
        synchronized (LINES) {
            return new ArrayList<>(LINES);
        }
    }

    public static void clear() {
        LINES.clear();
    }
}
