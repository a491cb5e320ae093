/*
 * Web actions that list, edit, save, delete and finalise workflow definitions. Each action sets
 * _tipInfo and a nextUrl request attribute, then forwards to _msgUrl or to a JSP page; the work
 * itself is delegated to FlowService, PointService and FlowLinkService. These are Spring beans
 * fetched lazily and cached per handler instance. finish() is the step that validates a flow,
 * prepares its points and links, and enables it inside one transaction.
 */
package sand.actionhandler.workflow;

import java.sql.SQLException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.context.support.WebApplicationContextUtils;

import sand.actionhandler.system.ActionHandler;
import sand.annotation.CandoCheck;
import sand.depot.tool.system.ErrorException;
import sand.depot.tool.system.SystemKit;

import tool.dao.BizObject;
import tool.workflow.service.FlowLinkService;
import tool.workflow.service.FlowService;
import tool.workflow.service.PointService;

public class FlowActionHandler extends ActionHandler {
	private FlowService flowService;

	private PointService pointService;

	private FlowLinkService flowLinkService;

	public FlowActionHandler(HttpServletRequest req, HttpServletResponse res) {
		super(req, res);
		_objType = "flow_fl";
		_moduleId = "workflow";
	}

	/**
	 * 列表
	 */
	@CandoCheck("listWorkflow")
	public void list() throws SQLException {
		pushLocation("工作流设置", "/workflow.FlowActionHandler.list");
		// The filter is built from request fields bound under the "flow_fl" type, and
		// preparePageVar supplies the paging settings.
		List<BizObject> list = getFlowService().queryList(
				this.getBizObjectFromMap("flow_fl"), preparePageVar());
		_request.setAttribute("objList", list);
		_nextUrl = "/template/workflow/list.jsp";
	}

	@CandoCheck("editWorkflow")
	public void show() throws SQLException {
		BizObject flow = getFlowService().getById(_objId);
		if (flow != null) {
			// A flow whose enable flag is "0" cannot be edited, and the user is sent back to the
			// list with an error. A missing flow skips this check and opens the edit page with a
			// null obj.
			if (flow.getString("enable").equals("0")) {
				this._tipInfo = "当前流程不能编辑,请重新操作！";
				_request.setAttribute("nextUrl",
						"/GeneralHandleSvt?reqType=workflow.FlowActionHandler.list");
				_request.setAttribute("msg_type", "ERROR");
				_nextUrl = _msgUrl;
				return;
			}
		}
		_request.setAttribute("obj", flow);
		_nextUrl = "/template/workflow/flow_edit.jsp";
	}

	@Override
	@CandoCheck("editWorkflow")
	public void addOrUpdate() throws SQLException {
		BizObject flow = this.getBizObjectFromMap("flow_fl");
		// The id returned by the service replaces _objId so the redirect below reopens the saved
		// flow.
		_objId = getFlowService().addOrUpdate(flow, "0");

		this._tipInfo = "保存流程成功！";
		_request.setAttribute("nextUrl",
				"/GeneralHandleSvt?reqType=workflow.FlowActionHandler.show&objId="
						+ _objId);
		_request.setAttribute("msg_type", "SUCCESS");
		_nextUrl = _msgUrl;
	}

	@CandoCheck("editWorkflow")
	public void delete() throws SQLException {
		// A false result means nothing was deleted, and the user gets an error message instead of
		// the success redirect.
		boolean b = getFlowService().deleteFlow(_objId);
		if (!b) {
			this._tipInfo = "当前流程不存在或者已经失效,不能删除,请重新操作！";
			_request.setAttribute("nextUrl",
					"/GeneralHandleSvt?reqType=workflow.FlowActionHandler.list");
			_request.setAttribute("msg_type", "ERROR");
			_nextUrl = _msgUrl;
			return;
		}
		// Clears the stored query parameters so the list reached through the redirect starts from
		// a fresh query.
		this.clearQueryParam();
		this._tipInfo = "删除流程成功！";
		_request.setAttribute("nextUrl",
				"/GeneralHandleSvt?reqType=workflow.FlowActionHandler.list");
		_request.setAttribute("msg_type", "SUCCESS");
		_nextUrl = _msgUrl;
	}

	@Override
	@CandoCheck("editWorkflow")
	public void finish() throws SQLException {
		// The transaction starts before validation; when errors are found, the thrown
		// ErrorException ends the action before commit is reached.
		getJdo().beginTrans();
		String flowId = getParameter("flowId");
		List<String> errors = getFlowService().validateFlow(flowId);
		// Builds a numbered HTML message; for example, two errors "a" and "b" give "错误信息如下：<br
		// />1、a<br />2、b<br />".
		StringBuilder str = new StringBuilder("错误信息如下：<br />");
		int i = 0;
		for (String s : errors) {
			i++;
			str.append(i).append("、").append(s).append("<br />");
		}
		if (errors != null && errors.size() > 0) {
			throw new ErrorException(str.toString());
		}
		// Points are prepared first, then links, and only then is the flow enabled, all in the
		// open transaction.
		getPointService().disposePrepare(flowId);
		getFlowLinkService().disposePrepare(flowId);
		getFlowService().enableFlow(flowId);
		getJdo().commit();
		// The pick map and pick list caches are cleared after commit, so later lookups reload data
		// that includes the newly enabled flow.
		SystemKit.removePickMapCache();
		SystemKit.removePickListCache();
		this._tipInfo = "流程设置成功！";
		_request.setAttribute("nextUrl",
				"/GeneralHandleSvt?reqType=workflow.FlowActionHandler.list");
		_request.setAttribute("msg_type", "SUCCESS");
		_nextUrl = _msgUrl;
	}

	/**
	 * Looks up the bean by name in the web application context on first use and keeps it in the
	 * field for later calls.
	 */
	public FlowService getFlowService() {
		if (flowService == null) {
			flowService = (FlowService) WebApplicationContextUtils
					.getWebApplicationContext(_context).getBean("flowService");
		}
		return flowService;
	}

	public PointService getPointService() {
		if (pointService == null) {
			pointService = (PointService) WebApplicationContextUtils
					.getWebApplicationContext(_context).getBean("pointService");
		}
		return pointService;
	}

	public FlowLinkService getFlowLinkService() {
		if (flowLinkService == null) {
			flowLinkService = (FlowLinkService) WebApplicationContextUtils
					.getWebApplicationContext(_context).getBean(
							"flowLinkService");
		}
		return flowLinkService;
	}
}
