/*
 * Exposes an open API that signs clients in and then authenticates their later requests by a
 * cached token. signIn decrypts the client's keys with the app's private key, checks the request
 * signature, and stores a new token record in CacheService under a generated UUID. Every other
 * call goes through initial first. It loads that record by the token parameter, builds and caches
 * the current employee when a user id is set, enforces NeedLogin, and verifies the request
 * signature with the record's s_key. The _apptoken field is filled by initial or signIn before the
 * action methods read it.
 */
package sand.actionhandler.open;

import java.sql.SQLException;
import java.util.Date;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

import pax.service.CacheService;
import pax.util.Strings;

import sand.actionhandler.system.ActionHandler;
import sand.annotation.AccessControl;
import sand.annotation.Ajax;
import sand.annotation.NeedLogin;
import sand.depot.tool.system.ControllableException;

import tool.dao.BizObject;
import tool.dao.UidGenerator;
import tool.encrypt.RSAEncrypt;

@AccessControl("no")
public class MyOpenService extends ActionHandler{
	
	static Logger logger = Logger.getLogger(MyOpenService.class);
	
	/**
	 * Token record for the current request: clientid, appid, userid, d_key, s_key, expiry data and
	 * the cached curuser. It is null until initial or signIn sets it.
	 */
	protected BizObject _apptoken;
	
	protected OpenServiceKit _oskit;
	
	
	/**
	 * Lifetime in seconds passed to every cache write and read of a token record, and stored as
	 * token_empiredin.
	 */
	public static final int expire_second=1200;	
	public static final int time_range=60;
	
	/**
	 * Returns the per-token dynamic key used by authorize, deal and deal2 to decrypt or encrypt
	 * values; with no token loaded it throws code 8000 instead of returning null.
	 */
	protected String getDynamicKey(){
		if(_apptoken!=null){
			return _apptoken.getString("d_key");
		}else{
			throw new OpenServiceException("8000");
		}
		
	}
	
