/*
 * Converts maps, lists, sets, arrays and scalar values to an indented text form and parses that
 * text back. serializeObject walks the object graph recursively and hands each value to one writer
 * per container kind. Each writer pushes its container onto a shared parent stack, so a value
 * already on that stack is written as a run of @super markers instead of being recursed into.
 * Parsing is a recursive-descent scan over index ranges: unserializeObject reads the first
 * non-blank character, finds the matching closer and hands that range to a reader for that kind.
 * Each reader returns the index just past the value and its trailing separators, and passes its
 * result out through a one-element array. Container class names follow '#' only when they differ
 * from this instance's defaults, and readers assume those defaults when the marker is absent.
 */
package cat.io;

import cat.types.Type;
import cat.util.DateTime;
import cat.util.LinkedSet;
import cat.util.Mapping;
import cat.util.Strings;

import java.io.IOException;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 对象序列化及反序列化
 */
public class DataSerialize2 {

   /**
    * Fallbacks that the setters restore when given null or an empty string; the per-instance
    * defaults below start with the same values.
    */
   public final static String DEFAULT_MAP_CLASS = "java.util.HashMap";  //默认Map类型
   public final static String DEFAULT_LIST_CLASS = "java.util.ArrayList";  //默认List类型
   public final static String DEFAULT_SET_CLASS = "java.util.HashSet";  //默认Set类型
   public final static String DEFAULT_ARRAY_ELEMENT_CLASS = "java.lang.Object";  //默认数组元素类型

   /**
    * Created on the first call to serialize or unserialize and then reused by both, so those
    * static helpers use the default class names this instance holds.
    */
   static DataSerialize2 sharedInstance;  //单例

   /**
    * Filled lazily by unserializeArray and shared by all instances; the only values ever assigned
    * are the Class objects for java.lang.Object and java.lang.String.
    */
   static Class objectClass;  //Object类型缓存
   static Class stringClass;  //String类型缓存

   /**
    * A container whose runtime class has this name is written without a '#' marker, and a
    * container read without a marker is built with this name, so writer and reader need the same
    * defaults for classes to round-trip.
    */
   String defaultMapClass = "java.util.HashMap";
   String defaultListClass = "java.util.ArrayList";
   String defaultSetClass = "java.util.HashSet";
   /**
    * Compared with the array's component type name when writing; when reading, the one-letter
    * codes B, C, S, I, L, F and D are also recognised in its place.
    */
   String defaultArrayElementClass = "java.lang.Object";

   /**
    * 字符串转义，转义指定字符，包括： \n \r \\ "
    * <BR>
    * 约定字符串不需要转义其它任何字符，包括： 中文，空格，逗号，冒号，大括号，小括号，中括号，尖括号。
    * @param s 原始字符串
    * @return 转义后的字符串
    */
   public static String escape(String s) {
     // Only carriage return, line feed, backslash and double quote are changed, so the result
     // never holds a raw line break, which lets the reader treat a line break inside quotes as an
     // unterminated string. Example: a"b becomes a\"b, and a line feed becomes backslash followed
     // by n.
     StringBuffer sb = new StringBuffer();
     for (int i = 0; i < s.length(); i ++) {
       char ch = s.charAt(i);
       if (ch == '\r') {
         sb.append("\\r");
       } else if (ch == '\n') {
         sb.append("\\n");
       } else if ((ch == '\\') || (ch == '\"')) {
         sb.append('\\');
         sb.append(ch);
       } else {
         sb.append(ch);
       }
     }
     return sb.toString();
   }

   /**
    * 反转义
    * @param s 原始字符串
    * @return 反转义后的字符串
    */
   public static String unescape(String s) {
     StringBuffer sb = new StringBuffer();
     for (int i = 0; i < s.length(); i ++) {
       char ch = s.charAt(i);
       // A backslash consumes the next character: r, n, t and f map to control characters, and
       // anything else, such as a quote or a backslash, is kept literally. A backslash at the very
       // end has nothing to escape and is kept as is.
       if (ch == '\\') {
         if (i < s.length() - 1) {
           i ++;
           char ch2 = s.charAt(i);
           if (ch2 == 'r') {
             sb.append('\r');  //回车
           } else if (ch2 == 'n') {
             sb.append('\n');  //换行
           } else if (ch2 == 't') {
             sb.append('\t');  //Tab
           } else if (ch2 == 'f') {
             sb.append('\f');  //分页
           } else {
             sb.append(ch2);
           }
         } else {
           sb.append(ch);
         }
       } else {
         sb.append(ch);
       }
     }
     return sb.toString();
   }

   /** 返回指定层次的Tab缩进符 */
   private static String getTabs(int tabCount) {
     StringBuffer sb = new StringBuffer();
     for (int i = 0; i < tabCount; i ++) {
       sb.append('\t');
     }
     return sb.toString();
   }

