/*
 * Works on the current user's tasks in the job_fl table. The list methods query that user's open,
 * valid tasks with different type and importance filters, newest first. The actions hand the
 * decision to the workflow engine bean from the Spring web context. agree and finish call
 * refreshById themselves to load the task they act on.
 */
package sand.actionhandler.oa;

import java.sql.SQLException;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.web.context.support.WebApplicationContextUtils;

import sand.actionhandler.system.ActionHandler;

import tool.dao.BizObject;
import tool.dao.PageVariable;
import tool.dao.QueryFactory;
import tool.workflow.service.WorkFlowEngineService;

/**
 * 旧版审批流程:在工作流的任务表 job_fl 上处理当前用户的待办任务。
 * job_status 0 待处理、1 已处理;job_type 3、4 为通知;agree_status 1 同意、0 不同意。
 */
public class AuditingFlow {

	static Logger logger = Logger.getLogger(AuditingFlow.class);

	public static final String JOB_TABLE = "job_fl";

	/**
	 * Task loaded by the last refreshById; a new, empty BizObject when the id was blank or not
	 * found.
	 */
	private BizObject job;

	public void refreshById(String id) throws SQLException {
		job = null;
		if (id != null && !id.equals("")) {
			job = new QueryFactory(JOB_TABLE).getByID(id);
		}
		if (job == null) {
			job = new BizObject(JOB_TABLE);
		}
	}

	public BizObject getJob() {
		return job;
	}

	/**
	 * 我的普通待办
	 */
	public List getMyJobWillDoList(PageVariable pv) throws SQLException {
		// Normal importance covers 0, null and the empty string, so tasks without an importance
		// are listed here.
		return queryMyJobs("job_type not in ('3','4') and (importance='0' or importance is null or importance='')", pv);
	}

	/**
	 * 我的重要待办
	 */
	public List getEmphasisMyJobWillDoList(PageVariable pv) throws SQLException {
		return queryMyJobs("job_type not in ('3','4') and importance='1'", pv);
	}

	/**
	 * 我的待阅通知
	 */
	public List getMyNotifyDoList(PageVariable pv) throws SQLException {
		return queryMyJobs("job_type in ('3','4')", pv);
	}

	/**
	 * 同意:经工作流引擎推进;退回发起人的任务即重新提交
	 */
	public void agree(String id, String remark, String importance) throws SQLException {
		refreshById(id);
		// Only type 2 takes the redo path, which also passes importance; any other type is
		// approved with agree status 1.
		if (job.getString("job_type").equals("2")) {
			getEngine().redo(id, remark, importance);
		} else {
			getEngine().engineWorkFlow(id, "1", remark);
		}
	}

	/**
	 * 结束流程:本任务不同意,经工作流引擎结束流程,同关闭被退回的流程
	 */
	public void endFlow(String id, String remark) throws SQLException {
		getEngine().cancelWorkFlow(id, remark);
	}

	/**
	 * 审结:本节点其余待办失效,本任务同意,经工作流引擎推进到下一节点或结束
	 */
	public void finish(String id, String remark) throws SQLException {
		refreshById(id);
		// Siblings are disabled before the engine advances, so they drop out of the to-do lists,
		// which accept only is_valid 1 or null.
		disableOthers(job);
		getEngine().engineWorkFlow(id, "1", remark);
	}

	/**
	 * 退回:经工作流引擎驳回到节点指定的前序节点,否则退回发起人
	 */
	public void untreadSender(String id, String remark) throws SQLException {
		getEngine().engineWorkFlow(id, "0", remark);
	}

	private WorkFlowEngineService getEngine() {
		// Looks the engine up on every call through ActionHandler._context, so it depends on that
		// servlet context being set.
		return (WorkFlowEngineService) WebApplicationContextUtils.getWebApplicationContext(ActionHandler._context).getBean("workFlowEngineService");
	}

	private List queryMyJobs(String filter, PageVariable pv) throws SQLException {
		BizObject q = new BizObject(JOB_TABLE);
		q.set("user_id", ActionHandler.currentActionHandler().getCurUser().getId());
		q.set("job_status", "0");
		QueryFactory qf = new QueryFactory(q);
		qf.setHardcoreFilter("(is_valid='1' or is_valid is null) and " + filter);
		qf.setOrderBy("start_date desc");
		// A null page variable is replaced by PageVariable(-1) rather than passed on.
		return qf.query(q, pv == null ? new PageVariable(-1) : pv);
	}

	private void disableOthers(BizObject j) throws SQLException {
		// A task with no node instance id has no sibling tasks to disable.
		if (j.getString("point_case_id").equals("")) {
			return;
		}
		BizObject q = new BizObject(JOB_TABLE);
		q.set("point_case_id", j.getString("point_case_id"));
		q.set("job_status", "0");
		QueryFactory qf = new QueryFactory(q);
		qf.setHardcoreFilter("job_type not in ('3','4')");
		List<BizObject> others = qf.query(q);
		for (BizObject o : others) {
			// The task being finished keeps its validity; each other open task is saved through
			// the current session.
			if (o.getId().equals(j.getId())) continue;
			o.set("is_valid", "0");
			ActionHandler.currentSession().update(o);
		}
	}
}
