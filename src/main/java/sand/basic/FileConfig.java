/*
 * Reads a properties file as UTF-8 into a sorted map and merges new entries into it on write.
 */
package sand.basic;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import sand.depot.tool.system.ErrorException;

/**
 * 读写一个properties文件
 */
public class FileConfig {
	private File file;

	public FileConfig(File file) {
		this.file = file;
	}

	public Map<String, String> readAll() {
		Properties p = new Properties();
		// A missing or unreadable file becomes an ErrorException, so readAll fails unless the file
		// exists.
		try (InputStream in = new FileInputStream(file)) {
			p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new ErrorException("读取文件失败:" + e.getMessage());
		}
		Map<String, String> m = new TreeMap<String, String>();
		for (String k : p.stringPropertyNames()) {
			m.put(k, p.getProperty(k));
		}
		return m;
	}

	public void writeAllProperty(Map<String, String> m) {
		Properties p = new Properties();
		// Existing entries are loaded first and then overwritten by m, so keys absent from m keep
		// their old values; the exists check stops a first write from failing inside readAll.
		if (file.exists())
			p.putAll(readAll());
		p.putAll(m);
		try (OutputStream out = new FileOutputStream(file)) {
			p.store(out, null);
		} catch (IOException e) {
			throw new ErrorException("写入文件失败:" + e.getMessage());
		}
	}
}
