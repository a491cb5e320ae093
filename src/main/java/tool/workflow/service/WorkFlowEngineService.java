package tool.workflow.service;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.List;

import tool.dao.BizObject;
import tool.dao.PageVariable;

/**
 * The workflow engine: starts a case of a published flow on a bill, creates the jobs of each
 * point, moves the case along the links whose conditions hold and calls the bill back through
 * WorkFlowService.
 */
public interface WorkFlowEngineService {

	/** Starts a case of the flow on the bill at its start point. */
	public void startWorkFlow(String billId, String billNo, String billType, String flowId, String userId, String importance) throws SQLException;

	/** Processes a job: agree "1" moves on, "0" sends the bill back. */
	public void engineWorkFlow(String jobId, String agree, String idea) throws SQLException;

	/** Resubmits a bill sent back to its starter, from the start point. */
	public void redo(String jobId, String idea, String importance) throws SQLException;

	/** Closes the case of the job's bill. */
	public void cancelWorkFlow(String jobId, String idea) throws SQLException;

	/** Audit status text of the bill's newest case. */
	public String getAuditStatus(String billId) throws SQLException;

	/** "0" hidden, "1" view only, "2" process. */
	public String showJob(String jobId) throws SQLException;

	/**
	 * The return type is inferred at the call site; a wrong target fails with ClassCastException
	 * when used.
	 */
	public <T extends Serializable> T getJob(String jobId) throws SQLException;

	/**
	 * Looked up from the job id, not a bill id.
	 */
	public <T extends Serializable> T getBill(String jobId) throws SQLException;

	/** The ideas given so far in the job's flow case. */
	public List<BizObject> getAllJobIdeaList(String jobId) throws SQLException;

	/**
	 * Paged to-do list of the user; the Dom variant takes no page or bill type.
	 */
	public List<BizObject> getToDoJobLists(String sort, String billType, String userId, PageVariable page) throws SQLException;

	public List<BizObject> getToDoJobListsDom(String sort, String userId) throws SQLException;

	/**
	 * Paged list of done jobs; the Dom variant takes no page or bill type.
	 */
	public List<BizObject> getDoJobLists(String sort, String billType, String userId, PageVariable page) throws SQLException;

	public List<BizObject> getDoJobListsDom(String sort, String userId) throws SQLException;
}
