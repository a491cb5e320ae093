/*
 * Turns an in-list of table names into one row per column, taken from SingletonStructure's
 * metadata without querying the database. Each quoted name is looked up, its columns are sorted,
 * and each column gets a display name and one of three condition data types.
 */
package tool.basic.service.impl;

import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

import tool.basic.service.MobanService;
import tool.dao.BizObject;
import tool.dao.SingletonStructure;
import tool.dao.util.ObjectProperty;
import tool.workflow.FlowContext;

/**
 * Reads the fields from the table metadata the DAO loaded at start (column comments as names).
 */
public class MobanServiceImpl implements MobanService {

	@Override
	public List<BizObject> queryFieldsByTableName( String tableNames ) throws SQLException {
		List<BizObject> list = new ArrayList<BizObject>();
		if( tableNames == null ) {
			return list;
		}
		// Only single-quoted runs are taken, so "('Project','task')" yields "project" and "task";
		// lowercasing matches the name form BizObject uses for the same getDBInfo lookup.
		Matcher m = Pattern.compile( "'([^']+)'" ).matcher( tableNames );
		while( m.find() ) {
			String table = m.group( 1 ).toLowerCase();
			Map info = SingletonStructure.getInstance().getDBInfo( table );
			if( info == null ) {
				continue;
			}
			// The TreeMap orders columns by name, so each table's fields come out in a stable
			// alphabetical order.
			Map<String, ObjectProperty> cols = new TreeMap<String, ObjectProperty>( info );
			for( Map.Entry<String, ObjectProperty> e : cols.entrySet() ) {
				BizObject field = new BizObject();
				field.set( "table_name", table );
				field.set( "field", e.getKey() );
				String remark = e.getValue().getRemark();
				field.set( "name", StringUtils.isBlank( remark ) ? e.getKey() : remark );
				field.set( "data_type", dataType( e.getValue().getType() ) );
				list.add( field );
			}
		}
		return list;
	}

	private String dataType( int jdbcType ) {
		// Date and time types map to date, integer and decimal types to number, and every other
		// JDBC type, BOOLEAN and BIT included, to char.
		switch( jdbcType ) {
		case Types.DATE: case Types.TIME: case Types.TIMESTAMP:
			return FlowContext.CONDITION_DATA_TYPE_DATE;
		case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER: case Types.BIGINT:
		case Types.DECIMAL: case Types.NUMERIC: case Types.FLOAT: case Types.REAL: case Types.DOUBLE:
			return FlowContext.CONDITION_DATA_TYPE_NUMBER;
		default:
			return FlowContext.CONDITION_DATA_TYPE_CHAR;
		}
	}

}