	public MyOpenService(HttpServletRequest req, HttpServletResponse res){
		super(req,res);
	}
	
	

	
	/**
	 * Expiry is last_time in milliseconds plus token_empiredin seconds times 1000. For example,
	 * last_time 1,000,000 and token_empiredin 1200 give 2,200,000, so a now of 2,200,001 returns
	 * true.
	 */
	public boolean isEmpired(BizObject apptoken){
		long now=System.currentTimeMillis();
		logger.info("empired in is "+apptoken.getLongValue("token_empiredin")*1000);
		long empiretime=apptoken.getLong("last_time")+apptoken.getLongValue("token_empiredin")*1000;
		logger.info(empiretime+"  "+now+"  = "+ (now-empiretime));
		if(empiretime<now){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Runs before each action. signIn returns right after the kit is created because no token
	 * exists yet; every other method requires a valid cached token and a correct signature.
	 */
	@Override
	public void initial(){
		logger.info("lang "+getParameter("lang"));
		logger.info("userid "+getParameter("userid"));
		if(!Strings.isBlank(getParameter("lang")))  _lang=getParameter("lang");
		HttpSession session = _request.getSession();
		if (session != null){
			// the state lives in the token cache, not in the HTTP session
			session.setMaxInactiveInterval(1); 
		}
		
			
		_oskit=new OpenServiceKit();
		if(getCurMethod().equals("signIn")){
			return ;
		} 
		
		String token=getParameter("token");	
		if(StringUtils.isBlank(token)){
			throw new OpenServiceException(OpenError.ERROR_TOKEN);
		}
		// A missing record, or a cache read that failed and was deleted, arrives here as null and
		// is rejected with ERROR_TOKEN.
		_apptoken=getOpenServiceSession(token);
		
		if((_apptoken==null)||(_apptoken.isEmpty())){
			ControllableException ce = new OpenServiceException(OpenError.ERROR_TOKEN);
			logger.info("ce code is "+ce.getCode()+"  msg is "+ce.getMessage());
			throw ce;
		}else{
			_curuser=(BizObject)_apptoken.get("curuser");
			// The employee is built once per token, only after a user id is stored, and then
			// cached inside the token so later requests reuse it.
			if(_curuser==null&&(!_apptoken.getString("userid").equals(""))){
				_curuser=new BizObject("employee");
				_curuser.setID(_apptoken.getString("userid"));
				try {
					_curuser.refresh();
					_curuser.remove("password");
					// Copies the root_id of the employee's institution onto the user as
					// inst_root_id when an institution is found.
					if(!_curuser.getString("inst_id").equals("")){
						BizObject inst=new BizObject("institution");
						inst=inst.getQF().getByID(_curuser.getString("inst_id"));
						if(inst!=null){
							_curuser.set("inst_root_id", inst.getString("root_id"));
						}
					}
				} catch (SQLException e) {
					logger.error("",e);
					e.printStackTrace();
				}
				_curuser.set("appid", ServiceClient.appid);
				logger.info("put curuser "+_curuser);
				_apptoken.set("curuser", _curuser);
				// Rewrites the whole token record so the added curuser persists for later
				// requests.
				writeSession();
			}
			// Methods marked NeedLogin are refused for tokens that have not yet gone through
			// authorize, whose userid is still empty.
			if(_desireMethod.isAnnotationPresent(NeedLogin.class)){
				if(_apptoken.getString("userid").equals("")){
					throw new OpenServiceException(OpenError.ERROR_CANDO);
				}
			}
			// The signature check runs after the user checks and covers all request parameters,
			// keyed with the session key agreed at signIn.
			String s_key=_apptoken.getString("s_key");
			Map map=getParamMap();
			String sign=getParameter("sign");
			_oskit.checkSign(map, sign, s_key);
			
		}
	}
	
	
	/**
	 * Reads curuser from the loaded token record; it does not reload the record from the cache.
	 */
	protected BizObject getUser(){
		_curuser=(BizObject) getOpenServiceSession().get("curuser");
		
		return _curuser;
	}
	
	/**
	 * Stores the record under its id, which equals the token string, so
	 * getOpenServiceSession(token) finds it.
	 */
	protected void writeSession(){
		CacheService.getInstance().setObj(_apptoken.getString("id"), _apptoken, expire_second);
		
	}
	
	

	public BizObject getOpenServiceSession(){
		return _apptoken;
	}
	
	/**
	 * Any exception while reading, such as a failed cast, deletes that cache key and returns null.
	 */
	protected BizObject getOpenServiceSession(String token){
		
		BizObject b=null;
		try {
			b = (BizObject) CacheService.getInstance().getObj(token, expire_second);
		} catch (Exception e) {
			logger.info("del token "+token);
			CacheService.getInstance().del(token);
		}
		
		return b;

	}
	
	private void checkSign(String key){
		Map map=getParamMap();
		String sign=getParameter("sign");
		_oskit.checkSign(map, sign, key);

	}

	@Ajax
	public String signIn(){
		//取出参数：clientid appid
		String clientid=getParameter("clientid");
		String appid=getParameter("appid");
		String app_os=getParameter("app_os");
		String ori_d_key=getParameter("d_key");
		String ori_s_key=getParameter("s_key");
		String ori_timestamp=getParameter("timestamp");
		String lang=getParameter("lang");
		logger.info("myopepenservice lang is "+lang);
		// All four of clientid, appid, d_key and s_key must be non-empty; app_os, timestamp and
		// lang are not checked here.
		if(clientid.equals("")||appid.equals("")||ori_d_key.equals("")||ori_s_key.equals("")){
			logger.info("clientid "+clientid+"  appid "+appid+"  oridkey "+ori_d_key+"  oriskey "+ori_s_key);
			throw new OpenServiceException(OpenError.ERROR_BADREQUEST);
		}
		
		
		
		String private_key=_oskit.getPrivateKey(appid);
		
		//解密得到s_key d_key sign验签
		String s_key;
		String d_key;
		try {
			// The client sends s_key and d_key encrypted with the app's public key. Any decryption
			// failure, including the timestamp step, becomes ERROR_DECRYPT.
			s_key=RSAEncrypt.decrypt(private_key, ori_s_key);
			d_key=RSAEncrypt.decrypt(private_key, ori_d_key);
			_oskit.decrypt(d_key, ori_timestamp);
		} catch (Exception e1) {
			e1.printStackTrace();
			throw new OpenServiceException(OpenError.ERROR_DECRYPT);
		}
		// The signature is checked with the freshly decrypted s_key, so a client that cannot
		// decrypt its own keys fails here.
		checkSign(s_key);
		_apptoken=new BizObject("app_token");
		try {
			_apptoken.set("clientid", clientid);
			_apptoken.set("appid", appid);
			_apptoken.set("userid", "");
			_apptoken.set("d_key", d_key);
			_apptoken.set("s_key", s_key);
			_apptoken.set("p_key", private_key);
			_apptoken.set("app_os", app_os);
			// The same UUID serves as the record id and as the token returned to the client.
			String token=UidGenerator.getUUId();
			_apptoken.set("id", token);
			_apptoken.set("token", token);
			_apptoken.set("token_empiredin", expire_second);
			_apptoken.set("token_lasttime", new Date());
			// last_time is epoch milliseconds, the unit isEmpired expects.
			_apptoken.set("last_time", new Date().getTime());
			_apptoken.set("p_key", "");
			_apptoken.set("lang", lang);
			logger.info("apptoken id "+_apptoken.getString("id"));
			writeSession();
			logger.info("save token "+_apptoken.getString("id")+" in redis");
			BizObject data=new BizObject();
			data.set("respMsg", "成功");
			data.set("respCode", "0000");
			data.set("token", token);
			return data.toString();
		} catch (Exception e) {
			logger.error("",e);
			e.printStackTrace();
			throw new OpenServiceException(OpenError.ERROR_SYSTEM);
		}
		
	}
	
	/**
	 * Accepts only a timestamp within 60,000 ms of now. With now at 1,000,000, a value of 950,000
	 * passes and 930,000 throws ERROR_TOKEN. Non-numeric input throws 8008.
	 */
	private void checkTimeStamp(String timestamp){
		long t=0;
		try {
			t=Long.parseLong(timestamp);
		} catch (Exception e) {
			throw new OpenServiceException("8008");
		}
		logger.info(t+" vs "+System.currentTimeMillis()+"  = "+(System.currentTimeMillis()-t));
    	
		if((t>=(System.currentTimeMillis()-60000))&&(t<=(System.currentTimeMillis()+60000))){
    		
    	}else{
		throw new OpenServiceException(OpenError.ERROR_TOKEN);

    	}
	}
	@Ajax
	public String authorize(){
		// The password arrives encrypted with the token's d_key and is decrypted before
		// validation.
		String loginname=getParameter("username");
		String passwd=getParameter("password");
		String d_passwd=_oskit.decrypt(getDynamicKey(), passwd);

		String ip=getRemoteIP();
		try {
			String appid=_apptoken.getString("appid");
			// The user is checked against login name, plain password, client IP and appid. The
			// returned id then marks the token as logged in.
			String userid=OpenServiceKit.validateUser(loginname,d_passwd, ip, appid);
			_apptoken.set("userid", userid);
			getJdo().update(_apptoken);
			_curuser=new BizObject("employee");
			_curuser.setID(_apptoken.getString("userid"));
			_curuser.refresh();
			_curuser.set("appid", appid);
			// Replaces any earlier curuser in the cached token, so a new login on the same token
			// switches user.
			getOpenServiceSession().put("curuser", _curuser);
			writeSession();
		} catch (SQLException e) {
			e.printStackTrace();
			throw new OpenServiceException(OpenError.ERROR_SYSTEM);
		}
		
		
		BizObject data=new BizObject();
		data.set("respMsg", "成功");
		data.set("respCode", "0000");
		
		return data.toString();
	}
	/**
	 * Deletes the token record from the cache; later requests with that token fail in initial.
	 */
	@Ajax
	public String exit(){
		CacheService.getInstance().del(_apptoken.getString("id").getBytes());
		BizObject data=new BizObject();
		data.set("respMsg", "成功");
		data.set("respCode", "0000");
		return data.toString();
	}
	@Ajax
	public String getVersion(){
		
		// App info is looked up by the token's appid, and an unknown app gives 8007.
		BizObject appinfo=_oskit.getAppInfo(_apptoken.getString("appid"));
		
		if(appinfo==null){
			throw new OpenServiceException("8007");
		}
		
		// With no channel, version and URL come from the app record. With a channel, they come
		// from the channel record and whatsnew still comes from the app.
		if(getParameter("channel").equals("")){
			BizObject data=new BizObject();
			data.set("respMsg", "成功");
			data.set("respCode", "0000");
			data.set("appversion", appinfo.getString("version"));
			data.set("whatsnew", appinfo.getString("whatsnew"));
			data.set("url", appinfo.getString("clienturl"));
			return data.toString();
		}else{
			BizObject appchannel=_oskit.getAppInfo(_apptoken.getString("appid"), getParameter("channel"));
			if(appchannel==null){
				throw new OpenServiceException("8007");
			}
			BizObject data=new BizObject();
			data.set("respMsg", "成功");
			data.set("respCode", "0000");
			data.set("whatsnew", appinfo.getString("whatsnew"));
			data.set("appversion", appchannel.getString("version"));
			data.set("url", appchannel.getString("apk_url"));
			return data.toString();
		}

		
	}

	/**
	 * Encrypts a fixed string with the dynamic key and stores it in the loaded token record. The
	 * record is not written back to the cache here.
	 */
	@NeedLogin
	@Ajax
	public String deal(){
		BizObject data=new BizObject();
		data.set("respMsg", "成功");
		data.set("respCode", "0000");
		String passwd="pdkeoeu";
		String d_passwd=_oskit.encrypt(getDynamicKey(), passwd);
		getOpenServiceSession().set("fuck", d_passwd);
		return data.toString();
	}
	
	
	/**
	 * Decrypts the value deal stored on the loaded token record and returns it in the response.
	 */
	@Ajax
	public String deal2(){
		BizObject data=new BizObject();
		data.set("respMsg", "成功");
		data.set("respCode", "0000");
		
		
		String passwd=_oskit.decrypt(getDynamicKey(), getOpenServiceSession().getString("fuck"));
		data.set("fuck", passwd);
		return data.toString();
	}
	
	
}
