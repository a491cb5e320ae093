/*
 * Maps the stored run-state codes "0" and "1" to STOP and RUNNING and back, returning NULL for
 * unknown codes; each label is taken from Bundle at class load unless Bundle has nothing usable.
 */
package sand.actionhandler.task.enums;

import org.apache.commons.lang3.StringUtils;

import pax.actionhandler.basic.Bundle;

import tool.base.EnumCode;

/**
 * 运行状态
 */
public enum RunStatus implements EnumCode {
	NULL("", "", ""),
	STOP("0", "停止", ""),
	RUNNING("1", "运行中", "");

	private String code;
	private String msg;

	RunStatus(String code, String msg, String i18n_key) {

		this.code = code;
		this.msg = Bundle.getString(i18n_key);
		// Keeps the built-in label when Bundle returns a blank text or one marked as an unknown
		// key.
		if (this.msg.contains("-未知key-") || StringUtils.isBlank(this.msg)) {
			this.msg = msg;
		}
	}

	/**
	 * Compares codes with StringUtils.equals, so null input is accepted and yields NULL.
	 */
	public static RunStatus getRunStatus(String code) {

		for (RunStatus status : RunStatus.values()) {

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
		return RunStatus.values();
	}

}
