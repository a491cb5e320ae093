/*
 * Store entry that is only written to: setters fill it, and Jackson reads the private fields
 * directly when serializing, because field visibility is set to any and no getters exist.
 */
package pax.model.json.cont;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;

/**
 * 应用商店中的应用条目,按字段输出JSON
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY)
public class App {

	private String name;

	private String version;

	private Long version_code;

	private String sha2;

	public void setName(String name) {
		this.name = name;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public void setVersion_code(Long version_code) {
		this.version_code = version_code;
	}

	public void setSha2(String sha2) {
		this.sha2 = sha2;
	}
}
