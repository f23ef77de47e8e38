/*
 * Builds small inputs for the loosely typed Value and its lists, the string, date, random and
 * character helpers, and the keyed collections and sorters, then compares each result with a
 * literal expectation.
 */
package cat.util;

import static org.junit.Assert.*;

import cat.types.Pair;
import cat.types.Value;
import cat.util.charset.Char;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.Test;

/** Jobs L1-L3: boxed values, string helpers, keyed collections and sorting. */
public class ValuesAndCollectionsTest {

    @Test
    public void valuesConvertLooselyAndPairListsKeepKeyOrder() {
        // The string "12" converts to int on request; equal Values also hash alike, so two
        // Value("k") collapse in a set.
        Value v = new Value("12");
        assertEquals(12, v.getInt());
        assertEquals(new Value(12L), new Value(12L));
        assertEquals(1, new java.util.HashSet(Arrays.asList(new Value("k"), new Value("k"))).size());
        // Values compare across numeric types: int 1 sorts before double 2.5.
        assertTrue(new Value(1).compareTo(new Value(2.5)) < 0);
        // The date-time string is parsed and then formatted with a date-only pattern, which drops
        // the time.
        assertEquals("2024-01-02", new Value(cat.types.Type.getDateTime("2024-01-02 03:04:05", (Date) null)).getDateString("yyyy-MM-dd"));

        ValueList list = new ValueList(new int[]{3, 1, 2});
        assertEquals(3, list.size());
        assertEquals(1, list.getValue(1).getInt());
        assertEquals(Arrays.asList(3, 1, 2), list.toObjectList());
        ValueList four = new ValueList(10);
        for (int i : new int[]{4, 2, 3, 1}) four.addObject(i);
        // sort(false) gives ascending order here: 4, 2, 3, 1 becomes 1, 2, 3, 4.
        four.sort(false);
        assertEquals(Arrays.asList(1, 2, 3, 4), four.toObjectList());

        // Pairs keep insertion order b, a, c, so "a" sits at index 1 and value 3 at index 2.
        PairList pairs = new PairList();
        pairs.addKeyValue("b", 2);
        pairs.addKeyValue("a", 1);
        pairs.addPair().set("c", 3);
        assertEquals(1, pairs.indexOfKey("a"));
        assertEquals(2, pairs.indexOfValue(3));
        assertEquals(new Pair("c", 3), pairs.getPair(2));
        assertEquals("[b, a, c]", new ArrayList(pairs.toMap().keySet()).toString());
        // swap exchanges keys and values, so the first pair's old value 2 becomes the key at index
        // 0.
        pairs.swap();
        assertEquals(0, pairs.indexOfKey(2));

        PairList fruit = new PairList();
        for (String f : new String[]{"pear", "apple", "fig"}) fruit.addKeyValue(f, f.length());
        // sortKey(true) orders the keys alphabetically: apple, fig, pear.
        fruit.sortKey(true);
        assertEquals("[apple, fig, pear]", new ArrayList(fruit.toMap().keySet()).toString());
    }

    @Test
    public void stringDateRandomAndCharHelpers() {
        // Each match goes through the function; '&' is expected to become its numeric entity
        // "&#38;".
        assertEquals("<a>&#38;</a>", Strings.replaceAll("<a>&</a>", Pattern.compile("&"), m -> Strings.escapeChar(m.group().charAt(0))));
        assertEquals("2000-01-01", DateTime.getDateTime("yyyy-MM-dd", new Date(946684800000L + 12 * 3600 * 1000L)));
        for (int i = 0; i < 50; i++) {
            int r = Random.nextInt(3);
            assertTrue(r >= 0 && r < 3);
        }
        // Full-width 'Ａ' (U+FF21) maps to ASCII 'A', and back again.
        assertEquals('A', Char.toDBCCase('\uFF21'));
        assertEquals('\uFF21', Char.toSBCCase('A'));
        assertTrue(Char.hasCJK("abc中文"));
        assertFalse(Char.isAllCJK("abc中文"));
        // Conversion is character by character, and the space is kept in place.
        assertEquals("國語漢字 學習", Char.traditionalized("国语汉字 学习"));
        assertEquals("国语汉字 学习", Char.simplized("國語漢字 學習"));
    }

