/*
 * Stand-in for jPOS's org.jpos.iso.ISOUtil (jPOS is not used here because of its licence),
 * written for this project. It holds only the two members the code calls: hexString gives
 * upper-case hex with no separators; hex2byte reads either case and pads an odd-length string
 * with a leading "0".
 */
package org.jpos.iso;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

public class ISOUtil {

	public static String hexString(byte[] b) {
		return new String(Hex.encodeHex(b, false));
	}

	public static byte[] hex2byte(String s) {
		if (s.length() % 2 != 0) {
			s = "0" + s;
		}
		try {
			return Hex.decodeHex(s.toCharArray());
		} catch (DecoderException e) {
			// Non-hex input throws; jPOS does not check.
			throw new IllegalArgumentException(e);
		}
	}
}
