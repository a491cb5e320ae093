/*
 * Declares lookups and edits for the re_point_role_fl table, which ties roles to a flow point.
 * getAllRolesIdByPointId gives the role ids as an array, where the other lookups give lists.
 */
package tool.workflow.service;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.List;

public interface PointRoleService {

	public static final String TABLE_NAME = "re_point_role_fl";

	public <T extends Serializable> List<T> getAllRolesByPointId( String pointId ) throws SQLException;
	
	public String[] getAllRolesIdByPointId( String pointId ) throws SQLException;
	
	public <T extends Serializable> List<T> getAllPointRolesByPointId( String pointId )  throws SQLException;
	
	public <T extends Serializable> void editRole( List<T> roles, String pointId ) throws SQLException;

}
