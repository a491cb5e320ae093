/*
 * Maps the stored result codes "0" and "1" to FAIL and SUCCESS and back, with NULL returned for
 * any other code; labels are resolved through Bundle once, when the class loads.
 */
package sand.actionhandler.task.enums;

import org.apache.commons.lang3.StringUtils;

import pax.actionhandler.basic.Bundle;

import tool.base.EnumCode;

/**
 * 结果
 */
public enum Result implements EnumCode {
	NULL("", "", ""),
	FAIL("0", "失败", ""),
	SUCCESS("1", "成功", "");

	private String code;
	private String msg;

	Result(String code, String msg, String i18n_key) {

		this.code = code;
		this.msg = Bundle.getString(i18n_key);
		// Falls back to the hard-coded label when Bundle's text is blank or carries its
		// unknown-key marker.
		if (this.msg.contains("-未知key-") || StringUtils.isBlank(this.msg)) {
			this.msg = msg;
		}
	}

	/**
	 * For example, getResult("1") gives SUCCESS, while getResult("2") or getResult(null) gives
	 * NULL.
	 */
	public static Result getResult(String code) {

		for (Result status : Result.values()) {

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
		return Result.values();
	}
}