   /** 跳过前面的空白字符 */
   private static int skipHeadSpaceChar(String s, int i0, int i1) {
     // Returns the first index in [i0, i1) that is not whitespace, or i1 when the range is blank;
     // callers then call charAt at that index.
     int i = i0;
     for (; i < i1; i ++) {
       char ch = s.charAt(i);
       if ((ch != '\r') && (ch != '\n') && (ch != '\t') && (ch != ' ') && (ch != '\f')) {
         return i;
       }
     }
     return i;
   }

   /** 查找值的结束字符位置：换行、逗号、冒号、右中括号、右尖括号、右小括号、右大括号 */
   private static int findEndChar(String s, int i0, int i1) {
     // Returns i1 when no terminator occurs. Bare tokens such as numbers, null and @super end
     // here, so they cannot contain any of these characters, and a colon stops an unquoted map
     // key.
     int i = i0;
     for (; i < i1; i ++) {
       char ch = s.charAt(i);
       if ((ch == '\n') || (ch == ',') || (ch == ':') || (ch == ']') || (ch == '>') || (ch == ')') || (ch == '}')) {
         return i;
       }
     }
     return i;
   }

   /** 查找换行符位置 */
   private static int findLineEndChar(String s, int i0, int i1) {
     // Ends a '#' class-name marker; the writer follows every marker with a line break before the
     // first element or the closing bracket. Returns i1 if none is found.
     int i = i0;
     for (; i < i1; i ++) {
       if (s.charAt(i) == '\n') {
         return i;
       }
     }
     return i;
   }

   /** 跳过分隔符及空白字符：, \r \n \t 空格 \f */
   private static int skipSeparatorChar(String s, int i0, int i1) {
     // Called after every parsed value so that trailing commas and blanks are consumed; commas
     // count as whitespace here, so the reader does not require a comma between values.
     int i = i0;
     for (; i < i1; i ++) {
       char ch = s.charAt(i);
       if ((ch != ',') && (ch != '\r') && (ch != '\n') && (ch != '\t') && (ch != ' ') && (ch != '\f')) {
         return i;
       }
     }
     return i;
   }

   /** 查找字符串右引号位置 */
   private static int findStringQuoteChar(String s, int i0, int i1) {
     // i0 is the index just after the opening quote. A backslash skips the character after it, so
     // an escaped quote does not end the string, and a raw line break gives -1. Example: in ab\"c"
     // the match is the last quote.
     for (int i = i0; i < i1; i ++) {
       char ch = s.charAt(i);
       if ((ch == '\r') || (ch == '\n')) {
         return -1;
       } else if (ch == '\\') {  //转义符
         i ++;
       } else if (ch == '\"') {  //字符串右引号
         return i;
       }
     }
     return -1;  //未找到
   }

   /** 查找日期时间右美元号位置 */
   private static int findDateQuoteChar(String s, int i0, int i1) {
     // Dates have no escaping: the first '$' after i0 ends the value, and a line break before it
     // gives -1.
     for (int i = i0; i < i1; i ++) {
       char ch = s.charAt(i);
       if (ch == '$') {  //日期时间右美元号
         return i;
       } else if ((ch == '\r') || (ch == '\n')) {
         return -1;
       }
     }
     return -1;  //未找到
   }

   /**
    * 查找结束字符位置。跳过双引号字符串。在嵌套情况下可找到匹配正确的结束符，如： [["123","456"],["789","abc"]]
    * @param c0 开始字符，如'{'、'['、'('、'<'
    * @param c1 对应的结束字符，如'}'、']'、')'、'>'
    */
   private static int findQuoteEndChar(String s, int i0, int i1, char c0, char c1) {
     // Tracks whether the scan is inside a double-quoted string so that brackets there are
     // ignored; backslash escapes are only honoured inside quotes.
     int inQuote = 0;  //是否在双引号内
     int depth = 0;  //深度
     // i0 is just past the opening c0, so depth 0 is the outer level, and only c0 and c1 are
     // counted. Example for [["a"],["b"]] scanned from index 1: '[' raises depth to 1, ']' lowers
     // it to 0, '[' raises it to 1, ']' lowers it to 0, and the last ']' is met at depth 0 and
     // returned.
     for (int i = i0; i < i1; i ++) {
       char ch = s.charAt(i);
       if (inQuote != 0) {
         if (ch == '\\') {  //转义符
           i ++;
         } else if (ch == '\"') {  //字符串右引号
           inQuote = 0;
         }
       } else {
         if (ch == '\"') {  //字符串左引号
           inQuote = 1;
         } else if (ch == c0) {  //深度增1
           depth ++;
         } else if (ch == c1) {
           if (depth == 0) {  //深度为0说明找到结束字符
             return i;
           } else {  //深度减1
             depth --;
           }
         }
       }
     }
     return -1;  //未找到
   }

   /**
    * 序列化对象。
    */
   public static String serialize(Object obj) {
     if (sharedInstance == null) {
       sharedInstance = new DataSerialize2();
     }
     return sharedInstance.serializeObject(obj);  //委派对象执行
   }

