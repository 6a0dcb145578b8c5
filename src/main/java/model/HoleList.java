/*
 * Holds a sleep period's holes and converts them to and from a JSON array of [start, end] pairs:
 * parse replaces the list's contents, and toString writes them back. Null or empty stored text
 * gives an empty list, and an empty list gives null stored text.
 */
package model;

import entry.Hole;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A sleep period's holes. The stored form is a JSON array of [start, end] pairs.
 */
public final class HoleList {

    public final ArrayList<Hole> holes;

    public HoleList(int capacity) {
        this.holes = new ArrayList<Hole>(capacity);
    }

    public HoleList(String stored) {
        this(2);
        parse(stored);
    }

    public final void parse(String stored) {
        // Cleared first so that a reparse replaces the holes rather than appending to them.
        holes.clear();
        if (stored == null || stored.isEmpty()) {
            return;
        }
        try {
            final JSONArray array = new JSONArray(stored);
            for (int i = 0; i < array.length(); i++) {
                final JSONArray pair = array.getJSONArray(i);
                holes.add(new Hole(pair.getInt(0), pair.getInt(1)));
            }
        } catch (JSONException e) {
            // A malformed entry also drops the pairs parsed before it, so the list is all or
            // nothing; e.g. "[[10,25],[40]]" ends empty.
            holes.clear();
        }
    }

    public final Hole get(int i) {
        return holes.get(i);
    }

    /** The stored form, or null when there are no holes. */
    @Override
    public String toString() {
        if (holes.isEmpty()) {
            return null;
        }
        final JSONArray array = new JSONArray();
        for (Hole hole : holes) {
            array.put(new JSONArray().put(hole.startMinute).put(hole.endMinute));
        }
        return array.toString();
    }
}
