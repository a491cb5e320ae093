/*
 * Declares the operations on rows of the flow_link_fl table, each joining a pre point to a next
 * point in a flow. In FlowLinkServiceImpl, link edits made while a flow is enabled are only
 * staged, and disposePrepare must run before the runtime lookups see them. Those lookups include
 * getUseNextPoint, getCurFlowLinkByPrePointId and getPrePoints.
 */
package tool.workflow.service;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.List;

import tool.dao.BizObject;

public interface FlowLinkService {

	public static final String TABLE_NAME = "flow_link_fl";
	
	/**
	 * In the implementation, returns the next points of links whose conditions hold for the bill,
	 * as an empty list rather than null when none match.
	 */
	public <T extends Serializable> List<T> getUseNextPoint( String prePointId, String billId ) throws SQLException;
	
	public <T extends Serializable> List<String> getNextAllPointsWithPrepare( String prePointId, List<T> linksList ) throws SQLException;
	
	public <T extends Serializable> List<T> getCurFlowLinkByPrePointId( String pointId ) throws SQLException;
	
	public <T extends Serializable> List<T> getPrePoints( String pointId ) throws SQLException;
	
	public List<BizObject> getUsePrePoints( String pointId, String billId ) throws SQLException;
	
	public <T extends Serializable> List<T> getPrePointsByNextPointId( String pointId ) throws SQLException;
	
	public <T extends Serializable> List<T> getAllFlowLinksByFlowId( String flowId ) throws SQLException;
	
	public <T extends Serializable> List<T> getAllFlowLinksByFlowIdForView( String flowId ) throws SQLException;

	public String addOrUpdate(String id, String link_name, String flow_Id,
			String pre_point_id, String next_point_id) throws SQLException;

	public <T extends Serializable> String addOrUpdate(T links) throws SQLException;

	public void delete( String id, String flowId ) throws SQLException;

	public void deleteByPointId( String pointId, String enable, String prepare ) throws SQLException;

	public void disposePrepare( String flowId ) throws SQLException;
	
	public boolean validateLink( String pointId, String flowId ) throws SQLException;
}
