package tool.workflow.service;

import java.io.Serializable;
import java.sql.SQLException;

/**
 * Call-backs of a bill that runs through a flow: the bill's handler implements it and the engine
 * calls it as the case moves.
 */
public interface WorkFlowService {

	/** 审批通过后 */
	public void afterAuditPass(String billId) throws SQLException;

	/** 退回发起人后 */
	public void afterAuditDeny(String billId) throws SQLException;

	/** 流程关闭后 */
	public void afterCancel(String billId) throws SQLException;

	/** 驳回到前面节点后 */
	public void afterReject(String billId) throws SQLException;

	/** 启动流程前 */
	public void beforeStart(String billId) throws SQLException;

	/** 重新提交后 */
	public void afterRedo(String billId) throws SQLException;

	/** 单据 */
	public <T extends Serializable> T getById(String billId) throws SQLException;

	/** 待办处理页面 */
	public void showJob() throws SQLException;

	/**
	 * When the running handler is not one of these, the engine builds the bill's handler by
	 * reflection, so an implementation needs a public (HttpServletRequest, HttpServletResponse)
	 * constructor.
	 */
	public void doView() throws SQLException;

	public void toDoView() throws SQLException;
}
