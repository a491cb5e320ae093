/*
 * Maps the stored activation codes "0" and "1" to enum constants and back, with NULL as the
 * fallback for any unmatched code; each constant's label comes from Bundle when the class loads.
 */
package sand.actionhandler.task.enums;

import org.apache.commons.lang3.StringUtils;

import pax.actionhandler.basic.Bundle;

import tool.base.EnumCode;

/**
 * 激活状态
 */
public enum Active implements EnumCode {
	NULL("", "", ""),
	NOT("0", "未激活", ""),
	YES("1", "激活", "");

	private String code;
	private String msg;

	Active(String code, String msg, String i18n_key) {

		this.code = code;
		this.msg = Bundle.getString(i18n_key);
		// The built-in Chinese label is kept when Bundle gives back a blank text or one containing
		// its unknown-key marker.
		if (this.msg.contains("-未知key-") || StringUtils.isBlank(this.msg)) {
			this.msg = msg;
		}
	}

	/**
	 * Linear scan over all constants; a null code matches none of them, so it falls through to
	 * NULL.
	 */
	public static Active getActive(String code) {

		for (Active status : Active.values()) {

			if (StringUtils.equals(code, status.getCode())) {

				return status;
			}
		}

		return NULL;
	}

	@Override
	public String getCode() {

		return code;
	}

	public void setCode(String code) {

		this.code = code;
	}

	@Override
	public String getMsg() {

		return msg;
	}

	public void setMsg(String msg) {

		this.msg = msg;
	}

	public EnumCode[] getEnumCodeValues() {
		return Active.values();
	}

}
