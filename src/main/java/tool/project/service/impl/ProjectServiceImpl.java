/*
 * Loads a project by id through QueryFactory, passing the id as given with no blank check.
 */
package tool.project.service.impl;

import java.sql.SQLException;

import tool.dao.BizObject;
import tool.dao.QueryFactory;
import tool.project.service.ProjectService;

public class ProjectServiceImpl implements ProjectService {

	@Override
	public BizObject getById(String id) throws SQLException {
		return QueryFactory.getInstance(TABLE_NAME).getByID(id);
	}
}
