package cat.util;

import cat.types.Value;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * <b>数据集行对象.</b>
 * <pre>
 * 1.本对象为数据集的行对象，通过它可以快速的访问指定行的数据信息.
 * 2.本对象存储的为索引，可以做到数据实时的更新.
 * 3.当数据集的行数据发生变化时，本身的值也会发生相应的变化.
 * </pre>
 */
public final class DataRow
{
	//---------------------------------------------------------------------------
	
	final DataSet owner;			//所属数据集
	/**
	 * -1 marks a row detached from its data set; every checkAccess call then throws.
	 */
	int rowIndex = -1;				//索引值(-1为无效索引值)
	final List values = new ArrayList();  //数据
	
	//---------------------------------------------------------------------------
	
	/**
	 * 构造发.
	 * @param owner - 数据集父对象
	 * @param rowIndex - 行索引值
	 * @param size - 字段数量
	 */
	DataRow(DataSet owner,int rowIndex,int size)
	{
		for(int i=0;i<size;i++) this.values.add(new Value());
		this.owner = owner;
		this.rowIndex = rowIndex;
	}
	
	/**
	 * 构造发.
	 * @param owner - 数据集父对象
	 * @param rowIndex - 行索引值
	 * @param values - 数据值
	 * @param offset - 数据值起始位置
	 * @param next - 数据值数量
	 */
	DataRow(DataSet owner,int rowIndex,Value[] values,int offset,int next){
		// Stores the caller's Value objects themselves, so the row shares them with the source
		// array: values[offset] to values[offset+next-1].
		for(int i=offset;i<offset+next;i++) this.values.add(values[i]);
		this.owner = owner;
		this.rowIndex = rowIndex;
	}
	
	//---------------------------------------------------------------------------
	
	/**
	 * 检查对象可用性(用以当前对象可以已被删除).
	 */
	private void checkAccess()
	{
		if(rowIndex == -1)
			throw new IllegalStateException("访问已删除的行对象");
	}
	
	/**
	 * 获取行数据所属数据集.
	 * @return DataSet
	 */
	public DataSet getOwner()
	{
		checkAccess();
		return this.owner;
	}
	
	/**
	 * 获取行数据索引值.
	 * @return int
	 */
	public int getIndex()
	{
		checkAccess();
		return this.rowIndex;
	}
	
	/**
	 * 获取行数据值数量.
	 * @return int
	 */
	public int getValueCount()
	{
		checkAccess();
		return values.size();
	}
	
	/**
	 * 设置指定数据行的指定列的值对象.
	 * @param index - 数据列索引
	 * @param value - 数据对象
	 */
	public void setValue(int index,Value value){
		checkAccess();
		if(value==null) throw new NullPointerException("值对象不能为空");
		// Replaces the Value object in the slot rather than writing into it, so references
		// obtained earlier keep the old object.
		values.set(index,value);
	}
	
	/**
	 * 设置指定数据行的指定列的值对象.
	 * @param name - 数据列名称
	 * @param value - 数据对象
	 */
	public void setValue(String name,Value value)
	{
		// checkColumnNameIndex resolves the name to its column index in the owning data set.
		setValue(owner.checkColumnNameIndex(name),value);
	}
	
	/**
	 * 获取指定列的值对象.
	 * @param index - 列索引值
	 * @return Value
	 */
	public Value value(int index)
	{
		checkAccess();
		return ((Value)values.get(index));
	}
	
	/**
	 * 判断是否已录入了指定列的值对象.
	 * @param name - 字段名称
	 * @return boolean
	 */
	public boolean hasValue(String name)
	{
		checkAccess();
		// Checks the owning data set's column names, not whether this row's slot holds a value.
		return owner.hasColumnName(name);
	}
	
	/**
	 * 获取指定列的值对象.
	 * @param name - 字段名称
	 * @return Value
	 */
	public Value value(String name)
	{
		checkAccess();
		return value(owner.checkColumnNameIndex(name));
	}
	
	/**
	 * 查找指定值的在行数据中对应的索引值位置.
	 * @param value Object 要查找的值
	 * @return int 如果找到返回列索引，否则返回-1
	 */
	public int indexOfValue(Object value){
		return this.indexOfValue(value,0);
	}
	
	/**
	 * 查找指定值的在行数据中对应的索引值位置.
	 * @param value Object 要查找的值(不能为null)
	 * @param index 要开始查找的位置
	 * @return int 如果找到返回列索引，否则返回-1
	 */
	public int indexOfValue(Object value,int index){
		checkAccess();
		// The loop bound is re-read on each pass. A null cell or null argument throws rather than
		// matching.
		for(;index<getValueCount();index++)
			if(value(index).equals(value))
				return index;
		return -1;
	}
	
	/**
	 * 反向查找指定值的在行数据中对应的索引值位置.
	 * @param value Object 要查找的值(不能为null)
	 * @return int 如果找到返回列索引，否则返回-1
	 */
	public int lastIndexOfValue(Object value){
		return lastIndexOfValue(value,getValueCount()-1);
	}
	
