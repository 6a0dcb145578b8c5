/*
 * Mirrors a list to SharedPreferences as a count under the base key plus one entry per index under
 * key_0, key_1 and so on. The constructor loads stored entries into items, callers edit items, and
 * save or clear writes back. When an editor is passed in, writes go into it and committing is left
 * to the caller.
 */
package app.evleria.locale;

import android.content.SharedPreferences;

import util.EnumUtil;

import java.util.ArrayList;

public final class PrefsList {
    public ArrayList items;
    /**
     * Selects the value kind: 0 stores strings, 1 stores SleepRule objects as text, and any other
     * value is read and written as ints.
     */
    public final int type;
    public final String key;
    public final SharedPreferences prefs;
    public SharedPreferences.Editor editor;
    /**
     * Read from the base key at construction and never updated by save or clear. It bounds how
     * many indexed keys load reads and those methods touch.
     */
    public final int storedCount;

    public PrefsList(SharedPreferences prefs, String key, int type) {
        this.type = type;
        this.key = key;
        this.prefs = prefs;
        this.storedCount = prefs.getInt(key, 0);

        load();
    }

    public PrefsList(SharedPreferences prefs, SharedPreferences.Editor editor, String key, int type) {
        this.type = type;
        this.key = key;
        this.prefs = prefs;
        this.editor = editor;
        this.storedCount = prefs.getInt(key, 0);

        load();
    }

    public final void add(Object value) {
        items.add(value);
    }

    /**
     * Removes the first element that is equal to the argument. An int widget id passed here is
     * autoboxed to Integer, so it removes by value, not by index.
     */
    public final void remove(Object value) {
        items.remove(value);
    }

    public final void save() {
        // if there is an editor, then use it, there is no save at the end
        SharedPreferences.Editor ed = (editor != null) ? editor : prefs.edit();

        // now synchronize everything
        final int currentCount = items.size();
        // Keys past the current size must be deleted. With storedCount 3 and one item left,
        // keyCount is 3, so key_0 is rewritten and key_1 and key_2 are removed.
        final int keyCount = Math.max(storedCount, currentCount);

        // loop through the maximum number of keys and either update or remove the corresponding entry
        for (int i = 0; i < keyCount; ++i) {
            final String keyName = key + "_" + i;
            if (i < items.size()) {
                SleepRule rule;
                Object obj = items.get(i);

                switch (type) {
                    case 0:
                        ed.putString(keyName, (String) obj);
                        break;
                    case 1:
                        rule = (SleepRule) obj;
                        // A rule is stored as "start|end|ordinal", e.g. "480|1320|1", which load
                        // splits back on the pipe.
                        ed.putString(keyName, rule.startMinute + "|" + rule.endMinute + "|" + EnumUtil.ordinal(rule.ruleType));
                        break;
                    default: // type 2
                        ed.putInt(keyName, (Integer) obj);
                        break;
                }
            } else {
                ed.remove(keyName);
            }
        }

        // store the number of entries now
        ed.putInt(key, items.size());

        if (editor == null) {
            ed.apply();
        }
    }

    public final void clear() {
        // if there is an editor, then use it, there is no save at the end
        SharedPreferences.Editor ed = (editor != null) ? editor : prefs.edit();

        final int currentCount = items.size();
        final int keyCount = Math.max(storedCount, currentCount);

        // clear all the keys
        for (int i = 0; i < keyCount; ++i) {
            ed.remove(key + "_" + i);
        }
        ed.remove(key);

        if (editor == null) {
            ed.apply();
        }
    }

    public final void load() {
        // Replaces items, so any unsaved edits are discarded. Only indexes below storedCount are
        // read.
        items = new ArrayList(storedCount + 1);
        // go through the stored count and read each entry
        for (int i = 0; i < storedCount; ++i) {
            final String itemKey = key + "_" + i;
            Object obj;

            switch (type) {
                case 0:
                    obj = prefs.getString(itemKey, null);
                    break;
                case 1:
                    obj = null;
                    String stored = prefs.getString(itemKey, null);
                    if (stored != null) {
                        String[] pieces = stored.split("\\|");

                        // A string that does not split into three pieces, has a non-numeric piece
                        // or has an ordinal outside the rule-type array leaves obj null, and the
                        // entry is skipped.
                        if (pieces.length == 3) {
                            try {
                                obj = new SleepRule(Integer.parseInt(pieces[0]),
                                        Integer.parseInt(pieces[1]), EnumUtil.values(4)[Integer.parseInt(pieces[2])]);
                            } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                            }
                        }
                    }
                    break;
                default:
                    obj = prefs.getInt(itemKey, 0);
                    break;
            }

            // only keep valid entries
            boolean goodData;
            switch (type) {
                case 0:
                    goodData = obj != null;
                    break;
                case 1:
                    goodData = obj != null;
                    break;
                case 2:
                default:
                    // In int lists a 0 counts as missing, which is also getInt's default for an
                    // absent key, so a stored 0 is never loaded back.
                    goodData = (Integer) obj != 0;
                    break;

            }

            if (goodData) {
                items.add(obj);
            }
        }
    }
}
