/*
 * Copies params into a TreeMap keyed by each key's String form, joins the pairs, appends the key
 * and hashes the result with Md5Encrypt.
 */
package tool.md5;

import java.util.Map;
import java.util.TreeMap;

/**
 * 参数签名:键名排序后拼成 k1=v1&k2=v2,末尾直接接上密钥,取小写十六进制MD5。
 * 不剔除任何参数(sign 由调用方先去掉),空值按空串参与。
 */
public class MD5sign {

	public static String BuildMysign(Map<?, ?> params, String key, String charset) {
		Map<String, Object> sorted = new TreeMap<String, Object>();
		for (Map.Entry<?, ?> e : params.entrySet()) {
			// Keys with the same String form, such as 1 and "1", collapse into one entry, and the
			// later one in iteration order wins.
			sorted.put(String.valueOf(e.getKey()), e.getValue());
		}
		StringBuilder prestr = new StringBuilder();
		for (Map.Entry<String, Object> e : sorted.entrySet()) {
			if (prestr.length() > 0) {
				prestr.append('&');
			}
			prestr.append(e.getKey()).append('=').append(e.getValue() == null ? "" : e.getValue());
		}
		// For example, {b=2, a=1} with key "K" hashes "a=1&b=2K"; empty params hash the key alone.
		prestr.append(key);
		return Md5Encrypt.md5(prestr.toString(), charset);
	}
}
