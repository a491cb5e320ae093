/*
 * Declares operations on flows stored in flow_fl. FlowLinkServiceImpl reads the enable field of
 * the record returned by getById to decide whether a link edit is staged or applied at once.
 */
package tool.workflow.service;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.List;

import tool.dao.BizObject;
import tool.dao.PageVariable;

public interface FlowService {

	public static final String TABLE_NAME = "flow_fl";
	
	/**
	 * Evaluates to "workflow.flow_fl", the table name with the "workflow." prefix in front.
	 */
	static final String TABLE_FULL_NAME = "workflow." + TABLE_NAME;
	
	public List<BizObject> queryList( BizObject flow, PageVariable pageVar) throws SQLException;
	
	public BizObject queryListToJson( BizObject flow, PageVariable pageVar);

	public BizObject getById(String id) throws SQLException;
	
	public BizObject showToJson( String flowId );

	public String addFlow(String name, String billType, String symbol) throws SQLException;

	public <T extends Serializable> String addOrUpdate(T flow, String symbol) throws SQLException;

	public void enableFlow( String flowId ) throws SQLException;

	public boolean deleteFlow( String flowId ) throws SQLException;

	public void updateFlow(String flowId, String name, String billType) throws SQLException;

	public List<String> validateFlow(String flowId) throws SQLException;
	
}
