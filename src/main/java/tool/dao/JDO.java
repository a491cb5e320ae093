/*
 * Saves BizObject records through JDBC and manages transactions on one main connection. Before a
 * write, initial copies the object's table metadata into fields and builds insert and update SQL
 * from the columns that hold a value. HelpSetFunc then binds those same non-null values in column
 * order, and after the statement runs the matching cache entries are evicted through
 * SandCacheFlue. These fields are overwritten on every write, so getSql and the other metadata
 * fields describe the last object handled. Transactions work by turning off auto-commit in
 * beginTrans; commit and rollback turn it back on.
 */
package tool.dao;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

import sand.actionhandler.system.ActionHandler;
import sand.basic.Global;
import sand.depot.tool.system.ControllableException;

import tool.cache.SandCacheFlue;
import tool.dao.util.SQLTypeMapping;

public class JDO  {
	boolean BIZCACHEABLE = true;
	public boolean isUuid_auto_gen() {
		return uuid_auto_gen;
	}

	/**
	 * Takes effect only when the configured database type is mysql, compared case-insensitively;
	 * otherwise the shared static value stays as it was, initially the empty string.
	 */
	public static void setInsertParam(String insert_param) {
		if(SingletonStructure.getDB_TYPE().equalsIgnoreCase("mysql")){
		   JDO.insert_param = insert_param;	
		}
	}

	public void setUuid_auto_gen(boolean uuid_auto_gen) {
		this.uuid_auto_gen = uuid_auto_gen;
	}

	/**
	 * Both flags start true; generateID tests the snowflake flag first, so UUIDs are produced only
	 * when that flag is false.
	 */
	boolean uuid_auto_gen = true;
	boolean snow_flake_id_auto_gen = true;

	public static String getInsertParam() {
		return insert_param;
	}

	static String insert_param = "";

	/**
	 * Two loggers: "DAO" receives info traces, and the class-named logger receives errors and
	 * transaction messages.
	 */
	static Logger logger = Logger.getLogger("DAO");
	static Logger errorlogger = Logger.getLogger(JDO.class);
	/**
	 * Text of the last SQL prepared by a write or delete; error logs and getSql read it.
	 */
	String sql = "";
	/**
	 * con carries every statement and transaction in this class; con2 is obtained only on demand
	 * by getCon2, and ro_con is only stored and returned.
	 */
	protected Connection con;
	public Connection con2;
	protected Connection ro_con;
	/**
	 * Set by initial from the current BizObject; NAME is also the type that delete(String) and
	 * deleteAll return to.
	 */
	protected String TABLENAME, NAME, TABLECOLUMN, IDCOLUMN, PREFIX, ORDERBY;
	protected String[] columns;
	protected String INSERTSQL;
	protected String UPDATESQL;
	protected String hardcoreFilter;

	public int getConcode() {
		return concode;
	}

	/**
	 * Hash of the connection stored at construction; close passes it to DBPool.removeConList and
	 * then resets it to 0.
	 */
	int concode = 0;

	/**
	 * Holds the id of the last object written by noIdInsertIgnore, or of the last list element in
	 * insertBatchWithID.
	 */
	private String lastinsertedid = null;

	public JDO(String objType) {
		this(new BizObject(objType));
	}

	/**
	 * A pool failure is rethrown as a RuntimeException, so a constructed instance always has a
	 * connection; no object type is prepared until a write calls initial.
	 */
	public JDO() {
		try {
			con = DBPool.getInstance().getConnection();
			concode = con.hashCode();
		} catch (Exception e) {
			errorlogger.error("", e);
			e.printStackTrace();
			throw new RuntimeException("Create JDO failed: can't get connection " + e.getMessage());
		}
	}

	/**
	 * pCon must be non-null, because its hashCode is taken at once.
	 */
	public JDO(Connection pCon) {
		con = pCon;
		concode = con.hashCode();
	}
	/**
	 * CON_TYPE_RO stores the connection as the read-only connection and leaves con null. CON_TYPE_RW
	 * stores it as the main connection. Any other value stores nothing and concode stays 0.
	 */
	public JDO(Connection pCon,int con_type) {
		if(con_type ==DBPool.CON_TYPE_RO){
			this.ro_con = pCon;
			concode = ro_con.hashCode();			
		}else if(con_type ==DBPool.CON_TYPE_RW){
			this.con = pCon;
			concode = con.hashCode();			
		}
	}

	public JDO(Connection pCon, BizObject pAso) {
		con = pCon;
		concode = con.hashCode();
	}

	/**
	 * The SQL templates are built here only for editable objects; write methods call initial again
	 * anyway before running.
	 */
	public JDO(BizObject p_aso) {
		try {
			con = DBPool.getInstance().getConnection();
			concode = con.hashCode();
		} catch (Exception e) {
			errorlogger.error("", e);
			e.printStackTrace();
			throw new RuntimeException("Create JDO failed: can't get connection " + e.getMessage());
		}
		if ((p_aso.isEditable())) {
			initial(p_aso);
		}
	}

	public String getSql() {
		return sql;
	}

	public String getParams() {
		return null;
	}

	/**
	 * Unlike the BizObject overload, this one refuses when the connection is closed and rejects
	 * types that are not editable.
	 */
	public void resetObjType(String objtype) {
		if (isClosed()) {
			throw new RuntimeException("jdo is closed");
		}
		BizObject aso = new BizObject(objtype);
		if (!aso.isEditable())
			throw new EditException(" can't edit AbstractSysObj " + aso.getTableName() + "  it's status is diseditable");
		this.initial(aso);
	}

