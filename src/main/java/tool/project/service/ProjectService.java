package tool.project.service;

import java.sql.SQLException;

import tool.dao.BizObject;

/**
 * Projects (project_pj), the projects that budget and accounting lines point at.
 */
public interface ProjectService {

	public static final String TABLE_NAME = "project_pj";

	/**
	 * Looks up by id in TABLE_NAME.
	 */
	public BizObject getById(String id) throws SQLException;
}