   /**
    * 反序列化
    */
   public static Object unserialize(String s) throws IOException {
     if (sharedInstance == null) {
       sharedInstance = new DataSerialize2();
     }
     return sharedInstance.unserializeObject(s);  //委派对象执行
   }

   public String getDefaultMapClass() {
      return defaultMapClass;
   }

   public void setDefaultMapClass(String defaultMapClass) {
      // Null or empty restores the built-in default, so the field is never left empty; the other
      // three setters follow the same rule.
      this.defaultMapClass = (defaultMapClass == null || defaultMapClass.length() == 0)? DEFAULT_MAP_CLASS: defaultMapClass;
   }

   public String getDefaultListClass() {
      return defaultListClass;
   }

   public void setDefaultListClass(String defaultListClass) {
      this.defaultListClass = (defaultListClass == null || defaultListClass.length() == 0)? DEFAULT_LIST_CLASS: defaultListClass;
   }

   public String getDefaultSetClass() {
      return defaultSetClass;
   }

   public void setDefaultSetClass(String defaultSetClass) {
      this.defaultSetClass = (defaultSetClass == null || defaultSetClass.length() == 0)? DEFAULT_SET_CLASS: defaultSetClass;
   }

   public String getDefaultArrayElementClass() {
      return defaultArrayElementClass;
   }

   public void setDefaultArrayElementClass(String defaultArrayElementClass) {
      // When writing, this value is compared with Class.getComponentType().getName().
      this.defaultArrayElementClass = (defaultArrayElementClass == null || defaultArrayElementClass.length() == 0)? DEFAULT_ARRAY_ELEMENT_CLASS: defaultArrayElementClass;
   }

   public DataSerialize2() {
   }

   /**
    * 序列化对象。
    */
   public String serializeObject(Object obj) {
     StringBuffer sb = new StringBuffer();
     // Holds the chain of containers being written, outermost first. It starts empty, and each
     // container writer pushes itself on entry and removes itself on exit.
     LinkedList parentObjectList = new LinkedList();
     serializeObject(sb, parentObjectList, obj);
     return sb.toString();
   }

   /**
    * 序列化对象。
    */
   private void serializeObject(StringBuffer sb, LinkedList parentObjectList, Object obj) {
     // Tests run in this order and the first match wins, so an object accepted by more than one
     // test takes the earliest form. null is written only if no earlier test accepts it, and
     // anything unrecognised is written as its escaped string in quotes, which reads back as a
     // String.
     if (Type.isMap(obj)) {
       serializeMap(sb, parentObjectList, (Map) obj);  //关联数组类型对象
     } else if (Type.isList(obj)) {
       serializeList(sb, parentObjectList, (List) obj);  //线性列表类型对象
     } else if (Type.isSet(obj)) {
       serializeSet(sb, parentObjectList, (Set) obj);  //集合类型对象
     } else if (Type.isArray(obj)) {
       if (obj instanceof Object[]) {  //普通数组类型对象
         serializeArray(sb, parentObjectList, (Object[]) obj, false);
       } else {  //基本数据类型数组类型对象
         // Primitive arrays are boxed into an object array first and flagged so the writer emits a
         // one-letter element code.
         serializeArray(sb, parentObjectList, Type.toObjectArray(obj), true);
       }
     } else if (Type.isNumber(obj)) {
       sb.append(Type.objectToString(obj));
     } else if (Type.isDate(obj)) {
       sb.append("$");
       // Dates are written to the second between '$' signs, so milliseconds are not kept.
       sb.append(DateTime.getDateTime("yyyy-MM-dd HH:mm:ss", ((Date) obj)));
       sb.append("$");
     } else if (Type.isBoolean(obj)) {
       // Booleans become the single letters T and F, which the reader recognises by their first
       // character.
       sb.append(Type.getBoolean(obj, false)? "T": "F");
     } else if (obj == null) {
       sb.append("null");
     } else {
       sb.append("\"");
       sb.append(escape(Type.objectToString(obj)));
       sb.append("\"");
     }
   }

   /**
    * 序列化Map对象
    */
   private void serializeMap(StringBuffer sb, LinkedList parentObjectList, Map map) {
     // Pushing before the entries are written lets an entry value equal to this map or to an
     // enclosing container be written as a back reference. The tab count is taken after the push,
     // so entries sit one level deeper than the braces.
     parentObjectList.add(map);  //父级对象入栈
     String tabs = getTabs(parentObjectList.size());
     sb.append("{");
     //优化：# 表示className开始标记。当className与默认MapClass一样是省略
     if (!map.getClass().getName().equals(defaultMapClass)) {
       sb.append(" #");
       sb.append(map.getClass().getName());  //类型名称
     }
     boolean first = true;
     Iterator e = map.entrySet().iterator();
     while (e.hasNext()) {
       if (!first) {
         sb.append(",");
       }
       sb.append("\n");
       sb.append(tabs);
       first = false;
       Map.Entry obj = (Map.Entry) e.next();
       // Keys are always written as quoted strings whatever their type, so they read back as
       // String.
       String st = escape(Type.objectToString(obj.getKey()));
       sb.append("\"");
       sb.append(st);
       sb.append("\": ");
       Object val = obj.getValue();
       if (parentObjectList.contains(val)) {  //父级对象
         // Distance from the current container to the referenced one: with stack [outer, inner]
         // and a value equal to outer, this is 2 - 0 - 1 = 1. The reader counts @super repetitions
         // and takes the entry that many places from the end of its own stack.
         sb.append(Strings.join("@super", parentObjectList.size() - parentObjectList.indexOf(val) - 1));  //间隔数
         sb.append("@super");
       } else {
         serializeObject(sb, parentObjectList, val);  //递归调用
       }
     }
     // The closing brace goes on its own line, indented by the depth after popping, which is the
     // level of the line that opened the map.
     sb.append("\n");
     parentObjectList.remove(map);  //父级对象出栈
     sb.append(getTabs(parentObjectList.size()));
     sb.append("}");
   }