	/**
	 * 反向查找指定值的在行数据中对应的索引值位置.
	 * @param value Object 要查找的值(不能为null)
	 * @param index 要开始查找的位置
	 * @return int 如果找到返回列索引，否则返回-1
	 */
	public int lastIndexOfValue(Object value,int index){
		checkAccess();
		for(;index>=0;index--)
			if(value(index).equals(value))
				return index;
		return -1;
	}
	
	/**
	 * 将行数据转换为值数组.
	 * @return Value[]
	 */
	public Value[] toArray()
	{
		checkAccess();
		Value[] values = new Value[getValueCount()];
		// List.toArray fills the given array because it has exactly the row's size.
		this.values.toArray(values);
		return values;
	}
	
	/**
	 * 将行数据填充到指定的值组.
	 * @param values - 目标值数组
	 */
	public void toArray(Value[] values)
	{
		checkAccess();
		// Copies as many values as both the array and the row allow.
		for(int i=0;i<values.length && i<getValueCount();i++)
			values[i] = value(i);
	}
	
	/**
	 * 将值组值拷贝到集合当配置.
	 * @param values
	 */
	public void fromArray(Value[] values){
		checkAccess();
		// All values are checked for null before any slot is replaced, so a null leaves the row
		// unchanged instead of half updated.
		for(int i=0;i<values.length && i<this.getValueCount();i++){
			if(values[i]==null) throw new NullPointerException("值对象不能为空");
		}
		for(int i=0;i<values.length && i<this.getValueCount();i++)
			this.values.set(i,values[i]);
	}
	
	/**
	 * 将行数据转换为对象数组(字段不定时会丢失部分数据).
	 * @return Object[]
	 */
	public Object[] toObjectArray(){
		checkAccess();
		Object[] data = new Object[getValueCount()];
		this.toObjectArray(data);
		return data;
	}
	
	/**
	 * 将行数据转换为对象数组(字段不定时会丢失部分数据)
	 * 对不存在的字段名不作任何操作.
	 * @param data Object[] 目标数组
	 */
	public void toObjectArray(Object[] data){
		checkAccess();
		for(int i=0;i<data.length && i<getValueCount();i++)
			data[i] = value(i).get();
	}
	
	/**
	 * 将行数据转换为对象集合(字段不定时会丢失部分数据).
	 * @return List
	 */
	public List toObjectList(){
		List list = new ArrayList();
		toObjectList(list);
		return list;
	}
	
	/**
	 * 将行数据转换为对象集合(字段不定时会丢失部分数据)
	 * 对不存在的字段名不作任何操作.
	 * @param list List 目标集合
	 */
	public void toObjectList(List list){
		checkAccess();
		for(int i=0;i<getValueCount();i++)
			list.add(value(i).get());
	}
	
	/**
	 * 将行数据转换为对象映射(字段不定时会丢失部分数据).
	 * @return Map<Object,Object>
	 */
	public Map toObjectMap(){
		checkAccess();
		Map map = new Mapping();
		toObjectMap(map);
		return map;
	}
	
	/**
	 * 将行数据转换为对象映射(字段不定时会丢失部分数据)
	 * 对不存在的字段名不作任何操作.
	 * @param map Map<Object,Object> 目标映射
	 */
	public void toObjectMap(Map map){
		checkAccess();
		for(int i=0;i<getValueCount();i++)
			map.put(owner.columnIndexToName(i),value(i).get());
	}
	
	/**
	 * 将对象数组数据复制到当前数据集中.
	 * @param data Object[] 对象数组
	 */
	public void fromObjectArray(Object[] data){
		checkAccess();
		for(int i=0;i<data.length && i<getValueCount();i++)
			value(i).set(data[i]);
	}
	
	/**
	 * 将对象映射数据复制到当前数据集中.
	 * @param map Map<Object,Object> 对象映射
	 */
	public void fromObjectMap(Map map){
		checkAccess();
		for(int i=0;i<getValueCount();i++)
			value(i).set(map.get(owner.columnIndexToName(i)));
	}
	
	/**
	 * 读取指定数据列区间的值到值列表中.
	 * @param begin int 读取开始位置
	 * @param count int 读取结束位置(不包含)
	 * @return ValueList
	 */
	public ValueList sliceValueList(int begin,int count){
		checkAccess();
		// count is an exclusive end column index: begin=1, count=3 copies columns 1 and 2 into a
		// 2-element list.
		ValueList vs = new ValueList(count-begin);
		vs.resize(count-begin);
		for(int i=0;begin<count;begin++,i++)
			vs.getValue(i).set(value(begin).get());
		return vs;
	}
	
	/**
	 * 获取行数据的字符串说明.
	 * @return String
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("\t" + Strings.join(owner.getColumnNames(),"\t") + "\r\n");
		// One dash group per column plus one for the row-number column.
		sb.append(Strings.join("--------",getValueCount()+1) + "\r\n");
		sb.append((getIndex()+1) + ".");
		for(int i=0;i<this.getValueCount() && i<100;i++)
			sb.append("\t" + value(i));
		if(this.getValueCount()>100)
			sb.append("\t...");
		sb.append("\r\n");
		sb.append(Strings.join("--------",getValueCount()+1) + "\r\n");
		return sb.toString();
	}
	
	//---------------------------------------------------------------------------
}
