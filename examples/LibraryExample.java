import cat.io.DataSerialize;
import cat.util.DataRow;
import cat.util.DataSet;

import java.util.List;

/**
 * The cat.* library in use: a table is filled and sorted, its rows are written as text with
 * DataSerialize and read back.
 * Run after a build: java -cp target/classes examples/LibraryExample.java
 */
public class LibraryExample {
    public static void main(String[] args) throws Exception {
        DataSet people = DataSet.wrap();
        people.addColumn("name");
        people.addColumn("age");
        Object[][] data = {{"ann", 31}, {"bob", 7}, {"cy", 19}};
        for (Object[] d : data) {
            DataRow row = people.addRow();
            row.fromObjectArray(d);
        }
        people.sort("age", true);
        System.out.println(people);

        String text = DataSerialize.serialize(people.toObjectMapList());
        // The cast to List relies on the text holding the list that toObjectMapList gave.
        System.out.println(text);
        List back = (List) DataSerialize.unserialize(text);
        System.out.println("read back: " + back);
    }
}
