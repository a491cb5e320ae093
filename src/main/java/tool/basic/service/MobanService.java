package tool.basic.service;

import java.sql.SQLException;
import java.util.List;

import tool.dao.BizObject;

/**
 * Fields of the tables that templates and workflow conditions are built on.
 */
public interface MobanService {

	/**
	 * The fields of the tables named in an in-list such as ('t1','t2'): rows with table_name,
	 * field, name (the column comment) and data_type (FlowContext.CONDITION_DATA_TYPE_*).
	 */
	public List<BizObject> queryFieldsByTableName( String tableNames ) throws SQLException;

}
