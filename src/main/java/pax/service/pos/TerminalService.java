/*
 * Fronts terminal and app-store lookups for POS devices. Most methods build a parameter map, or
 * pass the caller's map through, and forward it to a named remote method through ServiceClient.
 * They return the BizObject reply unchanged, and callers check its respcode. getTerminalBySN2
 * instead reads the terminal table directly and turns failures into CmdException codes. The main
 * methods are standalone runs that print results.
 */
package pax.service.pos;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Service;

import pax.exception.CmdException;
import pax.model.json.cont.App;
import pax.util.Context;
import pax.util.JsonUtils;

import sand.actionhandler.open.ServiceClient;

import tool.dao.BizObject;
import tool.dao.QueryFactory;

@Service
public class TerminalService {
	
	static Logger logger = Logger.getLogger(TerminalService.class);	

	static TerminalService instance = null;
	private TerminalService(){
		
	}
	
	/**
	 * Creates the instance on the first call; later calls return the same one.
	 */
	public static TerminalService getInstance(){
		if (instance==null)
			instance = new TerminalService();
		
		return instance;
	}
	
	/**
	 * Sends the serial number as tid together with the client's version, IP and token.
	 */
	public BizObject getTerminalBySN(String tid,String version,String ip,String token){
		
		String method = "open.TerminalOpenService.getTerminalBySN";
		
		Map m = new HashMap();
		
		m.put("tid", tid);
		m.put("ip", ip);
		m.put("version", version);
		m.put("token", token);
		
		logger.info("ip is " + ip);
		logger.info("version is " + version);
		
		BizObject t = ServiceClient.getInstance().execute(method, m);
		
		return t;
		
	}
	
	public BizObject getRsaKeyBySN(String tid){
		
		String method = "open.TerminalOpenService.getRsaKeyBySN";
		
		Map m = new HashMap();
		
		// This remote method takes the serial number under device_id instead of tid.
		m.put("device_id", tid);
		
		BizObject t = ServiceClient.getInstance().execute(method, m);
		logger.info("t is " + t.get("data"));
		return t;
		
	}
	
	public BizObject getAppDetail(Map m){
		
		String method = "open.AppOpenService.getAppInfoForAppStore";
		
		BizObject t = ServiceClient.getInstance().execute(method, m);
		
		logger.info("t is " + t);
		
		return t;
		
	}
	
	public BizObject getAppDetailForPkg(Map m){
		
		String method = "open.AppOpenService.getAppInfoForAppStoreForPkg";
		
		BizObject t = ServiceClient.getInstance().execute(method, m);
		
		logger.info("t is " + t);
		
		return t;
		
	}
	
	/**
	 * Looks up the terminal table row whose term_sn equals the serial number. A SQL failure raises
	 * CmdException with the SQL error code, and a missing row raises it with the no-POS code, so
	 * this method never returns null.
	 */
	public BizObject getTerminalBySN2(String tid){
		
		BizObject terminal = new BizObject("terminal");
		terminal.set("term_sn", tid);
		
		try {
			QueryFactory qf = terminal.getQF();	
			
			terminal = qf.getOne(terminal);
			
			logger.info("sql is " + qf.getSql() + "  " + tid);
		} catch (SQLException e) {
			logger.error("",e);
			
			e.printStackTrace();
			
			throw new CmdException(Context.errcode_sql);
		}
		
		if (terminal == null){
			throw new CmdException(Context.errcode_nopos);
		}
		
		return terminal;
		
	}
	
	/**
	 * listAllApk and listApk both go through listApk_impl and differ only in the remote method
	 * name they pass.
	 */
	public BizObject listAllApk(Map m){
		
		return listApk_impl(m, "open.AppOpenService.queryAppsForAppStore");
	}
	
	public BizObject install(Map param){
		
		BizObject t = ServiceClient.getInstance().execute("open.AppOpenService.install", param);
		logger.info("t is " + t);
		
		return t;
	}
	
	public BizObject uninstall(Map param){
		
		BizObject t = ServiceClient.getInstance().execute("open.AppOpenService.uninstall", param);
		logger.info("t is " + t);
		
		return t;
	}
	
	public BizObject listApk(Map m){		

		return listApk_impl(m, "open.AppOpenService.queryInstallForAppStore");
	}
	
	public BizObject listApk_impl(Map m,String method){
		

		BizObject t = ServiceClient.getInstance().execute(method, m);
		
		return t;
	}
	
	/**
	 * Prints the JSON form of a list that holds the same App twice.
	 */
	public static void main(String[]args){
		App app = new App();
		app.setName("fff");
		app.setVersion("1.1");
		app.setVersion_code(100L);
		app.setSha2("aaaaa");
		List v = new ArrayList();
		v.add(app);
		v.add(app);
		
		System.out.println(JsonUtils.toJSon(v));
	}
	
	/**
	 * Fetches the terminal list; on the success code it logs and prints each entry under list, and
	 * otherwise it prints the whole reply.
	 */
	public static void main1(String[]args){
		
		String method = "terminal.TerminalOpenService.getTerminalList";
		
		Map m = new HashMap();
		
		BizObject t = ServiceClient.getInstance().execute(method, m);
		
		logger.info("t is " + t);
		
		if (t.getString("respcode").equals(Context.service_success_code)){
			List<BizObject> v = (List)t.get("list");
			logger.info("t " + t);
			for(BizObject b:v){
				logger.info("b " + b);
				System.out.println("b " + b);
			}
			
		}else{
			System.out.println(t);
		}
		
	}
	
	/**
	 * Looks up one fixed serial number and prints the reply whether or not it succeeded.
	 */
	public static void main2(String[]args){
		
		String method = "terminal.TerminalOpenService.getTerminalBySN";
		
		Map m = new HashMap();
		m.put("tid", "123456");
		
		BizObject t = ServiceClient.getInstance().execute(method, m);		

		logger.info("t is " + t);
		
		if (t.getString("respcode").equals(Context.service_success_code)){
			
			logger.info("t " + t);
			
			System.out.println("t is " + t);
			
		}else{
			System.out.println(t);
		}
		
	}

}
