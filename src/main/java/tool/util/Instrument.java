/*
 * Builds a per-user upload folder path ending in a separator, and returns it whether or not mkdirs
 * succeeds.
 */
package tool.util;

import java.io.File;

/**
 * 上传文件目录
 */
public class Instrument {

	/**
	 * 用户的上传目录: 工作目录/erp.upload/用户ID/
	 */
	public static String getUpPath(String userId) {
		File dir = new File(System.getProperty("user.dir"), "erp.upload" + File.separator + userId);
		dir.mkdirs();
		return dir.getAbsolutePath() + File.separator;
	}
}
