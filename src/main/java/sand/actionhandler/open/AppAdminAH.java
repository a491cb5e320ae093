/*
 * Manages "appinfo" application records and the "app_channel" rows linked to them through appid.
 * Every change ends by re-rendering a page: save and delChannel call show for the affected
 * application, and delete calls list. The detail page always gets the application together with
 * its channels.
 */
package sand.actionhandler.open;

import java.sql.SQLException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

import sand.actionhandler.system.ActionHandler;
import sand.annotation.AccessControl;

import tool.dao.AbstractSysObj;
import tool.dao.BizObject;
import tool.dao.QueryFactory;
import tool.encrypt.RSAEncrypt;

@AccessControl(value="appadmin")
public class AppAdminAH extends ActionHandler {

	private Logger logger = Logger.getLogger(this.getClass());
	public AppAdminAH(HttpServletRequest req,HttpServletResponse res) {
		super(req,res);
	}
	
	
	/** 显示服务用户列表 */
	public void list() throws SQLException{
		super.listObj("appinfo");
		_nextUrl = "/template/basic/appList.jsp";
	}
	
	/**
	 * If no appinfo exists for _objId, an unsaved record is prefilled with a newly generated RSA
	 * key pair, encoded as strings. Channels are queried by appid = _objId in both cases.
	 */
	public void show() throws Exception{
		logger.info("objid is "+_objId);
		QueryFactory objQF = new QueryFactory("appinfo");
		AbstractSysObj obj = objQF.getByID(_objId);
		if(obj==null){
			RSAEncrypt rsaept = new RSAEncrypt();
			rsaept.genKeyPair();
			obj= new BizObject("appinfo");
			obj.set("private_key",rsaept.getPrivateKeyEncodeString());
			obj.set("public_key",rsaept.getPublicKeyEncodeString());
		}
		_request.setAttribute("obj",obj );
		BizObject channelQuery = new BizObject("app_channel");
		channelQuery.set("appid",_objId );
    	List channelList = channelQuery.getQF().query(channelQuery);
		setAttribute("channels", channelList);
		_nextUrl = "/template/basic/appOper.jsp";
	}
	
	public void delete() throws SQLException{
		super.delete("appinfo", _objId);
		list();
	}
	

	/**
	 * The channel is loaded before it is deleted so its appid can be copied into _objId. show then
	 * redisplays the parent application rather than the deleted channel.
	 */
	public void delChannel() throws Exception{
		BizObject appchannel = new BizObject("app_channel");
    	appchannel.setID(_objId);
    	appchannel.refresh();
    	_objId = appchannel.getString("appid");
    	getJdo().delete(appchannel);
    	show();
	}
	
	/**
	 * The application is always validated and saved. A channel is saved only when the form sent
	 * channel fields and channel_no is not empty. _objId then takes the saved application's id, so
	 * show works for new records too.
	 */
	public void save() throws Exception{
		BizObject appinfo = getBizObjectFromMap("appinfo");
    	BizObject appchannel = getBizObjectFromMap("app_channel");
    	
		super.checkParam(appinfo);
		super.addOrUpdate(appinfo);
		
		if(appchannel!=null&&!appchannel.isEmpty()){
			super.checkParam(appchannel);
			if(!appchannel.getString("channel_no").equals("")){
				super.addOrUpdate(appchannel);
			}
		}
		
		_objId=appinfo.getId();
		show();
	}
	
	
	
	public static void main(){
	}
	
	
}
