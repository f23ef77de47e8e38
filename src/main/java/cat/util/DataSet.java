package cat.util;

import cat.types.Value;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * 二维数据表。
 *
 */

public class DataSet {

	/** 该数据表列名列表 */
	StringList columnNames = new StringList();

	/** 该数据表行列表  */
	List rows = new ArrayList();

	/** 该数据表列列表  */
	List columns = new ArrayList();

	/** 比较列名时忽略大小写? */
	boolean columnNameIgnoreCase = true;


	/**
	 * 包装指定数据表为数据表子集。指定输入行列数的区间。
	 * @param startColumn 输入起始列数。
	 * @param endColumn 输入结束列数，不包括此列。
	 * @param startRow 输入起始行数。
	 * @param endRow 输入结束行数，不包括此行。
	 * @return 数据表子集。
	 */
	public static DataSet wrap(DataSet dataSet, int startColumn, int endColumn, int startRow, int endRow) {
		DataSet ds = new DataSet();
		ds.wrapFrom(dataSet, startColumn, endColumn, startRow, endRow);
		return ds;
	}

	/**
	 * 包装指定数据表。
	 * @param dataSet 要包装的数据表。
	 * @return 包装后的数据表。
	 */
	public static DataSet wrap(DataSet dataSet) {
		return wrap(dataSet, 0, dataSet.getColumnCount(), 0, dataSet.getRowCount());
	}
	
	/**
	 * 包装指定数据表，可进行转置。
	 * @param dataSet 要包装的数据表。
	 * @param toTranspose 是否进行转置？
	 * @return 包装后的数据表。
	 */
	public static DataSet wrap(DataSet dataSet, boolean toTranspose) {
		DataSet ds = new DataSet();
		ds.wrapFrom(dataSet, toTranspose);
		return ds;
	}
	
	/**
	 * 创建一个空数据表。
	 * @return 新数据表。
	 */
	public static DataSet wrap() {
		return new DataSet();
	}
	
	/**
	 * 创建一个空数据表。指定行列数和缺省值内容。
	 * @param columnCount 输入列数。
	 * @param rowCount 输入行数。
	 * @return 新数据表。
	 */
	public static DataSet wrap(int columnCount, int rowCount) {
		return new DataSet(columnCount, rowCount);
	}

	/** 构造函数 */
	protected DataSet() { }
	
	/** 构造函数，指定行列数和缺省值内容。 */
	protected DataSet(int columnCount, int rowCount) {
		// init columns
		for (int i = 0; i < columnCount; i++) {
			// These null placeholders are filled on demand by column(int). The column names stay
			// null until they are set, and getColumnNames shows them as "colN".
			columns.add(null);
			columnNames.add(null);
		}
		// init cells
		for (int i = 0; i < rowCount; i++) {
			rows.add(new DataRow(this, i, columnCount));
		}
	}

	/**
	 * 是否对列名大小写不敏感？
	 * @return true 表示不敏感。
	 */
	public boolean isColumnNameIgnoreCase() {
		return columnNameIgnoreCase;
	}

	/**
	 * 设置列名大小写敏感性。
	 * @param ignore true 表示不敏感。
	 */
	public void setColumnNameIgnoreCase(boolean ignore) {
		this.columnNameIgnoreCase = ignore;
	}

	/**
	 * 获取该数据表的行数。
	 * @return 行数。
	 */
	public int getRowCount() { return rows.size(); }

	/**
	 * 获取该数据表的列数。
	 * @return 列数。
	 */
	public int getColumnCount() { return columns.size(); }

	/**
	 * 获取此数据表的行列表。
	 * @return 行列表。
	 */
	public List getRows() { return rows; }

	/**
	 * 获取此数据表的列列表。
	 * @return 列列表。
	 */
	public List getColumns() {
		// This forces every null slot to be filled, so the returned list holds no nulls.
		for (int i = 0; i < columns.size(); i++) {
			column(i);
		}
		return columns;
	}