   /**
    * 序列化List对象
    */
   private void serializeList(StringBuffer sb, LinkedList parentObjectList, List list) {
     // Same layout as serializeMap, using parentheses and no keys; the class marker is compared
     // with defaultListClass.
     parentObjectList.add(list);  //父级对象入栈
     String tabs = getTabs(parentObjectList.size());
     sb.append("(");
     //优化：# 表示className开始标记。当className与默认ListClass一样是省略
     if (!list.getClass().getName().equals(defaultListClass)) {
       sb.append(" #");
       sb.append(list.getClass().getName());  //类型名称
     }
     boolean first = true;
     Iterator e = list.iterator();
     while (e.hasNext()) {
       if (!first) {
         sb.append(",");
       }
       sb.append("\n");
       sb.append(tabs);
       first = false;
       Object obj = e.next();
       if (parentObjectList.contains(obj)) {  //父级对象
         sb.append(Strings.join("@super", parentObjectList.size() - parentObjectList.indexOf(obj) - 1));  //间隔数
         sb.append("@super");
       } else {
         serializeObject(sb, parentObjectList, obj);  //递归调用
       }
     }
     sb.append("\n");
     parentObjectList.remove(list);  //父级对象出栈
     sb.append(getTabs(parentObjectList.size()));
     sb.append(")");
   }

   /**
    * 序列化Set对象
    */
   private void serializeSet(StringBuffer sb, LinkedList parentObjectList, Set set) {
     parentObjectList.add(set);  //父级对象入栈
     String tabs = getTabs(parentObjectList.size());
     // Sets use angle brackets, which the reader treats as the Set delimiter.
     sb.append("<");
     //优化：# 表示className开始标记。当className与默认SetClass一样是省略
     if (!set.getClass().getName().equals(defaultSetClass)) {
       sb.append(" #");
       sb.append(set.getClass().getName());  //类型名称
     }
     boolean first = true;
     Iterator e = set.iterator();
     while (e.hasNext()) {
       if (!first) {
         sb.append(",");
       }
       sb.append("\n");
       sb.append(tabs);
       first = false;
       Object obj = e.next();
       if (parentObjectList.contains(obj)) {  //父级对象
         sb.append(Strings.join("@super", parentObjectList.size() - parentObjectList.indexOf(obj) - 1));  //间隔数
         sb.append("@super");
       } else {
         serializeObject(sb, parentObjectList, obj);  //递归调用
       }
     }
     sb.append("\n");
     parentObjectList.remove(set);  //父级对象出栈
     sb.append(getTabs(parentObjectList.size()));
     sb.append(">");
   }

