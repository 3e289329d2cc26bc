/*
 * Checks two comma-list helpers: containsString matches whole comma-separated items rather than
 * substrings and finds nothing in a null list, while splitting and joining round-trip, with null
 * or empty input giving an empty array.
 */
package app.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StringUtilTest {

    @Test
    public void containsStringMatchesWholeItemsOnly() {
        assertTrue(StringUtil.containsString("3,12,7", "12", 0));
        // "1" is the start of the item "12" but is not an item itself, so it must not match.
        assertFalse(StringUtil.containsString("3,12,7", "1", 0));
        assertFalse(StringUtil.containsString(null, "1", 0));
    }

    @Test
    public void commaListsRoundTripAndNeverGiveANullArray() {
        assertEquals(0, StringUtil.getStringArrayForCommadString(null).length);
        assertEquals(0, StringUtil.getStringArrayForCommadString("").length);
        String[] items = StringUtil.getStringArrayForCommadString("a,b,c");
        assertArrayEquals(new String[] {"a", "b", "c"}, items);
        assertEquals("a,b,c", StringUtil.getCommaStringForArray(items));
        assertEquals("", StringUtil.getCommaStringForArray(new String[0]));
    }
}
