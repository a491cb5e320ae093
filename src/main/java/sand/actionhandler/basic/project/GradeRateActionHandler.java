/*
 * Serves the grade rate settings page. list loads the records from the service into "objList" and
 * forwards to the edit JSP. save and delete change one record, clear the query parameters, drop
 * the "grade_rate" cache and then call list, so the response shows the updated table. The service
 * bean is looked up once and kept in the field.
 */
package sand.actionhandler.basic.project;

import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.context.support.WebApplicationContextUtils;

import sand.actionhandler.system.ActionHandler;
import sand.depot.tool.system.SystemKit;

import tool.basic.service.GradeRateService;

public class GradeRateActionHandler extends ActionHandler {

	private GradeRateService gradeRateService;
	
	public GradeRateActionHandler(HttpServletRequest req, HttpServletResponse res) {
		super(req, res);
		_objType = "re_grade_rate";
		_moduleId = "basic";
	}
	
	public void list() throws SQLException, ServletException{
		pushLocation("等级费率设置", "/basic.project.GradeRateActionHandler.list");
		_request.setAttribute("objList", getGradeRateService().queryGradeRateByStatus(""));
		_nextUrl = "/template/basic/project/graderate_edit.jsp";
	}
	
	public void save() throws SQLException,ServletException {
		getGradeRateService().addOrUpdateGradeRate(getBizObjectFromMap("re_grade_rate"));
		clearQueryParam();
		// The cache is removed only after the write has gone through, so a failing save leaves it
		// untouched.
		SystemKit.removeCache("grade_rate");
		list();
	}
	
	public void delete() throws SQLException,ServletException{
		getGradeRateService().deleteGradeRate(_objId);
		clearQueryParam();
		SystemKit.removeCache("grade_rate");
		list();
	}
	
	/**
	 * Looks up the "gradeRateService" bean in the Spring web application context on first use and
	 * reuses it afterwards.
	 */
	public GradeRateService getGradeRateService(){
		if(gradeRateService == null){
			gradeRateService = (GradeRateService)WebApplicationContextUtils.
					getWebApplicationContext(_context).getBean("gradeRateService");
		}
		return gradeRateService;
	}
}
