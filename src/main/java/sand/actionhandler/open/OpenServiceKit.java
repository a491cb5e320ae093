/*
 * Collects helpers for the open-service handlers. It looks up app and channel rows, builds and
 * checks MD5 request signatures, and encrypts or decrypts with Triple-DES in ECB mode. It also
 * decodes Base64 file uploads and validates employee logins. Database and crypto failures become
 * OpenServiceException with a matching OpenError code, which propagates out of each method.
 */
package sand.actionhandler.open;

import java.io.File;
import java.sql.SQLException;
import java.util.Base64;
import java.util.Map;

import org.apache.log4j.Logger;

import sand.basic.Global;
import sand.depot.business.document.Document;
import sand.depot.business.system.Employee;
import sand.depot.tool.system.ErrorException;

import tool.dao.BizObject;
import tool.encrypt.TripleDES;
import tool.md5.MD5sign;

public class OpenServiceKit {
	static Logger logger= Logger.getLogger(OpenServiceKit.class);
	/**
	 * 获取appid及通道的一些信息
	 * @param appid
	 * @param channel
	 * @return
	 */
	public BizObject getAppInfo(String appid,String channel){
		// First fetches the appinfo row by appid, then fetches the app_channel row keyed by that
		// row's id and channel_no. Only the channel row is returned, exactly as fetched.
		BizObject appinfo= new BizObject("appinfo");
		appinfo.set("appid", appid);
		BizObject appchannel= new BizObject("app_channel");
		try {
			appinfo=appinfo.getQF().getOne(appinfo);
			appchannel.set("appid", appinfo.getId());
			appchannel.set("channel_no", channel);
			appchannel=appchannel.getQF().getOne(appchannel);
		} catch (SQLException e) {
			logger.error("", e);
			e.printStackTrace();
			// An SQLException from either query is reported to the caller as ERROR_SYSTEM (2001).
			throw new OpenServiceException(OpenError.ERROR_SYSTEM);
		} 
		if(appinfo==null){
			throw new OpenServiceException(OpenError.ERROR_SYSTEM);
		}
		return appchannel;
	}
	/**
	 * 获取appid的一些信息
	 * @param appid
	 * @return 
	 */
	public BizObject getAppInfo(String appid){

		// A missing appid and a database failure both end in ERROR_SYSTEM, so callers cannot tell
		// them apart by code.
		BizObject appinfo= new BizObject("appinfo");
		appinfo.set("appid", appid);
		try {
			appinfo=appinfo.getQF().getOne(appinfo);
		} catch (SQLException e) {
			e.printStackTrace();
			throw new OpenServiceException(OpenError.ERROR_SYSTEM);
		} 
		if(appinfo==null){
			throw new OpenServiceException(OpenError.ERROR_SYSTEM);
		}
		return appinfo;
	}
	//获取全局配置的私钥
	public String getPrivateKey(String appid){
		// The appid is not consulted, so every app receives the same global key.
		return Global.open_service_pri_key;
	}
	/**
	 * 旧版本：从数据库读取私钥，现改用  getPrivateKey(appid)
	 * @param appid
	 * @return
	 */
	public String getPrivateKey_old(String appid){
		BizObject appinfo= new BizObject("appinfo");
		appinfo.set("appid", appid);
		try {
			appinfo=appinfo.getQF().getOne(appinfo);
		} catch (SQLException e) {
			logger.error("", e);
			e.printStackTrace();
			throw new OpenServiceException(OpenError.ERROR_SYSTEM);
		} 
		if(appinfo==null){
			throw new OpenServiceException(OpenError.ERROR_SYSTEM);
		}
		return appinfo.getString("private_key");
	}
	/**
	 * 是否已经登陆
	 * @param clientid 不同的clientid 对应不同的token 
	 * @return
	 */
	private boolean isSignIn(String clientid){
		BizObject apptoken=new BizObject("app_token");
		apptoken.set("clientid",clientid);
		BizObject apptokendb;
		try {
			apptokendb = apptoken.getQF().getOne(apptoken);
		} catch (SQLException e) {
			e.printStackTrace();
			throw  new OpenServiceException(OpenError.ERROR_SYSTEM);
		}
		if(apptokendb==null){
			return false;
		}else{
			return false;
		}
		
	}
	public boolean checkSign(Map map,String sign,String key){
		// Recomputes the signature with calSign() and compares it case-sensitively. A mismatch,
		// including a null sign, logs the map and throws ERROR_SIGN, so this method only ever
		// returns true.
		String mysign=calSign(map,key);
		if(mysign.equals(sign)){
			return true;
		}else{
			logger.info("wrong sign ,  map is " + map);
			throw new OpenServiceException(OpenError.ERROR_SIGN);
		}
	}
	public File getFile(String data){
		// The MIME decoder skips line breaks and other characters outside the Base64 alphabet;
		// input it still rejects throws IllegalArgumentException, which becomes ERROR_NOFILE.
		Base64.Decoder decoder=Base64.getMimeDecoder();
		byte[] bytesrc;
		try {
			bytesrc = decoder.decode(data);
			File f=Document.createFile(bytesrc);
			return f;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			throw new OpenServiceException(OpenError.ERROR_NOFILE);
		}
	}
	public String calSign(Map reqMap,String key){
		String signInfo="";
		try {
			// Failures here surface as ErrorException, not OpenServiceException, so they carry no
			// open-service code.
			signInfo = MD5sign.BuildMysign(reqMap, key,"UTF-8");
		} catch (Exception e) {
			logger.error("", e);
			e.printStackTrace();
			throw new ErrorException("致命错误："+e.getMessage());
		}
         return signInfo;
		
	}  
	/**
	 * result 为中文错误提示
	 * @param loginname
	 * @param passwd
	 * @param ip
	 * @param appid
	 * @return
	 * @throws SQLException
	 */
	public static String validateUser(String loginname,String passwd,String ip,String appid) throws SQLException{
		BizObject user = new BizObject("employee");
		user.set("loginname", loginname);
		user.set("password", passwd);
		// isValidUserDes() signals success with "1"; any other value is treated as failure text.
		String result=Employee.isValidUserDes(user);
		user.set("login_ip", ip);
		user.set("appid", appid);
		if(result.equals("1")){
			return user.getId();
		}else{
			logger.info("login result is " + result);
			// Results longer than three characters are appended as detail; shorter ones, such as
			// "0", yield just "用户名或密码错误" under code 8002.
			if (result.length() > 3) {
				throw new OpenServiceException(OpenError.ERROR_PASSWORD,result);
			} else {
				throw new OpenServiceException(OpenError.ERROR_PASSWORD);
			}
		}
	}
	public String encrypt(String key,String data){
		try {
			// Any failure, on this encrypt path as well, is reported as ERROR_DECRYPT (0009).
			String e_data = TripleDES.encryptThreeDESECB(data, key);
			return e_data;
		} catch (Exception e) {
			e.printStackTrace();
			throw new OpenServiceException(OpenError.ERROR_DECRYPT);
		}
		
	}

	public String decrypt(String key,String e_data){
		try {
			// The key is the first argument and the ciphertext the second, the same order as
			// encrypt().
			String data = TripleDES.decryptThreeDESECB(e_data, key);
			return data;
		} catch (Exception e) {
			e.printStackTrace();
			throw new OpenServiceException(OpenError.ERROR_DECRYPT);
		}
	}
	public static void main(String[] args) {
	}
}
