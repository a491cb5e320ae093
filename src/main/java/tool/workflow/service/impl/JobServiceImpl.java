/*
 * Creates, queries and closes workflow jobs, the per-user work items in job_fl, each tied to a
 * point case, a bill and a bill type. A job starts with job_status "0" and becomes "1" when
 * processed or cancelled. job_type separates approval work from the notification types "3" and
 * "4", and is_valid "0" is what disableJobByPointCaseId writes to still-open jobs. Queries are
 * mostly built as SQL text, with every caller-supplied value first passed through
 * escapeSqlLiteral. The to-do and done lists widen the user condition with ids returned by
 * impowerService, and setText adds display fields to them.
 */
package tool.workflow.service.impl;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;

import sand.actionhandler.system.ActionHandler;

import tool.basic.PublicUtils;
import tool.basic.service.UserService;
import tool.dao.BizObject;
import tool.dao.PageVariable;
import tool.dao.QueryFactory;
import tool.workflow.FlowBillContext;
import tool.workflow.FlowContext;
import tool.workflow.FlowContextEnum;
import tool.workflow.service.ImpowerService;
import tool.workflow.service.JobService;

public class JobServiceImpl implements JobService {
	@Resource(name="impowerService")
	private ImpowerService impowerService;
	@Resource(name="userService")
	private UserService userService;
	@Resource(name="flowBillContext")
	private FlowBillContext flowBillContext;

 	@Override
	public BizObject getById(String id) throws SQLException {
		return QueryFactory.getInstance("job_fl").getByID(id);
	}
	/**
	 * Returns true when the point case has no open approval job left, meaning no back, general or
	 * reject job that is unprocessed with is_valid yes or null. The same condition runs twice, as
	 * full SQL and as a QueryFactory filter. Only a message saying whether the two row counts
	 * agree is printed, and the answer comes from the first list alone.
	 */
	@Override
	public boolean isAllAuditedByPointCaseId(String pointCaseId) throws SQLException {
 		StringBuilder sql=new StringBuilder("select * from ")
				.append("workflow.job_fl")
				.append(" where job_type in ('").append(FlowContext.JOB_TYPE_BACK)
				.append("','").append(FlowContext.JOB_TYPE_GENERALLY)
				.append("','").append(FlowContext.JOB_TYPE_REJECT)
				.append("') and job_status='").append(FlowContext.JOB_STATUS_NO_PROCESS)
				.append("' and point_case_id='").append(escapeSqlLiteral(pointCaseId))
				.append("' and (is_valid ='").append(FlowContext.IS_VALID_YES).append("' or is_valid is null)");
		List<BizObject> list= QueryFactory.executeQuerySQL(sql.toString());
 		QueryFactory qf=new QueryFactory("job_fl");
 		sql = new StringBuilder(" job_type in ('").append(FlowContext.JOB_TYPE_BACK)
				.append("','").append(FlowContext.JOB_TYPE_GENERALLY)
				.append("','").append(FlowContext.JOB_TYPE_REJECT)
				.append("') and job_status='").append(FlowContext.JOB_STATUS_NO_PROCESS)
				.append("' and point_case_id='").append(escapeSqlLiteral(pointCaseId))
				.append("' and (is_valid ='").append(FlowContext.IS_VALID_YES).append("' or is_valid is null)");
		qf.setHardcoreFilter(sql.toString());
		List<BizObject> list2=qf.query();
		if(list.size()==list2.size()){
			System.out.println("JobserviceImpl正确的sql");
		}else{
			System.out.println("JobserviceImpl错误的sql");
		}
   		if(list!=null&&list.size()>0){
			return false;
		}
		return true;
	}
	/**
	 * True only for job_status "1", the value that processJob and cancelJob write; the job must
	 * exist.
	 */
	@Override
	public boolean isAuditedByJobId(String id) throws SQLException {
		BizObject job= getById(id);
		if(job.getString("job_status").equals("1")){
			return true;
		}
		return false;
	}

