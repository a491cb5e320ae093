/*
 * Jackson-bound request body with getters only. Unknown keys are ignored, and an absent range
 * stays 0, the start of the file.
 */
package pax.model.json.cont;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * 下载请求(cmd 2302)的cont:文件sha2、起始偏移range、文件名
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class C2302 {

	private String sha2;

	private long range;

	private String filename;

	public String getSha2() {
		return sha2;
	}

	public long getRange() {
		return range;
	}

	public String getFilename() {
		return filename;
	}
}
