/*
 * Declares lookups and edits for the re_point_user_fl table, which ties users to a flow point,
 * mirroring PointRoleService for users.
 */
package tool.workflow.service;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.List;

public interface PointUserService {

	public static final String TABLE_NAME = "re_point_user_fl";

	public <T extends Serializable> List<T> getAllUsersByPointId( String pointId ) throws SQLException;

	public <T extends Serializable> List<T> getAllPointUsersByPointId( String pointId ) throws SQLException;

	public <T extends Serializable> void editUser( List<T> users, String pointId ) throws SQLException;


}
