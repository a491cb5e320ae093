/*
 * Provides CRUD pages for "app_service" records using the generic ActionHandler helpers. delete
 * returns to the list page. save validates the record, stores it and then shows it again.
 */
package sand.actionhandler.open;

import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

import sand.actionhandler.system.ActionHandler;

import tool.dao.BizObject;

public class AppServiceAH extends ActionHandler {

	private Logger logger = Logger.getLogger(this.getClass());
	public AppServiceAH(HttpServletRequest req,HttpServletResponse res) {
		super(req,res);
	}
	
	
	/** 显示服务列表 */
	public void list() throws SQLException{
		super.listObj("app_service");
		_nextUrl = "/template/basic/appservice/appServiceList.jsp";
	}
	
	public void show() throws SQLException{
		logger.info("objid is "+_objId);
		super.showObj("app_service", _objId);
		_nextUrl = "/template/basic/appservice/appServiceOper.jsp";
	}
	
	public void delete() throws SQLException{
		super.delete("app_service", _objId);
		list();
	}
	
	/**
	 * The id is read back after addOrUpdate so that a newly inserted record can be shown by its
	 * new id.
	 */
	public void save() throws SQLException{
		BizObject appinfo = getBizObjectFromMap("app_service");
		super.checkParam(appinfo);
		super.addOrUpdate(appinfo);
		_objId=appinfo.getId();
		show();
	}
	
	
}
