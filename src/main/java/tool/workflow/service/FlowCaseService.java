/*
 * Declares the operations on flow case rows: adding, ending and updating them, and querying them
 * by bill or by flow.
 */
package tool.workflow.service;

import java.io.Serializable;
import java.sql.SQLException;

import tool.dao.BizObject;

/**
 * Flow cases: rows of flow_case_fl, one per run of a flow on a bill.
 */
public interface FlowCaseService {

	public static final String TABLE_NAME = "flow_case_fl";

	/**
	 * Takes eight String parameters in a fixed order; swapped arguments still compile, so match
	 * the order at every call.
	 */
	public String addFlowCase( String name, String billId, String billType, String flowId, String userId, String deptId, String pointId, String importance ) throws SQLException;

	public void endFlowCase( String id, String status ) throws SQLException;

	public void updateFlowCase( String id, String pointId ) throws SQLException;

	/**
	 * Generic only in its parameter, so any Serializable object compiles here, and the
	 * implementation decides what it accepts.
	 */
	public <T extends Serializable> void updateFlowCase( T flowCase ) throws SQLException;

	public boolean isAllAuditedByBillId( String billId ) throws SQLException;

	public int getFlowCaseCntByBillId( String billId ) throws SQLException;

	public String queryFlowCaseIdByBillIdForNew( String billId ) throws SQLException;

	public BizObject queryFlowCaseByBillIdForNew( String billId ) throws SQLException;

	public boolean validateExsitFlowCaseByFlowId( String flowId ) throws SQLException;

}
