/*
 * Declares operations on the points of a flow, stored in point_fl. These cover start-point lookup,
 * start and end checks, validation of a point and its users or roles, bill-scoped predecessor
 * queries, and deletion by point or by flow. disposePrepare takes a flow id in the same way as the
 * one on links. FlowLinkServiceImpl.setText uses getById to read each point's name column.
 */
package tool.workflow.service;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.List;

import tool.dao.BizObject;

public interface PointService {

	public static final String TABLE_NAME = "point_fl";

	public BizObject getById(String id) throws SQLException;

	public <T extends Serializable> T getStartPointByFlowId( String flowId ) throws SQLException; 
	
	public <T extends Serializable> T getStartPointWithPrepareByFlowId(String flowId) throws SQLException;
	
	public List<BizObject> queryPointsByFlowId( String flowId ) throws SQLException;
	
	public List<BizObject> queryPointsByFlowIdForView( String flowId ) throws SQLException;

	/**
	 * The sub_type argument filters the flow roles offered on each point by their sub_type.
	 */
	public List<BizObject> queryPointsByFlowIdForView( String flowId, String sub_type ) throws SQLException;
	
	public boolean isStartPoint( String pointId ) throws SQLException;

	public boolean isEndPoint( String pointId ) throws SQLException;

	public boolean validatePoint( String pointId ) throws SQLException;

	public boolean validatePointUsersOrRoles( String pointId ) throws SQLException;

	public <T extends Serializable> List<T> getAllPrePointsListByNextPointId(
			String flowId, String pointId, String billId ) throws SQLException;
	
	public String[] getAllPrePointIdsByNextPointId( String flowId, String pointId, String billId ) throws SQLException;

	public <T extends Serializable> String addOrUpdate( T point ) throws SQLException;

	public boolean delete( String id, String flowId ) throws SQLException;

	public void deleteByFlowId( String flowId ) throws SQLException;

	public void disposePrepare(String flowId) throws SQLException;

	public boolean validateManagerPoint(
			String pointId) throws SQLException;
}
