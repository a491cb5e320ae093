/*
 * Enumerates response codes and messages for the open interface. Each constant can render itself
 * as a JSON string with respcode and respmsg, write those two keys into a BizObject, or become an
 * OpenServiceException. Lookups by code scan values() in declaration order.
 */
package sand.actionhandler.open;

import org.apache.log4j.Logger;

import tool.dao.BizObject;

public enum CloseError implements Code{
	Fail("8765","成功个屁"),
	SUCCESS("0000", "成功"),
	ERROR_BADREQUEST("0001", "错误请求"),
	ERROR_LOADKEY("0008", "加载秘钥错误"),
	
	//系统错误（80开头)
	ERROR_CANDO("8000", "没有权限"),
	ERROR_PASSWORD("8002", "用户名或密码错误"),
	ERROR_TOKEN("8003", "token失效"),	
	ERROR_PASSFORMAT("8004", "密码必须包含字母和数字"),
	ERROR_SESSION("8005", "session失效"),
	// 接口错误(0000)
	ERROR_SN("0003", "终端号错误"),
	ERROR_RANDOM("0004", "随机数错误"),
	ERROR_BADCMD("0005", "cmd错误"),
	ERROR_DECRYPT("0009", "解密错误"),
	ERROR_BADJSON("0011", "json解析错误"),
	ERROR_SIGN("0012", "签名错误"),
	
	
	ERROR_NOFILE("0014","无此文件"),
	

	
	ERROR_SYSTEM("2001", "系统错误"),
	ERROR_FORBIDDEN("0019","禁止访问"),
	
	ERROR_DOWNLOADERBUSY("0020","当前下载负荷太大，请稍后重试"),
	ERROR_DOWNLOADERSETUP("0021","下载服务器未配置"),
	ERROR_LICENSEEXPIRED("0022","license已过期"),
	ERROR_REGCODE("0023","无效注册码"),
	
	ERROR_COMMUNICATE("9999", "接口不通"),
	/** 未定义错误 */
	ERROR_UNKNOW("0099", "未知错误");

	static Logger logger = Logger.getLogger(CloseError.class);
	private final String msg;
	private final String code;
	
	@Override
	public Code[] codeValues(){
		return values();
	}

	
	/**
	 * Does a linear scan by code string and returns null when no constant matches. Because it is
	 * an instance method, any constant can serve as the receiver.
	 */
	public String getMsg(String code) {
		for (CloseError c : values()) {
			if (c.getCode().equals(code)) {
				return c.msg;
			}
		}
		return null;
	}

	/**
	 * Unlike getMsg, an unmatched code is logged and mapped to ERROR_UNKNOW instead of null.
	 */
	public CloseError getError(String code) {
		for (CloseError c : values()) {
			if (c.getCode().equals(code)) {
				return c;
			}
		}
		logger.info("error code " + code + " not defined !!!!!!");
		return ERROR_UNKNOW;
	}

	CloseError(String code, String msg) {
		this.msg = msg;
		this.code = code;
	}

	/**
	 * Builds the JSON by string concatenation, so SUCCESS gives
	 * {"respcode":"0000","respmsg":"成功"}.
	 */
	public String getJson(){
		return "{\"respcode\":\"" + this.code + "\",\"respmsg\":\"" + msg + "\"}";
	}
	/**
	 * The caller's object gets respcode and respmsg set on it, or a new BizObject does when null
	 * is passed. The result is that object's toString.
	 */
	public String getJson(BizObject obj){
		if(obj==null){
			obj= new BizObject();
		}
		obj.set("respcode", this.code);
		obj.set("respmsg", msg);
		return obj.toString();
	}
	public String getMsg() {
		return this.msg;
	}
	public OpenServiceException getOpenException() {
		return new OpenServiceException(this.code);
	}
	
	public String getCode() {
		return this.code;
	}

	/**
	 * Returning JSON here means that string concatenation or logging a constant yields the
	 * response body.
	 */
	public String toString() {
		return getJson();
	}
	
	/**
	 * If setting the fields throws, the exception is logged and an empty BizObject is returned
	 * instead.
	 */
	public BizObject toBiz(){
		BizObject b= new BizObject();
		try {
			b.set("respcode", this.code);
			b.set("respmsg", msg);
			
			return b;
		} catch (Exception e) {
			e.printStackTrace();
			logger.info("",e);
			return new BizObject();
		}
		
	}
	public BizObject toBiz(BizObject obj){
		if(obj==null){
			obj= new BizObject();
		}
		obj.set("respcode", this.code);
		obj.set("respmsg", msg);
		
		return obj;
	}
}
