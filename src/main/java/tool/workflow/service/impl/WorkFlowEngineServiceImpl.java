/*
 * Drives a bill's approval from start to end or cancel, keeping the flow case, point case and job
 * rows in step. startWorkFlow opens the case at the start point. engineWorkFlow handles each
 * decision and either waits, advances or sends the case back, while redo and cancelWorkFlow act on
 * the starter's sent-back job. These three job-driven methods first check the job through
 * getOpenJob. enterPoint is the only place point cases are created, and it also records the new
 * point on the flow case. Side effects on the bill go through the WorkFlowService returned by
 * getCallBack.
 */
package tool.workflow.service.impl;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

import sand.actionhandler.system.ActionHandler;
import sand.depot.tool.system.ErrorException;

import tool.basic.service.RoleUserService;
import tool.basic.service.UserService;
import tool.dao.BizObject;
import tool.dao.PageVariable;
import tool.dao.QueryFactory;
import tool.workflow.FlowBillContext;
import tool.workflow.FlowContext;
import tool.workflow.ReturnMsg;
import tool.workflow.service.FlowCaseService;
import tool.workflow.service.FlowLinkService;
import tool.workflow.service.FlowNotifyService;
import tool.workflow.service.FlowService;
import tool.workflow.service.JobService;
import tool.workflow.service.PointRoleService;
import tool.workflow.service.PointService;
import tool.workflow.service.PointUserService;
import tool.workflow.service.WorkFlowEngineService;
import tool.workflow.service.WorkFlowService;

/**
 * The workflow engine. A flow case (flow_case_fl) runs on a bill; each point it enters gets a
 * point case (point_case_fl, status 1 processing, 0 ended) and one job (job_fl) per user of the
 * point, directly or through its roles. An approved point moves the case along the links whose
 * conditions hold; a countersign point (point_jointly 1) waits for all its jobs. A sent-back job
 * goes to the point named in go_status (a reject job), or else to the starter, who resubmits
 * (redo) or closes the case (cancel). The bill is called back through WorkFlowService.
 */
public class WorkFlowEngineServiceImpl implements WorkFlowEngineService {

	static Logger logger = Logger.getLogger(WorkFlowEngineServiceImpl.class);

	public static final String POINT_CASE_TABLE = "point_case_fl";

	@Resource(name = "jobService")
	private JobService jobService;
	@Resource(name = "flowService")
	private FlowService flowService;
	@Resource(name = "flowCaseService")
	private FlowCaseService flowCaseService;
	@Resource(name = "pointService")
	private PointService pointService;
	@Resource(name = "flowLinkService")
	private FlowLinkService flowLinkService;
	@Resource(name = "pointUserService")
	private PointUserService pointUserService;
	@Resource(name = "pointRoleService")
	private PointRoleService pointRoleService;
	@Resource(name = "roleUserService")
	private RoleUserService roleUserService;
	@Resource(name = "userService")
	private UserService userService;
	@Resource(name = "flowNotifyService")
	private FlowNotifyService flowNotifyService;
	@Resource(name = "flowBillContext")
	private FlowBillContext flowBillContext;

	@Override
	public void startWorkFlow(String billId, String billNo, String billType, String flowId, String userId, String importance) throws SQLException {
		WorkFlowService bill = getCallBack(billType);
		if (StringUtils.isBlank(billId) || bill.getById(billId) == null) {
			throw new ErrorException(ReturnMsg.WFCODE_0006.getMsg());
		}
		if (!flowCaseService.isAllAuditedByBillId(billId)) {
			throw new ErrorException(ReturnMsg.WFCODE_0007.getMsg());
		}
		BizObject flow = flowService.getById(flowId);
		if (flow == null || !flow.getString("enable").equals(FlowContext.ENABLE_YES)) {
			throw new ErrorException(ReturnMsg.WFCODE_0008.getMsg());
		}
		bill.beforeStart(billId);
		BizObject start = pointService.getStartPointByFlowId(flowId);
		String flowCaseId = flowCaseService.addFlowCase(billNo, billId, billType, flowId, userId, "", start.getId(), importance);
		// The case is reloaded so enterPoint can read its name, bill id, bill type and importance
		// from the saved row.
		BizObject flowCase = getFlowCase(flowCaseId);
		// The start point gets ordinary jobs for its users, and the start notify jobs are attached
		// to the same point case.
		String pointCaseId = enterPoint(flowCase, start, FlowContext.JOB_TYPE_GENERALLY);
		// 发起时的通知人
		jobService.addNotifysJob(flowCase.getString("name"), pointCaseId,
				flowNotifyService.getNotifyUsersListByFlowId(flowId, FlowContext.FLOWNOTIFY_TYPE_START), billId, billType, importance);
	}