	/**
	 * The update object holds only the id and the new fields, so refresh reloads the full row
	 * before point_case_id is read. Sibling jobs are disabled after this job's update, so the
	 * query for status "0" no longer finds the job just processed.
	 */
	@Override
	public BizObject processJob(String id, String agreeStatus, String idea) throws SQLException {
		BizObject job = new BizObject("job_fl");
		job.setID(id);
		job.set("agree_status", agreeStatus);
		job.set("idea", idea);
		job.set("end_date", new Date());
		job.set("job_status", "1");
		//授权help
		if(!verifyPresentUser(id)){
			job.set("authorized_user_id", ActionHandler.currentActionHandler().getCurUser().getID());
		}
		ActionHandler.currentSession().update(job);
		job.refresh();
		//判断会签方式
		if(!isJointly(id)){
			disableJobByPointCaseId(job.getString("point_case_id"));
		}
		return job;
	}
 	/**
 	 * Creates one open job per entry of usersList, where each entry is a BizObject carrying the
 	 * user id plus roleId and deptid fields; an empty list creates nothing. The public overloads
 	 * fix jobType: "0" for ordinary jobs, "3" for notifications and "4" for system notifications,
 	 * the latter two with an empty jointly value.
 	 */
 	private void addJobs(String job_name, String pointCaseId, List usersList, String billId, String billType, String jointly,String jobType, String importance) throws SQLException {
		for (int i = 0; i < usersList.size(); i++) {
			BizObject job = new BizObject("job_fl");
			BizObject user = (BizObject) usersList.get(i);
			job.set("job_name", job_name);
			job.set("point_case_id", pointCaseId);
			job.set("role_id", user.getString("roleId"));
			job.set("user_id", user.getId());
			job.set("dept_id", user.getString("deptid"));
			job.set("start_date", new Date());
			job.set("bill_id", billId);
			job.set("bill_type", billType);
			job.set("job_status", "0");
			job.set("job_type",jobType);
			job.set("jointly", jointly);
			job.set("importance",importance);
			ActionHandler.currentSession().addOrUpdate(job);
		}
	}
	/**
	 * Single-user form of addJobs, with the role, department and job type given explicitly.
	 */
	@Override
 	public void addJob(String job_name, String pointCaseId, String userId, String roleId, String deptId, String billId, String billType,String jointly, String jobType, String importance) throws SQLException {
		BizObject job = new BizObject("job_fl");
		job.set("job_name", job_name);
		job.set("point_case_id", pointCaseId);
		job.set("role_id", roleId);
		job.set("user_id", userId);
		job.set("dept_id", deptId);
		job.set("start_date", new Date());
		job.set("bill_id", billId);
		job.set("bill_type", billType);
		job.set("job_status",  "0");
		job.set("job_type", jobType);
		job.set("jointly", jointly);
		job.set("importance",importance);
		ActionHandler.currentSession().addOrUpdate(job);
	}


	@Override
	public void addJobs(String job_name, String pointCaseId, List usersList, String billId, String billType, String jointly, String importance) throws SQLException {
		addJobs( job_name,  pointCaseId,  usersList,  billId,  billType,  jointly, "0",importance);
	}

	@Override
	public void addNotifysJob(String job_name, String pointCaseId, List usersList, String billId, String billType,String importance) throws SQLException {
		addJobs( job_name,  pointCaseId,  usersList,  billId,  billType,  "", "3",importance);
	}

	@Override
	public void addSystemNotifysJob(String job_name, String pointCaseId, List usersList, String billId, String billType,String importance) throws SQLException {
		addJobs( job_name,  pointCaseId,  usersList,  billId,  billType,  "", "4",importance);
	}

	@Override
	public void addSystemNotifyJob(String job_name, String pointCaseId, String userId, String deptId, String billId, String billType,String importance) throws SQLException {
		addJob(job_name,  pointCaseId,  userId,  "",  deptId,  billId,  billType,  "","4",importance);
	}

	/**
	 * Forces a caller-filled job to be an open system notification (type "4", status "0", empty
	 * jointly), then inserts it with add instead of addOrUpdate.
	 */
	@Override public <T extends Serializable> void addSystemNotifyJob(T job) throws SQLException {
		BizObject jobs= (BizObject)job;
		jobs.set("job_status", "0");
		jobs.set("job_type", "4");
		jobs.set("jointly", "");
		ActionHandler.currentSession().add(jobs);
	}


