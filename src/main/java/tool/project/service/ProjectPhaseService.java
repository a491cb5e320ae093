package tool.project.service;

import java.sql.SQLException;

/**
 * Phases of projects (phase_pj).
 */
public interface ProjectPhaseService {

	/**
	 * Also the BizObject type used for phase rows.
	 */
	public static final String TABLE_NAME = "phase_pj";

	/** The project's default phase, created the first time it is asked for. */
	public String getDefaultPhaseId(String projectId) throws SQLException;
}
