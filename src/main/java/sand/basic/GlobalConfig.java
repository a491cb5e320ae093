/*
 * Loads global.properties from the classpath once, on first use, and serves values with JVM system
 * properties taking precedence.
 */
package sand.basic;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * 系统配置:读取classpath上的global.properties
 */
public class GlobalConfig {
	static Logger logger = Logger.getLogger(GlobalConfig.class);

	public static final String CONFIG_FILE = "global.properties";

	private static Properties props;

	/**
	 * Synchronized so that concurrent first calls load the file only once; a missing file or a
	 * read error caches an empty Properties that is never reloaded.
	 */
	private static synchronized Properties getProperties() {
		if (props == null) {
			Properties p = new Properties();
			try (InputStream in = GlobalConfig.class.getClassLoader().getResourceAsStream(CONFIG_FILE)) {
				if (in != null) {
					p.load(new java.io.InputStreamReader(in, "UTF-8"));
				} else {
					logger.error("can not find " + CONFIG_FILE);
				}
			} catch (IOException e) {
				logger.error("", e);
			}
			props = p;
		}
		return props;
	}

	public static String readProperty(String key) {
		// 同名系统属性优先(如下载节点的 -Ddatabase_enable=no)
		String v = System.getProperty(key);
		return v != null ? v : getProperties().getProperty(key);
	}

	public static String readProperty(String key, String def) {
		String v = readProperty(key);
		// Blank or missing values return def; other values are trimmed, so " 8080 " gives "8080".
		return v == null || v.trim().equals("") ? def : v.trim();
	}
}