	/**
	 * 获取指定行并返回。
	 * @param rowIndex 行索引号，从 0 开始。
	 * @return 行数据，数据行索引越界时抛出异常。
	 */
	public DataRow row(int rowIndex) {
		return (DataRow)rows.get(rowIndex);
	}

	/**
	 * 获取指定列并返回。
	 * @param columnIndex 列索引号，从 0 开始。
	 * @return 列数据，数据列索引越界时抛出异常。
	 */
	public DataColumn column(int columnIndex) {
		DataColumn col = (DataColumn)columns.get(columnIndex);
		if (col == null) {
			// Columns are created lazily: a null slot means no DataColumn object has been handed
			// out yet. Once one is created, it is kept so later calls return the same object.
			col = new DataColumn(this, columnIndex);
			columns.set(columnIndex, col);
		}
		return col;
	}

	/**
	 * 获取指定列并返回。
	 * @param columnName 列名。
	 * @return 列数据。
	 */
	public DataColumn column(String columnName) {
		return column(checkColumnNameIndex(columnName));
	}

	/**
	 * 设置此数据表的指定单元格值。
	 * @param columnIndex 列索引。
	 * @param rowIndex 行索引。
	 * @param value 要设置的值。
	 */
	public void setCell(int columnIndex, int rowIndex, Value value) {
		row(rowIndex).setValue(columnIndex, value);
	}

	/**
	 * 设置此数据表的指定单元格值。
	 * @param columnName 列名。
	 * @param rowIndex 行索引。
	 * @param value 要设置的值。
	 */
	public void setCell(String columnName, int rowIndex, Value value) {
		row(rowIndex).setValue(columnName, value);
	}

	/**
	 * 获取此数据表的指定单元格值。
	 * @param columnName 列名。
	 * @param rowIndex 行索引。
	 * @return 单元格值。
	 */
	public Value cell(String columnName, int rowIndex) {
		return cell(checkColumnNameIndex(columnName), rowIndex);
	}

	/**
	 * 获取此数据表的指定单元格值。
	 * @param columnIndex 列索引。
	 * @param rowIndex 行索引。
	 * @return 单元格值。
	 */
	public Value cell(int columnIndex, int rowIndex) {
		// This reads the row's value list directly, so a bad column index throws from the list
		// rather than from a DataSet check.
		return (Value)row(rowIndex).values.get(columnIndex);
	}

	/**
	 * 添加一个新数据行到末尾并返回。
	 * @return 新数据行。
	 */
	public DataRow addRow() {
		return addRow(getRowCount());
	}

	/**
	 * 添加一个新数据行到指定位置并返回。
	 * @param rowIndex 数据行索引。
	 * @return 新数据行。
	 */
	public DataRow addRow(int rowIndex) {
		// rowIndex may equal the row count, which means append. Rows at or after it first move
		// their stored index up by one, so stored indices keep matching list positions.
		if (rowIndex < 0 || rowIndex > getRowCount())  throw new IndexOutOfBoundsException();
		// shift indices of following rows
		for (int i = rowIndex; i < getRowCount(); i++) {
			row(i).rowIndex++;
		}
		DataRow row = new DataRow(this, rowIndex, getColumnCount());
		rows.add(rowIndex, row);
		return row;
	}

	/**
	 * 添加一个新列到末尾。
	 * @return 新数据列。
	 */
	public DataColumn addColumn() {
		return addColumn(getColumnCount());
	}

	/**
	 * 添加一个新列到末尾。
	 * @param columnName 列名。
	 * @return 新数据列。
	 */
	public DataColumn addColumn(String columnName) {
		return addColumn(getColumnCount(), columnName);
	}

	/**
	 * 添加一个新列到指定位置并返回。
	 * @param columnIndex 数据列索引。
	 * @return 新数据列。
	 */
	public DataColumn addColumn(int columnIndex) {
		return addColumn(columnIndex, null);
	}