	/**
	 * Checks only that the object exists and has a table name, then rebuilds the SQL templates
	 * from it.
	 */
	public void resetObjType(BizObject p_aso) {
		if (p_aso == null)
			throw new RuntimeException("the object you want to operate is null");
		if (p_aso.getTableName() == null || p_aso.getTableName().equals(""))
			throw new RuntimeException("UnKnow BizObject Type !!!");
		this.initial(p_aso);
	}

	/**
	 * Builds TABLECOLUMN, INSERTSQL and UPDATESQL from the columns that have a value in b, keeping
	 * the order of getColumns. For example, with columns [name, age, id] and age null, the result
	 * is "insert  into T( name,id ) values ( ?,? )" and "update T set name = ? where id = ?". The
	 * last column always goes into the where clause instead of the set list.
	 */
	private void initial(BizObject b) {
		NAME = b.getName();
		TABLENAME = b.getTableName();
		PREFIX = b.getPrefix();
		IDCOLUMN = b.getIDColumn();
		ORDERBY = b.getOrderBy();
		columns = b.getColumns();
		hardcoreFilter = b.getHardcoreFilter();
		// A null column list means no metadata exists for the table, and the exception message
		// reports the table name.
		if (columns == null)
			throw new ControllableException("不存在的表名：" + b.getTableName());
		int len = columns.length;
		TABLECOLUMN = "";
		INSERTSQL = "";
		UPDATESQL = "";
		for (int i = 0; i < len; i++) {
			// Null-valued columns are left out here and also skipped by HelpSetFunc, which keeps
			// the placeholder count equal to the number of values bound.
			if (b.getObject(columns[i]) == null)
				continue;
			
			if (!TABLECOLUMN.equals(""))
				TABLECOLUMN += "," + columns[i];
			else
				TABLECOLUMN = columns[i];
			if (!INSERTSQL.equals(""))
				INSERTSQL += "," + "?";
			else
				INSERTSQL = "?";

			// the last column becomes the where condition of the update statement
			if (i == len - 1)
				UPDATESQL = UPDATESQL + " where " + columns[i] + " = ?";
			else {
				if (UPDATESQL.equals(""))
					UPDATESQL = columns[i] + " = ?";
				else
					UPDATESQL = UPDATESQL + "," + columns[i] + " = ?";
			}

		}
		INSERTSQL = "insert  into " + TABLENAME + "( " + TABLECOLUMN + " ) " +
				"values ( " + INSERTSQL + " )";
		UPDATESQL = "update " + TABLENAME + " set " + UPDATESQL;
	}

	/**
	 * Copies each known column of the current row into aso by column name, so the result set must
	 * already be on a row and must contain every column.
	 */
	private void HelpFunc(ResultSet set, BizObject aso) throws SQLException {
		for (int i = 0; i < columns.length; i++) {

			aso.set(columns[i], set.getObject(columns[i]));

		}
	}

	/**
	 * Uses column labels, so SQL aliases become the map keys and values are fetched under the same
	 * labels.
	 */
	private static void HelpFunc(ResultSet set, Map map) throws SQLException {
		ResultSetMetaData rsm = set.getMetaData();
		int len = rsm.getColumnCount();

		for (int i = 1; i <= len; i++) {
			String colname = rsm.getColumnLabel(i);
			map.put(colname, set.getObject(colname));
		}

	}

	/**
	 * Binds aso's non-null column values to the placeholders that initial produced. The counter j
	 * advances only for non-null columns, so with columns [a, b, c] and b null, a is bound to 1
	 * and c to 2. An empty string value is bound as SQL NULL with the column's JDBC type. A
	 * per-column failure is logged and handled, and binding then continues with the next column.
	 */
	private void HelpSetFunc(PreparedStatement set, BizObject aso) throws SQLException {
		int j = 0;
		// The loop runs from 1, so columns[i - 1] is the current column.
		for (int i = 1; i <= columns.length; i++) {
			try {

				if (aso.getObject(columns[i - 1]) == null)
					continue;
				j++;

				if (aso.getJavaType(columns[i - 1]).equals("java.lang.String")) {
					if (aso.getString(columns[i - 1]).equals(""))
						set.setNull(j, aso.getJdbcType(columns[i - 1]));
					else
						set.setString(j, aso.getString(columns[i - 1]));
				} else if (aso.getJavaType(columns[i - 1]).equals("java.io.InputStream")) {
					try {

						// A File is streamed from disk and a byte array is wrapped in memory; any
						// other value leaves the stream null with size 0.
						InputStream value = null;
						int size = 0;
						Object obj = aso.getObject(columns[i - 1]);
						if (File.class.isInstance(obj)) {
							File f = (File) obj;
							value = new FileInputStream(f);
							// The file length is narrowed to int because setBinaryStream takes an
							// int size.
							size = (int) f.length();
						} else if (byte[].class.isInstance(obj)) {
							byte[] b = (byte[]) aso.getObject(columns[i - 1]);
							value = new ByteArrayInputStream(b);
							size = b.length;
						}
						set.setBinaryStream(j, value, size);
					} catch (Exception e) {
						errorlogger.error(e);
						errorlogger.error("set Null");
						set.setNull(j, aso.getJdbcType(columns[i - 1]));
					}
				} else {
					// For types other than String, emptiness is judged by the string form of the
					// value.
					if (aso.getString(columns[i - 1]).equals(""))
						set.setNull(j, aso.getJdbcType(columns[i - 1]));
					else
						set.setObject(j, aso.getObject(columns[i - 1]));
				}

			} catch (SQLException e) {
				// The column is logged to the error log and to standard output before the NULL
				// fallback below.
				errorlogger.error("error:", e);
				errorlogger.error("error ocur when insert " + aso.getTableName() + "." + columns[i - 1]);
				System.out.println("error ocur when insert " + aso.getTableName() + "." + columns[i - 1]);
				// try every supported JDBC type until one accepts the null value
				int[] AllJDBCType = SQLTypeMapping.getMaximumSupportedJDBCTypes();
				// Tries each JDBC type the mapping reports until the driver accepts setNull for
				// that index; every rejection is ignored.
				for (int k = 0; k < AllJDBCType.length; k++) {
					try {
						set.setNull(j, AllJDBCType[k]);
						break;
					} catch (Exception e2) {
					}
				}
			} catch (Exception e) {
				errorlogger.error(getStackTrace(e));
				e.printStackTrace();
			}
		}
	}

