/*
 * Builds zip archives from GridFS files, streaming each file into one entry through a shared 64 KB
 * copy loop. Both entry points keep a set of names already written, so the first file with a given
 * name wins. In the merge variant the listed files are written before the base archive, so they
 * replace base entries with the same name.
 */
package pax.service;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Logger;

import com.mongodb.gridfs.GridFSDBFile;

/**
 * 把GridFS文件打成zip包
 */
public class ZipUtils {

	static Logger logger = Logger.getLogger(ZipUtils.class);

	/**
	 * 每个文件按其文件名作为一项写入zip,同名文件只取第一个
	 */
	public static void doCompress(List<GridFSDBFile> files, File zipFile) throws IOException {
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile))) {
			Set<String> names = new HashSet<String>();
			for (GridFSDBFile f : files) {
				addFile(out, f, names);
			}
		}
	}

	/**
	 * 在已有的zip包base上合并files:files逐个写入,再写入base中未被覆盖的各项;base不是zip时作为普通文件写入
	 */
	public static void doCompress(GridFSDBFile base, List<GridFSDBFile> files, File zipFile) throws IOException {
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile))) {
			Set<String> names = new HashSet<String>();
			for (GridFSDBFile f : files) {
				addFile(out, f, names);
			}
			if (base == null) {
				return;
			}
			// The extension check ignores case, so a.ZIP is unpacked too; a base without a file
			// name goes to addFile instead.
			if (base.getFilename() != null && base.getFilename().toLowerCase().endsWith(".zip")) {
				try (ZipInputStream in = new ZipInputStream(base.getInputStream())) {
					ZipEntry e;
					while ((e = in.getNextEntry()) != null) {
						// Directory entries are dropped, and add returns false for a name already
						// taken, which skips base entries that a listed file replaced.
						if (e.isDirectory() || !names.add(e.getName())) {
							continue;
						}
						// A fresh ZipEntry carries over only the name, not the base entry's sizes
						// or timestamps.
						out.putNextEntry(new ZipEntry(e.getName()));
						copy(in, out);
						out.closeEntry();
					}
				}
			} else {
				addFile(out, base, names);
			}
		}
	}

	private static void addFile(ZipOutputStream out, GridFSDBFile f, Set<String> names) throws IOException {
		String name = f.getFilename();
		// A file without a name is stored under the text of its GridFS id.
		if (name == null || name.equals("")) {
			name = String.valueOf(f.getId());
		}
		// The set is shared across the whole archive, so a second file named a.txt is logged and
		// left out.
		if (!names.add(name)) {
			logger.info("zip 中已有同名文件 " + name + ",跳过");
			return;
		}
		out.putNextEntry(new ZipEntry(name));
		try (InputStream in = f.getInputStream()) {
			copy(in, out);
		}
		out.closeEntry();
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[64 * 1024];
		int len;
		while ((len = in.read(buffer)) > 0) {
			out.write(buffer, 0, len);
		}
	}
}