	/**
	 * 添加一个新列到指定位置并返回。
	 * @param columnIndex 数据列索引。
	 * @param columnName 列名。
	 * @return 新数据列。
	 */
	public DataColumn addColumn(int columnIndex, String columnName) {
		if (columnIndex < 0 || columnIndex > getColumnCount())  throw new IndexOutOfBoundsException();
		// The null slot goes in first, so getColumnCount already includes the new column when the
		// loop below runs. The slot at columnIndex is null, so in effect only the columns after it
		// move up by one.
		columns.add(columnIndex, null);
		columnNames.add(columnIndex, columnName);
		for (int i = columnIndex; i < getColumnCount(); i++) {
			DataColumn col = (DataColumn)columns.get(i);
			if (col != null) {
				col.columnIndex++;
			}
		}
		// init value in every row
		for (int i = 0; i < getRowCount(); i++) {
			// Every existing row gets a fresh Value at the same position, so each row's value list
			// stays as long as the column count.
			row(i).values.add(columnIndex, new Value());
		}
		// This creates the DataColumn for the new slot with its final index, after the shift.
		return column(columnIndex);
	}

	/**
	 * 移除指定位置的行。
	 * @param rowIndex 要移除的行索引。
	 */
	public void removeRow(int rowIndex) {
		if (rowIndex < 0 || rowIndex >= getRowCount())  throw new IndexOutOfBoundsException();
		// shift indices of following rows
		for (int i = rowIndex + 1; i < getRowCount(); i++) {
			row(i).rowIndex--;
		}
		row(rowIndex).rowIndex = -1; // mark as invalid
		rows.remove(rowIndex);
	}

	/**
	 * 移除指定位置的列。
	 * @param columnIndex 要移除的列索引。
	 */
	public void removeColumn(int columnIndex) {
		if (columnIndex < 0 || columnIndex >= getColumnCount())  throw new IndexOutOfBoundsException();
		columnNames.remove(columnIndex);
		// Only columns after the removed one move down by one. Null slots are columns never
		// fetched through column(int) and have no index to update.
		for (int i = columnIndex + 1; i < getColumnCount(); i++) {
			DataColumn col = (DataColumn)columns.get(i);
			if (col != null) {
				col.columnIndex--;
			}
		}
		// remove value in every row
		for (int i = 0; i < getRowCount(); i++) {
			row(i).values.remove(columnIndex);
		}
		// The column list is shortened last, so the shift loop above still sees the full count and
		// reaches the final column; the detached column is then marked with index -1.
		DataColumn col = (DataColumn)columns.remove(columnIndex);
		if (col != null) col.columnIndex = -1; // mark as invalid
	}

	/**
	 * 移除指定列名的列。
	 * @param columnName 要移除的列名，若无则抛出异常。
	 */
	public void removeColumn(String columnName) {
		removeColumn(checkColumnNameIndex(columnName));
	}

	/** 清除该数据表内容，与 new DataSet() 一样。 */
	public void clear() {
		for (int i = 0; i < getRowCount(); i++) {
			// Every row and column object handed out before clear() is set to -1, since none of
			// them belongs to this table any more.
			row(i).rowIndex = -1; // mark as invalid
		}
		for (int i = 0; i < getColumnCount(); i++) {
			DataColumn col = ((DataColumn)columns.get(i));
			if (col != null) col.columnIndex = -1; // mark as invalid
		}
		rows.clear();
		columns.clear();
		columnNames.clear();
	}

	/**
	 * 设置此数据表的指定列的列名。
	 * @param columnIndex 列索引号，从 0 开始。
	 * @param name 列名。
	 */
	public void setColumnName(int columnIndex, String name) {
		columnNames.set(columnIndex, name);
	}

	/**
	 * 判断此数据表是否拥有指定名称的列？
	 * @param columnName 列名。
	 * @return true 表示拥有。
	 */
	public boolean hasColumnName(String columnName) {
		return columnNameToIndex(columnName) != -1;
	}