	public Connection getCon() {
		return con;
	}

	public Connection getROCon() {
		return ro_con;
	}

	/**
	 * Lazily obtains a second connection from the pool.
	 * @return con2
	 */
	public Connection getCon2() {
		// On failure this logs and returns null with con2 still unset, so a later call tries the
		// pool again.
		if (con2 == null)
			try {
				con2 = DBPool.getInstance().getConnection2();
			} catch (SQLException e) {
				errorlogger.info("", e);
				e.printStackTrace();
			}
		return con2;
	}

	public void setCon(Connection c) {
		con = c;
	}

	public void setRo_con(Connection c) {
		ro_con = c;
	}
	
	/**
	 * 提交所有事务
	 * @throws SQLException
	 */
	public void commitAll() throws SQLException {
		// Commits only when a transaction is open, then turns auto-commit back on so later
		// statements commit one by one.
		if(!con.getAutoCommit()){
			 con.commit();
			 con.setAutoCommit(true);			
		}
	}
	
	/**
	 * commmit 事务 
	 * @throws SQLException
	 */
	public void commit() throws SQLException {
		// A SQLException from commit is logged and rethrown; other exceptions are logged and
		// swallowed.
		try {
			errorlogger.info("commit trans ....................");
			if(!con.getAutoCommit()){
				 con.commit();
				 con.setAutoCommit(true);			
			}
			
		} catch (SQLException e) {
			errorlogger.error("ERROR when commit");
			System.out.println("ERROR when commit");
			throw e;
		}catch (Exception e) {
			errorlogger.error("", e);
			e.printStackTrace();
		}
		
		
	}
	
	
	/**
	 * 调用rollback
	 */
	public void rollbackAll() {
		rollback();
	}
	
	/**
	 * 回滚事务
	 */
	public void rollback() {
			// Does nothing when there is no connection, the connection is closed, or auto-commit
			// is on. Rollback errors are logged and never thrown.
			try {
				if (con != null && !con.isClosed() && !con.getAutoCommit()) {
					con.rollback();
					errorlogger.info("事物已经回滚~~~~~~~~~~~~~");
					System.out.println("事物已经回滚~~~~~~~~~~~~~");
					con.setAutoCommit(true);
				}
			
			} catch (SQLException e) {
				errorlogger.error("",e);
				e.printStackTrace();
				System.out.println("ERROR when rollback");
			} catch (Exception e) {
				errorlogger.error(e);
			}
	}

	List<Savepoint> savepoints;
	/**
	 * Creates an empty list on first access, so callers get a list even after setSavepoints(null).
	 */
	public List<Savepoint> getSavepoints() {
		if(savepoints==null){
			savepoints = new ArrayList<Savepoint>();
		}
		return savepoints;
	}

	public void setSavepoints(List<Savepoint> savepoints) {
		this.savepoints = savepoints;
	}

	/**
	 * Opens a transaction by turning off auto-commit. If a transaction is already open, nothing
	 * changes except a warning with the caller's stack; the first commit or rollback by any
	 * participant then ends the whole shared transaction, because both turn auto-commit back on.
	 */
	public void beginTrans() throws SQLException {
		try {
			errorlogger.info("begin trans ....................");
			if (con.getAutoCommit())
				con.setAutoCommit(false);
			else {
				System.out
						.println("警告：发现嵌套事务，暂不支持嵌套事务，可能发生控制外提交！！！！！！"
								+ con.getAutoCommit());
				errorlogger
						.error("警告：发现嵌套事务，暂不支持嵌套事务，可能发生控制外提交！！！！！！"
								+ con.getAutoCommit());
				errorlogger.error("point:" + DBPool.curStackTrace());
			}

		} catch (SQLException e) {
			errorlogger.error(e);
			throw e;
		} catch (Exception e) {
			errorlogger.error(e);
			e.printStackTrace();
		}
	}

	/**
	 * Reports false for a missing or closed connection and when the auto-commit check itself
	 * fails.
	 */
	public boolean isInTransaction() {
		try {
			if (con == null || con.isClosed())
				return false;
			else {
				return !con.getAutoCommit();
			}
		} catch (SQLException e) {
			e.printStackTrace();
			errorlogger.error(e);
		}
		return false;
	}

