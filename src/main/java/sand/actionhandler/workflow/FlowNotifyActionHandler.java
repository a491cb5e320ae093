/*
 * Web actions that show, save and delete notification settings for one workflow, identified by the
 * flowId request parameter. The actions bind rows of type "flow_notify_fl" from the request, pass
 * them to FlowNotifyService inside a transaction, and redirect back to the flow's notify page with
 * a message.
 */
package sand.actionhandler.workflow;

import java.sql.SQLException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.context.support.WebApplicationContextUtils;

import sand.actionhandler.system.ActionHandler;

import tool.dao.BizObject;
import tool.workflow.ReturnMsg;
import tool.workflow.service.FlowNotifyService;

public class FlowNotifyActionHandler extends ActionHandler {

	private FlowNotifyService flowNotifyService;

	public FlowNotifyActionHandler(HttpServletRequest req,
			HttpServletResponse res) {
		super(req, res);
		_objType = "flow_notify_fl";
		_moduleId = "workflow";
	}

	public void show() throws SQLException {
		_request.setAttribute("objList", getFlowNotifyService()
				.queryNotifysByFlowId(getParameter("flowId")));
		_request.setAttribute("flowId", getParameter("flowId"));
		_nextUrl = "/template/workflow/flow_notify_edit.jsp";
	}

	public void addOrUpdates() throws SQLException {
		getJdo().beginTrans();
		// Each bound row is saved. Rows whose checkbox is "1" take the page-level notify_type
		// parameter, and the other rows keep their own notify_type field.
		List<BizObject> notifys = getBizObjectWithType("flow_notify_fl");
		getJdo().beginTrans();
		for (BizObject biz : notifys) {
			if (biz.getString("checkbox").equals("1")) {
				getFlowNotifyService().addOrUpdateNotify(biz,
						this.getParameter("notify_type"));
			} else {
				getFlowNotifyService().addOrUpdateNotify(biz,
						biz.getString("notify_type"));
			}
		}
		getJdo().commit();

		this._tipInfo = ReturnMsg.CODE_8000.getMsg();
		_request.setAttribute(
				"nextUrl",
				"/GeneralHandleSvt?reqType=workflow.FlowNotifyActionHandler.show&flowId="
						+ this.getParameter("flowId"));
		_request.setAttribute("msg_type", "SUCCESS");
		_nextUrl = _msgUrl;
	}

	public void delete() throws SQLException {
		getJdo().beginTrans();
		getFlowNotifyService().delete(getParameter("detailId"));
		getJdo().commit();

		this.clearQueryParam();
		this._tipInfo = ReturnMsg.CODE_8004.getMsg();
		_request.setAttribute(
				"nextUrl",
				"/GeneralHandleSvt?reqType=workflow.FlowNotifyActionHandler.show&flowId="
						+ this.getParameter("flowId"));
		_request.setAttribute("msg_type", "SUCCESS");
		_nextUrl = _msgUrl;
	}

	public void deletes() throws SQLException {
		getJdo().beginTrans();
		List<BizObject> notifys = getBizObjectWithType("flow_notify_fl");
		// Unchecked rows are removed in place, and i is stepped back so the row that shifts into
		// the freed slot is checked too. For example, with rows [unchecked, checked], removing
		// index 0 moves the checked row to index 0, which is then read again.
		for (int i = 0; i < notifys.size(); i++) {
			if (!notifys.get(i).getString("checkbox").equals("1")) {
				notifys.remove(i);
				i--;
			}
		}
		getFlowNotifyService().deletes(notifys);
		getJdo().commit();

		this.clearQueryParam();
		this._tipInfo = ReturnMsg.CODE_8004.getMsg();
		_request.setAttribute(
				"nextUrl",
				"/GeneralHandleSvt?reqType=workflow.FlowNotifyActionHandler.show&flowId="
						+ this.getParameter("flowId"));
		_request.setAttribute("msg_type", "SUCCESS");
		_nextUrl = _msgUrl;
	}

	/**
	 * Fetches the bean from the web application context on first use and reuses it for later
	 * calls.
	 */
	public FlowNotifyService getFlowNotifyService() {
		if (flowNotifyService == null) {
			flowNotifyService = (FlowNotifyService) WebApplicationContextUtils
					.getWebApplicationContext(_context).getBean(
							"flowNotifyService");
		}
		return flowNotifyService;
	}
}