	/**
	 * 获取指定列名的列索引号。
	 * @param columnName 列名。
	 * @return 列索引号，-1 表示指定名称列不存在。
	 */
	public int columnNameToIndex(String columnName) {
		// The lookup mode follows columnNameIgnoreCase at the time of the call. Changing the flag
		// changes which column a name matches, and with duplicate names this returns the first
		// match.
		return (columnNameIgnoreCase) ? columnNames.indexOfIgnoreCase(columnName) : columnNames.indexOf(columnName);
	}

	/**
	 * 核对指定列名存在后返回其索引。
	 * @param columnName 要核对的列名。
	 * @return 该列名的索引号。
	 */
	int checkColumnNameIndex(String columnName) {
		int columnIndex = columnNameToIndex(columnName);
		// Every by-name accessor goes through here, so an unknown name throws instead of returning
		// -1.
		if (columnIndex == -1)  throw new IllegalArgumentException("无效列名称：" + columnName);
		return columnIndex;
	}


	/**
	 * 获取此数据表的指定列索引号的列名。
	 * @param columnIndex 列索引号，从 0 开始。
	 * @return 列名。
	 */
	public String columnIndexToName(int columnIndex) {
		return (String)columnNames.get(columnIndex);
	}

	/**
	 * 获取此数据表所有列的列名数组。
	 * @return 列名数组。
	 */
	public String[] getColumnNames() {
		String[] names = new String[getColumnCount()];
		for (int i = 0; i < getColumnCount(); i++) {
			// An unnamed column shows as a 1-based default name; for example, column 0 with no
			// name gives "col1". The stored name stays null.
			names[i] = (columnIndexToName(i) == null) ? ("col" + (i + 1)) : columnIndexToName(i);
		}
		return names;
	}

	/**
	 * 逆转所有数据行。
	 */
	public void reverseRow() {
		// Reversing moves the rows, so their stored indices are rewritten as well.
		MiscUtil.reverse(rows);
		updateRowIndex();
	}

	/**
	 * 逆转所有数据列，包括列名。
	 */
	public void reverseColumn() {
		// Names, column objects and every row's value list are reversed together, so each name
		// and column stays with its data.
		MiscUtil.reverse(columnNames);
		MiscUtil.reverse(columns);
		updateColumnIndex();
		for (int i = 0; i < getRowCount(); i++) {
			MiscUtil.reverse(row(i).values);
		}
	}

	/**
	 * 复制此数据表的副本并返回。包括所有列名，按源顺序。
	 * @return 复制后的数据表，包含所有行列。
	 */
	public DataSet copy() {
		DataSet dataSet = DataSet.wrap();
		dataSet.copyFrom(this, 0, getColumnCount(), 0, getRowCount());
		return dataSet;
	}

	/**
	 * 复制此数据表的区间副本并返回。包括所有列名，按源顺序。
	 * @param startColumn 指定复制的起始列，包括此列。
	 * @param endColumn 指定复制的结束列，不包括此列。
	 * @param startRow 指定复制的起始行，包括此行。
	 * @param endRow 指定复制的结束行，不包括此行。
	 * @return 复制后的数据表，指定行列范围内。
	 */
	public DataSet copy(int startColumn, int endColumn, int startRow, int endRow) {
		DataSet dataSet = DataSet.wrap();
		dataSet.copyFrom(this, startColumn, endColumn, startRow, endRow);
		return dataSet;
	}
	
	/**
	 * 复制此数据表的副本并返回，可进行转置。不转置时包括所有列名，按源顺序。
	 * @param toTranspose 是否进行转置？
	 * @return 复制后的数据表。
	 */
	public DataSet copy(boolean toTranspose) {
		DataSet dataSet = DataSet.wrap();
		dataSet.copyFrom(this, toTranspose);
		return dataSet;
	}

	/**
	 * 将所有行数据转为对象列表形式返回。
	 * @return 对象的列表形式，所有行数据列表集合全部转为对象列表。
	 */
	public List toObjectListList() {
		int rowCount = getRowCount();
		List rowList = new ArrayList(rowCount);
		for (int i = 0; i < rowCount; i++) {
			rowList.add(row(i).toObjectList());
		}
		return rowList;
	}