	/**
	 * Builds its own insert from the non-null columns rather than using INSERTSQL, but still
	 * relies on TABLENAME and columns from an earlier initial. parameters is indexed by column
	 * while j counts placeholders. Empty strings in java.sql types are bound as NULL. Afterwards
	 * only the object cache is evicted.
	 */
	public void noIdInsertFEIQI(BizObject aso) throws SQLException {
		PreparedStatement pst = null;
		try {
			int len = columns.length;
			String setSql = "";
			String valueSql = "";
			Object parameters[] = new Object[len];

			boolean insertFlag = true;
			for (int i = 0; i < len; i++) {
				if (aso.getObject(columns[i]) == null) {
					parameters[i] = null;
				} else {
					if (insertFlag) {
						setSql = columns[i];
						valueSql = "?";
						insertFlag = false;
					} else {
						setSql += "," + columns[i];
						valueSql += "," + "?";
					}

					if (aso.getJavaType(columns[i]).equals("java.lang.String"))
						parameters[i] = aso.getString(columns[i]);
					else
						parameters[i] = aso.getObject(columns[i]);
				}
			}
			String insertSql = "insert  into " + TABLENAME + "(" + setSql + ")"
					+ " values (" + valueSql + ") ";

			// An empty column list is only logged; the statement is still prepared and run.
			if (setSql.trim().equalsIgnoreCase("")) {
				errorlogger
						.error("null Object can not construct a insert sql : "
								+ insertSql);
			}
			sql = insertSql;
			pst = con.prepareStatement(insertSql);
			int j = 0;
			for (int i = 0; i < len; i++) {
				if (parameters[i] != null) {
					j++;
					if (aso.getJavaType(columns[i])
							.indexOf("java.sql.") >= 0
							&& parameters[i].equals(""))
						pst.setNull(j, aso.getJdbcType(columns[i]));
					else
						pst.setObject(j, parameters[i]);
				}
			}
			pst.executeUpdate();
			pst.close();
			pst = null;
			removeCache(aso);

		} catch (SQLException e) {
			// Vendor error code 1 becomes a RuntimeException; any other SQL error is rethrown
			// unchanged.
			if (e.getErrorCode() == 1) {
				errorlogger.error("when insert obj : " + aso);
				errorlogger.error(e);
				throw new RuntimeException("can't add，record association is exists");
			}
			throw e;

		} catch (Exception e) {
			errorlogger.error(getStackTrace(e));
			e.printStackTrace();
		} finally {
			if (pst != null) {
				pst.close();
			}
		}
	}

	/**
	 * 插入记录
	 */
	public void insertIgnore(BizObject u) throws SQLException {
		try {
			String id = generateID();
			u.set(IDCOLUMN, id);
			noIdInsertIgnore(u);

		} catch (SQLException e) {
			errorlogger.error(e);
			e.printStackTrace();
			throw e;
		} catch (Exception e) {
			errorlogger.error(e);
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Fills the id only when it is blank and the id column holds strings; other id types are left
	 * unchanged.
	 */
	private void setIdToBiz(BizObject b) throws SQLException {
		if (StringUtils.isBlank(b.getId()) && b.getJavaType(b.getIDColumn()).equals("java.lang.String")) {
			String id = generateID();
			b.setID(id);
		}
	}

	/**
	 * 插入记录
	 */
	public void insert(BizObject u) throws SQLException {
		try { 
			setIdToBiz(u);
				noIdInsertIgnore(u);
		} catch (SQLException e) {
			if (e.getErrorCode() == 1) {
				errorlogger.error("when insert obj : " + u);
				errorlogger.error(e);
				e.printStackTrace();
				throw new SQLException("can't add ，record association is exists " + u + "  " + getStackTrace(e));
			}
			if (e.getErrorCode() == 2292) {
				errorlogger.error("when insert obj : " + u);
				errorlogger.error(e);
				throw new SQLException("can't insert，response record can't find");
			}
			throw e;
		} catch (IdGeneratorException e) {
			errorlogger.error(getStackTrace(e));
			e.printStackTrace();
			throw e;
		}
	}

	public static String getStackTrace(Throwable e) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);
		return sw.toString();
	}

	/**
	 * Runs caller-supplied SQL with no parameters on the main connection; it neither records the
	 * SQL in sql nor evicts any cache.
	 */
	public int executeUpdateSQL(String p_sql) throws SQLException {
		PreparedStatement pst = null;

		try {
			pst = con.prepareStatement(p_sql);
			int i = pst.executeUpdate();
			pst.close();
			pst = null;
			return i;
		} catch (SQLException e) {
			throw e;
		} finally {
			if (pst != null) {
				pst.close();
			}
		}
	}

	/**
	 * Calls initial first, so INSERTSQL matches exactly the non-null columns of this object. Only
	 * the list cache is evicted, since a new row cannot already be in the object cache. Errors
	 * other than SQLException are printed and swallowed, and in that case lastinsertedid is not
	 * updated.
	 */
	public void noIdInsertIgnore(BizObject aso) throws SQLException {
		initial(aso);
		PreparedStatement pst = null;
		try {
			sql = this.INSERTSQL;
			pst = con.prepareStatement(sql);

			HelpSetFunc(pst, aso);

			pst.executeUpdate();

			lastinsertedid = aso.getID();
			pst.close();
			pst = null;
			removeListCache(aso);
		} catch (SQLException se) {
			errorlogger.error("ERROR SQL: " + sql, se);
			throw se;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (pst != null) {
				pst.close();
			}
		}
	}

