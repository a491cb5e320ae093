package tool.workflow.service;

import java.sql.SQLException;
import java.util.List;

import tool.dao.BizObject;

/**
 * Table types (re_ptable_stable_fl): a parent row names the main table of a bill type, its
 * children the sub tables whose fields link conditions may test.
 */
public interface PtableService {

	public static final String TABLE_NAME = "re_ptable_stable_fl";

	/** The main table of the bill type and its sub tables, each with tname. */
	public List<BizObject> queryTableNames( String billType ) throws SQLException;

	/**
	 * Parent rows, one per bill type.
	 */
	public List<BizObject> queryAllPtables() throws SQLException;

	/**
	 * parentId selects the children of one parent row.
	 */
	public List<BizObject> queryAllRePtableStables( String parentId ) throws SQLException;

	/** Id of the saved parent row, "" when it has no table name. */
	public String addOrUpdatePtable( BizObject ptable ) throws SQLException;

	/** The saved child row, null when it has no table name. */
	public BizObject addRePtableStable( BizObject stable ) throws SQLException;

	/** Deletes the children of the parent. */
	public void deleteRe( String parentId ) throws SQLException;

}