	/**
	 * 将所有行数据转为对象映射表形式返回。
	 * @return 对象的映射表形式，所有行数据列表集合全部转为对象映射表。
	 */
	public List toObjectMapList() {
		int rowCount = getRowCount();
		List rowList = new ArrayList(rowCount);
		for (int i = 0; i < rowCount; i++) {
			rowList.add(row(i).toObjectMap());
		}
		return rowList;
	}

	/**
	 * 复制指定数据表的区间副本到此数据表。包括所有列名，按源顺序。
	 * @param dataSet 要复制的数据表。
	 * @param startColumn 指定复制的起始列，包括此列。
	 * @param endColumn 指定复制的结束列，不包括此列。
	 * @param startRow 指定复制的起始行，包括此行。
	 * @param endRow 指定复制的结束行，不包括此行。
	 */
	public void copyFrom(DataSet dataSet, int startColumn, int endColumn, int startRow, int endRow) {
		// All bounds are checked before clear(), so an invalid range throws and leaves this table
		// unchanged. An empty range is allowed and gives an empty result; for example, startRow ==
		// endRow gives zero rows.
		if (startColumn < 0 || endColumn > dataSet.getColumnCount()
				|| startRow < 0 || endRow > dataSet.getRowCount()
				|| endColumn - startColumn < 0 || endRow - startRow < 0)  throw new IndexOutOfBoundsException();
		this.clear(); // remove old data
		// add columns
		for (int i = startColumn; i < endColumn; i++) {
			addColumn(dataSet.columnIndexToName(i));
		}
		// add rows
		for (; startRow < endRow; startRow++) {
			DataRow row = this.addRow();
			for (int col = startColumn; col < endColumn; col++) {
				// Cells are written through the target's own Value objects, which addColumn and
				// addRow create. The source cells are only read here.
				row.value(col - startColumn).set(dataSet.cell(col, startRow).get());
			}
		}
	}

	/**
	 * 复制指定数据表的副本到此数据表。包括所有列名，按源顺序。
	 * @param dataSet 要复制的数据表。
	 */
	public void copyFrom(DataSet dataSet) {
		copyFrom(dataSet, 0, dataSet.getColumnCount(), 0, dataSet.getRowCount());
	}

	/**
	 * 复制指定数据表的副本到此数据表，可进行转置。不转置时包括所有列名，按源顺序。
	 * @param dataSet 要复制的数据表。
	 * @param toTranspose 是否进行转置？
	 */
	public void copyFrom(DataSet dataSet, boolean toTranspose) {
		if (toTranspose) {
			this.clear(); // remove old data
			// add columns
			for (int col = 0; col < dataSet.getRowCount(); col++) {
				addColumn();
			}
			// add rows
			for (int row = 0; row < dataSet.getColumnCount(); row++) {
				DataRow dr = addRow();
				for (int col = 0; col < dataSet.getRowCount(); col++) {
					// dataSet.cell takes the column index first, so here "row" picks the source
					// column and "col" picks the source row.
					dr.value(col).set(dataSet.cell(row, col).get());
				}
			}
		} else {
			copyFrom(dataSet);
		}
	}