	public int getLastInsertId() throws SQLException {
	    
	    // Returns 0 for any database type other than mysql.
	    if(!SingletonStructure.getDB_TYPE().equalsIgnoreCase("mysql")){
                return 0;
	    }
	    
		PreparedStatement pst = null;
		int id = 0;
		try {
			// LAST_INSERT_ID is tracked per connection in MySQL, so it must run on the same con
			// that did the insert.
			sql = "SELECT LAST_INSERT_ID()";
			pst = con.prepareStatement(sql);

			ResultSet set = pst.executeQuery();
			set.next();
			id = set.getInt(1);
			pst.close();
			pst = null;
		} catch (SQLException se) {
			errorlogger.error("ERROR SQL: " + sql, se);
			throw se;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (pst != null) {
				pst.close();
			}
		}
		return id;
	}

	public void insertBatch(List<BizObject> asos) throws SQLException {
		insertBatch(asos, null);
	}

	/**
	 * Every element gets a freshly generated id that replaces any existing one; creator and
	 * modifier fields are filled only when a user is given.
	 */
	public void insertBatch(List<BizObject> asos, BizObject user) throws SQLException {
		for (BizObject aso : asos) {
			aso.setID(generateID());
			if (user != null)
				setCreatorAndModifier(aso, user);
			logger.info("aso is " + aso);
		}
		insertBatchWithID(asos);
	}

	/**
	 * The SQL comes from the first element alone, so every element needs values in the same
	 * columns as that first one; otherwise the number of bound parameters no longer matches the
	 * placeholders. An empty list fails on get(0).
	 */
	public void insertBatchWithID(List<BizObject> asos) throws SQLException {
		initial(asos.get(0));
		PreparedStatement pst = null;

		try {
			sql = INSERTSQL;
			pst = con.prepareStatement(sql);
			for (BizObject aso : asos) {
				HelpSetFunc(pst, aso);
				pst.addBatch();
			}
			pst.executeBatch();
			// After the batch, lastinsertedid holds the id of the last list element.
			lastinsertedid = asos.get(asos.size() - 1).getID();
			pst.close();
			pst = null;
			removeListCache(asos.get(0));
		} catch (SQLException e) {
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (pst != null) {
				pst.close();
			}
		}
	}

	public String getLastInsertID() {
		return lastinsertedid;
	}

	public void addBatch(List<BizObject> list) throws SQLException {
		insertBatch(list, null);
	}

	public void addBatch(List<BizObject> list, BizObject user) throws SQLException {
		insertBatch(list, user);
	}

	/**
	 * Stamps Modifier from the current handler's user and sets ModifyDate to now when those
	 * columns exist, then builds its own update from the non-null values. It returns 0 when there
	 * is nothing to set or when a non-SQL error occurs, and it throws when the id is null or
	 * empty.
	 */
	public int update(BizObject aso) throws SQLException {
		initial(aso);

		if (ActionHandler.currentActionHandler() != null && ActionHandler.currentActionHandler().getCurUser() != null) {
			if (aso.haveColumn("modifier") && !"".equals(ActionHandler.currentActionHandler().getCurUser().getString("userid"))) {
				aso.set("Modifier", ActionHandler.currentActionHandler().getCurUser().getString("userid"));
			}
		}
		if(aso.haveColumn("modifydate")){
			aso.set("ModifyDate", new Timestamp(System.currentTimeMillis()));				
		}
		int ret =0;
		getObjType();
		if (aso.getID() != null && !aso.getId().equals("")) {

			PreparedStatement pst = null;
			try {
				int len = columns.length;
				String setSql = " set ";
				Object params[] = new Object[len];

				boolean updateFlag = true;
				// Stops before the last column, so the set list never includes it; the row is
				// matched by IDCOLUMN instead. With columns [name, memo, id], name "a" and memo
				// "", the SQL is "update T set name = ?  , memo = ?  where id = ? ", with memo
				// bound as NULL and the id bound third.
				for (int i = 0; i < len - 1; i++) {
					if (aso.getObject(columns[i]) != null) {
						if (updateFlag) {
							setSql += columns[i] + " = ? ";
							updateFlag = false;
						} else
							setSql += " , " + columns[i] + " = ? ";
						if (aso.getJavaType(columns[i]).equals("java.lang.String"))
							params[i] = aso.getString(columns[i]);
						else
							params[i] = aso.getObject(columns[i]);
					}
				}
				String updateSql = "update " + TABLENAME + setSql + " where " + IDCOLUMN + " = ? ";
				// If only " set " remains, no column had a value, so no statement is run.
				if (setSql.trim().equalsIgnoreCase("set")) {
					errorlogger.error("null Object can not construct a update sql : " + updateSql);
					return 0;
				}
				sql = updateSql;
				pst = con.prepareStatement(updateSql);
				int j = 0;
				for (int i = 0; i < len; i++) {
					if (params[i] != null) {
						j++;
						if (columns[i].toLowerCase().equals("content")){
							
						}
						if (params[i].equals(""))
							pst.setNull(j, aso.getJdbcType(columns[i]));
						else if (aso.getJavaType(columns[i]).equals("java.io.InputStream")) {

							try {
								InputStream value = null;
								int size = 0;
								logger.info(" column name is " + columns[i]);
								Object obj = aso.getObject(columns[i]);

								// obj is non-null at this point, because only columns with a
								// non-null parameter reach this branch.
								logger.info("obj is " + obj.getClass().getName());
								if (File.class.isInstance(obj)) {
									File f = (File) obj;
									value = new FileInputStream(f);
									size = (int) f.length();
									logger.info(" f  size is " + f.length());
								} else if (byte[].class.isInstance(obj)) {
									byte[] b = (byte[]) obj;
									value = new ByteArrayInputStream(b);
									size = b.length;
									logger.info("is byte[] column , size is " + size);
								}
								pst.setBinaryStream(j, value, size);

							} catch (Exception e) {
								errorlogger.info("update sql is " + sql);
								errorlogger.error(getStackTrace(e));
								errorlogger.error("set Null");
								pst.setNull(j, aso.getJdbcType(columns[i]));
							}

						} else
							pst.setObject(j, params[i]);
					}
				}
				// the id condition is bound after all set parameters
				pst.setString(j + 1, aso.getID());
				ret = pst.executeUpdate();
				pst.close();
				pst = null;
				updateCache(aso);
			} catch (SQLException e) {
				errorlogger.info("sql is " + sql);
				errorlogger.error("when update obj : " + aso);
				System.out.println("when update obj : " + aso);
				// Vendor error code 1 becomes a SQLException whose message carries the object and
				// the stack trace.
				if (e.getErrorCode() == 1) {
					errorlogger.error(e);
					e.printStackTrace();
					System.out.println(aso);
					throw new SQLException("can't modify，record association is exists " + aso + "  " + getStackTrace(e));
				} else {
					errorlogger.error("when update obj : " + aso);
					throw e;
				}
			} catch (Exception e) {
				errorlogger.error(getStackTrace(e));
				e.printStackTrace();
				return 0;
			} finally {
				if (pst != null) {
					pst.close();
				}
			}
			return ret;
		} else {
			throw new RuntimeException("the Obj you want to update have null id " + aso);
		}
	}

