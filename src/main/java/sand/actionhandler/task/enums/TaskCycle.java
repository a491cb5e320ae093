/*
 * Names the schedule cycles a task can use, from every minute up to monthly, plus run-once and
 * run-immediately, keyed by the stored codes "0" to "6". Labels come from Bundle when it has
 * usable text for the key, and otherwise from the Chinese text given here.
 */
package sand.actionhandler.task.enums;

import org.apache.commons.lang3.StringUtils;

import pax.actionhandler.basic.Bundle;

import tool.base.EnumCode;

public enum TaskCycle implements EnumCode {

	NULL("", "", ""),
	MINUTE("0", "每分钟", ""),
	HOUR("1", "每小时", ""),
	DAY("2", "每天", ""),
	WEEK("3", "每周", ""),
	MONTH("4", "每月", ""),
	ONETIME("5", "执行一次", ""),
	AT_ONCE("6", "立即执行", "");

	private String code;
	private String msg;

	TaskCycle(String code, String msg, String i18n_key) {

		this.code = code;
		this.msg = Bundle.getString(i18n_key);
		// Bundle text that is blank or contains the unknown-key marker is replaced by the built-in
		// label.
		if (this.msg.contains("-未知key-") || StringUtils.isBlank(this.msg)) {
			this.msg = msg;
		}
	}

	/**
	 * For example, "3" returns WEEK and "6" returns AT_ONCE; any code outside "0" to "6",
	 * including null, returns NULL.
	 */
	public static TaskCycle getTaskCycle(String code) {

		for (TaskCycle taskCycle : TaskCycle.values()) {

			if (StringUtils.equals(code, taskCycle.getCode())) {

				return taskCycle;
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
		return TaskCycle.values();
	}

}