   /**
    * 序列化数组对象
    */
   private void serializeArray(StringBuffer sb, LinkedList parentObjectList, Object[] array, boolean isArrayOfPrimitiveClass) {
     parentObjectList.add(array);  //父级对象入栈
     String tabs = getTabs(parentObjectList.size());
     sb.append("[");
     //优化：# 表示className开始标记。当className与默认数组元素类型一样是省略
     String arrayElementClass = array.getClass().getComponentType().getName();
     if (!arrayElementClass.equals(defaultArrayElementClass)) {
       if (!isArrayOfPrimitiveClass) {  //普通数组
         String arrayClass = "";
         // Nested array component names start with one '[' per dimension; String[][] has the
         // component type name [Ljava.lang.String;. One ']' is appended per leading '[', so that
         // name becomes [Ljava.lang.String;], and the reader counts and strips these before
         // calling Class.forName.
         for (int i = 0; i < arrayElementClass.length(); i ++) {
           char ch = arrayElementClass.charAt(i);
           if (ch == '[') {
             arrayClass = arrayClass + "]";
           } else {
             break;
           }
         }
         arrayElementClass = (arrayClass.length() <= 0)? arrayElementClass: arrayElementClass + arrayClass;
       } else {  //基本数据类型数组
         // Boxed component names map to single letters that unserializeArray turns back into
         // primitive arrays; L stands for long here. A name not in this list is written unchanged.
         if (arrayElementClass.equals("java.lang.Byte")) {
           arrayElementClass = "B";
         } else if (arrayElementClass.equals("java.lang.Character")) {
           arrayElementClass = "C";
         } else if (arrayElementClass.equals("java.lang.Short")) {
           arrayElementClass = "S";
         } else if (arrayElementClass.equals("java.lang.Integer")) {
           arrayElementClass = "I";
         } else if (arrayElementClass.equals("java.lang.Long")) {
           arrayElementClass = "L";
         } else if (arrayElementClass.equals("java.lang.Float")) {
           arrayElementClass = "F";
         } else if (arrayElementClass.equals("java.lang.Double")) {
           arrayElementClass = "D";
         }
       }
       sb.append(" #");
       sb.append(arrayElementClass);  //数组元素类型名称
     }
     boolean first = true;
     // Elements are written one per line; elements of a primitive array are already boxed at this
     // point.
     for (int i = 0; i < array.length; i ++) {
       if (!first) {
         sb.append(",");
       }
       sb.append("\n");
       sb.append(tabs);
       first = false;

       Object obj = array[i];
       if (parentObjectList.contains(obj)) {  //父级对象
         sb.append(Strings.join("@super", parentObjectList.size() - parentObjectList.indexOf(obj) - 1));  //间隔数
         sb.append("@super");
       } else {
         serializeObject(sb, parentObjectList, obj);  //递归调用
       }
     }
     sb.append("\n");
     parentObjectList.remove(array);  //父级对象出栈
     sb.append(getTabs(parentObjectList.size()));
     sb.append("]");
   }

   /**
    * 反序列化
    */
   public Object unserializeObject(String s) throws IOException {
     // One-element array used as an out parameter: every reader stores its value in slot 0 and
     // returns the next index.
     Object[] objs = new Object[1];
     unserializeObject(s, 0, s.length(), new LinkedList(), objs);
     return objs[0];
   }

   /**
    * 反序列化
    */
   private int unserializeObject(String s, int i0, int i1, LinkedList parentObjectList, Object[] objs) throws IOException {
     // The range must contain a value. A blank range makes charAt read at i1, which at the top
     // level, where i1 equals the length, throws StringIndexOutOfBoundsException rather than
     // IOException.
     i0 = skipHeadSpaceChar(s, i0, i1);
     char ch = s.charAt(i0);
     if (ch == '{') {  //Map对象
       i0 ++;
       // The matching closer is found first and the reader gets ic + 1 as its bound, so the closer
       // stays inside the range and ends the reader's loop; text after it is left to the caller.
       int ic = findQuoteEndChar(s, i0, i1, '{', '}');
       if (ic == -1) {
         throw new IOException("未知结束，缺少 '}'");
       }
       return unserializeMap(s, i0, ic + 1, parentObjectList, objs);
     } else if (ch == '(') {  //List对象
       i0 ++;
       int ic = findQuoteEndChar(s, i0, i1, '(', ')');
       if (ic == -1) {
         throw new IOException("未知结束，缺少 ')'");
       }
       return unserializeList(s, i0, ic + 1, parentObjectList, objs);
     } else if (ch == '<') {  //Set对象
       i0 ++;
       int ic = findQuoteEndChar(s, i0, i1, '<', '>');
       if (ic == -1) {
         throw new IOException("未知结束，缺少 '>'");
       }
       return unserializeSet(s, i0, ic + 1, parentObjectList, objs);
     } else if (ch == '[') {  //数组对象
       i0 ++;
       int ic = findQuoteEndChar(s, i0, i1, '[', ']');
       if (ic == -1) {
         throw new IOException("未知结束，缺少 ']'");
       }
       return unserializeArray(s, i0, ic + 1, parentObjectList, objs);
     } else if (ch == '@') {  //@super
       int ic = findEndChar(s, i0, i1);
       String str = s.substring(i0, ic).trim();
       if (!str.matches("(@super)+")) {
         throw new IOException("无效字符串：" + str);
       }
       // Each @super is six characters, so depth is the repetition count: @super@super gives 12 /
       // 6 = 2, and with stack [outer, inner] that selects get(2 - 2), the outer container. Depth
       // 1 refers to the container whose elements are being read, because readers push their
       // container before parsing its children.
       int depth = str.length() / "@super".length();  //引用深度
       if (depth > parentObjectList.size()) {
         throw new IOException("无效父级对象：父级对象级数:" + parentObjectList.size() + ",引用级数:" + depth);
       }
       i0 = skipSeparatorChar(s, ic, i1);  //跳过分隔符
       objs[0] = parentObjectList.get(parentObjectList.size() - depth);  //返回父级对象
       return i0;
     } else if (ch == '\"') {  //字符串
       i0 ++;
       int ic = findStringQuoteChar(s, i0, i1);
       if (ic == -1) {
         // The message shows at most 20 characters, starting at the opening quote.
         throw new IOException("字符串缺少右引号：" + ((i0 + 20 > s.length())? s.substring(i0 - 1): s.substring(i0 - 1, i0 + 20) + "..."));
       }
       String str = unescape(s.substring(i0, ic));  //反转义
       i0 = skipSeparatorChar(s, ic + 1, i1);  //跳过分隔符
       objs[0] = str;
       return i0;
     } else if (ch == '$') {  //日期时间$yyyy-MM-dd HH:mm:ss$
       i0 ++;
       int ic = findDateQuoteChar(s, i0, i1);
       if (ic == -1) {
         throw new IOException("日期时间缺少右引号：" + ((i0 + 20 > s.length())? s.substring(i0 - 1): s.substring(i0 - 1, i0 + 20) + "..."));
       }
       String str = s.substring(i0, ic);
       i0 = skipSeparatorChar(s, ic + 1, i1);  //跳过分隔符
       // The text between the dollar signs is passed to Type.getDateTime with null as the second
       // argument.
       objs[0] = Type.getDateTime(str, null);
       return i0;
     } else if (ch == 'T') {  //Boolean
       // Only the letter itself is consumed before the separators are skipped.
       i0 = skipSeparatorChar(s, i0 + 1, i1);  //跳过分隔符
       objs[0] = new Boolean(true);
       return i0;
     } else if (ch == 'F') {  //Boolean
       i0 = skipSeparatorChar(s, i0 + 1, i1);  //跳过分隔符
       objs[0] = new Boolean(false);
       return i0;
     } else {  //最后按数字、null等特殊字符串处理（不需要转义）
       // An unquoted token runs to the next terminator found by findEndChar and is trimmed, which
       // also drops a carriage return before a line feed.
       int ic = findEndChar(s, i0, i1);
       String str = s.substring(i0, ic).trim();
       if (str.length() == 0) {
         throw new IOException("无效字符串：" + ch);
       } else if ("null".equals(str)) {
         objs[0] = null;
       } else if (str.matches("[-+]?\\d+")) {  //整数
         if (str.length() < 10) {
           objs[0] = new Integer(str);
         } else {
           objs[0] = new Long(str);
         }
       } else {  //Double
         try {
           // Any other token is tried as a Double, and a parse failure is reported as an
           // IOException carrying the token.
           objs[0] = new Double(str);
         } catch (Exception e) {
           throw new IOException("无效字符串：" + str);
         }
       }
       i0 = skipSeparatorChar(s, ic, i1);  //跳过分隔符
       return i0;
     }
   }