	void fillBizObject(BizObject bizo) {

	}

	/**
	 * Builds UPDATESQL from u through initial. HelpSetFunc binds the non-null columns in order, and
	 * the last one, the id, fills the where placeholder.
	 */
	public void updateIgnore(BizObject u) throws SQLException {
		// The id must be non-null and must be the last column, because the last non-null value
		// HelpSetFunc binds fills the where placeholder.
		initial(u);
		if (u.getObject(IDCOLUMN) == null)
			throw new RuntimeException("the Obj you want to update have null id " + u);
		PreparedStatement pst = null;
		try {
			sql = UPDATESQL;
			pst = con.prepareStatement(sql);

			HelpSetFunc(pst, u);
			pst.executeUpdate();

			pst.close();
			pst = null;
			updateCache(u);
		} catch (SQLException e) {
			errorlogger.error(e);
			e.printStackTrace();
			throw e;
		} catch (Exception e) {
			errorlogger.error(getStackTrace(e));
			e.printStackTrace();
		} finally {
			if (pst != null) {
				pst.close();
			}
		}
	}

	/**
	 * Both evictions depend on the object-cache flag here, so the list cache is left alone
	 * whenever object caching is off.
	 */
	private void updateCache(BizObject u) throws SQLException {
		if (QueryFactory.BIZCACHEABLE)
		{
			removeCache(u);
			removeListCache(u);
		}
	}

	/**
	 * Binds the id with setObject, so it keeps its Java type, then evicts both the object and the
	 * list caches.
	 */
	protected int del(BizObject aso) throws SQLException {
		initial(aso);
		int result = 0;
		if (aso.getObject(IDCOLUMN) == null) {
			throw new RuntimeException("the object you want to delete have null id " + aso);
		}

		PreparedStatement st = null;
		try {
			sql = "delete from " + TABLENAME + " where " + IDCOLUMN + " = ?";
			st = con.prepareStatement(sql);
			st.setObject(1, aso.getObject(IDCOLUMN));
			result = st.executeUpdate();
			st.close();
			st = null;
			removeCache(aso);
			removeListCache(aso);
		} catch (SQLException e) {
			throw e;
		} catch (Exception e) {
			errorlogger.error(getStackTrace(e));
			e.printStackTrace();
		} finally {
			if (st != null) {
				st.close();
			}
		}
		return result;

	}

	/**
	 * Each call makes a new SandCacheFlue; the extra info log appears only for the table that
	 * SandCacheFlue.PRINT_TABLENAME names.
	 */
	public static void removeCache(BizObject aso) {
		if (QueryFactory.BIZCACHEABLE){
			if (aso.getTableName().equalsIgnoreCase(SandCacheFlue.PRINT_TABLENAME)) {
				errorlogger.info(".................................... cache removed " + aso);
			}
			getDefaultMemCache().removeObj(aso);
		}
	}

	/**
	 * Governed by the query-cache flag, separate from the object-cache flag used by removeCache.
	 */
	public static void removeListCache(BizObject aso) {
		if (QueryFactory.QRYCACHEABLE)
			getDefaultMemCache().removeList(aso);
	}

	private void removeAllCache(BizObject b) {
		if (QueryFactory.BIZCACHEABLE)
			getDefaultMemCache().removeAllObj(b);
	}

