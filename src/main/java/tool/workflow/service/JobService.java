/*
 * Declares the job operations of the workflow: reading a job, checking audit state, processing or
 * cancelling it, adding jobs for one user or a list of users, and disabling a point case's jobs.
 * It also declares the to-do and done lists and their counts. The interface holds no state, and
 * TABLE_NAME is its only constant.
 */
package tool.workflow.service;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.List;

import tool.dao.BizObject;
import tool.dao.PageVariable;

/**
 * Jobs: rows of job_fl, the tasks of each user at a point case, and the to-do and done lists.
 */
public interface JobService {

	public static final String TABLE_NAME = "job_fl";

	public BizObject getById( String id ) throws SQLException;

	public boolean isAllAuditedByPointCaseId( String pointCaseId ) throws SQLException;

	public boolean isAuditedByJobId( String id ) throws SQLException;

	public BizObject processJob( String id, String agreeStatus, String idea ) throws SQLException;

	/**
	 * Takes ten String parameters in a fixed order; swapped arguments compile silently, so check
	 * the order at every call.
	 */
	public void addJob( String job_name, String pointCaseId, String userId, String roleId, String deptId, String billId, String billType, String jointly, String jobType, String importance ) throws SQLException;

	/**
	 * usersList is a raw List here and in the two notify variants below, so element types go
	 * unchecked.
	 */
	public void addJobs( String job_name, String pointCaseId, List usersList, String billId, String billType, String jointly, String importance ) throws SQLException;

	public void addNotifysJob( String job_name, String pointCaseId, List usersList, String billId, String billType, String importance ) throws SQLException;

	public void addSystemNotifysJob( String job_name, String pointCaseId, List usersList, String billId, String billType, String importance ) throws SQLException;

	public void addSystemNotifyJob( String job_name, String pointCaseId, String userId, String deptId, String billId, String billType, String importance ) throws SQLException;

	/**
	 * Overloads the seven-String form, and a single Serializable argument selects this one.
	 */
	public <T extends Serializable> void addSystemNotifyJob( T job ) throws SQLException;

	public List<BizObject> getJobsByPointCaseId( String pointCaseId ) throws SQLException;

	public List<BizObject> getJobsByPointCaseIdWithEnable( String pointCaseId ) throws SQLException;

	public BizObject cancelJob( String jobId, String idea ) throws SQLException;

	public List<BizObject> queryNoProcessJobsByBillId( String billId ) throws SQLException;

	/**
	 * T appears only in the return type, so the caller's target type chooses it with no
	 * compile-time check against the elements.
	 */
	public <T extends Serializable> List<T> queryNoProcessJobsByPointCaseId( String pointCaseId ) throws SQLException;

	public List<BizObject> queryNoProcessJobsByPointCaseIds( String[] pointCaseIds ) throws SQLException;

	public List<BizObject> queryProcessJobsByPointCaseIds( String[] pointCaseIds ) throws SQLException;

	public boolean isJointly( String jobId ) throws SQLException;

	public void disableJobByPointCaseId( String pointCaseId ) throws SQLException;

	/**
	 * The to-do and done lists take a PageVariable for paging, while their Dom count variants take
	 * only sort and user_id.
	 */
	public List<BizObject> getToDoJobLists( String sort, String bill_type, String user_id, PageVariable page ) throws SQLException;

	public List<BizObject> getToDoDomCountWithType( String sort, String user_id ) throws SQLException;

	public List<BizObject> getDoJobLists( String sort, String bill_type, String user_id, PageVariable page ) throws SQLException;

	public List<BizObject> getDoDomCountWithType( String sort, String user_id ) throws SQLException;

	public String showJob( String job_id ) throws SQLException;

	public List<BizObject> getAllIdeas( String[] pointCaseIds ) throws SQLException;

}
