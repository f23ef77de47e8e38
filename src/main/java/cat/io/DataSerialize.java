package cat.io;

import cat.types.Type;
import cat.util.DateTime;
import cat.util.HandyList;
import cat.util.LinkedSet;
import cat.util.Mapping;
import cat.util.StringList;
import cat.util.StringTranslator;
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
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 数据串行化支持（采用深度优先）。
 * <p>
 * 默认采用单例模式，及使用<code>serialize()</code>和<code>
 * unserialize()</code>方法支持多线程串行化和反串行化。
 * </p>
 */
public class DataSerialize {
    // {Map{},List(),Set<>,Array[]}
    // "String",$Date$,T,F
    static Class objectClass, stringClass;

    static final String escapeRegex = "(\")|(\\&)|(\\{)|(\\})|(\\()|(\\))|(\\<)|(\\>)|(\\[)|(\\])|(\r)|(\n)";

    static final String unescapeRegex = "(\\&#34;)|(\\&#38;)|(\\&#123;)|(\\&#125;)|(\\&#40;)|(\\&#41;)|(\\&#60;)|(\\&#62;)|(\\&#91;)|(\\&#93;)|(\\&#13;)|(\\&#10;)";

    static Properties escapeMap = new Properties();

    static Properties unescapeMap = new Properties();

    static {
        char[] c = { '\"', '&', '{', '}', '(', ')', '<', '>', '[', ']', '\r', '\n' };
        for (int i = 0; i < c.length; i++) {
            String key = String.valueOf(c[i]);
            String value = Strings.escapeChar(c[i]);
            escapeMap.put(key, value);
            unescapeMap.put(value, key);
        }
    }

    static final Pattern escapePTN = Pattern.compile(escapeRegex);

    static final StringTranslator escapeST = new StringTranslator() {
        public String translate(Matcher m) {
            String s = m.group();
            String value = escapeMap.getProperty(s);
            return value != null ? value : s;
        }
    };

    static final StringTranslator escapeST2 = new StringTranslator() {
        public String translate(Matcher m) {
            return escapeMap.getProperty(m.group());
        }
    };

    static final Pattern unescapePTN = Pattern.compile(unescapeRegex);

    static final StringTranslator unescapeST = new StringTranslator() {
        public String translate(Matcher m) {
            String s = m.group();
            String value = unescapeMap.getProperty(s);
            return value != null ? value : s;
        }
    };

    static final StringTranslator unescapeST2 = new StringTranslator() {
        public String translate(Matcher m) {
            return unescapeMap.getProperty(m.group());
        }
    };

    public static String escape(String s) {
        return Strings.replaceAll(s, escapePTN, escapeST2);
    }

    public static String unescape(String s) {
        return Strings.replaceAll(s, unescapePTN, unescapeST2);
    }