	@Override
	public void engineWorkFlow(String jobId, String agree, String idea) throws SQLException {
		// Throws unless the job is unprocessed and valid and its case is still running.
		BizObject job = getOpenJob(jobId);
		// 退回发起人的待办:同意即重新提交,否则关闭
		if (job.getString("job_type").equals(FlowContext.JOB_TYPE_AUDIT_BACK)) {
			if (FlowContext.AGREE_STATUS_YES.equals(agree)) {
				redo(jobId, idea, "");
			} else {
				cancelWorkFlow(jobId, idea);
			}
			return;
		}
		BizObject pointCase = job.getBizObj("point_case_id");
		BizObject flowCase = pointCase.getBizObj("flow_case_id");
		BizObject point = pointService.getById(pointCase.getString("point_id"));
		String billId = flowCase.getString("bill_id");
		WorkFlowService bill = getCallBack(flowCase.getString("bill_type"));
		// The decision is recorded first, so the check below already counts this job.
		jobService.processJob(jobId, agree, idea);
		if (FlowContext.AGREE_STATUS_YES.equals(agree)) {
			// 会签:本节点还有未处理的审批时等待
			if (!jobService.isAllAuditedByPointCaseId(pointCase.getId())) {
				return;
			}
			endPointCase(pointCase);
			// At an end point the case is ended and the notices are added before afterAuditPass
			// runs.
			if (pointService.isEndPoint(point.getId())) {
				flowCaseService.endFlowCase(flowCase.getId(), FlowContext.FLOWCASE_STATUS_END);
				addEndNotifyJobs(flowCase, pointCase.getId());
				bill.afterAuditPass(billId);
				return;
			}
			// The next points come from the links out of this point for this bill; an empty result
			// throws.
			List<BizObject> nextPoints = flowLinkService.getUseNextPoint(point.getId(), billId);
			if (nextPoints.isEmpty()) {
				throw new ErrorException(ReturnMsg.WFCODE_0011.getMsg());
			}
			// Every next point is entered, so parallel branches leave several point cases
			// processing at once.
			for (BizObject next : nextPoints) {
				enterPoint(flowCase, next, FlowContext.JOB_TYPE_GENERALLY);
			}
		} else {
			// A refusal closes the point for everyone: the remaining jobs are disabled and the
			// point case ended, even at a countersign point. Without go_status, the starter gets
			// an audit-back job with blank role, department and jointly values.
			jobService.disableJobByPointCaseId(pointCase.getId());
			endPointCase(pointCase);
			if (StringUtils.isNotBlank(point.getString("go_status"))) {
				// 驳回到指定节点
				enterPoint(flowCase, pointService.getById(point.getString("go_status")), FlowContext.JOB_TYPE_REJECT);
				bill.afterReject(billId);
			} else {
				// 退回发起人
				jobService.addJob(job.getString("job_name"), pointCase.getId(), flowCase.getString("start_user_id"), "", "", billId,
						flowCase.getString("bill_type"), "", FlowContext.JOB_TYPE_AUDIT_BACK, flowCase.getString("important"));
				bill.afterAuditDeny(billId);
			}
		}
	}

	@Override
	public void redo(String jobId, String idea, String importance) throws SQLException {
		// Only a sent-back job is accepted. The case restarts at the start point, not at the point
		// that refused. The importance is kept unless a non-blank one is given.
		BizObject job = getOpenJob(jobId);
		if (!job.getString("job_type").equals(FlowContext.JOB_TYPE_AUDIT_BACK)) {
			throw new ErrorException("只有退回发起人的单据可以重新提交!");
		}
		BizObject flowCase = job.getBizObj("point_case_id").getBizObj("flow_case_id");
		// The sent-back job is recorded as agreed before the start point is re-entered.
		jobService.processJob(jobId, FlowContext.AGREE_STATUS_YES, idea);
		if (StringUtils.isNotBlank(importance)) {
			flowCase.set("important", importance);
			flowCaseService.updateFlowCase(flowCase);
		}
		enterPoint(flowCase, pointService.getStartPointByFlowId(flowCase.getString("flow_id")), FlowContext.JOB_TYPE_GENERALLY);
		getCallBack(flowCase.getString("bill_type")).afterRedo(flowCase.getString("bill_id"));
	}

