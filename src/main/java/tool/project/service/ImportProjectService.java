package tool.project.service;

import java.io.File;
import java.sql.SQLException;

import net.sf.mpxj.MPXJException;

/**
 * Imports an MS-Project plan into a project: summary tasks become phases (phase_pj), leaf tasks
 * tasks (testtask_qa), predecessors task joins (task_join_ta).
 */
public interface ImportProjectService {

	/**
	 * Plan parse failures surface as MPXJException and database failures as SQLException.
	 */
	public void importMpp(File f, String projectId) throws SQLException, MPXJException;
}
