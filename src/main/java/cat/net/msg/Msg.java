/*
 * Holds one message: a sequence number taken from a process-wide counter, a command code,
 * encryption and compression flags, a type label, source and destination names, and an optional
 * byte payload. The setters store the type, source and destination trimmed and at most 127
 * characters long, and they turn null into "".
 */
package cat.net.msg;

/**
 * 消息数据类
 *
 *
 */

public class Msg implements Cloneable {
    
    public static final String TYPE_ERROR = "ERROR";
    
    /**
     * Shared by every Msg in the JVM. getSequence pre-increments it, so the first number handed
     * out is 1, and after Integer.MAX_VALUE it wraps to Integer.MIN_VALUE.
     */
    private static int globalSequence = 0;
    
    synchronized public static int getSequence() {
        
        return ++globalSequence;
    }
    
    private int seq = 0;
    
    private int cmd = 0;
    
    private boolean isEncrypt = false;
    
    private boolean isCompress = false;
    
    private String type = "";
    
    private String src = "";
    
    private String dst = "";
    
    private byte[] data = null;
    
    /**
     * Leaves seq at 0 and the strings empty; MsgPacker.unpack uses this constructor and then fills
     * the fields from the wire.
     */
    public Msg() {
        
    }
    
    public Msg(int cmd) {
        
        this(cmd, "", "", null);
    }
    
    public Msg(int cmd, String src) {
        
        this(cmd, src, "", null);
    }
    
    public Msg(int cmd, String src, String dst) {
        
        this(cmd, src, dst, null);
    }
    
    /**
     * Every other constructor ends here and takes a fresh sequence number. src and dst go through
     * the setters, so null becomes "" and an over-long name throws IllegalArgumentException.
     */
    public Msg(int cmd, String src, String dst, byte[] data) {
        
        setSeq(getSequence());
        setCmd(cmd);
        setSrc(src);
        setDst(dst);
        setData(data);
    }
    
    public void newSeq() {
        setSeq(getSequence());
    }
    
    public void setSeq(int seq) {
        this.seq = seq;
    }
    
    public int getSeq() {
        return seq;
    }
    
    public String getType() {
        return type;
    }
    
    public void setType(String type) {
        
        // Null is stored as "". The trimmed text must be at most 127 characters, which is the
        // largest length a signed one-byte prefix can hold.
        type = (type == null ? "" : type.trim());
        if (type.length() > 127) {
            throw new IllegalArgumentException("type too long!");
        }
        this.type = type;
    }
    
    public boolean isType(String type) {
        return this.type.equals(type);
    }
    
    public boolean isError() {
        return isType(TYPE_ERROR);
    }
    
    public void setError() {
        setType(TYPE_ERROR);
    }
    
    public String getDst() {
        return dst;
    }
    
    public void setDst(String dst) {
        
        dst = (dst == null ? "" : dst.trim());
        if (dst.length() > 127) {
            throw new IllegalArgumentException("dst too long!");
        }
        this.dst = dst;
    }
    
    public String getSrc() {
        return src;
    }
    
    public void setSrc(String src) {
        
        src = (src == null ? "" : src.trim());
        if (src.length() > 127) {
            throw new IllegalArgumentException("src too long!");
        }
        this.src = src;
    }
    
    /**
     * Swaps the fields directly without the setters; no check is needed because both values were
     * already trimmed and bounded when they were set.
     */
    public void swapDst() {
        
        String s = dst;
        dst = src;
        src = s;
    }
    
    public int getCmd() {
        return cmd;
    }
    
    public void setCmd(int cmd) {
        this.cmd = cmd;
    }
    
    public boolean isCompress() {
        return isCompress;
    }
    
    public void setCompress(boolean isCompress) {
        this.isCompress = isCompress;
    }
    
    public boolean isEncrypt() {
        return isEncrypt;
    }
    
    public void setEncrypt(boolean isEncrypt) {
        this.isEncrypt = isEncrypt;
    }
    
    public byte[] getData() {
        return data;
    }
    
    public void setData(byte[] data) {
        this.data = data;
    }
    
    /**
     * Object.clone makes a shallow copy, so the data array is shared rather than copied. The null
     * branch is not reached while the class implements Cloneable.
     */
    public Object clone() {
        
        try {
            
            return super.clone();
            
        } catch (CloneNotSupportedException e) {
            
            return null;
        }
    }
    
    /**
     * Prints seq in hex, leaves out the type when it is empty, and reports only the payload length
     * (0 when null), e.g. "seq:1a, cmd:5, src:a, dst:b, data:3".
     */
    public String toString() {
        
        StringBuffer buff = new StringBuffer("seq:");
        buff.append(Integer.toHexString(seq));
        buff.append(", cmd:");
        buff.append(cmd);
        buff.append(type.length() > 0 ? ", type:" + type : "");
        buff.append(", src:");
        buff.append(src);
        buff.append(", dst:");
        buff.append(dst);
        buff.append(", data:");
        buff.append(data == null ? 0 : data.length);
        return buff.toString();
    }
    
    
}