	@Override
	public void cancelWorkFlow(String jobId, String idea) throws SQLException {
		// Cancelling ends the sent-back job, invalidates the bill's other unprocessed jobs and
		// ends every processing point case. The case is marked cancelled before afterCancel runs.
		BizObject job = getOpenJob(jobId);
		BizObject flowCase = job.getBizObj("point_case_id").getBizObj("flow_case_id");
		jobService.cancelJob(jobId, idea);
		// Open jobs are found by bill id, not by this case.
		for (BizObject open : jobService.queryNoProcessJobsByBillId(flowCase.getString("bill_id"))) {
			open.set("is_valid", FlowContext.IS_VALID_NO);
			ActionHandler.currentSession().update(open);
		}
		for (BizObject pointCase : queryPointCases(flowCase.getId())) {
			// Point cases already ended keep their original end date.
			if (pointCase.getString("status").equals(FlowContext.POINTCASE_STATUS_PROCESSING)) {
				endPointCase(pointCase);
			}
		}
		flowCaseService.endFlowCase(flowCase.getId(), FlowContext.FLOWCASE_STATUS_CANCEL);
		getCallBack(flowCase.getString("bill_type")).afterCancel(flowCase.getString("bill_id"));
	}

	@Override
	public String getAuditStatus(String billId) throws SQLException {
		// No case gives the waiting message, and end and cancel have messages of their own.
		BizObject flowCase = flowCaseService.queryFlowCaseByBillIdForNew(billId);
		if (flowCase == null) {
			return ReturnMsg.wait.getMsg();
		}
		String status = flowCase.getString("status");
		if (status.equals(FlowContext.FLOWCASE_STATUS_END)) {
			return ReturnMsg.WFCODE_0012.getMsg();
		}
		if (status.equals(FlowContext.FLOWCASE_STATUS_CANCEL)) {
			return ReturnMsg.WFCODE_0013.getMsg();
		}
		// Any other status is taken as the current point's id; its name is appended after ":" when
		// the point is found.
		BizObject point = pointService.getById(status);
		return ReturnMsg.process.getMsg() + (point == null ? "" : ":" + point.getString("name"));
	}

	@Override
	public String showJob(String jobId) throws SQLException {
		return jobService.showJob(jobId);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T extends Serializable> T getJob(String jobId) throws SQLException {
		// The caller's type parameter decides the cast, which is unchecked.
		return (T) jobService.getById(jobId);
	}

	@Override
	public <T extends Serializable> T getBill(String jobId) throws SQLException {
		BizObject job = jobService.getById(jobId);
		// The bill is loaded through the call-back of the job's bill type.
		return getCallBack(job.getString("bill_type")).getById(job.getString("bill_id"));
	}

	@Override
	public List<BizObject> getAllJobIdeaList(String jobId) throws SQLException {
		BizObject job = jobService.getById(jobId);
		// Gathers every point case of the job's flow case, so the ideas from all points are
		// returned.
		List<BizObject> pointCases = queryPointCases(job.getBizObj("point_case_id").getString("flow_case_id"));
		String[] ids = new String[pointCases.size()];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = pointCases.get(i).getId();
		}
		return jobService.getAllIdeas(ids);
	}

	@Override
	public List<BizObject> getToDoJobLists(String sort, String billType, String userId, PageVariable page) throws SQLException {
		return jobService.getToDoJobLists(sort, billType, userId, page);
	}

	@Override
	public List<BizObject> getToDoJobListsDom(String sort, String userId) throws SQLException {
		return jobService.getToDoDomCountWithType(sort, userId);
	}

	@Override
	public List<BizObject> getDoJobLists(String sort, String billType, String userId, PageVariable page) throws SQLException {
		return jobService.getDoJobLists(sort, billType, userId, page);
	}

	@Override
	public List<BizObject> getDoJobListsDom(String sort, String userId) throws SQLException {
		return jobService.getDoDomCountWithType(sort, userId);
	}

	/**
	 * The case enters a point: a point case, and a job for each of its users.
	 */
	private String enterPoint(BizObject flowCase, BizObject point, String jobType) throws SQLException {
		// Throws before writing anything when the point has no users.
		List<BizObject> users = getPointUsers(point.getId());
		if (users.isEmpty()) {
			throw new ErrorException(ReturnMsg.WFCODE_0010.getMsg());
		}
		BizObject pointCase = new BizObject(POINT_CASE_TABLE);
		pointCase.set("flow_case_id", flowCase.getId());
		pointCase.set("point_id", point.getId());
		pointCase.set("status", FlowContext.POINTCASE_STATUS_PROCESSING);
		pointCase.set("start_date", new Date());
		ActionHandler.currentSession().add(pointCase);
		// 会签:所有人同意后节点才通过;否则一人处理即关闭本节点
		String jointly = point.getString("point_jointly").equals(FlowContext.POINT_JOINTLY_YES) ? FlowContext.POINT_JOINTLY_YES : FlowContext.POINT_JOINTLY_NO;
		String name = flowCase.getString("name") + " " + point.getString("name");
		// Each user gets one job named after the case plus the point, carrying the role through
		// which the user came.
		for (BizObject user : users) {
			jobService.addJob(name, pointCase.getId(), user.getId(), user.getString("roleId"), user.getString("deptid"), flowCase.getString("bill_id"),
					flowCase.getString("bill_type"), jointly, jobType, flowCase.getString("important"));
		}
		// The flow case is pointed at this point only after the jobs exist.
		flowCaseService.updateFlowCase(flowCase.getId(), point.getId());
		return pointCase.getId();
	}

