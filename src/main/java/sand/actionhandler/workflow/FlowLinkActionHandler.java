/*
 * Web actions for the links between workflow points and for the conditions attached to each link.
 * listFlowLink gathers a flow's links and, when the flow has a type, also the type's table names,
 * their fields and each link's conditions for the edit page. The save, delete and condition
 * actions go through FlowLinkService and ConditionService and then redirect back to that page. The
 * @Ajax methods return plain strings from ConditionService. Every service is a Spring bean fetched
 * lazily and cached on the handler.
 */
package sand.actionhandler.workflow;

import java.sql.SQLException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.springframework.web.context.support.WebApplicationContextUtils;

import sand.actionhandler.system.ActionHandler;
import sand.annotation.Ajax;

import tool.basic.service.MobanService;
import tool.dao.BizObject;
import tool.workflow.ReturnMsg;
import tool.workflow.service.ConditionService;
import tool.workflow.service.FlowLinkService;
import tool.workflow.service.FlowService;
import tool.workflow.service.PointService;
import tool.workflow.service.PtableService;

/**
 * 流程连接Action
 * 
 */
public class FlowLinkActionHandler extends ActionHandler {

	private FlowLinkService flowLinkService;

	private PointService pointService;

	private FlowService flowService;

	private PtableService ptableService;

	private MobanService mobanService;

	private ConditionService conditionService;

	public FlowLinkActionHandler(HttpServletRequest req, HttpServletResponse res) {
		super(req, res);
		_objType = "flow_link_fl";
		_moduleId = "workflow";
	}

	/**
	 * 列出某个流程定义的所有连接
	 */
	public void listFlowLink() throws SQLException {
		// Both this query and the flow lookup below use the same flowId request parameter.
		List<BizObject> list = this.getFlowLinkService()
				.getAllFlowLinksByFlowId(getParameter("flowId"));

		BizObject flow = getFlowService().getById(getParameter("flowId"));
		if (flow != null)
			_request.setAttribute("type", flow.getString("type"));

		// Table names, fields and per-link conditions are loaded only when the flow exists and has
		// a non-blank type; otherwise the page gets the plain link list.
		if (flow != null && StringUtils.isNotBlank(flow.getString("type"))) {
			List<BizObject> ptablesList = getPtableService().queryTableNames(
					flow.getString("type"));

			// Builds an SQL-style IN list from the table names; for example, tables a and b give
			// "('a','b')". With no tables, str stays empty and the field query below is skipped.
			String str = "";
			for (int i = 0; i < ptablesList.size(); i++) {
				BizObject biz = ptablesList.get(i);
				if (i == 0) {
					str = "('" + biz.getString("tname") + "'";
				} else {
					str += ",'" + biz.getString("tname") + "'";
				}

				if (i == ptablesList.size() - 1) {
					str = str + ")";
				}
			}

			if (ptablesList.size() > 0) {
				List<BizObject> fieldsList = getMobanService()
						.queryFieldsByTableName(str);
				_request.setAttribute("fieldsList", fieldsList);
				_request.setAttribute("ptablesList", ptablesList);
			}
			// Each link object is given its conditions and their details under the "conditions"
			// key for the page to render.
			for (BizObject biz : list) {
				biz.set("conditions", getConditionService()
						.queryConditionWithDetailByLinkId(biz.getId()));
			}
		}
		_request.setAttribute("objList", list);
		_request.setAttribute("flowId", getParameter("flowId"));
		_nextUrl = "/template/workflow/link_edit.jsp";
	}

	/**
	 * 添加连接
	 */
	public void save() throws SQLException {
		String preId = getParameter("preid");
		String nextId = getParameter("nextid");
		String flowId = getParameter("flowId");
		// Saves a link from point preid to point nextid inside the given flow, then redirects back
		// to the link list.
		getFlowLinkService().addOrUpdate("", "", flowId, preId, nextId);

		this._tipInfo = ReturnMsg.CODE_8000.getMsg();
		_request.setAttribute("nextUrl",
				"/GeneralHandleSvt?reqType=workflow.FlowLinkActionHandler.listFlowLink&flowId="
						+ flowId);
		_request.setAttribute("msg_type", "SUCCESS");
		_nextUrl = _msgUrl;
	}

	/**
	 * 删除连接
	 */
	public void delete() throws SQLException {
		// Both objId and flowId go to the service, and flowId is used again to return to that
		// flow's link page.
		getFlowLinkService().delete(getParameter("objId"),
				getParameter("flowId"));
		this._tipInfo = ReturnMsg.CODE_8004.getMsg();
		_request.setAttribute(
				"nextUrl",
				"/GeneralHandleSvt?reqType=workflow.FlowLinkActionHandler.listFlowLink&flowId="
						+ getParameter("flowId"));
		_request.setAttribute("msg_type", "SUCCESS");
		_nextUrl = _msgUrl;
	}

	public void getLinks() throws SQLException {
		// Uses the fixed flow id "f1": it finds the flow's start point and lists the point ids the
		// service reports as reachable from it across all of f1's links.
		BizObject biz = (BizObject) this.getPointService()
				.getStartPointByFlowId("f1");
		List<String> list = this.getFlowLinkService()
				.getNextAllPointsWithPrepare(
						biz.getID(),
						this.getFlowLinkService().getAllFlowLinksByFlowId("f1"));
		_request.setAttribute("objList", list);
		this._nextUrl = _msgUrl;
	}

