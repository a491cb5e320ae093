/*
 * Maps prefixed workflow status codes to display text. When a key is given, the text is looked up
 * in the resource bundle by that key; otherwise the built-in Chinese text is used.
 * getFlowContextReturnMsgEnum scans all constants for an exact code match and returns NULL when
 * none matches, including for a null code.
 */
package tool.workflow;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

import pax.actionhandler.basic.Bundle;

import tool.base.EnumCode;

public enum FlowContextEnum implements EnumCode
{
	NULL("",          "",                  ""),
	ENABLE_NULL("ENABLE_","编辑中", "flow.status_editing"),
	ENABLE_EDIT("ENABLE_2","编辑中", "flow.status_editing"),
	ENABLE_YES("ENABLE_1","正常", "flow.status_yes"),
	ENABLE_NO("ENABLE_0", "失效","flow.status_no"),

	FLOW_SYMBOL_ACTION("FLOW_SYMBOL_1",   "活动流程",           ""),
	FLOW_SYMBOL_GENGRAL("FLOW_SYMBOL_0",   "默认流程",           ""),

	POINT_SYMBOL_START("POINT_SYMBOL_0",   "开始节点",           "point.start"),
	POINT_SYMBOL_END("POINT_SYMBOL_1",   "结束节点",           "point.end"),
	POINT_SYMBOL_STARTANDEND("POINT_SYMBOL_2",   "既是开始又是结束",           "point.start_end"),
	POINT_SYMBOL_MIDDLE("POINT_SYMBOL_",   "中间节点",           "point.middle"),


	POINT_JOINTLY_YES("POINT_JOINTLY_1",   "会签",           "countersign"),
	POINT_JOINTLY_NO("POINT_JOINTLY_0",   "并签",           "not_countersign"),

	POINT_AUDIT_RULE_ISSUEIDEA("POINT_AUDIT_RULE_0",   "提交意见",           "decision_reference"),
	POINT_AUDIT_RULE_AGREE("POINT_AUDIT_RULE_1",   "同意继续",           "agree_continue"),
	
	FLOWNOTIFY_TYPE_START("FLOWNOTIFY_TYPE_0",   "开始时通知",           "notice_start"),
	FLOWNOTIFY_TYPE_END("FLOWNOTIFY_TYPE_1",   "结束时通知",           "notice_end"),
	
	JOB_TYPE_GENERALLY("JOBTYPE_0",   "待审批",           "wait_approve"),
	JOB_TYPE_BACK("JOBTYPE_1",   "打回",           "unpass"),
	JOB_TYPE_AUDIT_BACK("JOBTYPE_2",   "打回",           "unpass"),
	JOB_TYPE_NOTIFY("JOBTYPE_3",   "通知",           "notice"),
	JOB_TYPE_SYSTEM_NOTIFY("JOBTYPE_4",   "系统通知",       "pass"),
	JOB_TYPE_REJECT("JOBTYPE_5",   "驳回",       "reject"),
	
	JOB_STATUS_PROCESS("JOBSTATUS_1","已处理", "processed"),
	JOB_STATUS_NO_PROCESS("JOBSTATUS_0","等等处理", "wait_process");
	
	private String code;
	private String msg;
	
	
	/**
	 * This is an instance field, so there is one logger per constant; it is initialized before the
	 * constructor body runs, so the constructor can log.
	 */
	Logger logger=Logger.getLogger(FlowContextEnum.class);
	private FlowContextEnum(String code, String msg,String key)
	{
		this.code = code;
		if(StringUtils.isBlank(key)){
			this.msg =msg;
		}else{
			this.msg =Bundle.getString(key);
		}
		// This fallback fires only when the returned text equals "-未知key-" followed by this
		// constant's code; with a blank key, msg already holds the built-in text.
		if(this.msg.equals("-未知key-"+code)){
			this.msg =msg;
		}
		logger.info("key:"+this.name()+",value:"+this.msg);
		
	}


	/**
	 * Linear scan over all constants. Codes here are unique, so at most one can match, and an
	 * empty code matches the NULL constant itself.
	 */
	public static FlowContextEnum getFlowContextReturnMsgEnum(String code)
	{
		for (FlowContextEnum context : FlowContextEnum.values())
		{
			if (StringUtils.equals(code, context.getCode()))
			{
				return context;
			}
		}

		return NULL;
	}

	public String getCode()
	{
		return code;
	}

	public String getMsg()
	{
		return msg;
	}
}
