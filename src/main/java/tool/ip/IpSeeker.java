/*
 * Looks up the location text of a dotted IPv4 address in a copy of the whole database file held in
 * memory. getInstance keeps one seeker per path once loading succeeds. getAddress converts the
 * address to an unsigned number and binary-searches the 7-byte index for the last entry that
 * starts at or below it. It then checks the record's end address and reads the country and area,
 * either of which may jump to another offset. Every failure yields "" instead of an exception.
 */
package tool.ip;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * 按纯真IP库(qqwry.dat)查IPv4地址所在地。库文件不存在或查不到时返回""。
 * 文件格式:头8字节为首、末索引偏移(小端);索引每条7字节:起始IP(4字节)+记录偏移(3字节);
 * 记录:结束IP(4字节)+国家+地区,国家/地区可为重定向(0x01/0x02+3字节偏移),字符串GBK编码、以0结尾。
 */
public class IpSeeker {

	static Logger logger = Logger.getLogger(IpSeeker.class);

	private static final Map<String, IpSeeker> instances = new ConcurrentHashMap<String, IpSeeker>();

	private static final Charset GBK = Charset.forName("GBK");

	private byte[] data;

	private int firstIndex;

	private int lastIndex;

	private IpSeeker(String path) {
		File f = new File(path);
		if (!f.isFile()) {
			logger.info("ip库文件不存在 " + path);
			return;
		}
		try {
			byte[] d = Files.readAllBytes(f.toPath());
			if (d.length < 8) {
				logger.error("ip库文件格式错误 " + path);
				return;
			}
			data = d;
			firstIndex = (int) readUInt(0);
			lastIndex = (int) readUInt(4);
			// A readUInt value above Integer.MAX_VALUE turns negative in the int cast and is
			// rejected by the firstIndex < 8 and ordering checks; the lastIndex + 7 check keeps
			// the final 7-byte entry inside the file.
			if (firstIndex < 8 || lastIndex < firstIndex || lastIndex + 7 > d.length) {
				logger.error("ip库文件格式错误 " + path);
				data = null;
			}
		} catch (IOException e) {
			logger.error("读取ip库文件失败 " + path, e);
			data = null;
		}
	}

	public static IpSeeker getInstance(String path) {
		IpSeeker seeker = instances.get(path);
		if (seeker == null) {
			seeker = new IpSeeker(path);
			// 库文件不存在时不缓存,文件放好后即可生效
			if (seeker.data != null) {
				instances.put(path, seeker);
			}
		}
		return seeker;
	}

	/**
	 * @return 国家 地区,未知时""
	 */
	public String getAddress(String ip) {
		if (data == null) {
			return "";
		}
		long v = ipToLong(ip);
		if (v < 0) {
			return "";
		}
		try {
			int lo = 0;
			// hi is the index of the last entry: lastIndex points at the start of that entry, so
			// the number of entries is hi + 1.
			int hi = (lastIndex - firstIndex) / 7;
			while (lo < hi) {
				// Rounding mid up lets lo = mid always make progress; with entry starts 0, 100 and
				// 200 and v = 150, the loop ends with lo = 1.
				int mid = (lo + hi + 1) >>> 1;
				if (readUInt(firstIndex + mid * 7) <= v) {
					lo = mid;
				} else {
					hi = mid - 1;
				}
			}
			int entry = firstIndex + lo * 7;
			// This holds only when v is below the first entry's start address.
			if (readUInt(entry) > v) {
				return "";
			}
			int record = read3(entry + 4);
			// Here v falls in a gap after the end of the matched range.
			if (readUInt(record) < v) {
				return "";
			}
			return readLocation(record + 4);
		} catch (IndexOutOfBoundsException e) {
			logger.error("ip库文件格式错误, ip " + ip);
			return "";
		}
	}

	private String readLocation(int pos) {
		String country;
		int areaPos;
		// Flag 0x01 redirects country and area together, and the target may itself begin with
		// 0x02.
		int mode = data[pos] & 0xff;
		if (mode == 0x01) {
			pos = read3(pos + 1);
			mode = data[pos] & 0xff;
		}
		if (mode == 0x02) {
			country = readString(read3(pos + 1));
			// After the 0x02 flag and its 3-byte offset, the area starts 4 bytes on.
			areaPos = pos + 4;
		} else {
			country = readString(pos);
			areaPos = pos + strlen(pos) + 1;
		}
		String area = readArea(areaPos);
		return (country + " " + area).trim();
	}

	private String readArea(int pos) {
		int mode = data[pos] & 0xff;
		if (mode == 0x01 || mode == 0x02) {
			int off = read3(pos + 1);
			// An offset of 0 means no area, and the trim in readLocation then drops the joining
			// space.
			return off == 0 ? "" : readString(off);
		}
		return readString(pos);
	}

	private int strlen(int pos) {
		int n = 0;
		// A missing 0 terminator runs off the array, and getAddress catches the resulting
		// IndexOutOfBoundsException.
		while (data[pos + n] != 0) {
			n++;
		}
		return n;
	}

	private String readString(int pos) {
		return new String(data, pos, strlen(pos), GBK).trim();
	}

	private long readUInt(int pos) {
		// Reads 4 bytes little-endian as unsigned: bytes 04 03 02 01 give 16909060.
		return (data[pos] & 0xffL) | ((data[pos + 1] & 0xffL) << 8) | ((data[pos + 2] & 0xffL) << 16) | ((data[pos + 3] & 0xffL) << 24);
	}

	private int read3(int pos) {
		// Reads a 3-byte offset, so the largest reachable offset is 16777215.
		return (data[pos] & 0xff) | ((data[pos + 1] & 0xff) << 8) | ((data[pos + 2] & 0xff) << 16);
	}

	private static long ipToLong(String ip) {
		if (ip == null) {
			return -1;
		}
		String[] parts = ip.trim().split("\\.");
		if (parts.length != 4) {
			return -1;
		}
		long v = 0;
		for (String p : parts) {
			int n;
			try {
				n = Integer.parseInt(p);
			} catch (NumberFormatException e) {
				return -1;
			}
			if (n < 0 || n > 255) {
				return -1;
			}
			v = (v << 8) | n;
		}
		return v;
	}
}