    // 返回指定个数的格式控制符（制表符）。---------------------------------------------------------------------
    private static String getTabs(int tabCount) {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < tabCount; i++) {
            buffer.append('\u0009');
        }
        return buffer.toString();
    }

    // 跳过头部的格式控制符（空格、制表符、回车、换行、换页）。-----------------------------------------------
    private static int skipHeadSpaceChar(String s, int offset, int limit) {
        int i = offset;
        char c;
        while (i < limit) {
            c = s.charAt(i);
            if ((c == '\r') || (c == '\n') || (c == '\t') || (c == ' ') || (c == '\f')) {
                i++;
            } else {
                break;
            }
        }
        return i;
    }

    // 查找数据结束符。-----------------------------------------------------------------------------------
    private static int findEndChar(String s, int offset, int limit) {
        int i = offset;
        char c;
        while (i < limit) {
            c = s.charAt(i);
            if ((c == '\n') || (c == ',') || (c == ':') || (c == ']') || (c == '>') || (c == ')') || (c == '}')) {
                break;
            } else {
                i++;
            }
        }
        return i;
    }

    // 查找行结束符。-------------------------------------------------------------------------------------
    private static int findLineEndChar(String s, int offset, int limit) {
        int i = offset;
        char c;
        while (i < limit) {
            c = s.charAt(i);
            if (c == '\n') {
                break;
            } else {
                i++;
            }
        }
        return i;
    }

    // 跳过分隔符（逗号及空白字符）。--------------------------------------------------------------------
    private static int skipSeparatorChar(String s, int offset, int limit) {
        int i = offset;
        char c;
        while (i < limit) {
            c = s.charAt(i);
            if ((c == ',') || (c == '\r') || (c == '\n') || (c == '\t') || (c == ' ') || (c == '\f')) {
                i++;
            } else {
                break;
            }
        }
        return i;
    }

    // 查找引号。----------------------------------------------------------------------------------------
    private static int findStringQuoteChar(String s, int offset, int limit) {
        int i = offset;
        char c;
        while (i < limit) {
            c = s.charAt(i);
            if (c == '\"') {
                return i;
            } else {
                if ((c == '\r') || (c == '\n')) {
                    return -1;
                }
                i++;
            }
        }
        return -1;
    }

    // 查找日期结束符。-----------------------------------------------------------------------------------
    private static int findDateQuoteChar(String s, int offset, int limit) {
        int i = offset;
        char c;
        while (i < limit) {
            c = s.charAt(i);
            if (c == '$') {
                return i;
            } else {
                if ((c == '\r') || (c == '\n')) {
                    return -1;
                }
                i++;
            }
        }
        return -1;
    }

    // 查找配对的结束括号。-------------------------------------------------------------------------------
    private static int findQuoteEndChar(String s, int offset, int limit, char quoteStart, char quoteEnd) {
        int i = offset;
        char c;
        int n = 0;
        while (i < limit) {
            c = s.charAt(i);
            if (c == quoteStart) {
                n++;
            } else {
                if (c == quoteEnd) {
                    if (n == 0) {
                        return i;
                    } else {
                        n--;
                    }
                }
            }
            i++;
        }
        return -1;
    }

    static DataSerialize sharedInstance = null;

    public static String serialize(Object object) {
        if (sharedInstance == null) {
            sharedInstance = new DataSerialize();
        }
        return sharedInstance.serializeObject(object);
    }

    public static Object unserialize(String data) throws IOException {
        if (sharedInstance == null) {
            sharedInstance = new DataSerialize();
        }
        return sharedInstance.unserializeObject(data);
    }

    // 默认HashMap类。
    String defaultMapClass = "java.util.HashMap";

    // 默认ArrayList类。
    String defaultListClass = "java.util.ArrayList";

    // 默认HashSet类。
    String defaultSetClass = "java.util.HashSet";

    // 默认的数组元素类型。
    String defaultArrayElementClass = "java.lang.Object";

    public String getDefaultMapClass() {
        return defaultMapClass;
    }

    public void setDefaultMapClass(String className) {
        defaultMapClass = (className == null || className.length() == 0) ? "java.util.HashMap" : className;
    }

    public String getDefaultListClass() {
        return defaultListClass;
    }

    public void setDefaultListClass(String className) {
        defaultListClass = (className == null || className.length() == 0) ? "java.util.ArrayList" : className;
    }

    public String getDefaultSetClass() {
        return defaultSetClass;
    }

    public void setDefaultSetClass(String className) {
        defaultSetClass = (className == null || className.length() == 0) ? "java.util.HashSet" : className;
    }

    public String getDefaultArrayElementClass() {
        return defaultArrayElementClass;
    }

    public void setDefaultArrayElementClass(String className) {
        defaultArrayElementClass = (className == null || className.length() == 0) ? "java.lang.Object" : className;
    }

    public String serializeObject(Object object) {
        StringBuffer buf = new StringBuffer();
        serializeObject(buf, new LinkedList(), object);
        return buf.toString();
    }

    private void serializeObject(StringBuffer buf, LinkedList stack, Object object) {
        if (Type.isMap(object)) {
            serializeMap(buf, stack, (Map) object);
        } else if (Type.isList(object)) {
            serializeList(buf, stack, (List) object);
        } else if (Type.isSet(object)) {
            serializeSet(buf, stack, (Set) object);
        } else if (Type.isArray(object)) {
            if (object instanceof Object[]) {
                serializeArray(buf, stack, (Object[]) object, false);
            } else {
                serializeArray(buf, stack, Type.toObjectArray(object), true);
            }
        } else if (Type.isNumber(object)) {
            buf.append(Type.objectToString(object));
        } else if (Type.isDate(object)) {
            buf.append('$');
            buf.append(DateTime.getDateTime("yyyy-MM-dd HH:mm:ss", (Date) object));
            buf.append('$');
        } else if (Type.isBoolean(object)) {
            buf.append((Type.getBoolean(object, false)) ? 'T' : 'F');
        } else if (object == null) {
            buf.append("null");
        } else {
            buf.append('\"');
            buf.append(escape(Type.objectToString(object)));
            buf.append('\"');
        }
    }

    // { #映射类型, "键": 值, "键": 值 }
    @SuppressWarnings("unchecked")
    private void serializeMap(StringBuffer buf, LinkedList stack, Map map) {
        // 添加父级引用。
        stack.add(map);
        // 记录格式控制信息。
        String tabs = getTabs(stack.size());
        buf.append("{");
        // 判断映射类型。
        if (!(map.getClass().getName().equals(defaultMapClass))) {
            buf.append(" #");
            buf.append(map.getClass().getName());
        }
        Iterator it = map.entrySet().iterator();
        boolean first = true;
        while (it.hasNext()) {
            if (first == false) {
                buf.append(",");
            }
            buf.append("\n");
            buf.append(tabs);
            first = false;
            Map.Entry entry = (Map.Entry) it.next();
            // 保存键
            String key = escape(Type.objectToString(entry.getKey()));
            buf.append("\"");
            buf.append(key);
            buf.append("\": ");
            Object value = entry.getValue();
            if (stack.contains(value)) {
                buf.append(Strings.join("@super", stack.size() - stack.indexOf(value) - 1));
                buf.append("@super");
            } else {
                // 保存值。
                serializeObject(buf, stack, value);
            }
        }
        buf.append("\n");
        // 移去父级引用。
        stack.remove(map);
        // 记录格式控制信息。
        buf.append(getTabs(stack.size()));
        buf.append("}");
    }

    // ( #列表类型, 值, 值 )
    private void serializeList(StringBuffer buf, LinkedList stack, List list) {
        // 添加父级引用。
        stack.add(list);
        // 记录格式控制信息。
        String tabs = getTabs(stack.size());
        buf.append("(");
        // 判断集合类型。
        if (!(list.getClass().getName().equals(defaultListClass))) {
            buf.append(" #");
            buf.append(list.getClass().getName());
        }
        Iterator it = list.iterator();
        boolean first = true;
        while (it.hasNext()) {
            if (first == false) {
                buf.append(",");
            }
            buf.append("\n");
            buf.append(tabs);
            first = false;
            Object value = it.next();
            if (stack.contains(value)) {
                buf.append(Strings.join("@super", stack.size() - stack.indexOf(value) - 1));
                buf.append("@super");
            } else {
                // 保存值。
                serializeObject(buf, stack, value);
            }
        }
        buf.append("\n");
        // 移去父级引用。
        stack.remove(list);
        // 记录格式控制信息。
        buf.append(getTabs(stack.size()));
        buf.append(")");
    }

    // < #集合类型, 值, 值 >
    private void serializeSet(StringBuffer buf, LinkedList stack, Set set) {
        // 添加父级引用。
        stack.add(set);
        // 记录格式控制信息。
        String tabs = getTabs(stack.size());
        buf.append("<");
        // 判断集合类型。
        if (!(set.getClass().getName().equals(defaultSetClass))) {
            buf.append(" #");
            buf.append(set.getClass().getName());
        }
        Iterator it = set.iterator();
        boolean first = true;
        while (it.hasNext()) {
            if (first == false) {
                buf.append(",");
            }
            buf.append("\n");
            buf.append(tabs);
            first = false;
            Object value = it.next();
            if (stack.contains(value)) {
                buf.append(Strings.join("@super", stack.size() - stack.indexOf(value) - 1));
                buf.append("@super");
            } else {
                // 保存值。
                serializeObject(buf, stack, value);
            }
        }
        buf.append("\n");
        // 移去父级引用。
        stack.remove(set);
        // 记录格式控制信息。
        buf.append(getTabs(stack.size()));
        buf.append(">");
    }

    // [ #元素类型, 值, 值 ]
    private void serializeArray(StringBuffer buf, LinkedList stack, Object[] array, boolean basic) {
        // 添加父级引用。
        stack.add(array);
        // 记录格式控制信息。
        String tabs = getTabs(stack.size());
        buf.append("[");
        // 判断数组类型。
        String arrayClass = array.getClass().getComponentType().getName();
        if (!(arrayClass.equals(defaultArrayElementClass))) {
            // 判断是否是二维以上数组。
            if (!basic) {
                String temp = "";
                for (int i = 0; i < arrayClass.length(); i++) {
                    if (arrayClass.charAt(i) == '[') {
                        temp += "]";
                    } else {
                        break;
                    }
                }
                // 是二维以上数组，追加维数标记。
                if (temp.length() > 0) {
                    arrayClass += temp;
                }
            } else {
                if (arrayClass.equals("java.lang.Byte")) {
                    arrayClass = "B"; // 基本类型数组。
                } else if (arrayClass.equals("java.lang.Character")) {
                    arrayClass = "C";
                } else if (arrayClass.equals("java.lang.Short")) {
                    arrayClass = "S";
                } else if (arrayClass.equals("java.lang.Integer")) {
                    arrayClass = "I";
                } else if (arrayClass.equals("java.lang.Long")) {
                    arrayClass = "L";
                } else if (arrayClass.equals("java.lang.Float")) {
                    arrayClass = "F";
                } else if (arrayClass.equals("java.lang.Double")) {
                    arrayClass = "D";
                }
            }
            buf.append(" #");
            buf.append(arrayClass);
        }
        boolean first = true;
        for (int i = 0; i < array.length; i++) {
            if (first == false) {
                buf.append(",");
            }
            buf.append("\n");
            buf.append(tabs);
            first = false;
            Object value = array[i];
            if (stack.contains(value)) {
                buf.append(Strings.join("@super", stack.size() - stack.indexOf(value) - 1));
                buf.append("@super");
            } else {
                // 保存值。
                serializeObject(buf, stack, value);
            }
        }
        buf.append("\n");
        // 移去父级引用。
        stack.remove(array);
        // 记录格式控制信息。
        buf.append(getTabs(stack.size()));
        buf.append("]");
    }

    public Object unserializeObject(String s) throws IOException {
        Object[] result = new Object[1];
        unserializeObject(s, 0, s.length(), new LinkedList(), result);
        return result[0];
    }

    // 功能：自动检测类型取得对象。
    // 参数：s String
    // offset int 解析出的数据起始位置。
    // limit int
    // result Object[]
    // 返回值：int 跳过数据后的扫描位置。
    private int unserializeObject(String s, int offset, int limit, LinkedList stack, Object[] result) throws IOException {
        offset = skipHeadSpaceChar(s, offset, limit);
        char c = s.charAt(offset);
        int i;
        if (c == '{') {
            i = findQuoteEndChar(s, offset + 1, limit, '{', '}');
            if (i == -1) {
                throw new IOException("未知结束，缺少 '}'");
            }
            return unserializeMap(s, offset + 1, i + 1, stack, result);
        } else if (c == '(') {
            i = findQuoteEndChar(s, offset + 1, limit, '(', ')');
            if (i == -1) {
                throw new IOException("未知结束，缺少 ')'");
            }
            return unserializeList(s, offset + 1, i + 1, stack, result);
        } else if (c == '<') {
            i = findQuoteEndChar(s, offset + 1, limit, '<', '>');
            if (i == -1) {
                throw new IOException("未知结束，缺少 '>'");
            }
            return unserializeSet(s, offset + 1, i + 1, stack, result);
        } else if (c == '[') {
            i = findQuoteEndChar(s, offset + 1, limit, '[', ']');
            if (i == -1) {
                throw new IOException("未知结束，缺少 ']'");
            }
            return unserializeArray(s, offset + 1, i + 1, stack, result);
        } else if (c == '@') {
            i = findEndChar(s, offset, limit);
            String t = s.substring(offset, i).trim();
            if (!t.matches("(@super)+")) {
                throw new IOException("无效字符串：" + t);
            }
            int count = t.length() / 6;
            if (count > stack.size()) {
                throw new IOException("无效父级对象：父级对象级数:" + stack.size() + ",引用级数:" + count);
            }
            offset = skipSeparatorChar(s, i, limit);
            result[0] = stack.get(stack.size() - count);
            return offset;
        } else if (c == '\"') {
            // 设置开始解析位置。
            int start = offset + 1;
            // 查找结束位置。
            i = findStringQuoteChar(s, start, limit);
            if (i == -1) {
                throw new IOException("字符串缺少右引号：" + (((start + 20) > s.length()) ? s.substring(start - 1) : s.substring(start - 1, start + 20) + "..."));
            }
            // 取得字符串。
            String t = unescape(s.substring(start, i));
            // 跳过后续字符。
            offset = skipSeparatorChar(s, i + 1, limit);
            // 设置返回数据。
            result[0] = t;
            return offset;
        } else if (c == '$') {
            // 设置开始解析位置。
            int start = offset + 1;
            // 查找结束位置。
            i = findDateQuoteChar(s, start, limit);
            if (i == -1) {
                throw new IOException("日期时间缺少右引号：" + (((start + 20) > s.length()) ? s.substring(start - 1) : s.substring(start - 1, start + 20) + "..."));
            }
            // 取得字符串。
            String t = s.substring(start, i);
            // 跳过后续字符。
            offset = skipSeparatorChar(s, i + 1, limit);
            // 设置返回数据。
            result[0] = Type.getDateTime(t, null);
            return offset;
        } else if (c == 'T') {
            offset = skipSeparatorChar(s, offset + 1, limit);
            // 设置返回数据。
            result[0] = new Boolean(true);
            return offset;
        } else if (c == 'F') {
            offset = skipSeparatorChar(s, offset + 1, limit);
            // 设置返回数据。
            result[0] = new Boolean(false);
            return offset;
        } else {
            int start = offset;
            // 查找结束位置。
            i = findEndChar(s, start, limit);
            // 取得字符串。
            String t = s.substring(start, i).trim();
            // 分析数据内容。
            if (t.length() == 0) {
                throw new IOException("无效字符串：" + c);
            } else if ("null".equals(t)) {
                result[0] = null;
            } else if (t.matches("[-+]?\\d+")) {
                if (t.length() < 10) {
                    result[0] = new Integer(t);
                } else {
                    result[0] = new Long(t);
                }
            } else {
                try {
                    result[0] = new Double(t);
                } catch (Exception e) {
                    throw new IOException("无效字符串：" + t);
                }
            }
            // 跳过后续字符。
            offset = skipSeparatorChar(s, i, limit);
            return offset;
        }
    }

    // { #映射类型, "键": 值, "键": 值 }
    @SuppressWarnings("unchecked")
    private int unserializeMap(String s, int offset, int limit, LinkedList stack, Object[] result) throws IOException {
        // 取得映射类型。
        offset = skipHeadSpaceChar(s, offset, limit);
        String mapClassName;
        if (s.charAt(offset) == '#') {
            int end = findLineEndChar(s, offset, limit);
            mapClassName = s.substring(offset + 1, end).trim();
            offset = skipHeadSpaceChar(s, end + 1, limit);
        } else {
            mapClassName = "";
        }
        if (mapClassName.length() == 0) {
            mapClassName = defaultMapClass;
        }
        Map map;
        try {
            if (mapClassName.equals("java.util.HashMap")) {
                map = new HashMap();
            } else if (mapClassName.equals("java.util.LinkedHashMap")) {
                map = new LinkedHashMap();
            } else if (mapClassName.equals("cat.util.Mapping")) {
                map = new Mapping();
            } else {
                map = (Map) Thread.currentThread().getContextClassLoader().loadClass(mapClassName).asSubclass(Map.class).newInstance();
            }
        } catch (Exception e) {
            map = new HashMap();
        }
        // 添加父级引用。
        stack.addLast(map);
        int i = 0;
        while (true) {
            // 跳过空格字符。
            offset = skipHeadSpaceChar(s, offset, limit);
            if (s.charAt(offset) == '}') {
                break;
            }
            // 取得键。
            Object[] key = new Object[1];
            i = unserializeObject(s, offset, limit, stack, key);
            i = skipHeadSpaceChar(s, i, limit);
            if (s.charAt(i) == ':') {
                // 取得值。
                Object[] value = new Object[1];
                offset = unserializeObject(s, i + 1, limit, stack, value);
                offset = skipSeparatorChar(s, offset, limit);
                // 保存键和值。
                map.put(key[0], value[0]);
            } else {
                throw new IOException("无效字符：'" + s.charAt(i) + "' in " + ((i + 20 > limit) ? s.substring(i, limit) : s.substring(i, i + 20) + "..."));
            }
        }
        // 跳过分隔控制符。
        offset = skipSeparatorChar(s, offset + 1, limit);
        // 移去父级引用。
        stack.removeLast();
        result[0] = map;
        return offset;
    }

    // ( #列表类型, 值, 值 )
    private int unserializeList(String s, int offset, int limit, LinkedList stack, Object[] result) throws IOException {
        // 取得列表类型。
        offset = skipHeadSpaceChar(s, offset, limit);
        String listClassName;
        if (s.charAt(offset) == '#') {
            int end = findLineEndChar(s, offset, limit);
            listClassName = s.substring(offset + 1, end).trim();
            offset = skipHeadSpaceChar(s, end + 1, limit);
        } else {
            listClassName = "";
        }
        if (listClassName.length() == 0) {
            listClassName = defaultListClass;
        }
        List list;
        try {
            if (listClassName.equals("java.util.ArrayList")) {
                list = new ArrayList();
            } else if (listClassName.equals("java.util.LinkedList")) {
                list = new LinkedList();
            } else if (listClassName.equals("cat.util.StringList")) {
                list = new StringList();
            } else if (listClassName.equals("cat.util.HandyList")) {
                list = new HandyList();
            } else {
                list = (List) Thread.currentThread().getContextClassLoader().loadClass(listClassName).asSubclass(List.class).newInstance();
            }
        } catch (Exception e) {
            list = new ArrayList();
        }
        // 添加父级引用。
        stack.addLast(list);
        while (true) {
            // 跳过空格字符。
            offset = skipHeadSpaceChar(s, offset, limit);
            if (s.charAt(offset) == ')') {
                break;
            }
            // 取得元素。
            Object[] value = new Object[1];
            offset = unserializeObject(s, offset, limit, stack, value);
            offset = skipSeparatorChar(s, offset, limit);
            // 保存值。
            list.add(value[0]);
        }
        // 跳过分隔控制符。
        offset = skipSeparatorChar(s, offset + 1, limit);
        // 移去父级引用。
        stack.removeLast();
        result[0] = list;
        return offset;
    }

    // < #集合类型, 值, 值 >
    private int unserializeSet(String s, int offset, int limit, LinkedList stack, Object[] result) throws IOException {
        // 取得集合类型。
        offset = skipHeadSpaceChar(s, offset, limit);
        String setClassName;
        if (s.charAt(offset) == '#') {
            int end = findLineEndChar(s, offset, limit);
            setClassName = s.substring(offset + 1, end).trim();
            offset = skipHeadSpaceChar(s, end + 1, limit);
        } else {
            setClassName = "";
        }
        if (setClassName.length() == 0) {
            setClassName = defaultSetClass;
        }
        Set set;
        try {
            if (setClassName.equals("java.util.HashSet")) {
                set = new HashSet();
            } else if (setClassName.equals("java.util.LinkedHashSet")) {
                set = new LinkedHashSet();
            } else if (setClassName.equals("cat.util.LinkedSet")) {
                set = new LinkedSet();
            } else {
                set = (Set) Thread.currentThread().getContextClassLoader().loadClass(setClassName).asSubclass(Set.class).newInstance();
            }
        } catch (Exception e) {
            set = new HashSet();
        }
        // 添加父级引用。
        stack.addLast(set);
        while (true) {
            // 跳过空格字符。
            offset = skipHeadSpaceChar(s, offset, limit);
            if (s.charAt(offset) == '>') {
                break;
            }
            // 取得元素。
            Object[] value = new Object[1];
            offset = unserializeObject(s, offset, limit, stack, value);
            offset = skipSeparatorChar(s, offset, limit);
            // 保存值。
            set.add(value[0]);
        }
        // 跳过分隔控制符。
        offset = skipSeparatorChar(s, offset + 1, limit);
        // 移去父级引用。
        stack.removeLast();
        result[0] = set;
        return offset;
    }

    // [ #元素类型, 值, 值 ]
    @SuppressWarnings("unchecked")
    private int unserializeArray(String s, int offset, int limit, LinkedList stack, Object[] result) throws IOException {
        // 取得返回类型及动作模式。
        offset = skipHeadSpaceChar(s, offset, limit);
        char c = s.charAt(offset);
        Class componentType;
        if (objectClass == null) {
            try {
                objectClass = Class.forName("java.lang.Object");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
        }
        componentType = objectClass;
        // 取得数组类型。
        String arrayClassName;
        if (c == '#') {
            int end = findLineEndChar(s, offset, limit);
            arrayClassName = s.substring(offset + 1, end).trim();
            offset = skipHeadSpaceChar(s, end + 1, limit);
        } else {
            arrayClassName = "";
        }
        if (arrayClassName.length() == 0) {
            arrayClassName = defaultArrayElementClass;
        }
        // 判断类型。
        int mode = 0;
        try {
            if (arrayClassName.equals("B")) { // 基本类型数组。
                mode = 1;
            } else if (arrayClassName.equals("C")) {
                mode = 2;
            } else if (arrayClassName.equals("S")) {
                mode = 3;
            } else if (arrayClassName.equals("I")) {
                mode = 4;
            } else if (arrayClassName.equals("L")) {
                mode = 5;
            } else if (arrayClassName.equals("F")) {
                mode = 6;
            } else if (arrayClassName.equals("D")) {
                mode = 7;
            } else if (arrayClassName.equals("java.lang.Object")) {
                if (objectClass == null) {
                    try {
                        objectClass = Class.forName("java.lang.Object");
                    } catch (ClassNotFoundException e) {
                        throw new NoClassDefFoundError(e.getMessage());
                    }
                }
                componentType = objectClass;
            } else if (arrayClassName.equals("java.lang.String")) {
                if (stringClass == null) {
                    try {
                        stringClass = Class.forName("java.lang.String");
                    } catch (ClassNotFoundException e) {
                        throw new NoClassDefFoundError(e.getMessage());
                    }
                }
                componentType = stringClass;
            } else {
                int count = 0;
                for (int i = arrayClassName.length() - 1; i >= 0; i--) {
                    if (arrayClassName.charAt(i) != ']') {
                        break;
                    } else {
                        count++;
                    }
                }
                if (count > 0) {
                    arrayClassName = arrayClassName.substring(0, arrayClassName.length() - count);
                }
                componentType = Class.forName(arrayClassName, false, Thread.currentThread().getContextClassLoader());
            }
        } catch (Exception e) {
            if (objectClass == null) {
                try {
                    objectClass = Class.forName("java.lang.Object");
                } catch (ClassNotFoundException e1) {
                    throw new NoClassDefFoundError(e1.getMessage());
                }
            }
            componentType = objectClass;
        }
        List list = new LinkedList();
        // 添加父级引用。
        stack.addLast(list);
        while (true) {
            // 跳过空格字符。
            offset = skipHeadSpaceChar(s, offset, limit);
            if (s.charAt(offset) == ']') {
                break;
            }
            // 取得元素。
            Object[] value = new Object[1];
            offset = unserializeObject(s, offset, limit, stack, value);
            offset = skipSeparatorChar(s, offset, limit);
            // 保存值。
            list.add(value[0]);
        }
        // 跳过分隔控制符。
        offset = skipSeparatorChar(s, offset + 1, limit);
        // 移去父级引用。
        stack.removeLast();
        if (arrayClassName.equals("java.lang.Object")) {
            result[0] = new Object[list.size()];
        } else if (arrayClassName.equals("java.lang.String")) {
            result[0] = new String[list.size()];
        } else {
            result[0] = Array.newInstance(componentType, list.size());
        }
        System.arraycopy(Type.toElementType(list.toArray(), componentType), 0, result[0], 0, list.size());
        // 检查参数返回。
        if (mode > 0) {
            if (mode == 1) {
                result[0] = Type.toByteArray((Object[]) result[0], (byte) 0);
            } else if (mode == 2) {
                result[0] = Type.toCharArray((Object[]) result[0], '\0');
            } else if (mode == 3) {
                result[0] = Type.toShortArray((Object[]) result[0], (short) 0);
            } else if (mode == 4) {
                result[0] = Type.toIntArray((Object[]) result[0], 0);
            } else if (mode == 5) {
                result[0] = Type.toLongArray((Object[]) result[0], 0L);
            } else if (mode == 6) {
                result[0] = Type.toFloatArray((Object[]) result[0], 0F);
            } else if (mode == 7) {
                result[0] = Type.toDoubleArray((Object[]) result[0], 0D);
            }
        }
        return offset;
    }
}