	@Override
	public List<BizObject> getJobsByPointCaseId(String pointCaseId) throws SQLException {
		QueryFactory qf=new QueryFactory("job_fl");
		qf.setHardcoreFilter("point_case_id='"+escapeSqlLiteral(pointCaseId)+"'");
		return qf.query();
	}
	/**
	 * Leaves out disabled jobs: only is_valid "1", empty or null passes.
	 */
	@Override
	public List<BizObject> getJobsByPointCaseIdWithEnable(String pointCaseId) throws SQLException {
		QueryFactory qf=new QueryFactory("job_fl");
		qf.setHardcoreFilter("point_case_id='"+escapeSqlLiteral(pointCaseId)+"' and (is_valid in ('1','') or is_valid is null)");
		return qf.query();
	}
	@Override
	public BizObject cancelJob(String jobId,String idea) throws SQLException {
		BizObject job=getById(jobId);
		job.set("job_status", "1");
		job.set("agree_status", "0");
		job.set("idea",idea);
		job.set("end_date", new Date());
		ActionHandler.currentSession().update(job);
		return job;
	}
	@Override
	public List<BizObject> queryNoProcessJobsByBillId(String billId) throws SQLException {
		QueryFactory qf=new QueryFactory("job_fl");
		qf.setHardcoreFilter("job_status ='0' and job_type not in ('3','4') and bill_id='"+escapeSqlLiteral(billId)+"'");
		return qf.query();


	}
	@SuppressWarnings("unchecked")
	@Override
	public <T extends Serializable> List<T> queryNoProcessJobsByPointCaseId(String pointCaseId) throws SQLException {
		QueryFactory qf=new QueryFactory("job_fl");
		qf.setHardcoreFilter("job_status ='0' and job_type not in ('3','4') and point_case_id='"+escapeSqlLiteral(pointCaseId)+"'");
		return qf.query();
	}
 	/**
 	 * Each id is escaped and then joined into an IN list by PublicUtils.AssembleInConditions.
 	 */
 	@Override
	public List<BizObject> queryNoProcessJobsByPointCaseIds(String[] pointCaseIds) throws SQLException {
		QueryFactory qf=new QueryFactory("job_fl");
		qf.setHardcoreFilter("job_status ='0' and job_type not in ('3','4') and point_case_id in "+PublicUtils.AssembleInConditions(escapeSqlLiterals(pointCaseIds)));
		return qf.query();
	}

	@Override
	public List<BizObject> queryProcessJobsByPointCaseIds(String[] pointCaseIds) throws SQLException {
		QueryFactory qf=new QueryFactory("job_fl");
		qf.setHardcoreFilter("job_status ='1' and job_type not in ('3','4') and point_case_id in "+PublicUtils.AssembleInConditions(escapeSqlLiterals(pointCaseIds)));
		return qf.query();
	}

	/**
	 * 校验处理人
	 * @param jobId
	 * @throws SQLException
	 */
	private boolean verifyPresentUser(String jobId) throws SQLException {
		// Compares the job's assigned user_id with the current user's id; processJob uses a false
		// result to record the acting user separately.
		BizObject job= getById(jobId);
		if(job.getString("user_id").equals(ActionHandler.currentActionHandler().getCurUser().getId())){
			return true;
		}
		return false;
	}

	/**
	 * An empty jointly value counts as jointly, so only a value other than "1" or empty returns
	 * false.
	 */
	@Override
	public boolean isJointly(String jobId) throws SQLException {
		BizObject job= getById(jobId);
		if(job.getString("jointly").equals("1")||job.getString("jointly").equals("")){
			return true;
		}
		return false;
	}

	/**
	 * Every open non-notification job of the point case gets is_valid "0", with one update per
	 * job, which keeps these jobs out of getJobsByPointCaseIdWithEnable.
	 */
	@Override
	public void disableJobByPointCaseId(String pointCaseId) throws SQLException {
		List<BizObject> jobs=queryNoProcessJobsByPointCaseId(pointCaseId);
		for(BizObject job:jobs){
			job.set("is_valid", "0");
			ActionHandler.currentSession().update(job);
		}
	}


	/**
	 * Lists open jobs for the user and for the ids impowerService returns, optionally limited to
	 * one bill type, newest start first; a null page returns all rows. The 1=1 keeps the filter
	 * valid when no bill type is given, because connectSql always begins with " and".
	 */
	@Override
    public List<BizObject> getToDoJobLists(String sort,String bill_type, String user_id, PageVariable page) throws SQLException {
        QueryFactory qf = new QueryFactory("job_fl");
        StringBuilder sql = new StringBuilder();
        if(StringUtils.isNotBlank(bill_type)) {
            sql.append("bill_type='").append(escapeSqlLiteral(bill_type)).append("'");
        }else{
            sql.append(" 1=1 ");
        }
        sql.append(connectSql(sort,"0", bill_type, user_id));
        qf.setHardcoreFilter(sql.toString());
        qf.setOrderBy("start_date desc");
        List<BizObject> list=new ArrayList<BizObject>();
        if(page!=null){
            list = qf.query(page);
        }else{
            list = qf.query();
        }
        for(BizObject biz:list){
            setText(biz);
        }
        return list;
    }

