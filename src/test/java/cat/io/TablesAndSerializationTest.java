/*
 * Checks DataSet tables, TextDataSet text files, the two text serializers, and ObjectSave's binary
 * files. people builds a fresh three-row table, with a string name and an Integer age, for each
 * case that needs one. The serializer case feeds DataSerialize and DataSerialize2 one map holding
 * scalars, a date, a nested list and array, an ordered set and a reference to itself. It then
 * checks the values, types and identity that come back.
 */
package cat.io;

import static org.junit.Assert.*;

import cat.util.DataRow;
import cat.util.DataSet;
import cat.util.LinkedSet;
import cat.util.Mapping;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Jobs L4, L5: tables, and object graphs to text and back. */
public class TablesAndSerializationTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static DataSet people() {
        DataSet ds = DataSet.wrap();
        ds.addColumn("name");
        ds.addColumn("age");
        String[][] data = {{"ann", "31"}, {"bob", "7"}, {"cy", "19"}};
        for (String[] d : data) {
            DataRow r = ds.addRow();
            r.value("name").set(d[0]);
            // Ages are stored as Integer, so sorting and getInt work on numbers rather than text.
            r.value("age").set(Integer.valueOf(d[1]));
        }
        return ds;
    }

    @Test
    public void dataSetsSortFindAndSaveAsText() throws Exception {
        DataSet ds = people();
        assertEquals(1, ds.indexOfRow("bob", "name"));
        // Sorting ascending by number gives bob 7, cy 19, ann 31. As text, "7" would sort last.
        ds.sort("age", true);
        assertEquals("bob", ds.cell("name", 0).getString());
        assertEquals("ann", ds.row(2).value("name").getString());
        assertEquals(19, ds.column("age").value(1).getInt());
        Map first = (Map) ds.toObjectMapList().get(0);
        assertEquals(7, first.get("age"));

        File f = tmp.newFile("people.txt");
        TextDataSet text = new TextDataSet(ds);
        text.setColumnSeparator("\t");
        text.setIncludeColumnName(true);
        text.saveTo(f, "utf-8");
        TextDataSet back = new TextDataSet(f, "utf-8", "\t", true, true);
        assertArrayEquals(new String[]{"name", "age"}, back.getColumnNames());
        assertEquals(3, back.getRowCount());
        // The rows read back in the sorted order, with cy at index 1 and ann at index 2.
        assertEquals("cy", back.cell("name", 1).getString());
        assertEquals(31, back.cell("age", 2).getInt());
        // Saving again with "|" overwrites the file. Reading it with "|" shows the new separator
        // was used.
        text.setColumnSeparator("|");
        text.saveTo(f, "utf-8");
        assertEquals("cy", new TextDataSet(f, "utf-8", "|", true, true).cell("name", 1).getString());
        ds.addColumn("town");
        // After town is added, bounds 1 to 3 for both rows and columns keep cy and ann with age
        // and town, so the view's first age is 19.
        DataSet part = DataSet.wrap(ds, 1, 3, 1, 3);
        assertEquals(2, part.getColumnCount());
        assertEquals(2, part.row(0).toArray().length);
        assertEquals(19, part.cell("age", 0).getInt());
        // The bounds 0..1 and 0..2 yield one row and the two columns name and age.
        TextDataSet textPart = new TextDataSet(ds, 0, 1, 0, 2);
        assertEquals(1, textPart.getRowCount());
        assertArrayEquals(new String[]{"name", "age"}, textPart.getColumnNames());
        cat.types.Value[] two = new cat.types.Value[2];
        // The row now has three columns but the array holds only two, and the first slot still
        // receives the name.
        ds.row(0).toArray(two);
        assertEquals("bob", two[0].getString());
    }

    @Test
    public void objectGraphsRoundTripThroughText() throws Exception {
        Mapping m = new Mapping();
        // The string holds quotes, braces, parentheses, an ampersand and a newline, all of which a
        // text format must escape.
        m.put("s", "a \"quoted\" {text} & (more)\nline");
        m.put("i", 42);
        m.put("l", 12345678901L);
        m.put("d", 2.5);
        m.put("b", true);
        // A null value must come back as a key that is present, not a missing one.
        m.put("n", null);
        m.put("t", cat.types.Type.getDateTime("2024-05-06 07:08:09", (Date) null));
        List list = new ArrayList();
        list.add("x");
        list.add(new int[]{1, 2});
        m.put("list", list);
        LinkedSet set = new LinkedSet();
        set.add("q");
        set.add("p");
        m.put("set", set);
        // The map contains itself, so the round trip must rebuild that cycle (checked with
        // assertSame) rather than recurse forever.
        m.put("self", m);

        String text = DataSerialize.serialize(m);
        Map back = (Map) DataSerialize.unserialize(text);
        assertEquals(m.get("s"), back.get("s"));
        assertEquals(42, back.get("i"));
        assertEquals(12345678901L, back.get("l"));
        assertEquals(2.5, back.get("d"));
        assertEquals(true, back.get("b"));
        assertTrue(back.containsKey("n") && back.get("n") == null);
        assertEquals(m.get("t"), back.get("t"));
        assertEquals("x", ((List) back.get("list")).get(0));
        assertArrayEquals(new int[]{1, 2}, (int[]) ((List) back.get("list")).get(1));
        // LinkedSet keeps insertion order, so q comes before p rather than being sorted.
        assertEquals("[q, p]", back.get("set").toString());
        assertSame(back, back.get("self"));

        Map back2 = (Map) DataSerialize2.unserialize(DataSerialize2.serialize(m));
        assertEquals(m.get("s"), back2.get("s"));
        // DataSerialize2 only has to return some Number for the long, not necessarily a Long.
        assertEquals(12345678901L, ((Number) back2.get("l")).longValue());
        assertEquals(m.get("t"), back2.get("t"));
        assertSame(back2, back2.get("self"));

        String[][] grid = {{"a", "b"}, {"c"}};
        assertArrayEquals(grid, (String[][]) DataSerialize.unserialize(DataSerialize.serialize(grid)));
        assertArrayEquals(grid, (String[][]) DataSerialize2.unserialize(DataSerialize2.serialize(grid)));
        // These are boxed arrays of five wrapper types, including a null element.
        Object[] boxed = {new Long[]{1L, null}, new Short[]{2}, new Byte[]{3}, new Float[]{1.5F}, new Character[]{'c'}};
        assertArrayEquals(boxed, (Object[]) DataSerialize.unserialize(DataSerialize.serialize(boxed)));
        assertArrayEquals(boxed, (Object[]) DataSerialize2.unserialize(DataSerialize2.serialize(boxed)));
    }

    @Test
    public void badTextIsRefused() {
        // Each malformed input, including an unclosed map and an unclosed string, must fail with
        // an IOException and not with some other exception.
        for (String bad : new String[]{"{\"a\": 1", "\"open", "@super", "?x"}) {
            try {
                DataSerialize.unserialize(bad);
                fail(bad);
            } catch (Exception e) {
                assertTrue(bad + ": " + e, e instanceof java.io.IOException);
            }
        }
    }

    @Test
    public void objectsAreSavedAndRestored() throws Exception {
        File f = tmp.newFile("obj.bin");
        ArrayList<String> list = new ArrayList<>();
        list.add("kept");
        assertTrue(ObjectSave.saveObject(list, f));
        assertEquals(list, ObjectSave.restoreObject(f));
        assertTrue(Files.size(f.toPath()) > 0);
        // A bare relative name is saved in the working directory and removed afterwards.
        File bare = new File("objectsave-test.bin");
        try {
            assertTrue(ObjectSave.saveObject(list, bare));
            assertEquals(list, ObjectSave.restoreObject(bare));
        } finally {
            bare.delete();
        }
    }
}
