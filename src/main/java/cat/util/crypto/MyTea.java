/*
 * Encrypts and decrypts byte arrays in 8-byte blocks with a TEA-style round on two big-endian
 * 32-bit words, a four-word key and a caller-chosen round count n. teaEncrypt adds a header whose
 * first byte records its length, then encrypts each block independently. teaDecrypt reverses each
 * block and strips that header. bEncrypt and bDecrypt convert the buffer from pos onward to words
 * but change only the first two, and callers copy out just the first 8 bytes.
 */
package cat.util.crypto;

import cat.util.Bytes;

public class MyTea
{

	/**
	 * Added to sum once per round; int arithmetic wraps it modulo 2^32.
	 */
	private static final int delta = 0x9e3779b9;
	
	public static byte[] bEncrypt(byte[] buf, int pos, int k[], int n) 
	{
		// the whole buffer is converted; only the first two ints are encrypted
		int words[]= byteToInt(buf,pos);
		int y = words[0];
		int z = words[1];
		int sum = 0, i;
		for(i = 0;i < n; i++)
		{
			sum += delta;
			// + binds tighter than ^, so this is ((z << 4) + k[0]) ^ (z + sum) ^ ((z >> 5) +
			// k[1]).
			y += (z << 4) + k[0] ^ z + sum ^ (z >> 5) + k[1];
			z += (y << 4) + k[2] ^ y + sum ^ (y >> 5) + k[3] ;
		}
		
		words[0]= y;
		words[1]= z;
		return intToByte(words,0);
	}

	public static byte[] bDecrypt(byte[] buf, int pos, int k[], int n) 
	{
		// n must be a power of two between 8 and 1024
		for(int i=3; i<=10; ++i)
		{
			if((1 << i) == n)
			{
				int words[]= byteToInt(buf,pos);
				int y = words[0];
				int z = words[1];
				// After n = 2^i encryption rounds, sum is delta * n modulo 2^32, which delta << i
				// gives directly; for n = 32, i is 5.
				int sum = delta << i;
				for(int j=0; j < n; ++j)
				{
					// Undoes each round in reverse order: z before y, then sum steps back by
					// delta.
					z -= (y << 4) + k[2] ^ y + sum ^ (y >> 5) + k[3] ;
					y -= (z << 4) + k[0] ^ z + sum ^ (z >> 5) + k[1];
					sum -= delta;
				}
				words[0]= y;
				words[1]= z;
				return intToByte(words,0);
			}
		}
		
		throw new IllegalArgumentException("invalid times: "+n);
	}

	/**
	 * Reads big-endian ints from pos onward into an array sized for all of b. Later bytes go
	 * through transform to stay in 0..255, while the sign of the first byte is shifted out anyway.
	 */
	public static int[] byteToInt(byte[] b, int pos)
	{
		int output[]= new int[b.length>>2];
		for(int i=0,j=pos; j<b.length;i++,j+=4)
		{
			output[i] = (b[j] << 24) | (transform(b[j+1]) << 16) | (transform(b[j+2]) << 8) | (transform(b[j+3]));
		}
		return output;

	}

	public static byte[] intToByte(int b[], int pos)
	{
		int len = b.length << 2;
		byte output[]= new byte[len];
		for(int i=0,j=pos; j<len; i++,j+=4)
		{
			output[j+3] = (byte) (b[i] & 0xFF);
			output[j+2] = (byte) ((b[i] >> 8) & 0xFF);
			output[j+1] = (byte) ((b[i] >> 16) & 0xFF);
			output[j]= (byte) ((b[i] >> 24) & 0xFF);
		}

		return output;
	}


	public static byte[] teaEncrypt(byte[] input, byte[] key, int n) 
	{ 
		return teaEncrypt(input, byteToInt(key,0), n);
	}

	public static byte[] teaEncrypt(byte[] input, int[] key, int n) 
	{
		// plen is 1 to 8: a 5-byte input gets 3 header bytes (8 total), and an 8-byte input gets a
		// full 8-byte header (16 total).
		int plen= 8-input.length%8;
		// first byte holds the padding length, the data starts after the padding
		byte[] plain= new byte[plen + input.length];
		plain[0] = (byte)plen;
		System.arraycopy(input,0,plain,plen,input.length);
		byte[] cipher= new byte[plain.length];
		for(int i=0;i<plain.length;i+=8)
		{
			byte[] encBlock= bEncrypt(plain,i,key,n);
			System.arraycopy(encBlock,0,cipher,i,8);
		}
		return cipher;

	}

	public static byte[] teaDecrypt(byte[] input, byte[] key, int n) 
	{
		return teaDecrypt(input, byteToInt(key,0), n);
	}

	public static byte[] teaDecrypt(byte[] input, int[] key, int n) 
	{
		byte[] plain= new byte[input.length];
		byte[] encblock = null;
		for(int i=0;i<input.length;i+=8)
		{
			encblock = bDecrypt(input,i,key,n);
			System.arraycopy(encblock,0,plain,i,8);
		}
		// The first decrypted byte is the header length from teaEncrypt, and the data after it is
		// returned.
		int offset= plain[0];
		return Bytes.subBytes(plain,offset,encblock.length-offset);
	}

	private static int transform(byte b)
	{		
		return (b < 0) ? (b + 256) : b; 
	}

		
}