	/**
	 * Users of a point: its own users, then the users of its roles (re_b_role_user), once each.
	 */
	private List<BizObject> getPointUsers(String pointId) throws SQLException {
		// The map is keyed by user id and keeps insertion order. A user listed directly and
		// through a role gets one job with a blank roleId, and a user in two roles keeps the first
		// role.
		Map<String, BizObject> users = new LinkedHashMap<String, BizObject>();
		for (Object o : pointUserService.getAllUsersByPointId(pointId)) {
			BizObject user = (BizObject) o;
			// Null entries from the point-user service are skipped.
			if (user != null) {
				user.set("roleId", "");
				users.put(user.getId(), user);
			}
		}
		for (String role : pointRoleService.getAllRolesIdByPointId(pointId)) {
			for (BizObject roleUser : roleUserService.getRoleUsersListByRoleId(role)) {
				BizObject user = userService.getById(roleUser.getString("user_id"));
				if (user != null && !users.containsKey(user.getId())) {
					user.set("roleId", role);
					users.put(user.getId(), user);
				}
			}
		}
		return new ArrayList<BizObject>(users.values());
	}

	/**
	 * The flow's end notify users and the starter each get a notice on the last point case.
	 */
	private void addEndNotifyJobs(BizObject flowCase, String pointCaseId) throws SQLException {
		String name = flowCase.getString("name");
		jobService.addNotifysJob(name, pointCaseId,
				flowNotifyService.getNotifyUsersListByFlowId(flowCase.getString("flow_id"), FlowContext.FLOWNOTIFY_TYPE_END),
				flowCase.getString("bill_id"), flowCase.getString("bill_type"), flowCase.getString("important"));
		// 通知发起人审批完成
		jobService.addSystemNotifyJob(name, pointCaseId, flowCase.getString("start_user_id"), "", flowCase.getString("bill_id"),
				flowCase.getString("bill_type"), flowCase.getString("important"));
	}

	/**
	 * Marks a point case ended and stamps its end date. Approval, refusal and cancel all use it.
	 */
	private void endPointCase(BizObject pointCase) throws SQLException {
		pointCase.set("status", FlowContext.POINTCASE_STATUS_END);
		pointCase.set("end_date", new Date());
		ActionHandler.currentSession().update(pointCase);
	}

	private List<BizObject> queryPointCases(String flowCaseId) throws SQLException {
		BizObject pointCase = new BizObject(POINT_CASE_TABLE);
		pointCase.set("flow_case_id", flowCaseId);
		return new QueryFactory(pointCase).query(pointCase);
	}

	private BizObject getFlowCase(String id) throws SQLException {
		return QueryFactory.getInstance("flow_case_fl").getByID(id);
	}

	/**
	 * A job still to be processed, in a case still running.
	 */
	private BizObject getOpenJob(String jobId) throws SQLException {
		BizObject job = jobService.getById(jobId);
		if (job == null) {
			throw new ErrorException("待办不存在: " + jobId);
		}
		if (job.getString("job_status").equals(FlowContext.JOB_STATUS_PROCESS) || job.getString("is_valid").equals(FlowContext.IS_VALID_NO)) {
			throw new ErrorException(ReturnMsg.WFCODE_0012.getMsg());
		}
		String status = job.getBizObj("point_case_id").getBizObj("flow_case_id").getString("status");
		if (status.equals(FlowContext.FLOWCASE_STATUS_END) || status.equals(FlowContext.FLOWCASE_STATUS_CANCEL)) {
			throw new ErrorException(ReturnMsg.WFCODE_0013.getMsg());
		}
		return job;
	}

	/**
	 * The bill's call-backs: the handler that runs the request, or else the bill type's handler
	 * named in flowBillContext's actionMap (the legacy to-do pages run in any handler).
	 */
	private WorkFlowService getCallBack(String billType) {
		ActionHandler handler = ActionHandler.currentActionHandler();
		if (handler instanceof WorkFlowService) {
			return (WorkFlowService) handler;
		}
		try {
			return (WorkFlowService) Class.forName("sand.actionhandler." + flowBillContext.getActionMap(billType))
					.getConstructor(HttpServletRequest.class, HttpServletResponse.class)
					.newInstance(ActionHandler.currentRequest(), handler == null ? null : handler._response);
		} catch (ReflectiveOperationException e) {
			logger.error("", e);
			throw new ErrorException("单据类型 " + billType + " 没有处理类!");
		}
	}
}
