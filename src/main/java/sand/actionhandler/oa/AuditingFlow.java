package sand.actionhandler.oa;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

import sand.actionhandler.system.ActionHandler;
import sand.depot.tool.system.ControllableException;

import tool.dao.BizObject;
import tool.dao.PageVariable;
import tool.dao.QueryFactory;

/**
 * 旧版审批流程:在工作流的任务表 job_fl 上处理当前用户的待办任务。
 * job_status 0 待处理、1 已处理;job_type 3、4 为通知;agree_status 1 同意、0 不同意。
 */
public class AuditingFlow {

	static Logger logger = Logger.getLogger(AuditingFlow.class);

	public static final String JOB_TABLE = "job_fl";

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
	 * 同意
	 */
	public void agree(String id, String remark, String importance) throws SQLException {
		BizObject j = process(id, "1", remark);
		if (importance != null && !importance.equals("")) {
			j.set("importance", importance);
			ActionHandler.currentSession().update(j);
		}
	}

	/**
	 * 结束流程:本任务不同意,本节点其余待办失效
	 */
	public void endFlow(String id, String remark) throws SQLException {
		BizObject j = process(id, "0", remark);
		disableOthers(j);
	}

	/**
	 * 审结:本任务同意,本节点其余待办失效
	 */
	public void finish(String id, String remark) throws SQLException {
		BizObject j = process(id, "1", remark);
		disableOthers(j);
	}

	/**
	 * 退回发送人:本任务不同意,给流程发起人一个打回任务
	 */
	public void untreadSender(String id, String remark) throws SQLException {
		BizObject j = process(id, "0", remark);
		BizObject pointCase = j.getBizObj("point_case_id");
		BizObject flowCase = pointCase == null ? null : pointCase.getBizObj("flow_case_id");
		String sender = flowCase == null ? "" : flowCase.getString("start_user_id");
		if (sender.equals("")) {
			logger.info("job " + id + " 找不到发起人,不生成打回任务");
			return;
		}
		BizObject back = new BizObject(JOB_TABLE);
		back.set("job_name", j.getString("job_name"));
		back.set("point_case_id", j.getString("point_case_id"));
		back.set("user_id", sender);
		back.set("bill_id", j.getString("bill_id"));
		back.set("bill_type", j.getString("bill_type"));
		back.set("importance", j.getString("importance"));
		back.set("start_date", new Date());
		back.set("job_status", "0");
		back.set("job_type", "1");
		back.set("idea", remark);
		ActionHandler.currentSession().addOrUpdate(back);
	}

	private List queryMyJobs(String filter, PageVariable pv) throws SQLException {
		BizObject q = new BizObject(JOB_TABLE);
		q.set("user_id", ActionHandler.currentActionHandler().getCurUser().getId());
		q.set("job_status", "0");
		QueryFactory qf = new QueryFactory(q);
		qf.setHardcoreFilter("(is_valid='1' or is_valid is null) and " + filter);
		qf.setOrderBy("start_date desc");
		return qf.query(q, pv == null ? new PageVariable(-1) : pv);
	}

	private BizObject process(String id, String agreeStatus, String remark) throws SQLException {
		refreshById(id);
		if (job.getId().equals("")) {
			throw new ControllableException("任务不存在 " + id);
		}
		job.set("agree_status", agreeStatus);
		job.set("idea", remark);
		job.set("end_date", new Date());
		job.set("job_status", "1");
		ActionHandler.currentSession().update(job);
		return job;
	}

	private void disableOthers(BizObject j) throws SQLException {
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
			o.set("is_valid", "0");
			ActionHandler.currentSession().update(o);
		}
	}
}
