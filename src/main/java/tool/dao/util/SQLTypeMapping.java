/*
 * Lists the JDBC type codes the mapping handles and turns a type code into a fully qualified Java
 * class name.
 */
package tool.dao.util;

import java.sql.Types;

/**
 * JDBC类型与Java类型名的对应
 */
public class SQLTypeMapping {

	/**
	 * Holds 24 codes; the getter returns a clone so that callers cannot alter this shared array.
	 */
	private static final int[] JDBC_TYPES = { Types.VARCHAR, Types.CHAR, Types.LONGVARCHAR, Types.NUMERIC, Types.DECIMAL,
			Types.INTEGER, Types.BIGINT, Types.SMALLINT, Types.TINYINT, Types.DOUBLE, Types.FLOAT, Types.REAL, Types.BIT,
			Types.BOOLEAN, Types.DATE, Types.TIME, Types.TIMESTAMP, Types.BLOB, Types.CLOB, Types.BINARY,
			Types.VARBINARY, Types.LONGVARBINARY, Types.NULL, Types.OTHER };

	public static int[] getMaximumSupportedJDBCTypes() {
		return JDBC_TYPES.clone();
	}

	/**
	 * Unlisted codes fall to the default and map to String: CHAR, VARCHAR, LONGVARCHAR, CLOB, NULL
	 * and OTHER, plus any unknown int.
	 */
	public static String getJavaType(int jdbcType) {
		switch (jdbcType) {
		case Types.NUMERIC:
		case Types.DECIMAL:
			return "java.math.BigDecimal";
		case Types.INTEGER:
		case Types.SMALLINT:
		case Types.TINYINT:
			return "java.lang.Integer";
		case Types.BIGINT:
			return "java.lang.Long";
		// FLOAT maps to Double here, while REAL maps to Float.
		case Types.DOUBLE:
		case Types.FLOAT:
			return "java.lang.Double";
		case Types.REAL:
			return "java.lang.Float";
		case Types.BIT:
		case Types.BOOLEAN:
			return "java.lang.Boolean";
		case Types.DATE:
			return "java.sql.Date";
		case Types.TIME:
			return "java.sql.Time";
		case Types.TIMESTAMP:
			return "java.sql.Timestamp";
		case Types.BLOB:
		case Types.BINARY:
		case Types.VARBINARY:
		case Types.LONGVARBINARY:
			return "java.io.InputStream";
		default:
			return "java.lang.String";
		}
	}
}
