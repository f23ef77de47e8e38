package cat.util;

import cat.types.Value;

import java.util.ArrayList;
import java.util.List;

/**
 * <b>数据集列对象.</b>
 * <pre>
 * 1.本对象为数据集的键名对象，通过它可以快速的访问指定列的数据信息.
 * 2.本对象访问的数据信息是动态读取，可以做到数据实时的更新.
 * </pre>
 */
public final class DataColumn{

	//---------------------------------------------------------------------------

	final DataSet owner;            //所属数据集
	/**
	 * -1 marks a column detached from its data set; every checkAccess call then throws.
	 */
	int           columnIndex = -1; //列数据索引值

	//---------------------------------------------------------------------------

	/**
	 * 构造数据集列对象.
	 * @param owner       - 所有数据集对象
	 * @param columnIndex - 对齐数据索引值
	 */
	DataColumn(DataSet owner,int columnIndex){
		this.owner = owner;
		this.columnIndex = columnIndex;
	}

	//---------------------------------------------------------------------------

	/**
	 * 检查对象可用性(用以当前对象可以已被删除).
	 */
	private void checkAccess()
	{
		if(columnIndex == -1)
			throw new IllegalStateException("访问已删除的列对象");
	}

	/**
	 * 获取列数据所属数据集.
	 * @return DataSet
	 */
	public DataSet getOwner(){
		checkAccess();
		return owner;
	}

	/**
	 * 获取列数据索引值.
	 * @return int
	 */
	public int getIndex(){
		checkAccess();
		return columnIndex;
	}

	/**
	 * 获取列数据值数量.
	 * @return int 如果列无值返回0
	 */
	public int getValueCount(){
		checkAccess();
		return owner.getRowCount();
	}

	/**
	 * 获取指定数据行的指定列的值对象(注意请不要改变该对象的类型，否则会引起不可预测的后果).
	 * @param index int 数据行索引
	 * @return Value 不存在返回null
	 */
	public Value value(int index){
		checkAccess();
		return owner.cell(columnIndex,index);
	}

	/**
	 * 获取对应的列数据据名称.
	 * @return String 不存在返回null
	 */
	public String getColumnName(){
		checkAccess();
		return owner.columnIndexToName(columnIndex);
	}

	/**
	 * 查找指定值的在列数据中对应的索引值位置.
	 * @param value Object 要查找的值
	 * @return int 如果找到返回行索引，否则返回-1
	 */
	public int indexOfValue(Object value){
		return indexOfValue(value,0);
	}

	/**
	 * 查找指定值的在列数据中对应的索引值位置.
	 * @param value Object 要查找的值(不能为null)
	 * @param index int 要开始查找的位置
	 * @return int 如果找到返回行索引，否则返回-1
	 */
	public int indexOfValue(Object value,int index){
		checkAccess();
		// The row count is re-read on each pass, so rows added or removed during the scan change
		// where it stops. A null cell or null value throws instead of matching.
		for(;index<getValueCount();index++){
			if(value(index).equals(value))
				return index;
		}
		return -1;
	}

	/**
	 * 反向查找指定值的在列数据中对应的索引值位置.
	 * @param value Object 要查找的值(不能为null)
	 * @return int 如果找到返回行索引，否则返回-1
	 */
	public int lastIndexOfValue(Object value){
		// Starts from the last row; on an empty data set this is -1 and the loop returns -1 at
		// once.
		return lastIndexOfValue(value,getValueCount()-1);
	}

	/**
	 * 反向查找指定值的在列数据中对应的索引值位置.
	 * @param value Object 要查找的值(不能为null)
	 * @param index int 要开始查找的位置
	 * @return int 如果找到返回行索引，否则返回-1
	 */
	public int lastIndexOfValue(Object value,int index){
		checkAccess();
		for(;index>=0;index--){
			if(value(index).equals(value))
				return index;
		}
		return -1;
	}

	/**
	 * 将列数据转换为值数组.
	 * @return Value[]
	 */
	public Value[] toArray(){
		checkAccess();
		Value[] values = new Value[getValueCount()];
		toArray(values);
		return values;
	}

	/**
	 * 将列数据填充到指定的值数组.
	 * @param values - 目标值数组
	 */
	public void toArray(Value[] values){
		checkAccess();
		// Copies only as many values as both the array and the column allow; extra array slots
		// keep their old contents.
		for(int i=0;i<values.length && i<getValueCount();i++)
			values[i] = value(i);
	}

	/**
	 * 将列数据转换为对象数组(字段不定时会丢失部分数据).
	 * @return Object[]
	 */
	public Object[] toObjectArray(){
		checkAccess();
		Object[] data = new Object[getValueCount()];
		toObjectArray(data);
		return data;
	}

	/**
	 * 将列数据转换为对象数组(字段不定时会丢失部分数据)
	 * 对不存在的字段名不作任何操作.
	 * @param data Object[] 目标数组
	 */
	public void toObjectArray(Object[] data){
		checkAccess();
		for(int i=0;i<data.length && i<getValueCount();i++)
			data[i] = value(i).get();
	}

	/**
	 * 将列数据转换为对象集合(字段不定时会丢失部分数据).
	 * @return List
	 */
	public List toObjectList(){
		List list = new ArrayList();
		toObjectList(list);
		return list;
	}

	/**
	 * 将列数据转换为对象集合(字段不定时会丢失部分数据)
	 * 对不存在的字段名不作任何操作.
	 * @param list List 目标集合
	 */
	public void toObjectList(List list){
		checkAccess();
		for(int i=0;i<getValueCount();i++)
			list.add(value(i).get());
	}

	/**
	 * 读取指定数据行区间的值到值列表中.
	 * @param begin int 读取开始位置
	 * @param count int 读取结束位置(不包含)
	 * @return ValueList
	 */
	public ValueList sliceValueList(int begin,int count){
		checkAccess();
		// count is an exclusive end index, not a length: begin=2, count=5 yields 3 values from
		// rows 2, 3 and 4.
		ValueList vs = new ValueList(count-begin);
		vs.resize(count-begin);
		for(int i=0;begin<count;begin++,i++)
			vs.getValue(i).set(value(begin).get());
		return vs;
	}

	/**
	 * 获取列数据的字符串说明.
	 * @return String
	 */
	public String toString(){
		StringBuffer sb = new StringBuffer();
		String colname = owner.columnIndexToName(columnIndex);
		// Unnamed columns are shown by 1-based position, e.g. index 0 prints as col1.
		if(colname == null) colname = "col" + (columnIndex+1);
		sb.append("\t" + colname + "\r\n");
		sb.append("----------------\r\n");
		// Output is capped at 100 rows; a 101st line of ... signals that more rows exist.
		for(int i=0;i<getValueCount() && i<100;i++)
			sb.append((i+1) + ".\t" + value(i) + "\r\n");
		if(getValueCount()>100)
			sb.append("101.\t...\r\n");
		sb.append("----------------\r\n");
		return sb.toString();
	}

	//---------------------------------------------------------------------------
}