    @Test
    public void keyedCollectionsAndSorting() {
        Mapping m = new Mapping();
        m.setInt("n", 5);
        m.setString("s", "7");
        // The string "7" is read back as an int, int 5 widens to long, and a missing key returns
        // its default.
        assertEquals(7, m.getInt("s", 0));
        assertEquals(5L, m.getLong("n", 0));
        assertEquals("x", m.getString("missing", "x"));

        // Reads see the value just put and also values already held in m.
        MapWrapper w = new MapWrapper(new Mapping(), m);
        w.put("s", "8");
        assertEquals("8", w.get("s"));
        assertEquals(5, w.get("n"));

        Tree t = new Tree();
        // Keys are '/'-separated paths, so "a" gains two children, b and d.
        t.set("a/b/c", 1);
        t.set("a/d", 2);
        assertEquals(1, t.get("a/b/c"));
        assertTrue(t.hasChildren("a"));
        assertEquals(2, t.childrenNames("a").size());

        // Splitting keeps the empty field, giving 4 entries; a case-insensitive search for "Y"
        // finds "y" at 1 first, and getText rejoins the original.
        StringList sl = new StringList("x,y,,Y", ",");
        assertEquals(4, sl.size());
        assertEquals(1, sl.indexOfIgnoreCase("Y"));
        assertEquals("x,y,,Y", sl.getText());

        LinkedSet set = new LinkedSet();
        set.add("z");
        set.add("a");
        set.add("z");
        // Re-adding "z" does not move it, so first-insertion order stays.
        assertEquals("[z, a]", set.toString());

        HandyList hl = new HandyList(new Object[]{3, 1, 3, 2});
        // makeUnique drops the second 3 before sorting.
        hl.makeUnique();
        hl.sort();
        assertEquals("[1, 2, 3]", hl.toString());
        HandyList letters = new HandyList(new Object[]{"a", "b", "c", "d"});
        // The end index is exclusive, so only "b" and "c" are removed.
        letters.removeRange(1, 3);
        assertEquals("[a, d]", letters.toString());
        List quick = new ArrayList(Arrays.asList(3, 1, 2));
        Sorter.quickSort(quick, Sorter.getSimpleComparator());
        assertEquals(Arrays.asList(1, 2, 3), quick);
        // Already-sorted input: a quadratic quicksort would make about 2000·1999/2 ≈ 2 million
        // comparisons, so the 100000 limit requires near n·log n behaviour, about 22000.
        Object[] ordered = new Object[2000];
        for (int i = 0; i < ordered.length; i++) ordered[i] = i;
        int[] compares = {0};
        Sorter.quickSort(ordered, (x, y) -> { compares[0]++; return ((Integer) x) - ((Integer) y); });
        assertTrue(compares[0] < 100000);
        List shuffled = new ArrayList();
        for (int i = 0; i < 5000; i++) shuffled.add(i);
        // A random comparator may reorder freely, but no element may be lost or duplicated.
        Sorter.sort(shuffled, Sorter.getRandomComparator());
        assertEquals(5000, new java.util.HashSet(shuffled).size());

        List rows = new ArrayList();
        for (int i : new int[]{2, 9, 4}) {
            Mapping row = new Mapping();
            row.setInt("k", i);
            rows.add(row);
        }
        // true sorts by "k" descending, so 9 comes first; false ascends and puts 2 first.
        Sorter.sort(rows, new MapObjectComparator("k", true));
        assertEquals(9, ((Mapping) rows.get(0)).getInt("k", 0));
        Sorter.sort(rows, new MapObjectComparator("k", false));
        assertEquals(2, ((Mapping) rows.get(0)).getInt("k", 0));
        Sorter.sort(rows, new MapValueComparator("k", true));
        assertEquals(9, ((Mapping) rows.get(0)).getInt("k", 0));

        Object[] nums = {5, 1, 4, 2, 3};
        // true sorts the array descending.
        Sorter.sort(nums, true);
        assertArrayEquals(new Object[]{5, 4, 3, 2, 1}, nums);

        Entity e = new Entity();
        e.setProperty("n", 3);
        // The stored int 3 is returned as a double to match the double default.
        assertEquals(3.0, e.getProperty("n", 0.0), 0);
        assertEquals("d", e.getProperty("none", "d"));
    }
}
