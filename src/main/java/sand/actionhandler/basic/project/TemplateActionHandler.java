/*
 * Handles project and task templates, which are kept apart by the "bill_type" field. A value of
 * "1" selects the project pages and any other value selects the task pages. list, view and show
 * pick their JSP and breadcrumb entries from that field. save and delete clear both the
 * "project_temp" and "task_temp" caches. They then forward to the shared message page, which
 * receives its follow-up URL and "SUCCESS" type as request attributes.
 */
package sand.actionhandler.basic.project;

import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.springframework.web.context.support.WebApplicationContextUtils;

import sand.actionhandler.system.ActionHandler;
import sand.depot.tool.system.ErrorException;
import sand.depot.tool.system.SystemKit;

import tool.basic.service.TemplateService;
import tool.dao.BizObject;

public class TemplateActionHandler extends ActionHandler {

	private TemplateService templateService;

	public TemplateActionHandler(HttpServletRequest req, HttpServletResponse res) {
		super(req, res);
		_objType = "template";
		_moduleId = "basic";
	}
	
	/**
	 * Flag and area fields that came in blank are set to 0 before saving. addOrUpdate returns the
	 * record id, which feeds the follow-up show URL, so after saving the user lands on that
	 * template's edit page.
	 */
	public void save() throws SQLException{
		BizObject template = this.getBizObjectFromMap("template");
		if(StringUtils.isBlank(template.getString("require_area"))){
		  template.set("require_area", 0);
		}
		if(StringUtils.isBlank(template.getString("budget_area"))){
		  template.set("budget_area", 0);
		}
		if(StringUtils.isBlank(template.getString("audit"))){
		  template.set("audit", 0);
		}
		if(StringUtils.isBlank(template.getString("manager_audit"))){
		  template.set("manager_audit", 0);
		}
		if(StringUtils.isBlank(template.getString("talking_area"))){
		  template.set("talking_area", 0);
		}
		_objId = getTemplateService().addOrUpdate(template);
		_tipInfo = "保存模板成功！";
		_request.setAttribute("nextUrl", "/GeneralHandleSvt?reqType=basic.project.TemplateActionHandler.show&objId="+_objId + "&bill_type=" + this.getParameter("bill_type"));
		_request.setAttribute("msg_type", "SUCCESS");
		// Both template caches are cleared because the same handler writes both kinds of template.
		SystemKit.removeCache("project_temp");
		SystemKit.removeCache("task_temp");
		_nextUrl = _msgUrl;
	}
	
	/**
	 * A missing or blank bill_type fails with ErrorException before any query runs. For example,
	 * bill_type=1 lists project templates, while bill_type=2 lists task templates.
	 */
	public void list() throws SQLException, ServletException {
		String type = getParameter("bill_type");
		if(StringUtils.isBlank(type)){
			throw new ErrorException("操作有误,请重新操作!");
		}
		// quotes are doubled so the parameter stays inside the SQL literal
		setHardcoreFilter("bill_type='"+type.replace("'", "''")+"'");
		listObj();
		if(type.equals("1")){
			_nextUrl = "/template/basic/template/template_pr_list.jsp";
			pushLocation("项目模板设置", "/basic.project.TemplateActionHandler.list?bill_type="+type);
		}else{
			_nextUrl = "/template/basic/template/template_ta_list.jsp";
			pushLocation("任务模板设置", "/basic.project.TemplateActionHandler.list?bill_type="+type);
		}
	}
	
	public void delete() throws SQLException {
		getTemplateService().delete(_objId);
		_tipInfo = "删除模板成功！";
		_request.setAttribute("nextUrl", "/GeneralHandleSvt?reqType=basic.project.TemplateActionHandler.list&bill_type="+this.getParameter("bill_type"));
		_request.setAttribute("msg_type", "SUCCESS");
		SystemKit.removeCache("project_temp");
		SystemKit.removeCache("task_temp");
		_nextUrl = _msgUrl;
	}
	
	public void view() throws SQLException{
		BizObject biz = getTemplateService().getById(_objId);
		_request.setAttribute("obj", biz);
		// The layout comes from the stored record's bill_type, not from the request parameter.
		if(biz.getString("bill_type").equals("1")){
			_nextUrl = "/template/basic/template/template_pr_view.jsp";
			pushLocation("项目模板设置", "/basic.project.TemplateActionHandler.list?bill_type="+biz.getString("bill_type"));
			pushLocation("项目模板查看", "/basic.project.TemplateActionHandler.view?objId="+_objId);
		}else{
			_nextUrl = "/template/basic/template/template_ta_view.jsp";
			pushLocation("任务模板设置", "/basic.project.TemplateActionHandler.list?bill_type="+biz.getString("bill_type"));
			pushLocation("任务模板查看", "/basic.project.TemplateActionHandler.view?objId="+_objId);
		}
	}
	
	/**
	 * When getById finds nothing, a blank template is created and given the request's bill_type,
	 * so the matching edit form still opens. For example, an unknown objId with bill_type=2 opens
	 * template_ta_edit.jsp.
	 */
	public void show() throws SQLException{
		BizObject biz = getTemplateService().getById(_objId);
		if(biz == null){
			biz = new BizObject("template");
			biz.set("bill_type", this.getParameter("bill_type"));
		}
		_request.setAttribute("obj", biz);
		if(biz.getString("bill_type").equals("1")){
			_nextUrl = "/template/basic/template/template_pr_edit.jsp";
			pushLocation("项目模板设置", "/basic.project.TemplateActionHandler.list?bill_type="+biz.getString("bill_type"));
			pushLocation("项目模板编辑", "/basic.project.TemplateActionHandler.show?objId="+_objId);
		}else{
			_nextUrl = "/template/basic/template/template_ta_edit.jsp";
			pushLocation("任务模板设置", "/basic.project.TemplateActionHandler.list?bill_type="+biz.getString("bill_type"));
			pushLocation("任务模板编辑", "/basic.project.TemplateActionHandler.show?objId="+_objId);
		}
	}
	
	/**
	 * Looks up the "templateService" bean in the Spring web application context on first use and
	 * keeps it.
	 */
	public TemplateService getTemplateService(){
		if(templateService == null){
			templateService = (TemplateService)WebApplicationContextUtils.
					getWebApplicationContext(_context).getBean("templateService");
		}
		return templateService;
	}
}
