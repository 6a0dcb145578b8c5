/*
 * Robolectric unit tests for the rules the widgets depend on: SleepRule minute windows, PrefsList
 * storage of string, rule and int lists in the default preferences, HoleList's stored text form,
 * and the plug-in config validators in AppUtils. Each test builds its inputs inline and compares
 * results with literal expected strings. The contains and describe helpers turn results into list
 * text so they can be compared. All tests read the application's default preferences, so the
 * PrefsList test uses its own keys: k0..k2, r, i and s.
 */
package app.evleria.locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import model.HoleList;
import util.AppUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    private final SharedPreferences prefs = AppUtils.getPreferences(RuntimeEnvironment.getApplication());

    @Test
    public void sleepRuleContainsItsEndsAcrossMidnightAndASingleMinute() {
        // Both ends count: 60 and 120 are inside, while 59 and 121 are outside.
        assertEquals("[false, true, true, true, false]", contains(new SleepRule(60, 120, 1), 59, 60, 90, 120, 121));
        // A start after the end wraps past midnight: 1380 (23:00) to 60 (1:00) holds 1380, 0 and
        // 60, but not 1379 or 61.
        assertEquals("[false, true, true, true, false]", contains(new SleepRule(1380, 60, 1), 1379, 1380, 0, 60, 61));
        // When start equals end, the window holds that single minute only.
        assertEquals("[false, true, false]", contains(new SleepRule(300, 300, 1), 299, 300, 301));
    }

    /**
     * Runs each minute through containsMinute and returns the list's text, for example "[false,
     * true]".
     */
    private static String contains(SleepRule rule, int... minutes) {
        final List<Boolean> in = new ArrayList<>();
        for (int minute : minutes) {
            in.add(rule.containsMinute(minute));
        }
        return in.toString();
    }

    @Test
    public void prefsListRoundTripsEachTypeAndDropsUnreadableEntries() {
        // Type 0 holds strings, type 1 SleepRules and type 2 ints, as the item arrays show. Each
        // list is saved, reloaded through a new PrefsList and compared by describe.
        for (int type = 0; type < 3; type++) {
            final PrefsList list = new PrefsList(prefs, "k" + type, type);
            final Object[] items = type == 0 ? new Object[]{"a", "b", "c"} : type == 2 ? new Object[]{5, -1, 7}
                    : new Object[]{new SleepRule(1380, 60, 1), new SleepRule(60, 120, 4), new SleepRule(0, 0, 2)};
            list.items.addAll(Arrays.asList(items));
            list.save();
            assertEquals(describe(items), describe(new PrefsList(prefs, "k" + type, type).items.toArray()));

            final PrefsList shrunk = new PrefsList(prefs, "k" + type, type);
            // Saving a shorter list rewrites the count under the bare key and removes the unused
            // "_2" entry, so a reload can't pick up a stale item.
            shrunk.items.remove(2);
            shrunk.save();
            assertEquals(2, prefs.getInt("k" + type, 0));
            assertFalse(prefs.contains("k" + type + "_2"));
            assertEquals(describe(Arrays.copyOf(items, 2)), describe(new PrefsList(prefs, "k" + type, type).items.toArray()));
        }

        // Raw entries written by hand. Of the six rule strings only "3|4|0" is kept, and it reads
        // back with type 1. Words, two or four fields, and third fields of 4 or -1 are dropped.
        // The int list drops its 0 and its missing third entry, and the string list skips the
        // missing "s_0".
        prefs.edit().putInt("r", 6).putString("r_0", "a|b|c").putString("r_1", "1|2").putString("r_2", "1|2|3|4")
                .putString("r_3", "1|2|4").putString("r_4", "1|2|-1").putString("r_5", "3|4|0")
                .putInt("i", 3).putInt("i_0", 0).putInt("i_1", 9)
                .putInt("s", 2).putString("s_1", "x").commit();
        assertEquals("[3|4|1]", describe(new PrefsList(prefs, "r", 1).items.toArray()));
        assertEquals("[9]", describe(new PrefsList(prefs, "i", 2).items.toArray()));
        assertEquals("[x]", describe(new PrefsList(prefs, "s", 0).items.toArray()));
    }

    /**
     * Renders rules as start|end|type so that separate SleepRule objects compare by value; other
     * items go through String.valueOf.
     */
    private static String describe(Object[] items) {
        final List<String> out = new ArrayList<>();
        for (Object item : items) {
            out.add(item instanceof SleepRule ? ((SleepRule) item).startMinute + "|" + ((SleepRule) item).endMinute
                    + "|" + ((SleepRule) item).ruleType : String.valueOf(item));
        }
        return out.toString();
    }

    @Test
    public void holeListStoredFormBothWays() {
        // The second hole's end of 0 marks it as open.
        final HoleList holes = new HoleList("[[10,25],[40,0]]");
        assertEquals(2, holes.holes.size());
        assertEquals(40, holes.get(1).startMinute);
        assertEquals(0, holes.get(1).endMinute);
        assertEquals("[[10,25],[40,0]]", holes.toString());
        // Reuses the parsed list: each empty or malformed text leaves it empty rather than still
        // holding the earlier holes, and toString then gives null.
        for (String empty : new String[]{null, "", "[[1,", "[[1,2],[3]]"}) {
            holes.parse(empty);
            assertTrue(holes.holes.isEmpty());
            assertNull(holes.toString());
        }
    }

    @Test
    public void localeConfigValidators() throws Exception {
        assertFalse(AppUtils.isConditionConfigValid(null));
        assertFalse(AppUtils.isConditionConfigValid(new JSONObject("{\"awake\":true}")));
        // The string "true" fails, because awake must be a JSON boolean.
        assertFalse(AppUtils.isConditionConfigValid(new JSONObject("{\"awake\":\"true\",\"version_code\":1}")));
        assertTrue(AppUtils.isConditionConfigValid(new JSONObject("{\"awake\":false,\"version_code\":1}")));

        assertFalse(AppUtils.isSettingConfigValid(null));
        assertFalse(AppUtils.isSettingConfigValid(new JSONObject("{\"event\":1}")));
        // A string or JSON null event isn't an int, so optInt falls back to -1 and fails the 0..3
        // range just as -1 and 4 do.
        for (String event : new String[]{"-1", "4", "\"sleep\"", "null"}) {
            assertFalse(event, AppUtils.isSettingConfigValid(new JSONObject("{\"event\":" + event + ",\"version_code\":1}")));
        }
        for (int event = 0; event < 4; event++) {
            final JSONObject config = new JSONObject("{\"event\":" + event + ",\"version_code\":1}");
            assertTrue(AppUtils.isSettingConfigValid(config));
            // getEvent maps ordinals 0..3 to codes 1..4 through EnumUtil.values.
            assertEquals(event + 1, AppUtils.getEvent(config));
        }
    }
}
