/*
 * Copies rows of a JDBC ResultSet into a DataSet whose column names match ignoring case. Columns
 * are added from the metadata column names. Each row's values are then read with a getter chosen
 * by SQL type, falling back to getObject. startIndex and pageSize select a window of rows, and a
 * null ResultSet leaves an empty set.
 */
package cat.sql;

import cat.util.DataRow;
import cat.util.DataSet;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

/**
 * 由ResultSet填充的DataSet
 */
public class DBDataSet
  extends DataSet {

  public DBDataSet(ResultSet resultSet) throws SQLException {
    this(resultSet, 0, 0);
  }

  /**
   * startIndex is a JDBC absolute row position, 1 being the first row; 0 also starts at the first
   * row. With startIndex 21 and pageSize 20, rows 21 to 40 are copied, and a pageSize of 0 or less
   * copies to the end. An empty result or a startIndex past the last row leaves only the columns.
   */
  public DBDataSet(ResultSet resultSet, int startIndex, int pageSize) throws SQLException {
    setColumnNameIgnoreCase(true);
    if (resultSet == null)
      return;

    ResultSetMetaData meta = resultSet.getMetaData();
    for (int i = 0; i < meta.getColumnCount(); i++)
      addColumn(meta.getColumnName(i + 1));

    // next moves onto row 1, so with startIndex 0 copying starts there.
    if (!resultSet.next())
      return;
    if (startIndex != 0 && !resultSet.absolute(startIndex))
      return;

    do {
      DataRow dr = addRow();
      for (int i = 0; i < meta.getColumnCount(); i++) {
        int colType = meta.getColumnType(i + 1);
        switch (colType) {
          case Types.LONGVARCHAR:
          case Types.CHAR:
          case Types.VARCHAR:
          case Types.CLOB :
            dr.value(i).set(resultSet.getString(i + 1));
            break;
          // These are read as double, so digits beyond double precision are lost. With the
          // primitive getters here and below, a SQL NULL arrives as 0 or false.
          case Types.NUMERIC :
          case Types.DECIMAL :
          case Types.REAL :
          case Types.DOUBLE :
            dr.value(i).setDouble(resultSet.getDouble(i + 1));
            break;
          case Types.INTEGER :
            dr.value(i).setInt(resultSet.getInt(i + 1));
            break;
          case Types.BIGINT :
            dr.value(i).setLong(resultSet.getLong(i + 1));
            break;
          case Types.DATE :
            dr.value(i).set(resultSet.getDate(i + 1));
            break;
          case Types.TIME :
            dr.value(i).set(resultSet.getTime(i + 1));
            break;
          case Types.TIMESTAMP :
            dr.value(i).set(resultSet.getTimestamp(i + 1));
            break;

          case Types.BIT :
          case Types.BOOLEAN :
            dr.value(i).setBoolean(resultSet.getBoolean(i + 1));
            break;

          case Types.FLOAT :
            dr.value(i).setFloat(resultSet.getFloat(i + 1));
            break;

          case Types.TINYINT :
            dr.value(i).setByte(resultSet.getByte(i + 1));
            break;

          case Types.SMALLINT :
            dr.value(i).setShort(resultSet.getShort(i + 1));
            break;

          case Types.BLOB :
          case Types.LONGVARBINARY :
          case Types.VARBINARY :
          case Types.BINARY :
            dr.value(i).set(resultSet.getBytes(i + 1));
            break;

          default :
            dr.value(i).set(resultSet.getObject(i + 1));
        }
      }
    }
    while ((pageSize <= 0 || getRowCount() < pageSize) && resultSet.next());
  }
}
