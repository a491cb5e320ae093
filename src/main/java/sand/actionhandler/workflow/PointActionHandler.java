/*
 * Manages the steps (points) of a workflow definition: listPoint shows a flow's points, save and
 * delete change one point, and editRoleUsers updates the roles and users attached to a point. Each
 * write runs between getJdo().beginTrans() and commit(), then forwards to the shared message page
 * with a nextUrl that leads back to listPoint for the same flow. The services are fetched lazily
 * from the Spring web context by bean name and cached per handler instance.
 */
package sand.actionhandler.workflow;

import java.sql.SQLException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.context.support.WebApplicationContextUtils;

import sand.actionhandler.system.ActionHandler;

import tool.basic.service.RoleService;
import tool.dao.BizObject;
import tool.workflow.ReturnMsg;
import tool.workflow.service.PointRoleService;
import tool.workflow.service.PointService;
import tool.workflow.service.PointUserService;

public class PointActionHandler extends ActionHandler{
	/**
	 * Service beans, each null until its getter first runs.
	 */
	private PointService pointService ;
	private PointUserService pointUserService ;
	private RoleService roleService;
	private PointRoleService pointRoleService;

	public PointActionHandler(HttpServletRequest req, HttpServletResponse res)
	{
		super(req, res);
		_objType = "point_fl";
		_moduleId = "workflow";
	}

	/**
	 * 显示流程环节列表
	 */
	public void listPoint() throws SQLException {
		String flowId = this.getParameter("flowId");
		
		// flowId is passed to the service as read and is also stored as a request attribute beside
		// the list.
		List<BizObject> list = getPointService().queryPointsByFlowIdForView(flowId);
		_request.setAttribute("objList", list);
		_request.setAttribute("flowId", flowId);
		_nextUrl = "/template/workflow/point_edit.jsp";
	}
	
	/**
	 * 保存流程环节
	 * throws SQLException
	 */
	public void save() throws SQLException{
		getJdo().beginTrans();
		// The point_fl fields of the request become one object. addOrUpdate returns its id, which
		// is kept in _objId.
		_objId = getPointService().addOrUpdate(getBizObjectFromMap("point_fl"));
		getJdo().commit();
		_tipInfo = ReturnMsg.CODE_8000.getMsg();
		// The return link takes its flow id from the submitted point_fl$flow_id field, not from a
		// flowId parameter as delete and editRoleUsers do.
		_request.setAttribute("nextUrl", "/workflow.PointActionHandler.listPoint?flowId=" + this.getParameter("point_fl$flow_id"));
		_request.setAttribute("msg_type", "SUCCESS");
		_nextUrl = _msgUrl;
	}
	
	/**
	 * 删除流程环节
	 */
	public void delete() throws SQLException {
		getJdo().beginTrans();
		// Deletes by detailId within flowId, both read from the request.
		getPointService().delete(this.getParameter("detailId"), this.getParameter("flowId"));
		getJdo().commit();
		_tipInfo = ReturnMsg.CODE_8004.getMsg();
		_request.setAttribute("nextUrl", "/workflow.PointActionHandler.listPoint?flowId=" + this.getParameter("flowId"));
		_request.setAttribute("msg_type", "SUCCESS");
		_nextUrl = _msgUrl;
	}
	
	/**
	 * 用户和角色设置
	 * @throws SQLException 
	 */
	public void editRoleUsers() throws SQLException{
		
		String pointId = this.getParameter("pointId");
		
		// Rows are collected from request fields by type: point_user_pl for users and b_role for
		// roles.
		List<BizObject> users = this.getBizObjectWithType("point_user_pl");
		List<BizObject> roles = this.getBizObjectWithType("b_role");
		
		// Roles are saved before users inside one transaction, and commit runs only after both
		// calls return.
		getJdo().beginTrans();
		getPointRoleService().editRole(roles, pointId);
		getPointUserService().editUser(users, pointId);
		getJdo().commit();
		_tipInfo = ReturnMsg.CODE_8000.getMsg();
		_request.setAttribute("nextUrl", "/workflow.PointActionHandler.listPoint?flowId=" + this.getParameter("flowId"));
		_request.setAttribute("msg_type", "SUCCESS");
		_nextUrl = _msgUrl;
	}
	
	public PointService getPointService() {
		if (pointService == null) {
			pointService = (PointService)WebApplicationContextUtils.getWebApplicationContext(_context).getBean("pointService");
		}
		return pointService;
	}

	public PointUserService getPointUserService() {
		if (pointUserService == null) {
			pointUserService = (PointUserService)WebApplicationContextUtils.getWebApplicationContext(_context).getBean("pointUserService");
		}
		return pointUserService;
	}

	public RoleService getRoleService() {
		if (roleService == null) {
			roleService = (RoleService)WebApplicationContextUtils.getWebApplicationContext(_context).getBean("roleService");
		}
		return roleService;
	}

	public PointRoleService getPointRoleService() {
		if (pointRoleService == null) {
			pointRoleService = (PointRoleService)WebApplicationContextUtils.getWebApplicationContext(_context).getBean("pointRoleService");
		}
		return pointRoleService;
	}	
	
}
