/*
 * Converts a Msg to and from a length-prefixed byte frame, compressing and then encrypting the
 * payload with a caller-supplied DES cipher when the message flags ask for it. The frame holds an
 * int total length that counts itself, int seq, int cmd, an encrypt byte and a compress byte. Then
 * come type, src and dst, each as a one-byte length followed by bytes in the platform charset, and
 * then the payload.
 */
package cat.net.msg;

import cat.util.Compression;
import cat.util.crypto.DES;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * 消息打包/解包
 * 
 *
 */
public class MsgPacker {
	
	public MsgPacker() {}
	
	
	public byte[] pack(Msg msg) {
		return pack(msg, null);
	}
	
	// 对数据消息进行打包
	public byte[] pack(Msg msg, DES des) {
		
		byte[] writeBuff = msg.getData();
		if (writeBuff != null && writeBuff.length > 0) {
			writeBuff = encodeData(writeBuff, (msg.isEncrypt() ? des:null), msg.isCompress());
		}
		
		// The 1024 spare bytes cover the 17 fixed header bytes and the three names.
		ByteBuffer buff = ByteBuffer.allocate((writeBuff == null ? 0:writeBuff.length) + 1024);
		
		// Placeholder length, overwritten after flip with the full frame size. For example, an
		// empty type, src "a", dst "b" and no payload give 4+4+4+1+1+1+2+2 = 19.
		buff.putInt(0);
		buff.putInt(msg.getSeq());
		buff.putInt(msg.getCmd());
		// The encrypt byte is 1 only when a cipher was also supplied, so pack(msg) sends plaintext
		// and marks it as such.
		buff.put((msg.isEncrypt() && des != null ? (byte)1:(byte)0));
		buff.put((msg.isCompress() ? (byte)1:(byte)0));
		
		byte[] field = msg.getType().getBytes();
		buff.put((byte)field.length);
		buff.put(field);
		
		field = msg.getSrc().getBytes();
		buff.put((byte)field.length);
		buff.put(field);
		
		field = msg.getDst().getBytes();
		buff.put((byte)field.length);
		buff.put(field);
		
		if (writeBuff != null && writeBuff.length > 0) {
			buff.put(writeBuff);
		}
		((Buffer) buff).flip();
		buff.putInt(buff.remaining());
		((Buffer) buff).position(0);
		
		byte[] data = new byte[buff.remaining()];
		buff.get(data);
		return data;
	}
	
	public Msg unpack(byte[] buff) {
		return unpack(buff, 0, buff.length);
	}
	
	public Msg unpack(byte[] buff, int offset, int length) {
		return unpack(buff, offset, length, null);
	}
	
	// 对数据进行解包
	public Msg unpack(byte[] buff, int offset, int length, DES des) {
		
		ByteBuffer data = ByteBuffer.wrap(buff, offset, length);
		// Returns null when the length field does not match the bytes given.
		if (data.remaining() < 4 || data.getInt() -4 != data.remaining()) {
			return null;
		}
		
		Msg msg = new Msg();
		msg.setSeq(data.getInt());
		msg.setCmd(data.getInt());
		msg.setEncrypt(data.get() != 0);
		
		// Only bit 0 of the compress byte is read.
		int flag = (data.get() & 0xff);
		if ((flag & 0x1) != 0) {
			msg.setCompress(true);
		} else {
			msg.setCompress(false);
		}
		
		
		// Lengths are read unsigned (& 0xff), and the setters then trim the strings.
		int typeLen = (data.get() & 0xff);
		byte[] type = new byte[typeLen];
		data.get(type);
		msg.setType(new String(type));
		
		
		int srcLen = (data.get() & 0xff);
		byte[] src = new byte[srcLen];
		data.get(src);
		msg.setSrc(new String(src));
		
		
		int dstLen = (data.get() & 0xff);
		byte[] dst = new byte[dstLen];
		data.get(dst);
		msg.setDst(new String(dst));
		
		int bodyLen = data.remaining();
		if (bodyLen > 0) {
			byte[] body = new byte[bodyLen];
			data.get(body);
			msg.setData(decodeData(body, (msg.isEncrypt() ? des:null), msg.isCompress()));
		}
		
		return msg;
	}
	
	/**
	 * Reverses encodeData: decrypt first, then decompress. A failure in either step throws
	 * IllegalArgumentException with the cause attached.
	 */
	protected byte[] decodeData(byte[] data, DES des, boolean isCompress) {
		
		if (data != null) {
			if (des != null) {
				try {
					synchronized (des) {
						data = des.decrypt(data);
					}
				} catch (Throwable e) {
					throw new IllegalArgumentException("消息数据解密失败", e);
				}
			}
			
			if (isCompress) {
				try {
					data = Compression.decompress(data);
				} catch (Throwable e) {
					throw new IllegalArgumentException("消息数据解压失败", e);
				}
			}
		}
		
		return data;
	}
	
	/**
	 * Compresses before encrypting. If a step throws, it is skipped and the data from the previous
	 * step passes on unchanged.
	 */
	protected byte[] encodeData(byte[] data, DES des, boolean isCompress) {
		
		if (data != null) {
			if (isCompress) {
				try {
					data = Compression.compress(data);
				} catch (Throwable e) {}
			}
			
			if (des != null) {
				try {
					synchronized (des) {
						data = des.encrypt(data);
					}
				} catch (Throwable e) {}
			}
		}
		
		return data;
	}
	

}