	/**
	 * 添加连接条件
	 */
	@Ajax
	public String add_conditions() throws SQLException {

		String flow_link_id = getParameter("flow_link_id");
		String name = getParameter("name");
		String table_name = getParameter("table_name");
		String param = getParameter("field");
		String data_type = getParameter("datatype");
		String conditions = getParameter("main2");
		String s_condition = getParameter("minor");
		String dconditions = getParameter("mx");
		String[] condition_value = this.getParameters("param");
		String type = getParameter("type2");
		String optiontype = getParameter("optiontype");

		// Each check runs in order and the first failure returns its message to the Ajax caller,
		// before any database work starts.
		if (StringUtils.isBlank(flow_link_id)) {
			return "操作错误，请重新操作！";
		} else if (StringUtils.isBlank(table_name)) {
			return "表名不能为空，请重新操作！";
		} else if (StringUtils.isBlank(param)) {
			return "字段名不能为空，请重新操作！";
		} else if (StringUtils.isBlank(data_type)) {
			return "操作错误，请重新操作！";
		} else if (StringUtils.isBlank(conditions)) {
			return "规则不能为空，请重新操作！";
		} else if ((conditions.equals("1") || conditions.equals("0"))
				&& StringUtils.isBlank(s_condition)) {
			return "逻辑不能为空，请重新操作！";
		} else if (!conditions.equals("6") && StringUtils.isBlank(dconditions)) {
			return "运算不能为空，请重新操作！";
		} else if (condition_value == null || condition_value.length <= 0) {
			return "条件值不能为空，请重新操作！";
		} else if (data_type.equals("1") && condition_value.length < 2) {
			return "请正确输入条件值，请重新操作！";
		}

		getJdo().beginTrans();
		BizObject condition = new BizObject("condition_fl");
		condition.set("flow_link_id", flow_link_id);
		condition.set("name", name);
		condition.set("table_name", table_name);
		condition.set("param", param);
		condition.set("data_type", data_type);
		condition.set("conditions", conditions);
		// s_condition is stored only for rules "0" and "1", matching the earlier check that
		// required it.
		if (conditions.equals("1") || conditions.equals("0")) {
			condition.set("s_condition", s_condition);
		}

		// The service gets the condition row together with its detail values; the transaction is
		// committed whatever the result, and the caller receives "ok" or "no".
		boolean b = getConditionService().add_condition(type, condition,
				dconditions, condition_value, optiontype,
				this.getParameter("flowId2"));
		getJdo().commit();
		if (b)
			return "ok";
		else
			return "no";
	}

	/**
	 * 删除条件明细
	 */
	public void deleteConditions() throws SQLException {
		// The detail is removed inside its own transaction, and flowId2 is used for the redirect
		// back to the link page.
		getJdo().beginTrans();
		getConditionService().deleteConditionDetail(getParameter("detailId"),
				getParameter("flowId2"));
		getJdo().commit();
		this._tipInfo = "删除条件成功！";
		_request.setAttribute("nextUrl",
				"/GeneralHandleSvt?reqType=workflow.FlowLinkActionHandler.listFlowLink&flowId="
						+ getParameter("flowId2"));
		_request.setAttribute("msg_type", "SUCCESS");
		_nextUrl = _msgUrl;
	}

	@Ajax
	public String getMainCondition() throws SQLException {
		// Returns the service's text for the main rule choices of the requested data type.
		return getConditionService()
				.getMainConditions(getParameter("datatype"));
	}

	@Ajax
	public String getMinorCondition() {
		return getConditionService().getMinorConditions(getParameter("main2"));
	}

	@Ajax
	public String getDetailCondition() {
		// The detail options depend on both the data type and the chosen main rule.
		return getConditionService().getDetailCondition(
				getParameter("datatype"), getParameter("main2"));
	}

	@Ajax
	public String getView() throws SQLException {
		return getConditionService().getView(getParameter("optiontype"));
	}

	/**
	 * Each getter below fetches its named bean from the web application context on first call and
	 * caches it in a field.
	 */
	public FlowLinkService getFlowLinkService() {
		if (flowLinkService == null) {
			flowLinkService = (FlowLinkService) WebApplicationContextUtils
					.getWebApplicationContext(_context).getBean(
							"flowLinkService");
		}
		return flowLinkService;
	}

	public PointService getPointService() {
		if (pointService == null) {
			pointService = (PointService) WebApplicationContextUtils
					.getWebApplicationContext(_context).getBean("pointService");
		}
		return pointService;
	}

	public FlowService getFlowService() {
		if (flowService == null) {
			flowService = (FlowService) WebApplicationContextUtils
					.getWebApplicationContext(_context).getBean("flowService");
		}
		return flowService;
	}

	public PtableService getPtableService() {
		if (ptableService == null) {
			ptableService = (PtableService) WebApplicationContextUtils
					.getWebApplicationContext(_context).getBean("ptableService");
		}
		return ptableService;
	}

	public MobanService getMobanService() {
		if (mobanService == null) {
			mobanService = (MobanService) WebApplicationContextUtils
					.getWebApplicationContext(_context).getBean("mobanService");
		}
		return mobanService;
	}

	public ConditionService getConditionService() {
		if (conditionService == null) {
			conditionService = (ConditionService) WebApplicationContextUtils
					.getWebApplicationContext(_context).getBean(
							"conditionService");
		}
		return conditionService;
	}
}
