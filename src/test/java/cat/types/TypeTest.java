/*
 * Pins the conversion, comparison and text helpers in Type and Strings to concrete inputs,
 * including the cases where each falls back to its default argument.
 */
package cat.types;

import static org.junit.Assert.*;

import cat.util.Strings;

import java.util.Date;

import org.junit.Test;

/** The conversion rules the app's settings update and the library rest on. */
public class TypeTest {

    @Test
    public void longIsOnlyALongButEveryWholeNumberIsIntegral() {
        assertTrue(Type.isLong(5L));
        // isLong accepts only a Long, so an Integer 5 fails it while still passing isIntegral.
        assertFalse(Type.isLong(5));
        assertTrue(Type.isIntegral(5));
        assertTrue(Type.isIntegral(5L));
        assertFalse(Type.isIntegral(5.0));
        assertTrue(Type.isFloating(5.0));
        // A numeric string is not floating: only the value's type counts.
        assertFalse(Type.isFloating("5.0"));
    }

    @Test
    public void convertersReadTextAndFallBackToTheDefault() {
        assertEquals(42, Type.getInt(" 42 ", 0));
        // Decimal text is truncated, so 3.9 gives 3.
        assertEquals(3, Type.getInt("3.9", 0));
        assertEquals(7, Type.getInt("x7", 7));
        assertEquals(-1, Type.getInt(null, -1));
        assertEquals(1234567890123L, Type.getLong("1234567890123", 0));
        assertTrue(Type.getBoolean("true", false));
        assertFalse(Type.getBoolean(0, true));
        // Text that is neither true nor false yields the default.
        assertTrue(Type.getBoolean("maybe", true));
        assertEquals('A', Type.getChar(65, ' '));
        // The unparseable x takes the default 0 in its slot, and 3L becomes 3.
        assertArrayEquals(new int[]{1, 0, 3}, Type.toIntArray(new Object[]{"1", "x", 3L}, 0));
        assertArrayEquals(new Object[]{(byte) 1, (byte) 2}, Type.toObjectArray(new byte[]{1, 2}));
    }

    @Test
    public void dateTextParsesBackToTheSameTime() {
        Date d = Type.getDateTime("2024-02-29 13:45:10", (Date) null);
        assertEquals("2024-02-29 13:45:10", Type.objectToString(d));
        // 2023 has no February 29, so the text is rejected instead of rolling over into March.
        assertNull(Type.getDateTime("2023-02-29 13:45:10", (Date) null));
        // Text left over after the pattern makes the parse fail.
        assertNull(Type.getDateTime("2024-02-29 13:45:10 trailing", "yyyy-MM-dd HH:mm:ss", null));
    }

    @Test
    public void comparisonIsNullSafeAndNumericAcrossClasses() {
        assertTrue(Type.objectEquals(null, null));
        assertFalse(Type.objectEquals(null, "a"));
        assertTrue(Type.objectEquals(new int[]{1, 2}, new int[]{1, 2}));
        // An Integer and a Long of equal value compare as equal, and null sorts before any value.
        assertEquals(0, Type.objectCompares(2, 2L));
        assertTrue(Type.objectCompares(2, 2.5) < 0);
        assertTrue(Type.objectCompares(null, 1) < 0);
    }

    @Test
    public void stringHelpers() {
        assertTrue(Strings.isEmpty(null));
        assertTrue(Strings.isEmpty(""));
        // A single space is not empty; no trimming is done.
        assertFalse(Strings.isEmpty(" "));
        // The separator occurring twice in a row leaves an empty field between a and b.
        assertArrayEquals(new String[]{"a", "", "b"}, Strings.splitString("a||||b", "||"));
        assertEquals("", Strings.join("@super", 0));
        assertEquals("abab", Strings.join("ab", 2));
        assertEquals("1,x,null", Strings.join(new Object[]{1, "x", null}, ","));
        assertEquals("007", Strings.fillHeadString("7", 3, '0'));
        // Each byte becomes two lower-case hex digits, so -1 becomes ff.
        assertEquals("0a,ff", Strings.toHexString(new byte[]{10, -1}, ","));
        // Escapes to a decimal character reference, 123 being the code of {.
        assertEquals("&#123;", Strings.escapeChar('{'));
    }
}