	public String getObjType() {
		return NAME;
	}

	/**
	 * Without a current action handler, an empty BizObject stands in for the user.
	 */
	public void add(BizObject aso) throws SQLException {
		if(ActionHandler.currentActionHandler()!=null){
			add(aso, ActionHandler.currentActionHandler().getCurUser());
		}else{
			add(aso, new BizObject());
		}
	}
	
	/**
	 * Fills only fields that are empty, so values the caller set are kept. The date fields are
	 * stamped even when user is null.
	 */
	private void setCreatorAndModifier(BizObject bizObject, BizObject user) {

		if (user !=null && bizObject.haveColumn("creator") && bizObject.getString("creator").equals("")) {
			bizObject.set("Creator", user.getString("userid"));
		}
		if (bizObject.haveColumn("createdate") && bizObject.getString("createdate").equals("")) {
			bizObject.set("CreateDate", new Timestamp(System.currentTimeMillis()));
		}
		if (user !=null && bizObject.haveColumn("modifier")  && bizObject.getString("modifier").equals("")) {
			bizObject.set("modifier", user.getString("userid"));
		}
		if (bizObject.haveColumn("modifydate")  && bizObject.getString("modifydate").equals("")) {
			bizObject.set("modifydate", new Timestamp(System.currentTimeMillis()));
		}
		
	}	
	
	
	/**
	 * With an id already set, this throws when a row with that id exists and otherwise inserts
	 * using the given id; with no id, insert generates one. The list cache is evicted once more
	 * after the insert.
	 */
	public void add(BizObject aso, BizObject user) throws SQLException {
		getObjType();
		BizObject bizObject = aso;
		
		setCreatorAndModifier(bizObject, user);
		
		if(bizObject.getID()!=null&& !bizObject.getID().equals("")){
			if(null!=aso.getQF().getByID(bizObject.getID())){
				String tipInfo="record id  "+bizObject.getID()+" is exists, can't add "+bizObject;
				throw new SQLException(tipInfo);
			}
			noIdInsertIgnore(bizObject);
		}else{
			insert(bizObject);
		}
		
		removeListCache(bizObject);

	}

	/**
	 * Stamps the modifier only when the user has a non-empty userid; update(aso) may overwrite it
	 * afterwards with the current handler's user.
	 */
	public void update(BizObject aso, BizObject user) throws SQLException {
		BizObject bizObject = aso;
        if (user !=null && bizObject.haveColumn("modifier") && !"".equals(user.getString("userid"))) {
			bizObject.set("Modifier", user.getString("userid"));
			bizObject.set("ModifyDate", new Timestamp(System.currentTimeMillis()));
		}
		
		update(bizObject);
	}	

	
	/**
	 * An object with an empty id is first looked up through QueryFactory.getOne on this
	 * connection. If no row matches, 0 is returned and nothing is deleted.
	 */
	public int delete(BizObject aso) throws SQLException {
		int result = 0;
		try {
			getObjType();
			BizObject bizObject = aso;
			if (bizObject.getId().equals("")) {
				bizObject = new QueryFactory(bizObject).getOne(bizObject, con);
			}
			if(bizObject==null){
				return 0;
			}
			result = del(bizObject);
			return result;
		} catch (SQLException sqle) {
			throw sqle;
		}

	}
	
	/**
	 * Switches to objType, deletes every row, then restores the previous type;
	 * resetObjType(String) requires an open connection and an editable type.
	 */
	public void deleteAll(String objType) throws SQLException {
		String originType=getObjType();
		this.resetObjType(objType);
		delete("all", "");
		this.resetObjType(originType);
	}	
	
	/**
	 * Deletes a row of the current type by id, then reapplies the current type through
	 * resetObjType(String).
	 */
	public void delete(String objId) throws SQLException {
		BizObject bizObject = new BizObject(this.NAME);
		bizObject.setID(objId);
		String originType=getObjType();
		this.resetObjType(bizObject);
		delete(bizObject);
		this.resetObjType(originType);
	}
	
	/**
	 * SQL errors are logged at error level and other errors at info level; both kinds are
	 * rethrown.
	 */
	public void addOrUpdate(BizObject aso) throws SQLException {
		try{
		if(ActionHandler.currentActionHandler()!=null){
			addOrUpdate(aso,ActionHandler.currentActionHandler().getCurUser());
		}else{
			addOrUpdate(aso, new BizObject());
		}
		}catch (SQLException e) {
			logger.error("", e);
			throw e;
		} catch(Exception e){
			logger.info("", e);
			throw e;
		}
	}
	
