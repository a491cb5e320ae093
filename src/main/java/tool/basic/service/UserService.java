package tool.basic.service;

import java.io.Serializable;
import java.sql.SQLException;

/**
 * Users of the workflow: rows of employee.
 */
public interface UserService {

	/**
	 * Table that user rows are read from.
	 */
	public static final String TABLE_NAME = "employee";

	/**
	 * T is chosen by the caller.
	 */
	public <T extends Serializable> T getById( String id ) throws SQLException;

}
