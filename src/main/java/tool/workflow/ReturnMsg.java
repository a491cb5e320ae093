/*
 * Pairs response codes with messages. Each message comes from the resource bundle under the
 * constant's name, and the built-in Chinese text is used instead when the bundle gives a blank
 * result or the unknown-key marker for the code. toString writes respcode and respmsg into a
 * BizObject and returns it as JSON.
 */
package tool.workflow;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

import pax.actionhandler.basic.Bundle;

import tool.dao.BizObject;

public enum ReturnMsg {
	
	
	success("0000","处理成功"),
	no_record("0005","无记录"),
	CODE_9990("2000","系统错误"),
	WFCODE_0001("FL0001","流程的开始结束节点设置错误,流程有且只有一个开始和一个结束节点"),
	WFCODE_0002("FL0002","链路设置错误,请检查所有的节点是否都出现在链路中，不能出现闭环"),
	WFCODE_0003("FL0003","节点下没有设置角色或者用户"),
	WFCODE_0004("FL0004","当前链路已存在,不能重复添加!"),
	WFCODE_0005("FL0005","流程实例为空，不能更新"),
	WFCODE_0006("FL0006","启动流程的单据已删除或者不存在，不能启动流程！"),
	WFCODE_0007("FL0007","当前单据存在一条正在审核当中的记录,当审核完成后,方可再继续提交!"),
	WFCODE_0008("FL0008","可用节点为空，不能启动流程！"),
	WFCODE_0009("FL0009","驳回失败 ,请检查要驳回的单据是否存在!"),
	WFCODE_0010("FL0010","流程定制错误，节点下无用户!"),
	WFCODE_0011("FL0011","流程设置不正确,后序无审核人"),
	WFCODE_0012("FL0012","已审批完成"),
	WFCODE_0013("FL0013","已终止执行"),
	wait("FL0014","等待"),
	process("FL0015","处理"),
	CODE_8000("CODE_8000","保存成功"),
	CODE_8004("CODE_8004","删除成功");

	private String code;
	private String msg;
	
	Logger logger=Logger.getLogger(ReturnMsg.class);
	private ReturnMsg(String code, String msg) {
		this.code = code;
		this.msg =Bundle.getString(this.name());
		logger.info("key:"+this.name()+",value:"+this.msg);
		if(this.msg.equals("-未知key-"+code) || StringUtils.isBlank(this.msg) ){
			this.msg =msg;
		}
	}

	public String getCode() {
		return code;
	}

	public String getMsg() {
		return msg;
	}
	/**
	 * 转换为json串
	 */
	public static String toString(String code,BizObject ret) {
		// A null ret is replaced with a fresh object; a given one is modified in place.
		if(ret==null){
			ret=new BizObject();
		}
		// The argument is a constant name such as "success", not a code like "0000"; valueOf
		// throws IllegalArgumentException for an unknown name.
		ret.set("respcode", valueOf(code).getCode());
		ret.set("respmsg", valueOf(code).getMsg());
		return ret.toJsonString();
	}
	
}
