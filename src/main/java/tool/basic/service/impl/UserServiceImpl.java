/*
 * Loads an employee row through QueryFactory and casts it unchecked to the caller's type, so a
 * mismatched target type fails only at the caller.
 */
package tool.basic.service.impl;

import java.io.Serializable;
import java.sql.SQLException;

import tool.basic.service.UserService;
import tool.dao.QueryFactory;

public class UserServiceImpl implements UserService {

	@SuppressWarnings("unchecked")
	@Override
	public <T extends Serializable> T getById( String id ) throws SQLException {
		return (T) QueryFactory.getInstance( TABLE_NAME ).getByID( id );
	}

}
