/*
 * Defines the fixed catalogue of open-service response codes. Each constant pairs a four-digit
 * code string with a Chinese message. A constant can be rendered as a respcode/respmsg pair in
 * JSON text or in a BizObject, or turned into an OpenServiceException. No two constants share a
 * code, and the declaration order is not numeric (0099 and 0024 follow 9999).
 */
package sand.actionhandler.open;

import org.apache.log4j.Logger;

import tool.dao.BizObject;

//未定义具体错误的，可以添加错误，统一设定为  OpenServiceException返回
public enum OpenError implements Code {
	SUCCESS("0000","成功"),
	ERROR_BADREQUEST("0001", "错误请求"),
	ERROR_SN("0003", "终端号错误"),
	ERROR_RANDOM("0004","随机数错误"),
	ERROR_BADCMD("0005","cmd错误"),
	ERROR_DATABASE("0006","数据库错误"),
	ERROR_LOADKEY("0008","加载秘钥错误"),
	ERROR_DECRYPT("0009","解密错误"),
	ERROR_PARAM_TYPE("0010","参数类型错误"),
	ERROR_BADJSON("0011","json解析错误"),
	ERROR_SIGN("0012","签名错误"),
	ERROR_STATUS("0013","状态错误"),
	ERROR_NOFILE("0014","无此文件"),
	ERROR_UPLOADFILE("0015","非法上传文件"),
	ERROR_BADCHAR("0016","非法字符"),
	ERROR_FORBIDDEN("0019","禁止访问"),
	ERROR_DOWNLOADERBUSY("0020","当前下载负荷太大，请稍后重试"),
	ERROR_DOWNLOADERSETUP("0021","下载服务器未配置"),
	ERROR_LICENSEEXPIRED("0022","license已过期"),
	ERROR_REGCODE("0023","无效注册码"),
	
	ERROR_SYSTEM("2001","系统错误"),
	
	ERROR_CANDO("8000","没有权限"),
	ERROR_PASSWORD("8002","用户名或密码错误"),
	ERROR_TOKEN("8003","token失效"),
	ERROR_PASSFORMAT("8004","密码必须包含字母和数字"),
	ERROR_SESSION("8005","session失效"),
	
	ERROR_COMMUNICATE("9999","接口超时"),
	ERROR_UNKNOW("0099","未知错误"),
	ERROR_DATA_DUPLICATION("0024","数据重复");
	/**
	 * Only the catch block in toBiz() writes to this logger.
	 */
	static Logger logger = Logger.getLogger(OpenError.class);
	
	@Override
	public Code[] codeValues() {
		return OpenError.values();
	}

	private final String msg;
	private final String code;

	OpenError(String code,String msg){
		this.msg = msg;
		this.code = code;
	}

	public String getJson() {
		// Builds the text by plain concatenation; for example, ERROR_SIGN yields
		// {"respcode":"0012","respmsg":"签名错误"}.
		return "{\"respcode\":\"" + code + "\",\"respmsg\":\"" + msg + "\"}";
	}
	/**
	 * Writes the two keys onto the caller's object, overwriting any earlier respcode or respmsg
	 * while keeping its other keys; a null argument gets a fresh BizObject.
	 */
	public String getJson(BizObject obj){
		if (obj == null) {
			obj = new BizObject();
		}
		obj.set("respcode", code);
		obj.set("respmsg", msg);
		return obj.toString();
	
	}

	public String getMsg() {
		return msg;
	}
	
	public OpenServiceException getOpenException(){
		return new OpenServiceException(code,msg);
	}
	/**
	 * The given text replaces this constant's message outright, whereas the
	 * OpenServiceException(Code, String) constructor appends detail after a colon.
	 */
	public OpenServiceException getOpenException(String msg){
		return new OpenServiceException(code,msg);
	}

	public String getCode() {
		return code;
	}

	/**
	 * Because toString() returns the JSON, logging or concatenating a constant shows the JSON pair
	 * rather than the enum name.
	 */
	public String toString() {
		return getJson();
	}
	
	@Override
	public BizObject toBiz() {
		// Uses lower-case keys respcode/respmsg; OpenServiceException.toBiz() uses
		// respCode/respMsg instead.
		BizObject b = new BizObject();
		try {
			b.set("respcode", code);
			b.set("respmsg",msg);
			return b;
		} catch (Exception e) {
			e.printStackTrace();
			logger.info("", e);
		}
		return new BizObject();
	}

	@Override
	public BizObject toBiz(BizObject obj) {
		if (obj == null) {
			obj = new BizObject();
		}
		obj.set("respcode", code);
		obj.set("respmsg", msg);
		return obj;
	}
}