   /**
    * 反序列化Map
    */
   private int unserializeMap(String s, int i0, int i1, LinkedList parentObjectList, Object[] objs) throws IOException {
     String className = "";
     i0 = skipHeadSpaceChar(s, i0, i1);
     char ch = s.charAt(i0);
     // An optional '#' marker runs to the end of its line and names the Map class; if it is absent
     // or blank, defaultMapClass is used.
     if (ch == '#') {
       int ic = findLineEndChar(s, i0, i1);
       className = s.substring(i0 + 1, ic).trim();
       i0 = skipHeadSpaceChar(s, ic + 1, i1);
     }
     if (className.length() == 0) {
       className = defaultMapClass;
     }
     Map obj;
     // The three known names are built directly. Any other name is loaded through the thread's
     // context class loader and must be a Map with an accessible no-argument constructor; any
     // exception on that path falls back to a plain HashMap without being reported.
     try {
       if (className.equals("java.util.HashMap")) {
         obj = new HashMap();
       } else if (className.equals("java.util.LinkedHashMap")) {
         obj = new LinkedHashMap();
       } else if (className.equals("cat.util.Mapping")) {
         obj = new Mapping();
       } else {
         obj = (Map) Thread.currentThread().getContextClassLoader().loadClass(className).asSubclass(Map.class).newInstance();
       }
     } catch (Exception ex) {
       obj = new HashMap();
     }
     // Pushed before the entries are read so that @super inside them can refer to this map, and
     // removed after the closing brace.
     parentObjectList.addLast(obj);
     while (true) {
       i0 = skipHeadSpaceChar(s, i0, i1);
       ch = s.charAt(i0);
       // The closing brace ends the map; separators after it are consumed here so the caller
       // resumes at the next value.
       if (ch == '}') {
         i0 = skipSeparatorChar(s, i0 + 1, i1);  //跳过分隔符
         break;
       }
       Object[] keyobjs = new Object[1];
       // Keys go through the full value parser, so a quoted key yields a String and a bare number
       // yields a number; findEndChar stops a bare key at the colon.
       i0 = unserializeObject(s, i0, i1, parentObjectList, keyobjs);
       i0 = skipHeadSpaceChar(s, i0, i1);
       ch = s.charAt(i0);
       Object val;
       if (ch != ':') {
         // The message quotes up to 20 characters starting at the unexpected character, clipped to
         // the end of the range.
         throw new IOException("无效字符：'" + ch + "' in " + ((i0 + 20 > i1)? s.substring(i0, i1): s.substring(i0, i0 + 20) + "..."));
       }
       Object[] valobjs = new Object[1];
       i0 = unserializeObject(s, i0 + 1, i1, parentObjectList, valobjs);
       i0 = skipSeparatorChar(s, i0, i1);  //跳过分隔符
       val = valobjs[0];
       // put follows the map's own key rules, so a repeated key keeps its last value.
       obj.put(keyobjs[0], val);
     }
     parentObjectList.removeLast();
     objs[0] = obj;
     return i0;
   }