    /**
     * Counts open jobs per bill_type under the same conditions as getToDoJobLists, one row per
     * type holding bill_type and cnt.
     */
    @Override
    public List<BizObject> getToDoDomCountWithType(String sort,String user_id) throws SQLException {
    	StringBuilder sql=new StringBuilder("");
	  	sql.append("select bill_type,count(*) cnt from ").append("workflow.job_fl")
			.append(" where 1=1 ")
			.append(connectSql(sort,"0","",user_id));
 		sql.append(" group by bill_type");
		List<BizObject> list= QueryFactory.executeQuerySQL(sql.toString());
		return list;
    }

	/**
	 * Counterpart of getToDoJobLists for processed jobs (status "1"), newest end date first.
	 */
	@Override
	public List<BizObject> getDoJobLists(String sort,String bill_type, String user_id, PageVariable page) throws SQLException {
        QueryFactory qf = new QueryFactory("job_fl");
        StringBuilder sql = new StringBuilder();
        if(StringUtils.isNotBlank(bill_type)) {
            sql.append("bill_type='").append(escapeSqlLiteral(bill_type)).append("'");
        }else{
            sql.append(" 1=1 ");
        }
        sql.append(connectSql(sort, "1", bill_type, user_id));
        qf.setHardcoreFilter(sql.toString());
        qf.setOrderBy("end_date desc");
        List<BizObject> list=new ArrayList<BizObject>();
        if(page!=null){
            list = qf.query(page);
        }else{
            list = qf.query();
        }
        for(BizObject biz:list){
            setText(biz);
        }
        return list;
	}

    @Override
    public List<BizObject> getDoDomCountWithType(String sort,String user_id) throws SQLException {
    	StringBuilder sql=new StringBuilder("");
	  	sql.append("select bill_type,count(*) cnt from ").append("workflow.job_fl")
			.append(" where 1=1 ")
			.append(connectSql(sort, "1","",user_id));
 		sql.append(" group by bill_type");
		List<BizObject> list= QueryFactory.executeQuerySQL(sql.toString());
		return list;
    }

    /**
     * Builds the shared tail of the job list conditions. The user condition matches user_id
     * itself, or also any id impowerService returns for it. sort picks the job types: "0" gives
     * approval types with importance no or null, and "1" gives approval types with importance yes.
     * "3" gives the two notify types, and blank gives everything except them. Any other value adds
     * no job_type condition.
     */
    private String connectSql(String sort,String job_status ,String bill_type,String user_id) throws SQLException {
        String[] users = impowerService.queryImpowerUseridsByAuthorizedUserId(user_id, bill_type);
        StringBuilder sql = new StringBuilder("");
        sql.append(" and (is_valid='").append(FlowContext.IS_VALID_YES).append("' or is_valid is null ) ");
        if (users != null && users.length > 0) {
            sql.append(" and (user_id='").append(escapeSqlLiteral(user_id)).append("' or user_id in ")
                    .append(PublicUtils.AssembleInConditions(escapeSqlLiterals(users))).append(")");
        } else {
            sql.append(" and user_id='").append(escapeSqlLiteral(user_id)).append("'");
        }
        sql.append(" and job_status='").append(escapeSqlLiteral(job_status)).append("'");
        if(sort.equals("0")){
            sql.append(" and job_type in ('").append(FlowContext.JOB_TYPE_GENERALLY).append("','").append(FlowContext.JOB_TYPE_BACK).append("','").append(FlowContext.JOB_TYPE_REJECT).append("','").append(FlowContext.JOB_TYPE_AUDIT_BACK)
                    .append("') and (importance='").append(FlowContext.IMPORTANCE_NO).append("' or importance is null)");
        }else if(sort.equals("1")){
            sql.append(" and job_type in ('").append(FlowContext.JOB_TYPE_GENERALLY).append("','").append(FlowContext.JOB_TYPE_BACK).append("','").append(FlowContext.JOB_TYPE_REJECT).append("','").append(FlowContext.JOB_TYPE_AUDIT_BACK)
                    .append("') and importance='").append(FlowContext.IMPORTANCE_YES).append("'");
        }else if(sort.equals("3")){
            sql.append(" and job_type in ('").append(FlowContext.JOB_TYPE_NOTIFY).append("','").append(FlowContext.JOB_TYPE_SYSTEM_NOTIFY).append("')");
        }else if(StringUtils.isBlank(sort)){
            sql.append(" and job_type not in ('").append(FlowContext.JOB_TYPE_NOTIFY).append("','").append(FlowContext.JOB_TYPE_SYSTEM_NOTIFY).append("')");
        }
        return sql.toString();
    }

