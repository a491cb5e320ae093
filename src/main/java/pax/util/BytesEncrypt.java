/*
 * Reversibly scrambles bytes by XOR with a fixed factor table decoded from Base64 when the class
 * loads. encode prepends a random byte from 0 to 9 that sets the stride through the table, and
 * decode reads that byte back to undo the XOR. The String overloads wrap the byte methods in
 * Base64 decoding and encoding.
 */
package pax.util;

import java.util.Random;

import org.apache.commons.codec.binary.Base64;

public class  BytesEncrypt {
	static byte[] factor;
	static String factor_base64 = "4omI4omh4omg77yd4omk4oml77yc77ye4omu4omv4oi3wrHvvIvvvI3Dl8O377yP4oir4oiu4oid4oie4oin4oio4oiR4oiP4oiq4oip4oiI4oi14oi04oql4oCW4oig4oyS4oqZ4omM4oi94oia4oCy44CD77yE77+h77+l4oCw77yF4oSDwqTvv6DCp+KEluKYhuKYheKXi+KXj+KXjuKXh+KXhuKWoeKWoOKWs+KWsuKAu+KGkuKGkOKGkeKGk+OAk++8g++8hu+8oO+8vO+8vu+8v+KKmeKXj+KXi+KRoOKKleKXjs6Y4oqZwqTjiqPiloIg4paDIOKWhCDiloUg4paGIOKWhyDilogg4paIIOKWoCDilpMg5ZueIOKWoSDjgJPiiaEg4pWd4pWa4pWUIOKVl+KVrCDilZAg4pWTIOKVqSDilKAg4pSo4pSvIOKUt+KUjyDilJPilJcg4pSb4pSz4oql44CO44CP4pSM4pmA4peG4peH4pej4pei4pel4pay4pa84paz4pa94oq/";

	static {
		// The table must be ready before any encode or decode call, hence the static initializer.
		factor = Base64.decodeBase64(factor_base64);
	}

	public static String encode2Base64(byte[] data) {
		return Base64.encodeBase64String(data);
	}

	/**
	 * decode Base64 string to byte,encode these byte to Base64 string
	 * 
	 * @param data
	 * @return
	 */
	public static String encode(String data) {
		return Base64.encodeBase64String(encode(Base64.decodeBase64(data)));
	}

	public static String decode(String data) {
		return Base64.encodeBase64String(decode(Base64.decodeBase64(data)));
	}

	public static byte[] encode(byte[] data) {
		byte[] Result = new byte[data.length + 1];
		// With a prefix of 0 every byte is XORed with factor[0].
		Result[0] = (byte) (new Random()).nextInt(10);
		System.out.println("random is " + Result[0]);
		for (int i = 0; i < data.length; i++) {
			// With prefix 3, data index 2 is XORed with factor[6 % factor.length].
			Result[i + 1] = (byte) (data[i] ^ factor[(i * Result[0]) % factor.length]);
		}
		return Result;
	}

	public static byte[] decode(byte[] data) {
		// The input must hold at least the prefix byte, or the array size here is negative.
		byte[] Result = new byte[data.length - 1];
		byte random = data[0];
		for (int i = 1; i < data.length; i++) {
			// XOR undoes itself, so reusing the same table index restores each original byte.
			Result[i - 1] = (byte) (data[i] ^ factor[((i - 1) * random) % factor.length]);
		}
		return Result;
	}

	public static void main(String[] args) {
		String s = "134245245356356Xxxdafweg总问中文打死也不能说fwergwaegrliouhasrgf)(&*^&%^$%#$@#!!#$%@^#$&%^*&(";
		// s2 should equal s, while s3 shows the scrambled bytes with the prefix.
		String s2 = new String(decode(encode(s.getBytes())));
		String s3 = new String(encode(s.getBytes()));
		System.out.println("s2 is " + s2);
		System.out.println("s3 is " + s3);
	}
}