   /**
    * 反序列化List
    */
   private int unserializeList(String s, int i0, int i1, LinkedList parentObjectList, Object[] objs) throws IOException {
     String className = "";
     i0 = skipHeadSpaceChar(s, i0, i1);
     char ch = s.charAt(i0);
     if (ch == '#') {
       int ic = findLineEndChar(s, i0, i1);
       className = s.substring(i0 + 1, ic).trim();
       i0 = skipHeadSpaceChar(s, ic + 1, i1);
     }
     if (className.length() == 0) {
       className = defaultListClass;
     }
     List obj;
     try {
       // Same construction rule as for maps: ArrayList and LinkedList are built directly, other
       // names go through the context class loader, and any failure gives an ArrayList.
       if (className.equals("java.util.ArrayList")) {
         obj = new ArrayList();
       } else if (className.equals("java.util.LinkedList")) {
         obj = new LinkedList();
       } else {
         obj = (List) Thread.currentThread().getContextClassLoader().loadClass(className).asSubclass(List.class).newInstance();
       }
     } catch (Exception ex) {
       obj = new ArrayList();
     }
     parentObjectList.addLast(obj);
     while (true) {
       i0 = skipHeadSpaceChar(s, i0, i1);
       ch = s.charAt(i0);
       if (ch == ')') {
         i0 = skipSeparatorChar(s, i0 + 1, i1);  //跳过分隔符
         break;
       }
       Object[] objs2 = new Object[1];
       i0 = unserializeObject(s, i0, i1, parentObjectList, objs2);
       i0 = skipSeparatorChar(s, i0, i1);  //跳过分隔符
       obj.add(objs2[0]);
     }
     parentObjectList.removeLast();
     objs[0] = obj;
     return i0;
   }

   /**
    * 反序列化Set
    */
   private int unserializeSet(String s, int i0, int i1, LinkedList parentObjectList, Object[] objs) throws IOException {
     String className = "";
     i0 = skipHeadSpaceChar(s, i0, i1);
     char ch = s.charAt(i0);
     if (ch == '#') {
       int ic = findLineEndChar(s, i0, i1);
       className = s.substring(i0 + 1, ic).trim();
       i0 = skipHeadSpaceChar(s, ic + 1, i1);
     }
     if (className.length() == 0) {
       className = defaultSetClass;
     }
     Set obj;
     try {
       // HashSet, LinkedHashSet and LinkedSet are built directly, other names are loaded as Set
       // subclasses, and any failure gives a HashSet. Duplicate elements collapse according to the
       // set's own rules.
       if (className.equals("java.util.HashSet")) {
         obj = new HashSet();
       } else if (className.equals("java.util.LinkedHashSet")) {
         obj = new LinkedHashSet();
       } else if (className.equals("cat.util.LinkedSet")) {
         obj = new LinkedSet();
       } else {
         obj = (Set) Thread.currentThread().getContextClassLoader().loadClass(className).asSubclass(Set.class).newInstance();
       }
     } catch (Exception ex) {
       obj = new HashSet();
     }
     parentObjectList.addLast(obj);
     while (true) {
       i0 = skipHeadSpaceChar(s, i0, i1);
       ch = s.charAt(i0);
       if (ch == '>') {
         i0 = skipSeparatorChar(s, i0 + 1, i1);  //跳过分隔符
         break;
       }
       Object[] objs2 = new Object[1];
       i0 = unserializeObject(s, i0, i1, parentObjectList, objs2);
       i0 = skipSeparatorChar(s, i0, i1);  //跳过分隔符
       obj.add(objs2[0]);
     }
     parentObjectList.removeLast();
     objs[0] = obj;
     return i0;
   }