	/**
	 * 包装指定数据表的区间子集到此数据表。包括所有列名，按源顺序。
	 * @param dataSet 要包装的数据表。
	 * @param startColumn 指定包装的起始列，包括此列。
	 * @param endColumn 指定包装的结束列，不包括此列。
	 * @param startRow 指定包装的起始行，包括此行。
	 * @param endRow 指定包装的结束行，不包括此行。
	 */
	public void wrapFrom(DataSet dataSet, int startColumn, int endColumn, int startRow, int endRow) {
		if (startColumn < 0 || endColumn > dataSet.getColumnCount()
				|| startRow < 0 || endRow > dataSet.getRowCount()
				|| endColumn - startColumn < 0 || endRow - startRow < 0)  throw new IndexOutOfBoundsException();
		this.clear(); // remove old data
		// add columns
		for (int columnIndex = startColumn; columnIndex < endColumn; columnIndex++) {
			addColumn(dataSet.columnIndexToName(columnIndex));
		}
		// add rows
		for (int rowIndex = 0; startRow < endRow; startRow++, rowIndex++) {
			// Unlike copyFrom, the new rows are built directly from the source row's values rather
			// than through addRow, taking columns startColumn to endColumn-1.
			Value[] vs = dataSet.row(startRow).toArray();
			DataRow dr = new DataRow(this, rowIndex, vs, startColumn, endColumn - startColumn);
			// rowIndex counts from 0, so each wrapped row is appended at the end, and its stored
			// index matches its position.
			rows.add(rowIndex, dr);
		}
	}

	/**
	 * 包装指定数据表到此数据表。包括所有列名，按源顺序。
	 * @param dataSet 要包装的数据表。
	 */
	public void wrapFrom(DataSet dataSet) {
		wrapFrom(dataSet, 0, dataSet.getColumnCount(), 0, dataSet.getRowCount());
	}

	/**
	 * 包装指定数据表到此数据表，可进行转置。不转置时包括所有列名，按源顺序。
	 * @param dataSet 要包装的数据表。
	 * @param toTranspose 是否进行转置？
	 */
	public void wrapFrom(DataSet dataSet, boolean toTranspose) {
		if (toTranspose) {
			this.clear(); // remove old data
			// add columns
			for (int col = 0; col < dataSet.getRowCount(); col++) {
				addColumn();
			}
			// add rows
			for (int row = 0; row < dataSet.getColumnCount(); row++) {
				// In the transposed wrap, source column r becomes target row r.
				Value[] vs = dataSet.column(row).toArray();
				DataRow dr = new DataRow(this, row, vs, 0, vs.length);
				rows.add(row, dr);
			}
		} else {
			wrapFrom(dataSet);
		}
	}

	/**
	 * 从头遍历各行，查找指定列中是否有与给定值相同的值。
	 * @param value 要查找的值。
	 * @param columnName 指定用来查找的列名。
	 * @return 找到的第一个相同值的行索引，若无则返回 -1。
	 */
	public int indexOfRow(Object value, String columnName) {
		return indexOfRow(value, checkColumnNameIndex(columnName));
	}

	/**
	 * 从尾部遍历各行，查找指定列中是否有与给定值相同的值。
	 * @param value 要查找的值。
	 * @param columnName 指定用来查找的列名。
	 * @return 找到的最后一个相同值的行索引，若无则返回 -1。
	 */
	public int lastIndexOfRow(Object value, String columnName) {
		return lastIndexOfRow(value, checkColumnNameIndex(columnName));
	}

