/*
 * Handles platform-level open-service calls. login() decrypts the submitted password with the
 * dynamic key and validates it against employee records. It then records the user on the app token
 * and in the open-service session. getRedisDispatchMap() copies the downloader table into the
 * cache under a per-server key.
 */
package sand.actionhandler.open;

import java.net.URLDecoder;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import pax.service.CacheService;

import sand.actionhandler.system.ActionHandler;
import sand.annotation.Ajax;
import sand.annotation.NeedLogin;
import sand.depot.business.system.Employee;

import tool.dao.BizObject;

public class PlatformService extends MyOpenService {
	public PlatformService(HttpServletRequest req, HttpServletResponse res) {
		super(req, res);
	}

	/**
	 * 主要的登陆接口
	 * @return
	 */
	@Ajax
	public String login() {
		String loginname = getParameter("username");
		String passwd = getParameter("password");
		String chinese= getParameter("chinese");
		chinese= URLDecoder.decode(chinese);
		logger.info("chinese is "+chinese);
		// A password that fails to decrypt throws ERROR_DECRYPT before any database work is done.
		String d_passwd =  _oskit.decrypt(getDynamicKey(), passwd);
		String ip = getRemoteIP();
		try {
			// _apptoken must already hold the caller's appid at this point.
			String appid = _apptoken.getString("appid");
			// Bad credentials throw ERROR_PASSWORD from validateUser(), which passes through
			// unchanged; only an SQLException is converted below.
			String userid = OpenServiceKit.validateUser(loginname, d_passwd, ip, appid);
			BizObject user = new BizObject("employee");
			user.setID(userid);
			user.refresh();
			user.set("appid", appid);
			Employee employee = new Employee(user, ActionHandler.currentSession());
			employee.refreshById(user.getID());
			//证明已经登录成功，session中的 curuser有值
			_apptoken.set("userid", userid);
			getOpenServiceSession().put("curuser", user);
			writeSession();
		} catch (SQLException e) {
			e.printStackTrace();
			// The string constructor resolves "2001" through Global.getCode, which is the same
			// code as ERROR_SYSTEM.
			throw new OpenServiceException("2001");
		}
		BizObject data = new BizObject();
		// Same values as OpenError.SUCCESS, built by hand here.
		data.set("respmsg", "成功");
		data.set("respcode", "0000");
		
		return data.toString();
	}
	@Ajax
	@NeedLogin
	public String deal3(){
		BizObject data = new BizObject();
		data.set("respMsg", "成功");
		data.set("respCode", "0000");
		
		String passwd = "pdkeoeu";
		String d_passwd =  _oskit.encrypt(getDynamicKey(), passwd);

		getOpenServiceSession().set("fuck", d_passwd);

		BizObject user = this.getUser();
		logger.info("当前登录用户 : "+user);
		throw new RuntimeException("ifadf;lpoaefjp;oiaesf");
	}

	public static  String getRedisDispatchMap(){
		
		// Keying by SERVERNAME gives each server its own dispatch map in the cache.
		String  map_key="redis_dispatch_map."+SERVERNAME;

		Map m = new HashMap();

		BizObject  dwn= new BizObject("downloader");
		BizObject ret = new BizObject();
		List<BizObject> v = null;
		try {
			v = dwn.getQF().query();
			for(BizObject node:v){
				long max = node.getLong("c_max");
				// Each value is "address,max"; for example, address host:port with c_max 20 is
				// stored as "host:port,20".
				m.put(node.getString("name"), node.getString("address")+","+max);///这样写是兼容ip,port格式
			}
			logger.info(" m is "+m);
			// An empty downloader table is reported as ERROR_DOWNLOADERSETUP in the returned JSON
			// rather than thrown, and the cached map is left untouched.
			if(m.isEmpty()){
				return OpenError.ERROR_DOWNLOADERSETUP.getJson();
			}
			CacheService.getInstance().del(map_key); // hmset只合并:删掉的下载服务器不能留在表里
			CacheService.getInstance().set(map_key, m);
			
			// The reply names the server, which identifies the cache key that was written.
			ret.set("servername",SERVERNAME);
			ret.set("respMsg","成功");
			ret.set("respCode","0000");
			logger.info("ret is "+ret);

		} catch (SQLException e) {
			e.printStackTrace();
			logger.error("", e);
			throw new OpenServiceException(OpenError.ERROR_SYSTEM);
		}	
		return ret.toString();
	}
	

}