   /**
    * 反序列化数组
    */
   private int unserializeArray(String s, int i0, int i1, LinkedList parentObjectList, Object[] objs) throws IOException {
     i0 = skipHeadSpaceChar(s, i0, i1);
     char ch = s.charAt(i0);

     Class arrayElementClass;  //返回对象数组类型
     // Object's Class is resolved once and cached in a static field; it stays the element class
     // unless the marker names another.
     if (objectClass == null) {  //缓存Object类
       try {
         objectClass = Class.forName("java.lang.Object");
       } catch (ClassNotFoundException e) {
         throw new NoClassDefFoundError(e.getMessage());
       }
     }
     arrayElementClass = objectClass;

     String arrayElementClassName = "";  //ClassName
     if (ch == '#') {  //开始标记
       int ic = findLineEndChar(s, i0, i1);
       arrayElementClassName = s.substring(i0 + 1, ic).trim();
       i0 = skipHeadSpaceChar(s, ic + 1, i1);
     }
     if (arrayElementClassName.length() == 0) {
       arrayElementClassName = defaultArrayElementClass;
     }
     int arrayType = 0;
     try {
       // One-letter codes choose a primitive result. Elements are first gathered into an Object
       // array and then converted by the matching Type.toXxxArray with zero as the default, and
       // arrayElementClass stays Object for these codes.
       if (arrayElementClassName.equals("B")) {  //基本数据类型数组
         arrayType = 1;
       } else if (arrayElementClassName.equals("C")) {
         arrayType = 2;
       } else if (arrayElementClassName.equals("S")) {
         arrayType = 3;
       } else if (arrayElementClassName.equals("I")) {
         arrayType = 4;
       } else if (arrayElementClassName.equals("L")) {
         arrayType = 5;
       } else if (arrayElementClassName.equals("F")) {
         arrayType = 6;
       } else if (arrayElementClassName.equals("D")) {
         arrayType = 7;
       } else if (arrayElementClassName.equals("java.lang.Object")) {  //普通数组类型
         if (objectClass == null) {  //缓存Object类
           try {
             objectClass = Class.forName("java.lang.Object");
           } catch (ClassNotFoundException e) {
             throw new NoClassDefFoundError(e.getMessage());
           }
         }
         arrayElementClass = objectClass;
       } else if (arrayElementClassName.equals("java.lang.String")) {  //普通数组类型
         if (stringClass == null) {  //缓存String类
           try {
             stringClass = Class.forName("java.lang.String");
           } catch (ClassNotFoundException e) {
             throw new NoClassDefFoundError(e.getMessage());
           }
         }
         arrayElementClass = stringClass;
       } else {  //ClassName
         // Trailing ']' characters written for nested arrays are counted and removed. What
         // remains, such as [Ljava.lang.String;, is a JVM array name that Class.forName resolves
         // to the array class used as the element type.
         int depth = 0;  //数组深度
         for (int i = arrayElementClassName.length() - 1; i >= 0; i --) {
           if (arrayElementClassName.charAt(i) == ']') {
             depth ++;
           } else {
             break;
           }
         }
         if (depth > 0) {
           arrayElementClassName = arrayElementClassName.substring(0, arrayElementClassName.length() - depth);
         }
         // Loads the class without initialising it, through the context class loader;
         // ClassNotFoundException and any other Exception are caught below, and the element type
         // falls back to Object.
         arrayElementClass = Class.forName(arrayElementClassName, false, Thread.currentThread().getContextClassLoader());  //指定ClassName
       }
     } catch (Exception ex) {
       if (objectClass == null) {  //缓存Object类
         try {
           objectClass = Class.forName("java.lang.Object");
         } catch (ClassNotFoundException e) {
           throw new NoClassDefFoundError(e.getMessage());
         }
       }
       arrayElementClass = objectClass;
     }
     // Elements are gathered into a list first because the count is only known once the closing
     // bracket is reached.
     List list = new LinkedList();
     parentObjectList.addLast(list);
     while (true) {
       i0 = skipHeadSpaceChar(s, i0, i1);
       ch = s.charAt(i0);
       if (ch == ']') {
         i0 = skipSeparatorChar(s, i0 + 1, i1);  //跳过分隔符
         break;
       }
       Object[] objs2 = new Object[1];
       i0 = unserializeObject(s, i0, i1, parentObjectList, objs2);
       i0 = skipSeparatorChar(s, i0, i1);  //跳过分隔符
       list.add(objs2[0]);
     }
     parentObjectList.removeLast();

     // The array is allocated with the resolved element class, which is Object for the one-letter
     // codes. Type.toElementType converts the collected values to that class before
     // System.arraycopy fills the array.
     if (arrayElementClassName.equals("java.lang.Object")) {
       objs[0] = new Object[list.size()];
     } else if (arrayElementClassName.equals("java.lang.String")) {
       objs[0] = new String[list.size()];
     } else {
       objs[0] = Array.newInstance(arrayElementClass, list.size());
     }
     System.arraycopy(Type.toElementType(list.toArray(), arrayElementClass), 0, objs[0], 0, list.size());

     if (arrayType > 0) {
       if (arrayType == 1) {
         objs[0] = Type.toByteArray((Object[]) objs[0], (byte) 0);
       } else if (arrayType == 2) {
         objs[0] = Type.toCharArray((Object[]) objs[0], '\0');
       } else if (arrayType == 3) {
         objs[0] = Type.toShortArray((Object[]) objs[0], (short) 0);
       } else if (arrayType == 4) {
         objs[0] = Type.toIntArray((Object[]) objs[0], 0);
       } else if (arrayType == 5) {
         objs[0] = Type.toLongArray((Object[]) objs[0], 0L);
       } else if (arrayType == 6) {
         objs[0] = Type.toFloatArray((Object[]) objs[0], 0.0F);
       } else if (arrayType == 7) {
         objs[0] = Type.toDoubleArray((Object[]) objs[0], 0.0);
       }
     }
     return i0;
   }
}