    /**
     * Doubles each single quote so the value stays inside the quoted SQL literal it is appended
     * to; for example O'Brien becomes O''Brien. Null is returned unchanged.
     */
    private static String escapeSqlLiteral(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Applies escapeSqlLiteral to each element of a new array of the same length; a null array
     * stays null.
     */
    private static String[] escapeSqlLiterals(String[] values) {
        if (values == null) {
            return null;
        }
        String[] escaped = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            escaped[i] = escapeSqlLiteral(values[i]);
        }
        return escaped;
    }

    /**
     * Returns how a job opens: "0" not viewable yet, "1" view only, "2" normal processing, and a
     * processed job always gives "1". An open type "4" job is auto-processed with agree "1" once
     * the flow case status is "1", and an open type "3" job always is. An open type "1" job is
     * blocked until that status and then auto-processed with agree "0". Any other open job gives
     * "2".
     */
    @Override
	public String showJob(String job_id) throws SQLException {
		BizObject job= getById(job_id);
		BizObject pointCase=job.getBizObj("point_case_id");
		BizObject flowCase=pointCase.getBizObj("flow_case_id");
		if(job.getString("job_status").equals("0")){
			//消息类，处理完毕后显示
			if(job.getString("job_type").equals("4")){
				if(flowCase.getString("status").equals("1")){
					processJob(job.getId(), "1", "");
				}else{
					return  "1";  //可以查看
				}
				return  "1";  //可以查看－－－－－－可看
			}
			if(job.getString("job_type").equals("3")) {
				processJob(job.getId(), "1", "");
				return "1";//可以查看－－－－－－已当查看按
			}
			//单据未审结不可以查看
			if(job.getString("job_type").equals("1")){
				if(!flowCase.getString("status").equals("1")){
					return  "0";  //不可以查看
				}else if(flowCase.getString("status").equals("1")){
					processJob(job.getId(), "0", "");
					return "1";//可以查看－－－－－－已当查看按
				}
			}
			//正常处理
 			return "2";//正常处理
		}else{
			return "1";  //可以查看
		}
	}
 	/**
 	 * Returns all valid non-notification jobs of the given point cases, ordered by end_date. When
 	 * a job has an authorized user, user_id is replaced with that user's object, so each entry
 	 * names the user who acted.
 	 */
 	@Override
 	public List<BizObject> getAllIdeas(String[] pointCaseIds) throws SQLException {
		QueryFactory qf = new QueryFactory("job_fl");
		StringBuilder sql=new StringBuilder();
		sql.append(" (is_valid='").append(FlowContext.IS_VALID_YES).append("' or is_valid is null) and job_type not in ('").append(FlowContext.JOB_TYPE_NOTIFY).append("','").append(FlowContext.JOB_TYPE_SYSTEM_NOTIFY)
			.append("') and point_case_id in ").append(PublicUtils.AssembleInConditions(escapeSqlLiterals(pointCaseIds)));
		qf.setOrderBy("end_date");
		qf.setHardcoreFilter(sql.toString());
		List<BizObject> jobIdeaList=qf.query();
 		for(BizObject job:jobIdeaList){
			if(!StringUtils.isBlank(job.getString("authorized_user_id"))){
				job.set("user_id",job.getBizObj("authorized_user_id"));
			}
		}
		return jobIdeaList;
	}
	/**
	 * Adds the bill's action from flowBillContext and the flow starter's username, reached through
	 * point_case_id, flow_case_id and start_user_id, so each of those links must resolve. It also
	 * adds labels from the JOBTYPE_ and JOBSTATUS_ entries of FlowContextEnum, for example
	 * JOBSTATUS_0 for an open job.
	 */
	public void setText(BizObject biz) throws SQLException {
		biz.set("action",flowBillContext.getActionMap(biz.getString("bill_type")));
		biz.set("start_user_name",biz.getBizObj("point_case_id").getBizObj("flow_case_id").getBizObj("start_user_id").getString("username"));
		biz.set("job_type_text", FlowContextEnum.getFlowContextReturnMsgEnum("JOBTYPE_"+ biz.getString("job_type")).getMsg());
		biz.set("job_status_text", FlowContextEnum.getFlowContextReturnMsgEnum("JOBSTATUS_"+biz.getString("job_status")).getMsg());
	}

}