	/**
	 * 新增或修改
	 * @param aso
	 * @throws SQLException
	 */
	public void addOrUpdate(BizObject aso, BizObject user) throws SQLException {

		getObjType();

        // Updates only when the id is non-blank and a row with that id exists; otherwise add
        // inserts, keeping the given id if there is one.
        if (StringUtils.isNotBlank(aso.getId()) && null != aso.getQF().getByID(aso.getId())) {
			//如果找到则执行更新操作
			update(aso, user);
		} else {
			//如果没找到则执行添加操作

			add(aso, user);

		}
	}

	
	/**
	 * Matches with LIKE, so value may contain % or _ wildcards. "all" becomes IDCOLUMN like '%',
	 * which matches every row whose id is not NULL. All cached objects and lists of the current
	 * type are then evicted. The result is -1 if a non-SQL error occurs before the delete runs.
	 */
	public int delete(String field, String value) throws SQLException {
		int affectNum = -1;
		PreparedStatement st = null;
		try {
			String mvalue = value;
			if (field.equals("all")) {
				field = IDCOLUMN;
				mvalue = "%";
			}
			sql = "delete from " + TABLENAME + " where " + field + " like ?";
			st = con.prepareStatement(sql);
			st.setObject(1, mvalue);
			affectNum = st.executeUpdate();
			st.close();
			BizObject b = new BizObject(NAME);
			removeAllCache(b);

			removeListCache(b);
		} catch (SQLException e) {
			System.out.println("delete sql is " + getSql());
			throw e;
		} catch (Exception e) {
			errorlogger.error(e);
			e.printStackTrace();
		} finally {
			if (st != null) {
				st.close();
			}
		}
		return affectNum;
	}
	

	/**
	 * 生成id
	 * @return
	 * @throws SQLException 
	 */
	public String generateID() throws SQLException {
	    if (snow_flake_id_auto_gen) {
	        return Global.snowflake.next()+"";
	    }else if(isUuid_auto_gen()){
			return UidGenerator.getUUId();
		} else {
			return "";
		}
	}

	private int getRowCount_feiqi(PreparedStatement ps) throws SQLException {
		System.out.print("jc");
		ResultSet rs = null;

		try {
			rs = ps.executeQuery();
			rs.next();
			return rs.getInt(1);
		} catch (SQLException e) {
			throw e;
		} catch (Exception e) {
			errorlogger.error(e);
			e.printStackTrace(System.out);
		} finally {
			rs.close();
			ps.close();
		}
		return -1;

	}

	public boolean isClosed() {
		try {
			if (con == null || con.isClosed())
				return true;
			else {
				return con.isClosed();
			}
		} catch (Exception e) {
			errorlogger.error(e);
			errorlogger.error("ERROR occured when close connection");
			System.out.println("ERROR occured when close connection");
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * If the connection is already closed, it is first removed from DBPool's list by concode. In
	 * every case con is released, con2 is force-released, and concode is reset. All errors are
	 * logged, not thrown.
	 */
	public void close() {
		try {
			if (con.isClosed())
				DBPool.removeConList(concode);
					DBPool.getInstance().releaseConnection(con);
					DBPool.getInstance().forceReleaseConnection(con2);
					concode = 0;
		} catch (Exception e) {
			errorlogger.error(e);
			errorlogger.error("ERROR occured when close connection");
			System.out.println("ERROR occured when close connection");
			e.printStackTrace();
		}
	}

	@Override
	protected void finalize() throws Throwable {

	}

	public void setBIZCACHEABLE(boolean bizcacheable) {
		BIZCACHEABLE = bizcacheable;
	}

	/**
	 * Manual load test: it initializes the pool for two types, starts ten threads that each
	 * request fifty sequence ids, then starts a thread that times loops of getByID lookups and a
	 * begin/commit pair.
	 */
	public static void main(String[] args) {
		List v = new ArrayList();
		v.add("erplog");
		v.add("seedhouse");
		InitialConn.initialTestInstance(v);
		for (int k = 0; k < 10; k++) {
			final Thread th = new Thread() {
				public void run() {
					for (int i = 0; i < 50; i++) {
						System.out.println(this + "-------" + i);
						try {
							System.out.println("id is " + IdDBGenerator.getInstance().getSequenceId("shit"));
						} catch (SQLException e) {
							e.printStackTrace();
						}
					}
				}
			};
			th.start();
		}
		BizObject role = new BizObject("erplog");

		JDO ro = new JDO(role);
		new QueryFactory(role);
		try {
			if (false)
				throw new SQLException();
			Runnable openquery = new Runnable() {
				public void run() {
					BizObject role = new BizObject("erplog");
					JDO ro = new JDO(role);
					QueryFactory qf = new QueryFactory(role);
					try {
						Global.resetServer("172.16.10.24:11211");
						int ci = 2000;
						long l = System.currentTimeMillis();
						for (int i = 0; i < ci; i++) {
						}
						System.out.println();
						System.out.println("jdbc haoshi " + (System.currentTimeMillis() - l));
						l = System.currentTimeMillis();
						ro.beginTrans();
						for (int i = 0; i < ci; i++) {
						}
						System.out.println();
						System.out.println("Jdbc2 haoshi " + (System.currentTimeMillis() - l));
						ro.commit();
						l = System.currentTimeMillis();
						for (int i = 0; i < ci; i++) {
							qf.getByID("ERPL7024904");
						}
						System.out.println();
						System.out.println("cache jcs haoshi " + (System.currentTimeMillis() - l));
						l = System.currentTimeMillis();
						for (int i = 0; i < ci; i++) {
						}
						System.out.println();
						System.out.println("cache mem haoshi " + (System.currentTimeMillis() - l));
					} catch (Exception e) {
					}
				}
			};
			for (int x = 0; x < 1; x++) {
				Thread splashThread = new Thread(openquery, "SplashThread");
				splashThread.start();
			}
		} catch (SQLException e) {
			System.out.println("rollbacking !");
			ro.rollback();
			e.printStackTrace();
		}

	}

	/**
	 * Returns a new cache handle on every call, so no cache state is held by this class.
	 */
	private static BizCache getDefaultMemCache() {
		return new SandCacheFlue();
	}

}