	/**
	 * 从头遍历各行，查找指定列中是否有与给定值相同的值。
	 * @param value 要查找的值。
	 * @param columnIndex 指定用来查找的列。
	 * @return 找到的第一个相同值的行索引，若无则返回 -1。
	 */
	public int indexOfRow(Object value, int columnIndex) {
		for (int i = 0; i < getRowCount(); i++) {
			if (cell(columnIndex, i).equals(value)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * 从尾部遍历各行，查找指定列中是否有与给定值相同的值。
	 * @param value 要查找的值。
	 * @param columnIndex 指定用来查找的列。
	 * @return 找到的最后一个相同值的行索引，若无则返回 -1。
	 */
	public int lastIndexOfRow(Object value, int columnIndex) {
		for (int i = getRowCount() - 1; i >= 0; i--) {
			if (cell(columnIndex, i).equals(value)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * 从头遍历各列，查找指定行中是否有与给定值相同的值。
	 * @param value 要查找的值。
	 * @param rowIndex 指定用来查找的行。
	 * @return 找到的第一个相同值的列索引，若无则返回 -1。
	 */
	public int indexOfColumn(Object value, int rowIndex) {
		for (int i = 0; i < getColumnCount(); i++) {
			if (cell(i, rowIndex).equals(value)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * 从尾部遍历各列，查找指定行中是否有与给定值相同的值。
	 * @param value 要查找的值。
	 * @param rowIndex 指定用来查找的行。
	 * @return 找到的最后一个相同值的列索引，若无则返回 -1。
	 */
	public int lastIndexOfColumn(Object value, int rowIndex) {
		for (int i = getColumnCount() - 1; i >= 0; i--) {
			if (cell(i, rowIndex).equals(value)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * 指定默认比较器，排序指定列。若可能请选用更高效的 customSort 方法。
	 * @param columnName 指定的列名。
	 * @param ascending 是否将此列按升序排列？
	 */
	public void sort(String columnName, boolean ascending) {
		sort(Sorter.getSimpleComparator(), checkColumnNameIndex(columnName), ascending);
	}

	/**
	 * 指定排序比较器，排序指定列。若可能请选用更高效的 customSort 方法。
	 * @param columnName 指定的列名。
	 * @param comparator 要使用的比较器。
	 * @param ascending 是否将此列按升序排列？
	 */
	public void sort(Comparator comparator, String columnName, boolean ascending) {
		sort(comparator, checkColumnNameIndex(columnName), ascending);
	}

	/**
	 * 指定默认比较器，排序指定列。若可能请选用更高效的 customSort 方法。
	 * @param columnIndex 指定的列索引号，从 0 开始。
	 * @param ascending 是否将此列按升序排列？
	 */
	public void sort(int columnIndex, boolean ascending) {
		sort(Sorter.getSimpleComparator(), columnIndex, ascending);
	}

	/**
	 * 指定排序比较器，排序指定列。若可能请选用更高效的 customSort 方法。
	 * @param columnIndex 指定的列索引号，从 0 开始。
	 * @param comparator 要使用的比较器。
	 * @param ascending 是否将此列按升序排列？
	 */
	public void sort(Comparator comparator, int columnIndex, boolean ascending) {
		// A single key is wrapped into one-element arrays, so every sort overload ends up in the
		// same multi-key path.
		sort(new Comparator[]{comparator}, new int[]{columnIndex}, ascending);
	}

	/**
	 * 指定默认比较器，按指定的列名顺序进行同时排序。若可能请选用更高效的 customSort 方法。
	 * @param columnNames 指定的列的名称，按优先级从高到低排列。
	 * @param ascending 是否将此列按升序排列？
	 */
	public void sort(String[] columnNames, boolean ascending) {
		Comparator comparator = Sorter.getSimpleComparator();
		Comparator[] comparators = new Comparator[columnNames.length];
		int[] columnIndices = new int[columnNames.length];
		for (int i = 0; i < columnNames.length; i++) {
			// Every name is resolved before sorting starts, so one unknown name throws
			// IllegalArgumentException and leaves the row order unchanged.
			columnIndices[i] = checkColumnNameIndex(columnNames[i]);
			comparators[i] = comparator;
		}
		sort(comparators, columnIndices, ascending);
	}

	/**
	 * 指定排序比较器，按指定的列名顺序进行同时排序。若可能请选用更高效的 customSort 方法。
	 * @param comparators 要使用的比较器，按优先级从高到低排列。
	 * @param columnNames 指定的列的名称，按优先级从高到低排列。
	 * @param ascending 是否将此列按升序排列？
	 */
	public void sort(Comparator[] comparators, String[] columnNames, boolean ascending) {
		int[] columnIndices = new int[columnNames.length];
		for (int i = 0; i < columnNames.length; i++) {
			// As above, all names are checked first, and the sort runs only if every one of them
			// exists.
			columnIndices[i] = checkColumnNameIndex(columnNames[i]);
		}
		sort(comparators, columnIndices, ascending);
	}

	/**
	 * 指定默认比较器，按指定的列索引顺序进行同时排序。若可能请选用更高效的 customSort 方法。
	 * @param columnIndices 指定的列的索引，按优先级从高到低排列。
	 * @param ascending 是否将此列按升序排列？
	 */
	public void sort(int[] columnIndices, boolean ascending) {
		Comparator comparator = Sorter.getSimpleComparator();
		Comparator[] comparators = new Comparator[columnIndices.length];
		for (int i = 0; i < columnIndices.length; i++) {
			comparators[i] = comparator;
		}
		sort(comparators, columnIndices, ascending);
	}

	/**
	 * 指定排序比较器，按指定的列索引顺序进行同时排序。若可能请选用更高效的 customSort 方法。
	 * @param comparators 要使用的比较器，按优先级从高到低排列。
	 * @param columnIndices 指定的列的索引，按优先级从高到低排列。
	 * @param ascending 是否将此列按升序排列？
	 */
	public void sort(Comparator[] comparators, int[] columnIndices, boolean ascending) {
		customSort(new RowComparator(comparators, columnIndices), ascending);
	}

	/**
	 * 对此数据表行进行排序。
	 * @param comparator 要使用的比较器，为排序确立基准。
	 * @param ascending false 表示逆序。
	 */
	public void customSort(Comparator comparator, boolean ascending) {
		// Sorting moves the row objects, so each row's stored index must be rewritten to its new
		// position afterwards.
		Sorter.sort(rows, comparator, !ascending);
		updateRowIndex();
	}

	/** 更新各行的索引。 */
	private void updateRowIndex() {
		for (int i = 0; i < getRowCount(); i++) {
			row(i).rowIndex = i;
		}
	}

	/** 更新各列的索引。 */
	private void updateColumnIndex() {
		for (int i = 0; i < getColumnCount(); i++) {
			DataColumn col = ((DataColumn)columns.get(i));
			if (col != null) col.columnIndex = i;
		}
	}

	/**
	 * 获得此数据表的字符串表达形式，最多显示前 100 行。
	 * @return 字符串表达形式。
	 */
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("\t" + Strings.join(getColumnNames(), "\t") + "\r\n");
		// The separator gets one extra segment for the leading row-label column; for example, 3
		// columns gives 4 segments.
		sb.append(Strings.join("--------", getColumnCount() + 1) + "\r\n");
		// Output stops after 100 rows, and "......" marks that more exist. Row labels are 1-based,
		// taken from each row's stored index.
		for (int rowIndex = 0; rowIndex < getRowCount() && rowIndex < 100; rowIndex++) {
			sb.append((row(rowIndex).getIndex() + 1) + ".");
			for (int columnIndex = 0; columnIndex < getColumnCount(); columnIndex++) {
				sb.append("\t" + cell(columnIndex, rowIndex));
			}
			sb.append("\r\n");
		}
		if (getRowCount() > 100) {
			sb.append("......\r\n");
		}
		sb.append(Strings.join("--------", getColumnCount() + 1) + "\r\n");
		return sb.toString();
	}

	/** 该类用来比较两行。 */
	private static class RowComparator implements Comparator {

		/** 比较器数组 */
		private Comparator[] comparators;

		/** 列索引数组 */
		private int[] columnIndices;

		/** 构造函数 */
		RowComparator(Comparator[] comparators, int[] columnIndices) {
			this.comparators = comparators;
			this.columnIndices = columnIndices;
		}

		@Override
		public int compare(Object obj1, Object obj2) {
			int result = 0;
			// Keys are compared in priority order, and the first non-zero result decides. The loop
			// stops at the shorter of the two arrays, so any extra comparators or indices are
			// ignored. With no keys, every pair compares equal, which leaves the order to
			// Sorter.sort.
			for (int i = 0; i < columnIndices.length && i < comparators.length; i++) {
				result = comparators[i].compare(
						((DataRow)obj1).value(columnIndices[i]).get(),
						((DataRow)obj2).value(columnIndices[i]).get());
				if (result != 0) {
					return result;
				}
			}
			return result;
		}
	}
	
	
}
