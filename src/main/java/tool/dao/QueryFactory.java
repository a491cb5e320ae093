/*
 * Builds SELECT statements for one table, for two tables joined by a foreign key, or from
 * caller-supplied SQL, runs them over pooled JDBC connections and maps each result row onto a
 * BizObject. A constructor first fixes QUERYSQL and QUERYCOUNTSQL. On each call the
 * construct*PreStat methods append the hardcore filter and a where clause built from a condition
 * object, and constructParams produces the bound values in the same column order. createPagePst
 * turns the finished SQL into a paged statement through PageDialect when the database type
 * supports limits, otherwise into a scrollable statement whose rows the exec*Page methods skip and
 * count by hand. Public query methods go through SandCacheFlue when the cache flags are on and no
 * transaction is active, and otherwise fall back to the raw* methods. Most builder calls store
 * their SQL and parameters in _sql, _csql and _params, so an instance carries per-call state that
 * its methods share.
 */
package tool.dao;

import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.log4j.Logger;

import pax.util.Strings;

import sand.actionhandler.system.ActionHandler;
import sand.depot.tool.system.ControllableException;
import sand.depot.tool.system.ErrorException;

import tool.cache.SandCacheFlue;
import tool.dao.util.ObjectProperty;

/**
 * 单表及多表查询工厂
 */
public class QueryFactory {
    // 注意，决定是否缓存的关键字在这里要一致
    // 其它QueryFactory使用，不要自己造！
    private static final String M_QUERY_KEY = "m";
    /**
     * Passed as the key argument to the cache's getlist by the exact-match query paths;
     * M_QUERY_KEY above is passed by the fuzzy mquery paths, so the two kinds of result are
     * requested under different keys.
     */
    private static final String A_QUERY_KEY = "a";
    /**
     * Created lazily by getInstance(String) the first time CACHEABLE is true, and maps an object
     * name to one shared QueryFactory.
     */
    private static Map QF_CACHE = null;
    /**
     * Created lazily by getByID on first use when BIZCACHEABLE is on, and kept for the life of
     * this instance.
     */
    BizCache BIZ_CACHE = null;
    int nestlayer = 0;
    /**
     * Read only by getInstance(String): when it is true, factories are cached per object name
     * instead of built on every call.
     */
    private static boolean CACHEABLE = false;
    private static int opensession = 0;
    /**
     * Applied through setFetchSize to the statements built by constructPreStat; the single-table
     * builder overrides it for the MYSQL type.
     */
    private static int FETCH_SIZE = 15;
    // 数据库类型常量，有：MYSQL,ASE,ORACLE
    public static final String DATABASE_TYPE_MYSQL = "MYSQL";
    public static final String DATABASE_TYPE_ORACLE = "ORACLE";
    public static final String DATABASE_TYPE_SYBASE = "ASE";
    /**
     * Chooses the dialect branch in createPagePst and the exec methods, and routes date-range
     * queries to the MYSQL-specific builder when it equals DATABASE_TYPE_MYSQL.
     */
    protected static String DATABASE_TYPE = "ORACLE";

    /**
     * Column metadata keyed by column name, loaded in basicInitial; HelpFunc falls back to the
     * target object's own map when this is still null.
     */
    private Map colsInfo;

    /**
     * Together with BIZCACHEABLE below, switches the public query and getByID methods to their
     * cache-backed paths; both are skipped while ActionHandler reports an open transaction.
     */
    public static boolean QRYCACHEABLE = false;
    public static boolean BIZCACHEABLE = false;

    private static Logger logger = Logger.getLogger("DAO");
    private static Logger errorlogger = Logger.getLogger(QueryFactory.class);

    // 对象表名
    protected String TABLENAME = "";
    /**
     * Filled by initial() with the table name of every object in asos, main table first.
     */
    protected List<String> TABLENAMES;
    // 对象名
    protected String NAME = "";
    // 查询字段
    protected String TABLECOLUMN = "";
    // ID字段
    protected String IDCOLUMN = "";
    // 前缀
    protected String PREFIX;
    // 默认排序方式
    protected String ORDERBY = "";
    // 默认分组方式
    protected String GROUPBY = "";
    // 字段列表
    protected String[] columns;
    // 限制条件
    protected String hardcoreFilter = "1=1";
    /**
     * Template and condition holder: result rows are cloned from it with cloneNewObj, and
     * query(colName, colValue) clears and refills it, so those calls overwrite any condition left
     * on it.
     */
    protected BizObject g_aso;
    /**
     * Set by the array constructor and replaced by the array constructPreStat before initial()
     * rebuilds the SQL; initial() reads asos[0] and asos[1], so it needs two elements.
     */
    protected BizObject[] asos;
    /**
     * Base select text without a where clause in the object-based modes; in the SQL-string mode
     * hardInitial has already appended the hardcore filter to it.
     */
    public String QUERYSQL;
    /**
     * Lets initial() keep a filter passed to setHardcoreFilter instead of resetting it to 1=1 when
     * it rebuilds a two-table query.
     */
    boolean hardcoreFilter_set = false;
    String hardcoreFilter_given;
    // rowcount sql
    protected String QUERYCOUNTSQL;
    /**
     * Last data SQL built by any construct method, kept for getSql and for error logging.
     */
    protected String _sql;
    /**
     * Bound values of the last single-table statement; getParams returns this list as it stands.
     */
    protected List _params;
    /**
     * Last count SQL built alongside _sql; only some builders set it, so it may belong to an
     * earlier call.
     */
    protected String _csql;
    // 总行数
    protected int rowcount = 0;
    // 初始化方式
    public final String INITIALTYPE_ASO = "ASO";
    public final String INITIALTYPE_SQL = "SQL";
    /**
     * Holds the sql, count sql and order-by given to hardInitial, in that order; the group-by is
     * not stored here.
     */
    private String[] initialSqlParam = new String[3];

    /**
     * Builds from raw SQL with no group-by; hardInitial is called with an empty string in its
     * place.
     */
    public QueryFactory(String sql, String csql, String orderby) {
        hardInitial(sql, csql, "", orderby);
    }

    public QueryFactory(String sql, String csql, String groupby, String orderby) {
        hardInitial(sql, csql, groupby, orderby);
    }

    public String getTableName() {
        return TABLENAME;
    }

    /**
     * Sets up a factory from caller-supplied SQL. When the select names exactly one table,
     * parseTableName finds it, basicInitial loads that table's metadata, and rows can then map
     * onto the table's columns. The hardcore filter is appended at once, so later where text must
     * start with and. Example: "select a from t" becomes QUERYSQL "select a from t where (1=1) ",
     * and with hardcoreFilter still 1=1 the count sql gets the same suffix.
     */
    private void hardInitial(String sql, String csql, String groupby,
            String orderby) {
        initialType = INITIALTYPE_SQL;
        initialSqlParam[0] = sql;
        initialSqlParam[1] = csql;
        initialSqlParam[2] = orderby;

        // Empty for joins, subqueries with commas, or aliased lists; then g_aso stays null and
        // rows are mapped from result-set labels instead.
        TABLENAME = parseTableName(sql);
        if (!TABLENAME.equals("")) {
            // basicInitial overwrites the ORDERBY field with the table's default, but ORDERBY is
            // set from the argument at the end of this method, so the given order-by wins.
            g_aso = new BizObject(TABLENAME);
            basicInitial();
        }
        // A plain substring test: any occurrence of where in the lowered text, including one
        // inside a subquery or a name, switches the join word to and.
        if (sql.toLowerCase().indexOf("where") >= 0) {
            QUERYSQL = sql + " and (" + hardcoreFilter + ") ";
        } else {
            QUERYSQL = sql + " where (" + hardcoreFilter + ") ";
        }
        if (csql.toLowerCase().indexOf("where") >= 0) {
            QUERYCOUNTSQL = csql + " and (" + hardcoreFilter + ") ";
        } else {
            QUERYCOUNTSQL = csql + " where (" + hardcoreFilter + ") ";
        }
        GROUPBY = groupby;
        ORDERBY = orderby;

    }

    /**
     * Shortcut that wraps the object name in a new BizObject and delegates to the single-table
     * constructor.
     */
    public QueryFactory(String objType) {
        this(new BizObject(objType));
        logger.info("objtype is " + objType);

    }

    /**
     * Reuses the name-based factory and resets grouping and ordering. setJoinTerm ignores an empty
     * string, so the join word stays whatever it was.
     */
    public static QueryFactory getInstance(BizObject aso) {
        QueryFactory qf = QueryFactory.getInstance(aso.getName());
        qf.setGroupBy("");
        qf.setJoinTerm("");
        qf.setOrderBy("");
        return qf;
    }

    /**
     * With CACHEABLE on, the same instance, and its mutable _sql, _params and g_aso, is handed to
     * every caller with that name. Its filter, order-by and group-by are reset on each lookup
     * after the first.
     */
    public static QueryFactory getInstance(String name) {
        if (CACHEABLE) {
            if (QF_CACHE == null) {
                QF_CACHE = new ConcurrentHashMap();
            }
            if (QF_CACHE.get(name) == null) {
                QueryFactory qf = new QueryFactory(name);
                QF_CACHE.put(name, qf);
                return qf;
            } else {
                QueryFactory qf = (QueryFactory) QF_CACHE.get(name);
                // A cached factory may still carry a filter or ordering set by an earlier caller;
                // these resets give each caller the defaults again.
                qf.setHardcoreFilter("1=1");
                qf.setOrderBy("");
                qf.setGroupBy("");
                return qf;
            }
        } else {
            return new QueryFactory(name);

        }
    }

    /**
     * 单表查询链接器初始化
     * 
     * @param aso
     *            业务对象
     */
    public QueryFactory(BizObject aso) {
        // The field initializer also sets ASO, but the assignment repeats it before the checks
        // that can throw.
        initialType = INITIALTYPE_ASO;
        if (aso == null) {
            throw new RuntimeException("find null bizObject when construct queryfactory");
        }
        // isQuerable decides whether the object may be read at all; a disallowed object fails with
        // EditException before any SQL is built.
        if (!aso.isQuerable()) {
            throw new EditException(
                    " can't query AbstractSysObj ---" + aso.getTableName()
                            + "---  it's status is disquerable");
        }
        // Works on the object returned by duplicate, because later calls clear and set conditions
        // on g_aso.
        g_aso = aso.duplicate();
        simpleinitial();

    }

    /**
     * 多表查询初始化 已实现两表查询，其中asos[0]为主表 也就是说查询出来的字段均为主表字段
     * 
     * @param asos
     *            业务对象数组 注意：asos[0]为主表
     */
    public QueryFactory(BizObject[] asos) {
        // asos[0] becomes g_aso, so result rows are built from the main table's template.
        initialType = INITIALTYPE_ASO;
        g_aso = asos[0];
        this.asos = asos;
        initial();

    }

    /**
     * 基本初始化
     */
    private void basicInitial() {
        // Column metadata comes from SingletonStructure by object name, while the table name,
        // prefix, ID column, default order and column list come from g_aso itself.
        colsInfo = SingletonStructure.getInstance().getDBInfo(
                g_aso.getName());
        TABLENAME = g_aso.getTableName();
        NAME = g_aso.getName();
        PREFIX = g_aso.getPrefix();
        IDCOLUMN = g_aso.getIDColumn();
        ORDERBY = g_aso.getOrderBy();
        columns = g_aso.getColumns();
    }

    /**
     * 单表查询初始化
     */
    private void simpleinitial() {
        // Depends on columns being non-empty: the first column starts the comma list without a
        // leading comma.
        basicInitial();
        int len = columns.length;
        TABLECOLUMN = columns[0];
        for (int i = 1; i < len; i++) {
            TABLECOLUMN += "," + columns[i];
        }
        // Example: columns {id, name} on table t give "select id,name from t". getByID and
        // HelpFunc rely on this order matching g_aso.getColumns.
        QUERYSQL = "select " + TABLECOLUMN + " from " + TABLENAME;

        // The count query selects from the bare table. Filter and where text are appended per call
        // by constructWhereClause.
        QUERYCOUNTSQL = "select count(*) from " + TABLENAME;
        _sql = QUERYSQL;

    }

    /**
     * 判断主表 通过两个表之间的外键关系判断 sqlObj0 和 sqlObj1 之间必须有主外键关系 一般是父_子的关系
     * 
     * @return boolean
     */
    private boolean isMain() {
        // Returns true when asos[0] holds a non-virtual foreign-key column pointing at asos[1]. In
        // that case each main row matches at most one related row, so initial() needs no distinct.
        BizObject b = asos[0];
        for (int j = 0; j < b.columns.length; j++) {
            ObjectProperty op = (ObjectProperty) b.colsInfo.get(b.columns[j]);
            if (!op.isVirtual() && op.isFk()
                    && op.getFkTable().equalsIgnoreCase(asos[1].getName())) {
                return true;
            }
        }

        return false;
    }

    /**
     * 获取两个表之间的外键关系 sqlObj0 和 sqlObj1 之间必须有主外键关系 一般是父_子的关系
     * 
     * @return String
     */
    private String getFkRelation() {
        // First tries a key on asos[0] that points to asos[1]. That gives an inner join condition
        // such as "t0.fk=t1.id ".
        BizObject b = asos[0];
        for (int j = 0; j < b.columns.length; j++) {
            ObjectProperty op = (ObjectProperty) b.colsInfo.get(b.columns[j]);
            if (!op.isVirtual() && op.isFk()
                    && op.getFkTable().equalsIgnoreCase(asos[1].getName())) {
                return asos[0].getTableName() + "." + op.getFieldname() + "="
                        + asos[1].getTableName() + "."
                        + asos[1].getIDColumn() + " ";
            }
        }
        // If that fails, it tries the reverse direction. The (+) marker on the child side makes
        // the join outer, so main-table rows without a matching child still appear.
        b = asos[1];
        for (int j = 0; j < b.columns.length; j++) {
            ObjectProperty op = (ObjectProperty) b.colsInfo.get(b.columns[j]);
            if (!op.isVirtual() && op.isFk()
                    && op.getFkTable().equalsIgnoreCase(asos[0].getName())) {
                return asos[1].getTableName() + "." + op.getFieldname()
                        + "(+)=" + asos[0].getTableName() + "."
                        + asos[0].getIDColumn();
            }
        }

        // Thrown when neither table has a key pointing to the other. Any two-table setup without
        // such a link stops here.
        throw new ControllableException("多表查询 " + asos[0].getTableName() + "  "
                + asos[1].getTableName() + "  两表之间没有猪娃间关系");
    }

    /**
     * 初始化方法 通过传入的asos[]数据表查询业务对 组合sql语句 注意：asos[0]为主表
     */
    private void initial() {
        // 设置sql中的查询字段
        TABLECOLUMN = "";
        // 设置sql中的表名
        TABLENAME = "";
        // setOrderBy and setHardcoreFilter record their values with a _set flag because this
        // method rebuilds ORDERBY and hardcoreFilter each time it runs; the flags let caller
        // settings survive the rebuild.
        ORDERBY = ORDERBY_set ? ORDERBY_given : "";

        // A blank caller filter falls back to 1=1 so that the where clause always has a left
        // operand for the and clauses appended next.
        hardcoreFilter = hardcoreFilter_set ? hardcoreFilter_given : " 1=1 ";
        if (StringUtils.isBlank(hardcoreFilter)) {
            hardcoreFilter = " 1=1 ";
        }
        // 表字段总长度
        int clen = 0;
        // Only two objects are handled; the join condition and isMain read exactly asos[0] and
        // asos[1].
        if (asos.length > 2) {
            throw new ControllableException(
                    "QuertyFactory Constructor Param: too many bizObject ");
        }
        // 如果两个表之间存在外键关系 添加两个表之间的外键关系
        if (!getFkRelation().equals("")) {
            // Appended through and, so the join condition is part of the filter that every built
            // query starts with.
            hardcoreFilter += " and " + getFkRelation();
        }
        // First pass sums the column counts of both objects so columns can be sized before it is
        // filled.
        for (int i = 0; i < asos.length; i++)
            clen += asos[i].getColumns().length;
        // columns holds table-qualified names for both tables, while TABLECOLUMN below lists only
        // main-table columns. The select therefore returns rows shaped like g_aso.
        columns = new String[clen];
        int j = 0;
        TABLENAMES = new ArrayList<String>();
        // Each object's own hardcore filter is and-ed into the shared filter. Each non-empty
        // default order is table-qualified and joined with a comma, main table first.
        for (int i = 0; i < asos.length; i++) {
            TABLENAMES.add(asos[i].getTableName());
            if (i == 0) {
                TABLENAME += asos[i].getTableName();
                if (asos[i].hardcoreFilter != null
                        && !asos[i].hardcoreFilter.equals("")) {
                    hardcoreFilter += " and " + asos[i].hardcoreFilter;
                }
                if (asos[i].ORDERBY != null && !asos[i].ORDERBY.equals("")) {
                    ORDERBY += (ORDERBY.equals("") ? "" : " , ") + asos[i].TABLENAME + "." + asos[i].ORDERBY;
                }

            } else {
                TABLENAME += "," + asos[i].getTableName();
                if (asos[i].hardcoreFilter != null
                        && !asos[i].hardcoreFilter.equals("")
                        && !asos[i].hardcoreFilter.equals("")) {
                    hardcoreFilter += " and " + asos[i].hardcoreFilter;
                }
                if (asos[i].ORDERBY != null && !asos[i].ORDERBY.equals("")) {

                    if (ORDERBY.equals("")) {
                        ORDERBY += asos[i].TABLENAME + "." + asos[i].ORDERBY;
                    } else {
                        ORDERBY += " , " + asos[i].TABLENAME + "."
                                + asos[i].ORDERBY;
                    }
                }

            }
            String[] incolumns = asos[i].getColumns();
            String tablename = asos[i].getTableName();
            for (int ii = 0; ii < incolumns.length; ii++) {
                columns[j] = tablename + "." + incolumns[ii];
                j++;
                // Only the main table (i == 0) feeds TABLECOLUMN; related-table columns take part
                // in the join and conditions but are not selected.
                if (i == 0 && ii == 0) {
                    TABLECOLUMN += tablename + "." + incolumns[ii];
                } else if (i == 0) {
                    TABLECOLUMN += "," + tablename + "." + incolumns[ii];
                }
            }
        }
        // When the main table does not point to the related one, one main row can match several
        // related rows, so distinct removes the duplicates.
        if (!isMain()) {
            TABLECOLUMN = " distinct " + TABLECOLUMN;
        }
        QUERYSQL = "select " + TABLECOLUMN + " from " + TABLENAME;
        // With distinct, count(*) would count joined rows. Concatenating the columns lets
        // count(distinct a||b) count distinct main rows instead. Example: " distinct t.a,t.b"
        // becomes " distinct t.a||t.b".
        String ctablecolumn = "*";
        if (!isMain()) {
            ctablecolumn = TABLECOLUMN.replaceAll(",", "||");

        }

        QUERYCOUNTSQL = "select count(" + ctablecolumn + ") from " + TABLENAME;

    }// ~~~~end of initial

    /**
     * 清空限制条件
     */
    public void clearHardcoreFilter() {
        setHardcoreFilter(" (1=1) ");
    }

    /**
     * 设置限制条件
     * 
     * @param filter
     *            String
     */
    public void setHardcoreFilter(String filter) {
        // The value is stored twice: hardcoreFilter is used right away, and hardcoreFilter_given
        // lets initial() restore it after a two-table rebuild.
        hardcoreFilter = filter;
        hardcoreFilter_set = true;
        hardcoreFilter_given = filter;

    }

    /**
     * Equality query on one column over a caller-owned connection; g_aso is cleared first so no
     * condition from an earlier call remains.
     */
    public List query(String colName, String colValue, Connection con) throws SQLException {
        g_aso.clear();
        g_aso.set(colName, colValue);
        return query(g_aso, con);
    }

    /**
     * A null value becomes the empty string before it is stored as the condition.
     */
    public List<BizObject> query(String colName, String colValue) throws SQLException {
        g_aso.clear();
        if (colValue == null) {
            colValue = "";
        }
        g_aso.set(colName, colValue);
        return query(g_aso);
    }

    /**
     * Fuzzy version: the condition goes through mquery, so string columns are matched with like.
     */
    public List mquery(String colName, String colValue) throws SQLException {
        g_aso.clear();
        g_aso.set(colName, colValue);
        return mquery(g_aso);
    }

    /**
     * 按sql查询
     */
    public List query(String whereClause) throws SQLException {
        // Runs QUERYSQL plus the filter plus the caller's raw text. Nothing is bound, so
        // whereClause must be complete SQL, usually starting with and.
        PreparedStatement pst = null;
        Connection con = null;
        QueryParams qpss = null;
        try {
            // Borrows a pooled connection and gives it back in finally, on both success and
            // failure.
            con = DBPool.getInstance().getROConnection();
            qpss = constructPreStat(whereClause, con);
            pst = qpss.getPreStat();
            List r = execPreStat(pst);
            return r;
        } catch (SQLException e) {
            errorlogger.error(e);
            throw e;
        } finally {
            // closeAll closes the data and count statements held by QueryParams; the data
            // statement was already closed by execPreStat, but the count statement is only closed
            // here.
            if (qpss != null)
                qpss.closeAll();
            DBPool.getInstance().releaseConnection(con);
        }

    }

    /**
     * 单表查询方法
     * 
     * @return List 业务对象集合
     * @throws SQLException
     */
    public List query() throws SQLException {
        // 如果g_aso存在的话 直接调用单表查询条件为g_aso的 方法
        // 否则调用 根据sql查询的方法
        if (g_aso != null) {
            // A cleared g_aso carries no conditions, so this returns every row that passes the
            // hardcore filter.
            g_aso.clear();
            return query(g_aso);
        }
        // Reached only by factories built from SQL that names no single table, where g_aso stays
        // null.
        return query("");
    }

    /**
     * 不根据对象查询，使用给定的数据库连接
     */
    public List query(Connection con) throws SQLException {
        // The caller owns con: this method closes its statements but never releases the
        // connection.
        PreparedStatement pst = null;
        QueryParams qpss = null;
        try {
            qpss = constructPreStat("", con);
            pst = qpss.getPreStat();
            List r = execPreStat(pst);
            return r;
        } catch (SQLException e) {
            errorlogger.error("sql is " + _sql);
            errorlogger.error(e);
            throw e;
        } finally {
            if (qpss != null)
                qpss.closeAll();
        }

    }

    /**
     * 最新的查询到的sql
     */
    public String getSql() {
        // Holds whichever statement was built last by this instance, so on a shared cached factory
        // it may come from another caller.
        return _sql;
    }

    /**
     * 最新的查询到的param
     */
    public List getParams() {
        return _params;
    }

    /**
     * 最新的查询到的msql
     */
    public String getMParams() {
        return null;
    }

    /**
     * 单表查询方法
     * 
     * @param aso
     *            业务对象
     * @param con
     *            数据库连接
     * @return List 业务对象集合
     * @throws SQLException
     */
    public List query(BizObject aso, Connection con) throws SQLException {
        // Builds an exact-match statement with no paging and maps the rows; the connection stays
        // with the caller.
        PreparedStatement mpst = null;
        try {
            // Passing null as the page makes createPagePst prepare the SQL as is, with no count
            // query and no limit.
            mpst = constructEPreStat(aso, con, null);
            List r = execPreStat(mpst);
            attemptClose(mpst);
            return r;
        } catch (SQLException e) {
            errorlogger.error("ERROR:" + getSql());
            errorlogger.error("", e);
            throw e;
        }
    }

    /**
     * 根据条件查询，返回第一个
     */
    public BizObject getOne(BizObject aso, Connection con)
            throws SQLException {
        // Runs the full unpaged query and keeps only the first row; the other rows are read and
        // dropped.
        List v = rawQuery(aso, con);
        if (v.size() > 0) {
            return (BizObject) v.get(0);
        } else {
            return null;
        }
    }

    /**
     * 根据条件查询只返回满足条件的一个
     */
    public BizObject getOne(BizObject aso) throws SQLException {
        // Both branches ask for one page holding at most one row; only the cache branch skips the
        // database when the cache already has the list.
        if (QRYCACHEABLE && (!ActionHandler.isInTransaction())) {
            List v = this.getDefaultMemCache().getlist(aso,
                    new PageVariable(1), A_QUERY_KEY);
            if (v.size() > 0) {
                return (BizObject) v.get(0);
            } else {
                return null;
            }
        } else {
            // Page size 1 with type simple makes the dialect fetch just the first matching row.
            PageVariable pv = new PageVariable(1);
            pv.setPagesize(1);
            pv.type = "simple";
            List v = rawQuery(aso, pv);
            if (v.size() > 0) {
                return (BizObject) v.get(0);
            } else {
                return null;
            }
        }
    }

    /**
     * 根据条件查询
     */
    public List query(BizObject aso) throws SQLException {
        // Cached only when no transaction is open, so reads inside a transaction see the database
        // directly.
        if (QRYCACHEABLE && (!ActionHandler.isInTransaction())) {
            return this.getDefaultMemCache().getlist(aso, null, A_QUERY_KEY);
        } else {
            return rawQuery(aso);
        }
    }

    /**
     * 根据条件查询 原始方法
     */
    public List rawQuery(BizObject aso) throws SQLException {

        // The connection is taken before the try block, so a failure to obtain it throws before
        // anything has to be released.
        Connection con = DBPool.getInstance().getROConnection();
        // Returned only if query throws and the exception is rethrown, so callers get an actual
        // list on success.
        List result = Collections.EMPTY_LIST;
        try {
            result = query(aso, con);

        } catch (SQLException e) {
            errorlogger.info("sql is :   " + _sql);
            e.printStackTrace();
            throw e;
        } finally {
            DBPool.getInstance().releaseConnection(con);
        }
        return result;

    }

    /**
     * 根据条件查询 原始方法
     */
    public List rawQuery(BizObject aso, Connection con)
            throws SQLException {
        List result = query(aso, con);
        return result;

    }

    /**
     * 只返回一个
     */
    public static BizObject getOne(String p_sql, List params)
            throws SQLException {
        // Unlike the instance getOne, this fails with ErrorException when the SQL matches more
        // than one row, and returns null on none.
        List<BizObject> v = executeQuerySQL(p_sql, params);
        if (v.size() > 1) {
            throw new ErrorException("返回大于一条数据");
        }
        if (v.size() == 1) {
            return v.get(0);
        } else {
            return null;
        }
    }

    /**
     * 只返回一个
     */
    public static BizObject getOne(String p_sql, Object[] params)
            throws SQLException {
        List<BizObject> v = executeQuerySQL(p_sql, params);
        if (v.size() > 1) {
            throw new ErrorException("返回大于一条数据");
        }
        if (v.size() == 1) {
            return v.get(0);
        } else {
            return null;
        }
    }

    /**
     * 只返回一个
     */
    public static BizObject getOne(String p_sql) throws SQLException {
        List<BizObject> v = executeQuerySQL(p_sql);
        if (v.size() > 1) {
            throw new ErrorException("返回大于一条数据");
        }
        if (v.size() == 1) {
            return v.get(0);
        } else {
            return null;
        }
    }

    /**
     * 执行sql查询
     * 
     * @param p_sql
     *            String
     * @return List
     * @throws SQLException
     */
    public static List<BizObject> executeQuerySQL(String p_sql)
            throws SQLException {
        // The cache path hands the raw SQL string to SandCacheFlue. The raw path maps rows by
        // result-set labels, with a table-named object when parseTableName finds one table.
        if (QRYCACHEABLE && (!ActionHandler.isInTransaction())) {
            return new SandCacheFlue().getlist(p_sql, null);
        } else {
            return rawExecuteQuerySQL(p_sql, null);
        }
    }

    /**
     * Finds the target table of a lowercase update or delete statement so executeUpdateSQL can
     * clear the list cache for that table. Returns an empty string when neither keyword appears;
     * uppercase keywords are not matched.
     */
    public static String parseUpdateTableName(String sql) {
        int start = sql.indexOf("update");
        int start2 = sql.indexOf("delete");
        if (start < 0 && start2 < 0) {
            return "";
        }
        // Drops the first word (update or delete), leaving the text that starts with the table
        // name or with from.
        int first = sql.indexOf(" ");

        String sql2 = sql.substring(first + 1);
        sql2 = sql2.trim();
        // Handles delete from t: when from is present, one more leading word is dropped. Example:
        // "delete from t where x=1" leaves "t where x=1", giving "t".
        int from = sql2.indexOf("from");
        if (from >= 0) {
            first = sql2.indexOf(" ");
            sql2 = sql2.substring(first + 1);
            sql2 = sql2.trim();
        }

        String tname = sql2;
        // With no space after the name, the whole rest is the table name and it is not lowercased.
        int second = sql2.indexOf(" ");
        if (second >= 0) {
            tname = sql2.substring(0, second).toLowerCase();
        }
        // A schema prefix is removed only when it equals the configured main schema, so
        // other-schema names keep their prefix.
        StringTokenizer token = new StringTokenizer(tname, ".");
        if (token.countTokens() == 2) {
            String schema = token.nextToken();
            if (schema.equals(SingletonStructure.getMAIN_SCHEMA())) {
                tname = token.nextToken();
            }
        }
        return tname;
    }

    /**
     * Extracts the one table a select reads from, skipping froms that belong to subqueries in the
     * select list. Returns an empty string for comma joins or for from clauses with more than two
     * words, which callers treat as no mappable table.
     */
    public static String parseTableName(String sql) {
        sql = sql.toLowerCase();
        // Finds the outer from by counting selects. Each select before the first from adds one,
        // and the loop below then skips that many minus one froms. Example: "select *,(select b
        // from c) from basic.employee" counts two selects, so the second from is used.
        int fromstart = sql.indexOf("from");
        int selectnum = 0;
        int selectstart = 0;
        while (selectstart >= 0 && selectstart < fromstart) {
            selectstart+=6;
            selectstart = sql.indexOf("select", selectstart);
            selectnum++;
        }
        for (int i = 1; i < selectnum; i++) {
            fromstart += 4;
            fromstart = sql.indexOf("from", fromstart);
        }
        // The table text runs up to where, or else up to order by, or else to the end of the
        // string.
        int end = sql.indexOf("where", fromstart);
        if (end < 0) {
            end = sql.indexOf("order by", fromstart);
        }
        if (end < 0) {
            end = sql.length();
        }
        String body = "";
        String tablename = "";
        // end > fromstart + 4 keeps substring from failing when the from clause is empty.
        if (fromstart != -1 && end != -1 && end > fromstart + 4) {
            body = sql.substring(fromstart + 4, end);
        } else if (fromstart != -1) {
            body = sql.substring(fromstart + 4);
        }
        // A comma means more than one table, which cannot map onto a single object.
        StringTokenizer token = new StringTokenizer(body, ",");
        if (token.countTokens() > 1) {//多于一个表
            return "";
        }
        // Two words are read as "table alias" and the first is kept; one word is the name itself.
        // Example: " depot.bomreplace r " gives depot.bomreplace, then employee-style schema
        // stripping below gives bomreplace.
        token = new StringTokenizer(body, " ");
        if (token.countTokens() == 2) {
            tablename = token.nextToken();
        } else if (token.countTokens() > 2) {
            return "";
        } else if (token.countTokens() == 1) {//一个表名
            tablename = body;
        }
        tablename = tablename.trim();
        if (tablename.equals("")) {
            tablename = body.trim();

        }
        tablename = tablename.toLowerCase();
        // Unlike parseUpdateTableName, this drops any schema prefix, not only the main schema.
        token = new StringTokenizer(tablename, ".");
        if (token.countTokens() == 2) {
            token.nextToken();
            tablename = token.nextToken();
        }
        return tablename;
    }

    /**
     * 执行sql查询
     */
    public static List executeQuerySQL(String p_sql,
            List<Object> params)
            throws SQLException {
        // Borrows and releases its own connection and runs the SQL with no paging, binding params
        // in order from position 1.
        Connection con = null;
        try {
            con = DBPool.getInstance().getROConnection();
            return executeQuerySQL(p_sql, params, null, con);
        } catch (SQLException e) {
            errorlogger.error("ERROR:" + p_sql);
            errorlogger.error("", e);
            throw e;
        } finally {
            DBPool.getInstance().releaseConnection(con);
        }
    }

    public static List executeQuerySQL(String p_sql,
            List<Object> params, Connection con)
            throws SQLException {
        try {
            return executeQuerySQL(p_sql, params, null, con);
        } catch (SQLException e) {
            errorlogger.error("ERROR:" + p_sql);
            errorlogger.error("", e);
            throw e;
        }
    }

    public static List executeQuerySQL(String p_sql,
            Object[] params)
            throws SQLException {
        Connection con = null;
        // The array is wrapped, not copied. In the limit dialect createPagePst may add paging
        // values to this list, and a fixed-size view of an array cannot grow.
        List v = Arrays.asList(params);
        try {
            con = DBPool.getInstance().getROConnection();
            return executeQuerySQL(p_sql, v, null, con);
        } catch (SQLException e) {
            errorlogger.error("ERROR:" + p_sql);
            errorlogger.error("", e);
            throw e;
        } finally {
            DBPool.getInstance().releaseConnection(con);
        }

    }

    /**
     * 执行sql查询
     */
    public static List executeQuerySQL(String p_sql,
            List<Object> params, PageVariable pv)
            throws SQLException {
        Connection con = null;
        try {
            con = DBPool.getInstance().getROConnection();
            return executeQuerySQL(p_sql, params, pv, con);
        } catch (SQLException e) {
            errorlogger.error("ERROR:" + p_sql);
            errorlogger.error("", e);
            throw e;
        } finally {
            DBPool.getInstance().releaseConnection(con);
        }
    }

    /**
     * 执行sql查询
     */
    public static List executeQuerySQL(String p_sql,
            List<Object> params, PageVariable pv, Connection con)
            throws SQLException {
        // Binds params to both a data statement and, when paging without dialect support, a count
        // statement. A null con is rejected with a runtime exception before anything is prepared.
        logger.debug("~");
        PreparedStatement pst = null, cpst = null;
        ResultSet set = null;
        try {
            if (con == null) {
                throw new RuntimeException("QueryFactory.excuteQuery : con is null");
            }
            // Returns null when PageDialect.processPage reports that no page should be read. The
            // caller then gets an empty list without running the query.
            pst = createPagePst(p_sql, params, pv, con);
            // 因为中断返回
            if (pst == null) {
                return new ArrayList();
            }

            String tablename = parseTableName(p_sql);
            List v = null;
            // 方言实现
            if (PageDialect.supportsLimit(DATABASE_TYPE)) {
                // In the limit dialect the statement already holds just one page, so rows are
                // simply mapped by column label.
                v = execPreStat(pst, tablename);
            } else {
                String countSql = "";
                // Without dialect support, the total is counted by wrapping the original SQL as a
                // derived table with alias c. The same params are bound to it, and the old pager
                // uses that total.
                countSql = "select count(*) from (" + p_sql + " ) c";
                cpst = con.prepareStatement(countSql);
                if (params != null && params.size() > 0) {
                    for (int i = 0; i < params.size(); i++)
                        cpst.setObject(i + 1, params.get(i));
                }
                // 旧实现方式
                v = staticExecPreStatPageOld(pst, cpst, pv, tablename);
            }
            return v;
        } catch (SQLException e) {
            errorlogger.error(e);
            throw e;
        } finally {
            if (set != null) {
                set.close();
                set = null;
            }
            if (pst != null) {
                pst.close();
                pst = null;
            }
        }

    }

    /**
     * 执行sql查询
     */
    public static List executeQuerySQL(String p_sql, PageVariable pv,
            Connection con)
            throws SQLException {
        // Passes null params, so the SQL must contain no placeholders.
        return executeQuerySQL(p_sql, null, pv, con);
    }

    /**
     * 执行sql查询
     */
    public static List executeQuerySQL(String p_sql, Connection con)
            throws SQLException {
        // Wraps the call with a PageVariable built from -1 and delegates to the paged overload.
        PageVariable pv = new PageVariable(-1);
        return executeQuerySQL(p_sql, pv, con);
    }

    /**
     * 执行sql查询
     */
    public static List executeQuerySQL(String p_sql, PageVariable p_Pv)
            throws SQLException {
        // Same cache rule as the other static queries: SandCacheFlue outside transactions, direct
        // execution inside one.
        if (QRYCACHEABLE && (!ActionHandler.isInTransaction())) {
            return new SandCacheFlue().getlist(p_sql, p_Pv);
        } else {
            return rawExecuteQuerySQL(p_sql, p_Pv);
        }
    }

    /**
     * create 分页 PreparedStatement
     */
    private static PreparedStatement createPagePst(String p_sql,
            List<Object> params, PageVariable p_Pv, Connection con)
            throws SQLException {
        // Without a page, the SQL is prepared as is. With a page, the dialect either rewrites it
        // with a limit or leaves it to be paged by scrolling. Params are bound by position in list
        // order.
        PreparedStatement pst = null;
        PreparedStatement cpst = null;
        // A null list is replaced by an empty one because the limit branch passes the list on to
        // PageDialect.addPageParam.
        if (params == null)
            params = new ArrayList<Object>();
        if (p_Pv != null) {
            String countSql = "";
            // The count statement exists only to let PageDialect.processPage work out the page
            // position; it is closed before returning.
            countSql = "select count(*) from (" + p_sql + " ) c";
            cpst = con.prepareStatement(countSql);
            if (params != null && params.size() > 0) {
                for (int i = 0; i < params.size(); i++)
                    cpst.setObject(i + 1, params.get(i));
            }
            // 方言实现
            if (PageDialect.supportsLimit(DATABASE_TYPE)) {
                String limitSql = PageDialect
                        .getLimitString(p_sql, DATABASE_TYPE);
                // processPage receives the count statement and the page and returns an index that
                // is passed to addPageParam; -1 ends the call here with null.
                int index = PageDialect.processPage(cpst, p_Pv);
                if (index == -1) {
                    // processPage返回-1时不执行查询
                    return null;
                }
                pst = con.prepareStatement(limitSql);
                // Adds the paging values to the same params list, so the loop below binds
                // conditions and paging values together; callers that reuse the list see it
                // longer.
                PageDialect.addPageParam(params, DATABASE_TYPE, index,
                        p_Pv.getPagesize());
                if (params != null && params.size() > 0) {
                    for (int i = 0; i < params.size(); i++)
                        pst.setObject(i + 1, params.get(i));
                }
            } else {
                logger.info("not support limit sql page .....");
                // A scroll-insensitive statement lets execPreStatPage2 jump with last() and
                // absolute(); a forward-only statement would not support those calls.
                pst = con.prepareStatement(p_sql,
                        ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                if (params != null && params.size() > 0) {
                    for (int i = 0; i < params.size(); i++)
                        pst.setObject(i + 1, params.get(i));
                }
            }
        } else {
            pst = con.prepareStatement(p_sql);
            if (params != null && params.size() > 0) {
                for (int i = 0; i < params.size(); i++)
                    pst.setObject(i + 1, params.get(i));
            }
        }
        // attemptClose ignores null, so this is harmless when no count statement was made.
        attemptClose(cpst);
        return pst;
    }

    private List rawExecuteQuerySQL(String p_sql,
            List<Object> params, PageVariable p_Pv)
            throws SQLException {
        Connection con = null;
        PreparedStatement pst = null;
        try {
            con = DBPool.getInstance().getROConnection();
            pst = createPagePst(p_sql, params, p_Pv, con);
            String tablename = parseTableName(p_sql);
            String bizName = "";
            // When no single table is found, the name is taken from a hash of the SQL text
            // instead.
            if (tablename.equals("")) {// sql 里找不到表名，给hashcode
                int hashCode = new HashCodeBuilder(-167198555, -754611037)
                        .append(String.valueOf(p_sql)).toHashCode();
                bizName = hashCode + "";
            } else {
                bizName = tablename;
            }
            List r;
            // 方言实现
            if (PageDialect.supportsLimit(DATABASE_TYPE)) {
                // Dialect pages are already cut to size, so rows are only mapped. Otherwise
                // execPreStatPage2 counts the rows and skips to the requested page itself.
                r = execPreStat(pst, tablename);
            } else {
                logger.info("no support limit ,old page ....." + p_Pv);
                r = execPreStatPage2(pst, p_Pv, tablename);
                logger.info("pv ....." + p_Pv);
            }
            return r;
        } catch (SQLException e) {
            errorlogger.error("ERROR:" + p_sql);
            errorlogger.error(e);
            throw e;
        } finally {
            attemptClose(pst);
            DBPool.getInstance().releaseConnection(con);
        }
    }

    /**
     * Runs SQL without bound parameters and maps every returned row onto an object named after the
     * table. In simple paging no total is counted; a short page is taken as the last one.
     */
    public static List rawExecuteQuerySQL(String p_sql, PageVariable p_Pv)
            throws SQLException {
        Connection con = null;
        PreparedStatement pst = null;
        try {
            con = DBPool.getInstance().getROConnection();
            pst = createPagePst(p_sql, null, p_Pv, con);
            String tablename = parseTableName(p_sql);
            String bizName = "";
            // Without one table, the name becomes a hash of the SQL, so each distinct SQL text
            // gets its own name.
            if (tablename.equals("")) {// sql 里找不到表名，给hashcode
                int hashCode = new HashCodeBuilder(-167198555, -754611037)
                        .append(String.valueOf(p_sql)).toHashCode();
                bizName = hashCode + "";
            } else {
                bizName = tablename;
            }

            List r = staticExecPreStat(pst, bizName);
            if (p_Pv != null) {
                if (p_Pv.type.equals("simple")) {
                    // Example: page size 20 and 7 rows returned means no further page, so
                    // hasNextPage is cleared; exactly 20 rows leave the flag as it was.
                    if (r.size() < p_Pv.getPagesize()) {
                        p_Pv.hasNextPage = false;
                    }
                }
            }
            return r;
        } catch (SQLException e) {
            errorlogger.error("ERROR:" + p_sql);
            errorlogger.error("", e);
            throw e;
        } finally {
            attemptClose(pst);
            DBPool.getInstance().releaseConnection(con);
        }

    }

    /**
     * 执行sql语句
     */
    public static int executeUpdateSQL(String p_sql, List<Object> params)
            throws SQLException {
        // Runs an insert, update or delete on a pooled connection taken through getConnection
        // rather than the read path, then clears cached lists for the changed table.
        Connection con = null;
        PreparedStatement pst = null;
        try {
            con = DBPool.getInstance().getConnection();
            // The table is parsed before running so the list cache for it can be cleared once the
            // update succeeds.
            String tname = parseUpdateTableName(p_sql);
            pst = con.prepareStatement(p_sql);
            if (params != null && params.size() > 0) {
                for (int i = 0; i < params.size(); i++) {
                    pst.setObject(i + 1, params.get(i));
                }
            }
            // Cache entries are removed only after the update succeeds and only when a table name
            // was parsed; statements it cannot parse leave the cache as is.
            int i = pst.executeUpdate();
            if (!tname.equals("")) {
                JDO.removeListCache(new BizObject(tname));
            }
            return i;

        } catch (SQLException e) {
            errorlogger.error(e);
            throw e;
        } finally {
            attemptClose(pst);
            DBPool.getInstance().releaseConnection(con);
        }
    }

    /**
     * Same as the parameterised version, for SQL with no placeholders.
     */
    public static int executeUpdateSQL(String p_sql) throws SQLException {
        Connection con = null;
        PreparedStatement pst = null;
        try {
            con = DBPool.getInstance().getConnection();
            String tname = parseUpdateTableName(p_sql);
            pst = con.prepareStatement(p_sql);
            int i = pst.executeUpdate();
            if (!tname.equals("")) {
                JDO.removeListCache(new BizObject(tname));
            }
            return i;
        } catch (SQLException e) {
            errorlogger.error(e);
            throw e;
        } finally {
            attemptClose(pst);
            DBPool.getInstance().releaseConnection(con);
        }
    }

    /**
     * Uses the caller's connection and leaves it open, which allows it to run inside a caller's
     * transaction.
     */
    public static int executeUpdateSQL(String p_sql, Connection con)
            throws SQLException {
        PreparedStatement pst = null;
        try {
            String tname = parseUpdateTableName(p_sql);
            pst = con.prepareStatement(p_sql);
            int i = pst.executeUpdate();
            if (!tname.equals("")) {
                JDO.removeListCache(new BizObject(tname));
            }
            return i;
        } catch (SQLException e) {
            errorlogger.error(e);
            throw e;
        } finally {
            attemptClose(pst);
        }
    }

    /**
     * Looks up a row by ID and returns one of its fields as a string. A missing row or a SQL error
     * both give an empty string, so callers cannot tell the two apart.
     */
    public static String getDescById(String p_TableName, String p_Desc,
            String p_Id) {
        try {

            BizObject bizO = new BizObject(p_TableName);
            QueryFactory qryFact = new QueryFactory(bizO);
            bizO = qryFact.getByID(p_Id);
            if (bizO == null) {
                return "";
            }
            return bizO.getString(p_Desc);
        } catch (SQLException e) {
            errorlogger.error(e);
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 根据主键查询数据 先查询缓存 没有在查询数据库
     */
    public BizObject getByID(String id) throws SQLException {
        // The cache object is built once per factory; inside a transaction the database is read
        // directly.
        if (BIZCACHEABLE && !ActionHandler.isInTransaction()) {
            if (BIZ_CACHE == null) {
                BIZ_CACHE = getDefaultMemCache();
            }
            return BIZ_CACHE.getObj(id);
        } else {
            return rawGetByID(id);
        }
    }

    public BizCache getDefaultMemCache() {
        return new SandCacheFlue(this);
    }

    /**
     * 直接数据库查询
     */
    public BizObject getByID(String id, Connection con)
            throws SQLException {
        logger.debug("*");
        PreparedStatement pst = null;
        ResultSet set = null;
        try {
            // Overwrites _sql, so getSql afterwards returns this lookup. The ID is always bound as
            // a string.
            _sql = "select " + TABLECOLUMN + " from " + TABLENAME + " where "
                    + IDCOLUMN + " = ?";
            pst = con.prepareStatement(_sql);
            pst.setString(1, id);
            set = pst.executeQuery();
            // The row is filled into a fresh clone of g_aso, so the result carries the table's
            // metadata and column list.
            BizObject n = g_aso.cloneNewObj();
            if (set == null) {
                attemptClose(pst);
                n = null;

            }
            // Only the first matching row is used; no row gives null.
            if (set.next()) {
                HelpFunc(set, n);
            } else {
                n = null;
            }

            return n;
        } catch (SQLException e) {
            errorlogger.error(e);
            errorlogger.error("error sql is : " + _sql);
            System.err.println("error sql is : " + _sql);
            e.printStackTrace();
            throw e;
        } finally {
            attemptClose(set);
            attemptClose(pst);
        }

    }

    /**
     * 直接数据库查询
     */
    public BizObject rawGetByID(String id) throws SQLException {
        // Borrows and returns a pooled connection around the connection-taking getByID.
        Connection con = DBPool.getInstance().getROConnection();
        try {

            BizObject result = getByID(id, con);
            return result;
        } catch (SQLException e) {
            errorlogger.error(e);
            e.printStackTrace();
            throw e;
        } finally {
            DBPool.getInstance().releaseConnection(con);
        }

    }

    /**
     * 模糊查询
     */
    public List mquery(BizObject aso) throws SQLException {
        // Fuzzy counterpart of query(BizObject): string and decimal columns are matched with like
        // '%value%'.
        if (QRYCACHEABLE && (!ActionHandler.isInTransaction())) {
            return this.getDefaultMemCache().getlist(aso, null, M_QUERY_KEY);
        } else {
            return rawMQuery(aso);
        }
    }

    /**
     * 模糊查询 原始方法
     */
    public List rawMQuery(BizObject aso) throws SQLException {
        // The connection is released in finally, but the statement is closed only on the success
        // path.
        PreparedStatement mpst = null;
        Connection con = null;
        try {
            con = DBPool.getInstance().getROConnection();
            // The null page means no limit and no count query: every matching row is returned.
            mpst = constructMPreStat(aso, con, null);
            List r = execPreStat(mpst);
            attemptClose(mpst);
            return r;
        } catch (SQLException e) {
            throw e;
        } finally {
            DBPool.getInstance().releaseConnection(con);
        }
    }

    /**
     * 根据分页查询
     */
    public List query(BizObject aso, PageVariable page) throws SQLException {
        // Paged exact query. The cache path passes the page object to the cache so it can be
        // filled there.
        if (QRYCACHEABLE && (!ActionHandler.isInTransaction())) {
            return this.getDefaultMemCache().getlist(aso, page, A_QUERY_KEY);
        } else {
            return rawQuery(aso, page);
        }

    }

    /**
     * 根据分页查询
     */
    public List query(PageVariable page) throws SQLException {
        if (QRYCACHEABLE && (!ActionHandler.isInTransaction())) {
            return this.getDefaultMemCache().getlist(new BizObject(NAME),
                    page, A_QUERY_KEY);
        } else {
            // Uses a fresh clone so the paged query has no conditions beyond the hardcore filter.
            return rawQuery(g_aso.cloneNewObj(), page);
        }

    }

    /**
     * 根据分页查询
     */
    public List query2(BizObject aso, PageVariable page)
            throws SQLException {
        // Same as query(aso, page) except that the raw path chooses the pager by dialect.
        if (QRYCACHEABLE && (!ActionHandler.isInTransaction())) {
            return this.getDefaultMemCache().getlist(aso, page, A_QUERY_KEY);
        } else {
            return rawQuery2(aso, page);
        }

    }

    /**
     * 根据分页查询
     */
    public List rawQuery(BizObject aso, PageVariable page)
            throws SQLException {
        // Maps the rows of one page. In the limit dialect the statement returns just that page;
        // otherwise every row comes back, since execPreStatPage does no skipping.
        PreparedStatement pst = null;
        Connection con = null;
        try {
            con = DBPool.getInstance().getROConnection();
            pst = constructEPreStat(aso, con, page);
            // execPreStatPage fills no page totals; only the dialect's processPage call inside
            // createPagePst receives the page object.
            List r = execPreStatPage(pst);
            attemptClose(pst);
            return r;
        } catch (SQLException e) {
            errorlogger.info("ERROR:" + _sql);
            errorlogger.error(e);
            throw e;
        } finally {

            DBPool.getInstance().releaseConnection(con);
        }
    }

    /**
     * 根据分页查询
     */
    public List rawQuery2(BizObject aso, PageVariable page)
            throws SQLException {
        PreparedStatement pst = null;
        Connection con = null;
        try {
            con = DBPool.getInstance().getROConnection();
            pst = constructEPreStat(aso, con, page);
            // Without limit support it uses the scrolling pager, which sets rowcount, totalpage
            // and the next/previous flags on page.
            List r = PageDialect.supportsLimit(DATABASE_TYPE) ? execPreStatPage(pst)
                    : execPreStatPage2(pst, page);
            return r;
        } catch (SQLException e) {
            errorlogger.error(e);
            throw e;
        } finally {

            DBPool.getInstance().releaseConnection(con);
        }
    }

    /**
     * 检察日期格式是否合法
     */
    private boolean isValidDate(String dateStr) {
        // Accepts a four-digit year, one- or two-digit month and day split by - or /, and an
        // optional hours:minutes with optional seconds. Anything else is rejected by the callers
        // below.
        String pattern = "\\d{4}[-/]\\d{1,2}[-/]\\d{1,2}(\\s+\\d{1,2}:\\d{1,2}(:\\d{1,2})?)?";
        boolean isMatching = Pattern.matches(pattern, dateStr);
        return isMatching;
    }

    /**
     * 根据时间段查询
     */
    public List query(BizObject[] aso, String dateField, String startDate,
            String endDate, PageVariable page) throws SQLException {
        // A one-element array goes to the single-table method so initial() is not asked to join a
        // missing second table.
        if (aso.length == 1) {
            return query(aso[0], dateField, startDate, endDate, page);
        }
        // Null or empty bounds are allowed and just leave that side of the range open.
        if (startDate != null && !startDate.equals("")
                && !isValidDate(startDate)) {
            throw new RuntimeException("Date Param have invalid format "
                    + startDate + "  ");
        }
        if (endDate != null && !endDate.equals("") && !isValidDate(endDate)) {
            throw new RuntimeException("Date Param have invalid format   "
                    + endDate);
        }
        PreparedStatement pst = null;
        Connection con = null;
        try {
            con = DBPool.getInstance().getROConnection();
            pst = constructEPreStat(aso, dateField, startDate, endDate, con,
                    page);
            List r = execPreStatPage(pst);
            attemptClose(pst);
            return r;
        } catch (SQLException e) {
            errorlogger.error(e);
            throw e;
        } finally {
            DBPool.getInstance().releaseConnection(con);
        }
    }

    /**
     * 根据时间段多表查询
     */
    public List mquery(BizObject[] aso, String dateField,
            String startDate, String endDate, PageVariable page)
            throws SQLException {
        // Same routing as the exact version: one object means a single-table fuzzy query.
        if (aso.length == 1) {
            return mquery(aso[0], dateField, startDate, endDate, page);
        }

        if (startDate != null && !startDate.equals("")
                && !isValidDate(startDate)) {
            throw new RuntimeException("Date Param have invalid format "
                    + startDate + "  ");
        }
        if (endDate != null && !endDate.equals("") && !isValidDate(endDate)) {
            throw new RuntimeException("Date Param have invalid format   "
                    + endDate);
        }
        PreparedStatement mpst = null;
        Connection con = null;
        try {
            con = DBPool.getInstance().getROConnection();
            mpst = constructMPreStat(aso, dateField, startDate, endDate, con,
                    page);
            List r = execPreStatPage(mpst);
            attemptClose(mpst);
            return r;
        } catch (SQLException e) {
            errorlogger.error(e);
            throw e;
        } finally {
            DBPool.getInstance().releaseConnection(con);
        }
    }

    /**
     * 根据时间段模糊查询
     */
    public List mquery(BizObject aso, String dateField, String startDate,
            String endDate, PageVariable page) throws SQLException {
        // Checks each non-empty date string before building SQL. A bad format throws a runtime
        // exception, and a string that passes but fails to parse later just drops that bound.
        if (startDate != null && !startDate.equals("")
                && !isValidDate(startDate)) {
            throw new RuntimeException("Date Param have invalid format "
                    + startDate + "  ");
        }
        if (endDate != null && !endDate.equals("") && !isValidDate(endDate)) {
            throw new RuntimeException("Date Param have invalid format   "
                    + endDate);
        }
        PreparedStatement mpst = null;
        Connection con = null;
        try {
            con = DBPool.getInstance().getROConnection();
            mpst = constructMPreStat(aso, dateField, startDate, endDate, con,
                    page);
            List r = execPreStatPage(mpst);
            attemptClose(mpst);
            return r;
        } catch (SQLException e) {
            errorlogger.error(e);
            throw e;
        } finally {

            DBPool.getInstance().releaseConnection(con);
        }
    }

    /**
     * 根据时间段和主键进行查询
     */
    public List query(BizObject aso, String dateField, String startDate,
            String endDate, PageVariable page) throws SQLException {
        // Exact-match version; the date bounds are inclusive, with an end date without time
        // stretched to 23:59:59.
        if (startDate != null && !startDate.equals("")
                && !isValidDate(startDate)) {
            throw new RuntimeException("Date Param have invalid format "
                    + startDate + "  ");
        }
        if (endDate != null && !endDate.equals("") && !isValidDate(endDate)) {
            throw new RuntimeException("Date Param have invalid format   "
                    + endDate);
        }
        PreparedStatement pst = null;
        Connection con = null;
        try {
            con = DBPool.getInstance().getROConnection();
            pst = constructEPreStat(aso, dateField, startDate, endDate, con,
                    page);
            List r = execPreStatPage(pst);
            return r;
        } catch (SQLException e) {
            errorlogger.error(e);
            throw e;
        } finally {
            DBPool.getInstance().releaseConnection(con);
        }
    }

    /**
     * 多表查询 根据key字段查询
     */
    public List query(BizObject[] aso) throws SQLException {
        // Runs the two-table query through the paged overload with a PageVariable built from -1.
        return query(aso, new PageVariable(-1));

    }

    /**
     * 多表查询 根据key字段查询
     */
    public List query(BizObject[] aso, PageVariable page)
            throws SQLException {
        // A single object is routed to the single-table paged query.
        if (aso.length == 1)
            return query(aso[0], page);

        PreparedStatement pst = null;
        Connection con = null;
        try {
            con = DBPool.getInstance().getROConnection();
            pst = constructEPreStat(aso, con, page);
            List r = execPreStatPage(pst);
            attemptClose(pst);
            return r;
        } catch (SQLException e) {
            errorlogger.error(e);
            throw e;
        } finally {
            DBPool.getInstance().releaseConnection(con);
        }
    }

    /**
     * 多表查询 根据key字段查询
     */
    public List mquery(BizObject[] aso, PageVariable page)
            throws SQLException {

        // An empty array falls back to a fuzzy query on a blank object, adding no conditions
        // beyond the hardcore filter.
        if (aso.length == 0) {

            return this.mquery(new BizObject(), page);
        }
        if (aso.length == 1)
            return mquery(aso[0], page);

        PreparedStatement mpst = null;
        Connection con = null;
        try {
            con = DBPool.getInstance().getROConnection();
            mpst = constructMPreStat(aso, con, page);
            List r = execPreStatPage(mpst);
            return r;
        } catch (SQLException e) {
            errorlogger.error("ERROR:" + _sql);
            errorlogger.error(e);
            throw e;
        } finally {
            DBPool.getInstance().releaseConnection(con);
        }
    }

    /**
     * 根据信息对象模糊分页查询 对外接口方法
     */
    public List mquery(BizObject aso, PageVariable page)
            throws SQLException {

        // Paged fuzzy query, cached under the fuzzy key outside transactions.
        if (QRYCACHEABLE && (!ActionHandler.isInTransaction())) {
            return this.getDefaultMemCache().getlist(aso, page, M_QUERY_KEY);
        } else {
            return rawMQuery(aso, page);
        }

    }

    /**
     * 根据信息对象模糊分页查询 原始方法
     */
    public List rawMQuery(BizObject aso, PageVariable page)
            throws SQLException {

        // Paged fuzzy query straight against the database; empty fields are cleared by
        // constructPreStat before conditions are built.
        PreparedStatement mpst = null;
        Connection con = null;
        try {
            con = DBPool.getInstance().getROConnection();
            mpst = constructMPreStat(aso, con, page);
            List r = execPreStatPage(mpst);
            attemptClose(mpst);
            return r;
        } catch (SQLException e) {
            errorlogger.error("ERROR:" + _sql);
            throw e;
        } finally {
            DBPool.getInstance().releaseConnection(con);
        }

    }

    /**
     * 执行count语句，返回总记录条数
     */
    public static int getRowCountStatic(PreparedStatement ps)
            throws SQLException {
        // Reads the first column of the first row as the total. The statement passed in is closed
        // in finally, so it cannot be run again.
        logger.debug("$");
        ResultSet rs = null;
        try {
            rs = ps.executeQuery();
            rs.next();
            return rs.getInt(1);
        } catch (SQLException e) {
            errorlogger.error("", e);
            e.printStackTrace();
            throw e;
        } finally {

            if (rs != null) {
                rs.close();
                rs = null;
            }
            if (ps != null) {
                ps.close();
                ps = null;
            }
        }
    }

    /**
     * Thin wrapper used by execPreStatPage2old; it rethrows unchanged.
     */
    private static int getRowCount(PreparedStatement ps) throws SQLException {
        try {
            return getRowCountStatic(ps);
        } catch (SQLException e) {
            throw e;
        }
    }

    /**
     * 结果集含表的全部字段时按表设置字段;少于表的字段(如统计SQL)时按结果集设置
     */
    private boolean fitsTable(ResultSet set) throws SQLException {
        // Column count at least the table's column count means the row can map by position onto
        // g_aso. Fewer columns, as with a count or other aggregate, fall back to label mapping.
        // Example: select count(*) has one column, so it maps by label.
        return g_aso != null && set.getMetaData().getColumnCount() >= g_aso.getColumns().length;
    }

    /**
     * Fills paso by position: result column i+1 goes to paso.getColumns()[i]. The select list must
     * follow the object's column order, virtual columns included.
     */
    private void HelpFunc(ResultSet set, BizObject paso) throws SQLException {
        if (colsInfo == null) {
            colsInfo = paso.colsInfo;
        }
        ResultSetMetaData md = set.getMetaData();
        try {
            String[] columns = paso.getColumns();
            for (int i = 0; i < columns.length; i++) {
                ObjectProperty op = (ObjectProperty) colsInfo.get(columns[i]);
                // A virtual column is skipped but its position still counts, so its slot in the
                // result set is passed over.
                if (op.isVirtual()) {
                    continue;
                }
                Object o = null;
                // DATE columns are read as timestamps so a time part stored in the column is kept.
                if (md.getColumnType(i + 1) == Types.DATE) {
                    o = set.getTimestamp(i + 1);

                } else if (md.getColumnType(i + 1) == Types.CLOB) {
                    // The whole CLOB is read into a String; a null CLOB becomes an empty string
                    // rather than null.
                    Clob clob = set.getClob(i + 1);
                    if (clob != null) {
                        o = clob.getSubString(1, (int) clob.length());
                    } else {
                        o = "";
                    }
                } else if (md.getColumnType(i + 1) == Types.VARBINARY) {
                    o = set.getString(i + 1);
                } else {
                    o = set.getObject(i + 1);
                }
                if (paso.getName().equalsIgnoreCase("v_dictionary")) {
                }
                paso.put(columns[i], o);
            }

            return;
        } catch (SQLException e) {
            e.printStackTrace();
            errorlogger.error("error", e);

            throw e;
        }
    }

    /**
     * 从结果集中获得属性
     */
    private static void StaticHelpFunc(ResultSet set, BizObject aso)
            throws SQLException {
        // Maps every result column by its label, so it works for any select shape, including
        // aliases and aggregates.
        ResultSetMetaData rsm = set.getMetaData();
        int len = rsm.getColumnCount();
        String[] columns = new String[len];

        for (int i = 1; i <= len; i++) {
            String colname = rsm.getColumnLabel(i);
            columns[i - 1] = colname;
            // Columns whose type name is text are read as strings; DATE and TIMESTAMP columns as
            // timestamps.
            if (rsm.getColumnTypeName(i).equalsIgnoreCase("text")) {
                aso.put(colname, set.getString(colname));
            } else if (rsm.getColumnType(i) == Types.DATE
                    || rsm.getColumnType(i) == Types.TIMESTAMP) {
                aso.put(colname, set.getTimestamp(colname));
            } else {
                aso.put(colname, set.getObject(colname));
            }
        }
        // 没有表结构信息时，按结果集设置字段
        if (aso.colsInfo == null) {
            // With no table metadata, the object takes its columns from the labels, uses the first
            // column as its ID and is marked not editable.
            aso.columns = columns;
            aso.IDCOLUMN = columns[0];
            aso.TABLENAME = "";
            aso.Editable = false;

        }

    }

    /**
     * Positional mapping for join results: result column i+1 goes to joincolumns[i].
     */
    private static void HelpFunc(ResultSet set, String[] joincolumns,
            BizObject aso) throws SQLException {
        ResultSetMetaData rsm = set.getMetaData();
        for (int i = 0; i < joincolumns.length; i++) {
            if (rsm.getColumnTypeName(i + 1).equalsIgnoreCase("text")) {
                aso.put(joincolumns[i], set.getString(i + 1));
            } else if (rsm.getColumnType(i + 1) == Types.DATE) {
                aso.put(joincolumns[i], set.getTimestamp(i + 1));
            } else {
                aso.put(joincolumns[i], set.getObject(i + 1));
            }
        }
    }

    /**
     * Makes the object for a row: schema.table keeps the table part, a plain name is used as is,
     * and an empty name gives a blank object.
     */
    private static BizObject getNewBizObject(String tableName) {
        BizObject aso = null;
        if (!tableName.equals("")) {

            StringTokenizer token = new StringTokenizer(tableName, ".");
            // A name with two or more dots matches neither branch and leaves aso null.
            if (token.countTokens() == 2) {
                token.nextToken();
                aso = new BizObject(token.nextToken());
            } else if (token.countTokens() < 2) {
                aso = new BizObject(tableName);
            }
        } else {
            aso = new BizObject();
        }
        return aso;
    }

    /**
     * 从sql语句结果集合获得对象
     * 
     * @return List
     */
    private static List staticExecPreStat(PreparedStatement pst,
            String tablename) throws SQLException {
        // Maps every row by label onto an object named by tablename and closes the result set and
        // the statement. A null statement gives an empty list.
        logger.debug("@");

        List v = new ArrayList();
        if (pst == null)
            return v;

        ResultSet set = pst.executeQuery();
        while (set.next()) {
            BizObject map = getNewBizObject(tablename);
            StaticHelpFunc(set, map);
            v.add(map);
        }
        set.close();
        set = null;
        pst.close();
        pst = null;
        return v;
    }

    /**
     * 从sql语句结果集合获得对象
     * 
     * @return List
     */
    private List execPreStat(PreparedStatement pst) throws SQLException {
        logger.debug("@");

        List v = new ArrayList();
        if (pst == null)
            return v;

        ResultSet set = pst.executeQuery();
        while (set.next()) {
            BizObject map = null;
            // Decided per row from the result-set metadata, so a statement gets either full-table
            // objects or label-built objects.
            if (fitsTable(set)) {
                map = g_aso.cloneNewObj();
                HelpFunc(set, map);
            } else {
                map = new BizObject();
                StaticHelpFunc(set, map);
            }
            v.add(map);
        }

        set.close();
        set = null;
        pst.close();
        pst = null;
        return v;
    }

    /**
     * 执行 pst 语句，按表名生成对象
     */
    private static List execPreStat(PreparedStatement pst, String tablename)
            throws SQLException {
        // Unlike the instance version, this one takes no null check on pst; callers pass a
        // prepared statement.
        ResultSet set = pst.executeQuery();
        List v = new ArrayList();
        // A null result set just yields an empty list.
        while (set != null && set.next()) {
            BizObject aso = null;
            if (!tablename.equals("")) {
                aso = new BizObject(tablename);
            } else {
                aso = new BizObject("");
            }
            StaticHelpFunc(set, aso);
            v.add(aso);
        }
        set.close();
        set = null;
        pst.close();
        pst = null;
        return v;
    }

    /**
     * 执行静态 pst 分页 并返回对象集合
     */
    private static List staticExecPreStatPageOld(PreparedStatement pst,
            PreparedStatement countpst, PageVariable npage, String tableName)
            throws SQLException {

        // A null page gets a temporary PageVariable with page size -1, which the size check below
        // turns into 100000 rows per page.
        PageVariable page = npage;
        if (page == null) {
            page = new PageVariable();
            page.setPagesize(-1);
        }
        logger.debug("!");

        // The count statement is closed inside getRowCountStatic, so it is used exactly once.
        page.rowcount = getRowCountStatic(countpst);

        ResultSet set = pst.executeQuery();
        List v = new ArrayList();

        // set the startrecord and the endrecord
        if (page.npage < 0) {
            page.npage = 0;
        }
        if (page.getPsize() < 0) {
            page.setPsize(100000);
        }
        // A page number past the end is pulled back to the last reachable page. Example: 23 rows,
        // page size 10, npage 5: since 23 < 50, npage becomes 23 / 10 = 2.
        if (page.rowcount < page.npage * page.getPsize()) {
            page.npage = page.rowcount / page.getPsize();

        }

        // Skips npage * pagesize rows with next(), which works on a forward-only result set.
        // Example: npage 2, size 10 skips 20 rows.
        int index = 0;
        index = page.npage * page.getPsize();
        while (index-- > 0 && set.next())
            ;

        // Reads up to one page. Continuing the example: 3 rows, totalpage (23+9)/10 = 3, records
        // 21 to 23, a previous page but no next one.
        for (index = 0; set.next() && index < page.getPsize(); index++) {
            BizObject aso = null;
            if (tableName.equals("")) {
                aso = new BizObject();
            } else {

                StringTokenizer token = new StringTokenizer(tableName, ".");
                if (token.countTokens() == 2) {
                    token.nextToken();
                    aso = new BizObject(token.nextToken());
                } else if (token.countTokens() < 2) {
                    aso = new BizObject(tableName);
                }
            }
            StaticHelpFunc(set, aso);

            v.add(aso);

        }

        // set totalpage
        page.totalpage = (page.rowcount + page.getPsize() - 1)
                / page.getPsize();

        // set startrecord
        page.startrecord = page.getPsize() * page.npage + 1;
        page.endrecord = page.getPsize() * page.npage + v.size();

        if (page.npage > 0) {
            page.hasPreviousPage = true;
        } else {
            page.hasPreviousPage = false;
        }
        if (page.npage < page.totalpage - 1) {
            page.hasNextPage = true;
        } else {
            page.hasNextPage = false;
        }
        set.close();
        set = null;
        pst.close();
        pst = null;
        return v;
    }

    /**
     * 执行 pst 分页 并返回对象集合
     */
    private List execPreStatPage(PreparedStatement pst) throws SQLException {
        // Maps every row the statement returns and fills no page fields, so paging must already be
        // in the SQL, as in the limit dialect.
        logger.debug("#");
        List v = new ArrayList();
        if (pst == null) {
            return v;
        }

        ResultSet set = pst.executeQuery();

        while (set.next()) {
            BizObject aso = null;
            if (fitsTable(set)) {
                aso = g_aso.cloneNewObj();
                HelpFunc(set, aso);
            } else {
                aso = new BizObject();
                StaticHelpFunc(set, aso);
            }
            v.add(aso);
        }

        set.close();
        pst.close();
        set = null;
        pst = null;
        return v;
    }

    /**
     * 1.1 根据pst结果设置pv
     * 2.1 根据pv的pageSize 计算返回结果集
     */
    private List execPreStatPage2old(PreparedStatement pst,
            PreparedStatement countpst, PageVariable page) throws SQLException {
        // Gets the total from a separate count statement, then moves the cursor with absolute(),
        // which needs a scrollable result set.
        logger.debug("old");

        page.rowcount = getRowCount(countpst);
        if (page.rowcount == -1) {
            logger.debug("getRowCount error:");
            logger.debug("sql is " + _sql);
            logger.debug("csql is " + _csql);
        }

        ResultSet set = pst.executeQuery();
        List v = new ArrayList();

        // set the startrecord and the endrecord
        if (page.npage < 0) {
            page.npage = 0;
        }
        if (page.getPsize() < 0) {
            page.setPsize(1000000);
        }
        if (page.rowcount < page.npage * page.getPsize()) {
            page.npage = page.rowcount / page.getPsize();

        }

        int index = 0;
        index = page.npage * page.getPsize();
        // absolute(0) puts the cursor before the first row, so page 0 starts with the first row on
        // next().
        set.absolute(index);
        for (index = 0; set.next() && index < page.getPsize(); index++) {
            BizObject aso = null;
            if (fitsTable(set)) {
                aso = g_aso.cloneNewObj();
                HelpFunc(set, aso);
            } else {
                aso = new BizObject();
                StaticHelpFunc(set, aso);
            }
            v.add(aso);
        }

        // set totalpage
        page.totalpage = (page.rowcount + page.getPsize() - 1)
                / page.getPsize();

        // set startrecord
        page.startrecord = page.getPsize() * page.npage + 1;
        page.endrecord = page.getPsize() * page.npage + v.size();
        if (page.npage > 0) {
            page.hasPreviousPage = true;
        } else {
            page.hasPreviousPage = false;
        }
        if (page.npage < page.totalpage - 1) {
            page.hasNextPage = true;
        } else {
            page.hasNextPage = false;
        }
        set.close();
        pst.close();
        set = null;
        pst = null;
        return v;
    }

    /**
     * 1.1 根据pst结果设置pv
     * 2.1 根据pv的pageSize 计算返回结果集
     */
    private List execPreStatPage2(PreparedStatement pst, PageVariable page)
            throws SQLException {
        // Names the row objects after g_aso, so it needs a factory that has a template object.
        return execPreStatPage2(pst, page, g_aso.getName());
    }

    /**
     * 1.1 根据pst结果设置pv
     * 2.1 根据pv的pageSize 计算返回结果集
     */
    private static List execPreStatPage2(PreparedStatement pst,
            PageVariable page, String tablename) throws SQLException {
        // Takes the total from the data itself: last() moves to the final row and getRow gives its
        // number, so no count query is needed. The statement must be scrollable, as createPagePst
        // makes it when the dialect has no limit support.
        logger.debug("2");

        if (page.rowcount == -1) {
            logger.debug("getRowCount error:");
        }

        ResultSet set = pst.executeQuery();

        // On an empty result last() leaves no current row, getRow gives 0, and the loop below adds
        // nothing.
        set.last();
        page.rowcount = set.getRow();

        List v = new ArrayList();

        // set the startrecord and the endrecord
        if (page.npage < 0) {
            page.npage = 0;
        }
        if (page.getPsize() < 0) {
            page.setPsize(1000000);
        }
        if (page.rowcount < page.npage * page.getPsize()) {
            page.npage = page.rowcount / page.getPsize();

        }

        int index = 0;
        index = page.npage * page.getPsize();
        // Moves to just before the first row of the page, then reads at most one page. Example:
        // npage 1, size 10 moves to row 10 and reads rows 11 to 20.
        set.absolute(index);
        for (index = 0; set.next() && index < page.getPsize(); index++) {
            BizObject aso = null;
            if (!Strings.isBlank(tablename)) {
                aso = new BizObject(tablename);
            } else {
                aso = new BizObject("");
            }
            StaticHelpFunc(set, aso);

            v.add(aso);
        }

        // set totalpage
        page.totalpage = (page.rowcount + page.getPsize() - 1)
                / page.getPsize();
        // startrecord is 1-based and endrecord counts the rows actually read, so a short last page
        // ends early.
        page.startrecord = page.getPsize() * page.npage + 1;
        page.endrecord = page.getPsize() * page.npage + v.size();
        if (page.npage > 0) {
            page.hasPreviousPage = true;
        } else {
            page.hasPreviousPage = false;
        }
        if (page.npage < page.totalpage - 1) {
            page.hasNextPage = true;
        } else {
            page.hasNextPage = false;
        }
        set.close();
        pst.close();
        set = null;
        pst = null;

        return v;
    }

    @Override
    protected void finalize() throws Throwable {
        if (g_aso != null) {
            g_aso = null;
        }
    }

    /**
     * 单表查询分页构造PreparedStatement
     * 组合sql 填充参数
     */
    private QueryParams constructPreStat(String whereClause, Connection con)
            throws SQLException {

        // Builds the SQL-string query: base select, hardcore filter, caller text, then group-by or
        // order-by. With caller text, group-by is not added, and order-by always comes last.
        _csql = "";
        // 硬编码过滤条件判断 最顶级
        String whereh = " where (" + hardcoreFilter + ") ";
        // > 0 rather than >= 0: a where at position 0 cannot occur in a select, and hardInitial's
        // appended where makes this choose and.
        if (QUERYSQL.toLowerCase().indexOf("where") > 0)
            whereh = " and (" + hardcoreFilter + ")";
        // 如果查询条件存在
        if (whereClause != null && whereClause.length() > 0) {
            // The caller's whereClause follows the filter's closing parenthesis directly, so it
            // should start with a connective such as and.
            _sql = QUERYSQL + whereh + whereClause;
            // 如果有根据字段排序则 添加 order by 语句
            if (ORDERBY != null && !ORDERBY.equals(""))
                // 注意 order by 必须放在最后
                _sql = _sql + " order by " + ORDERBY;
            _csql = QUERYCOUNTSQL + whereh + whereClause;
        } else {
            if (GROUPBY != null && !GROUPBY.equals("")) {
                _sql = QUERYSQL + whereh + " group by " + GROUPBY;
                _csql = QUERYCOUNTSQL + whereh + " group by " + GROUPBY;
            } else {
                _sql = QUERYSQL + whereh;
                _csql = QUERYCOUNTSQL + whereh;
            }
            // 如果有根据字段排序则 添加 order by 语句
            if (ORDERBY != null && !ORDERBY.equals("")) {
                _sql = _sql + " order by " + ORDERBY;
            }
        }
        // 返回 PreparedStatement
        PreparedStatement pst = con.prepareStatement(_sql);
        // The count statement is prepared here but not run; QueryParams keeps it so closeAll can
        // release it.
        PreparedStatement cpst = con.prepareStatement(_csql);
        pst.setFetchSize(FETCH_SIZE);
        QueryParams qpss = new QueryParams();
        qpss.setPreStat(pst);
        qpss.setCountPreStat(cpst);
        return qpss;
    }

    /**
     * 根据信息对象集合构造sql中参数
     */
    private Object[] constructParams(BizObject aso) {

        // Returns a two-element array: [0] exact-match values and [1] fuzzy values, indexed by
        // QUERY_TYPE_E and QUERY_TYPE_M. Empty conditions still give two empty lists, so callers
        // can index it directly.
        if (aso == null || aso.isQueryParamEmpty()) {
            return new Object[] { new ArrayList<Object>(),
                    new ArrayList<Object>() };
        }

        // Visits columns in the same order as constructWhereClauseNoWhere, so the values line up
        // with the ? marks it writes; a change to one loop must be made in the other too.
        String[] cols = aso.getColumns();
        int len = cols.length;
        List paramsv = new ArrayList();// for E
        List mparamsv = new ArrayList();// for M
        int m = 1;
        for (int i = 0; i < len; i++) {
            // 判断业务对象或范围条件是否为空
            if (aso.getObject(cols[i]) == null
                    && aso.getMinValue(cols[i]) == null
                    && aso.getMaxValue(cols[i]) == null)
                continue;
            else {
                // Value branch: used when the column has no range bounds. A column with a min or
                // max bound takes the range branch, and its plain value is not used.
                if (aso.getMinValue(cols[i]) == null
                        && aso.getMaxValue(cols[i]) == null) {
                    if (aso.getJavaType(cols[i]).equals("java.lang.String")
                            || aso.getJavaType(cols[i]).equals(
                                    "java.math.BigDecimal")) {
                        // An array value becomes several or-ed conditions; is null and is not null
                        // entries bind nothing, and the others bind one value each.
                        if (aso.getObject(cols[i]).getClass()
                                .isInstance(new String[1])) {
                            String[] p = (String[]) aso.getObject(cols[i]);
                            for (int k = 0; k < p.length; k++) {
                                if (!p[k].equals("is null")
                                        && !p[k].equals("is not null")) {

                                    paramsv.add(p[k]);
                                    // In an array, an empty element stays empty in fuzzy mode
                                    // instead of becoming %%, so it matches only an empty value.
                                    if (p[k].equals("")) {
                                        mparamsv.add(p[k]);
                                    } else {
                                        mparamsv.add("%" + p[k] + "%");
                                    }
                                    m += 1;
                                }
                            }
                            continue;
                        } else {
                            // 查询 条件不为空
                            if (!aso.getString(cols[i]).equals("is null")
                                    && !aso.getString(cols[i]).equals(
                                            "is not null")) {
                                // Scalar strings and decimals are bound as trimmed text: for
                                // example " ab " binds ab exactly or %ab% in fuzzy mode.
                                paramsv.add(aso.getObject(cols[i]).toString()
                                        .trim());
                                mparamsv.add("%"
                                        + aso.getObject(cols[i]).toString()
                                                .trim() + "%");
                            }

                        }

                    } else
                    // 如果不为string类型
                    {
                        // Other types are bound as the stored object in both modes, since the
                        // where clause uses = for them either way.
                        if (!aso.getString(cols[i]).equals("is null")
                                && !aso.getString(cols[i]).equals(
                                        "is not null")) {
                            // Arrays are only handled for string-like columns; an array on any
                            // other type stops with ControllableException.
                            if (aso.getObject(cols[i]).getClass()
                                    .isInstance(new String[1])) {
                                throw new ControllableException("数组参数只支持字符串类型字段，请修改"
                                        + cols[i] + "字段的类型");
                            }
                            paramsv.add(aso.getObject(cols[i]));
                            mparamsv.add(aso.getObject(cols[i]));
                        }
                    }
                } else {
                    // Range values are bound min first, then max, matching the order in which the
                    // where clause writes the two comparisons.
                    if (aso.getMinValue(cols[i]) != null) {
                        paramsv.add(aso.getMinValue(cols[i]));
                        mparamsv.add(aso.getMinValue(cols[i]));
                    }
                    if (aso.getMaxValue(cols[i]) != null) {
                        paramsv.add(aso.getMaxValue(cols[i]));
                        mparamsv.add(aso.getMaxValue(cols[i]));
                    }

                }
                m += 1;
            }
        }

        Object[] result = new Object[2];
        result[0] = paramsv;
        result[1] = mparamsv;
        return result;
    }

    /**
     * 根据信息对象集合构造sql语句
     */
    private String constructWhereClauseNoWhere(BizObject aso, int query_type) {
        // Builds only the condition text, with no where keyword and no filter, so callers can join
        // it after their own filter. Each condition on a table-qualified column adds one ? per
        // value, in constructParams order.
        String whereclause = "";
        if (aso == null || aso.isQueryParamEmpty()) {
            return whereclause;
        }
        String tablename = aso.getTableName();
        String[] cols = aso.getColumns();
        int len = cols.length;
        int m = 0;

        // The first condition is joined with and, so it attaches to the preceding filter; later
        // ones use JOINTERM, which setJoinTerm can replace.
        String joinTerm = JOINTERM;
        int flag = 0;
        for (int i = 0; i < len; i++) {
            if (aso.getObject(cols[i]) == null
                    && aso.getMinValue(cols[i]) == null
                    && aso.getMaxValue(cols[i]) == null) {
                continue;
            } else {
                if (flag == 0) {
                    joinTerm = " and ";
                    flag = 1;
                } else {
                    joinTerm = JOINTERM;
                }

                // Fuzzy mode uses like and exact mode uses =; this only affects string and decimal
                // columns.
                String wildCard = " like ";
                if (query_type == QUERY_TYPE_E) {
                    wildCard = " = ";
                }
                String wildCard_s = wildCard;
                if (aso.getMinValue(cols[i]) == null
                        && aso.getMaxValue(cols[i]) == null) {
                    if (aso.getJavaType(cols[i]).equals("java.lang.String")
                            || aso.getJavaType(cols[i]).equals(
                                    "java.math.BigDecimal")) {
                        // Example for an array {"a", "is null"} in fuzzy mode: " and  ( t.c like
                        // ?  or t.c is null  ) ", binding one value, %a%.
                        if (aso.getObject(cols[i]).getClass()
                                .isInstance(new String[1])) {
                            String[] p = (String[]) aso.getObject(cols[i]);
                            for (int k = 0; k < p.length; k++) {
                                // 生成类似于 ( a like ? or a like ? ) 的格式
                                if (k == 0) {
                                    if (p[0].equals("is null")) {
                                        whereclause += joinTerm + " ( "
                                                + tablename + "." + cols[i]
                                                + " is null ";
                                    } else if (p[0].equals("is not null")) {
                                        whereclause += joinTerm + " ( "
                                                + tablename + "." + cols[i]
                                                + " is not null ";
                                    } else {
                                        whereclause += joinTerm + " ( "
                                                + tablename + "." + cols[i]
                                                + wildCard + " ? ";
                                        m += 1;
                                    }

                                } else {
                                    if (p[k].equals("is null")) {
                                        whereclause += " or " + tablename + "."
                                                + cols[i] + " is null ";
                                    } else if (p[k].equals("is not null")) {
                                        whereclause += " or " + tablename + "."
                                                + cols[i] + " is not null ";
                                    } else {
                                        whereclause += " or " + tablename + "."
                                                + cols[i] + wildCard + " ? ";
                                        m += 1;

                                    }

                                }
                                // Closes the group after its last element, whatever kind that
                                // element is.
                                if (k == p.length - 1) {
                                    whereclause += " ) ";
                                }

                            }
                            continue;
                        } else {
                            // 查询 条件不为空
                            if (aso.getString(cols[i]).equals("is null")) {
                                wildCard_s = "is null";
                            } else if (aso.getString(cols[i]).equals(
                                    "is not null")) {
                                wildCard_s = "is not null";
                            } else {
                                wildCard_s = wildCard;
                            }

                        }

                    } else
                    // 如果不为string类型
                    {
                        // Non-string columns ignore the fuzzy flag and compare with =, except for
                        // the is null and is not null markers.
                        wildCard_s = aso.getString(cols[i]).equals("is null")
                                || aso.getString(cols[i]).equals("is not null")
                                        ? aso.getString(cols[i]) : " = ";
                    }
                    if (!wildCard_s.equals("is null")
                            && !wildCard_s.equals("is not null")) {

                        whereclause += joinTerm + " " + tablename + "."
                                + cols[i] + " " + wildCard_s + " ? ";
                        m += 1;
                    } else {
                        whereclause += joinTerm + " " + tablename + "."
                                + cols[i] + " " + wildCard_s + " ";
                    }
                } else {
                    // isCompareEdge makes both bounds inclusive; otherwise > and < exclude the
                    // bounds themselves.
                    String minTerm = ">";
                    if (aso.isCompareEdge()) {
                        minTerm = ">=";
                    }
                    String maxTerm = "<";
                    if (aso.isCompareEdge()) {
                        maxTerm = "<=";
                    }
                    if (aso.getMinValue(cols[i]) != null) {
                        whereclause += joinTerm + " " + tablename + "."
                                + cols[i] + minTerm + " ? ";
                        m += 1;
                    }
                    if (aso.getMaxValue(cols[i]) != null) {
                        whereclause += joinTerm + " " + tablename + "."
                                + cols[i] + maxTerm + " ? ";
                        m += 1;
                    }

                }

            }

        }
        return whereclause;

    }

    /**
     * 旧版where条件构造
     */
    private String constructWhereClauseOld(BizObject aso) {
        // Older builder that includes the filter, the object's own filter and where text in one
        // string. It always uses like for string columns and strict > and < for ranges.
        String whereclause = " where (" + hardcoreFilter + ")";
        // Unlike the other builders, this checks for where without lowercasing, so only a
        // lowercase where counts.
        if (QUERYSQL.indexOf("where") > 0)
            whereclause = " and (" + hardcoreFilter + ")";
        if (aso == null || aso.isQueryParamEmpty()) {
            errorlogger.info("actual output ::  " + whereclause);
            return whereclause;
        } else {

            // 如果有Filter
            if (aso.getHardcoreFilter() != null
                    && !aso.getHardcoreFilter().equals("")) {
                // The object's own hardcore filter is and-ed in parenthesized, after the factory
                // filter.
                whereclause += " and (" + aso.getHardcoreFilter() + ")";
            }
            String tablename = aso.getTableName();
            String[] cols = aso.getColumns();
            int len = cols.length;
            int m = 0;

            String joinTerm = JOINTERM;
            int flag = 0;
            for (int i = 0; i < len; i++) {
                if (aso.getObject(cols[i]) == null
                        && aso.getMinValue(cols[i]) == null
                        && aso.getMaxValue(cols[i]) == null)
                    continue;
                else {
                    if (flag == 0) {
                        joinTerm = " and ";
                        flag = 1;
                    } else {
                        joinTerm = JOINTERM;
                    }
                    String wildCard = " = ";
                    // General Parameter(Not Date)
                    if (aso.getMinValue(cols[i]) == null
                            && aso.getMaxValue(cols[i]) == null) {
                        // String type, should be a like-condition
                        if (aso.getJavaType(cols[i]).equals("java.lang.String")) {

                            if (aso.getObject(cols[i]).getClass()
                                    .isInstance(new String[1])) {
                                String[] p = (String[]) aso
                                        .getObject(cols[i]);
                                for (int k = 0; k < p.length; k++) {
                                    if (k == 0) {
                                        if (p[0].equals("is null")) {
                                            whereclause += joinTerm + " ( "
                                                    + tablename + "." + cols[i]
                                                    + " is null ";
                                        } else if (p[0].equals("is not null")) {
                                            whereclause += joinTerm + " ( "
                                                    + tablename + "." + cols[i]
                                                    + " is not null ";
                                        } else {
                                            whereclause += joinTerm + " ( "
                                                    + tablename + "." + cols[i]
                                                    + " like " + " ? ";
                                            m += 1;
                                        }

                                    } else {
                                        if (p[k].equals("is null")) {
                                            whereclause += " or " + tablename
                                                    + "." + cols[i]
                                                    + " is null ";
                                        } else if (p[k].equals("is not null")) {
                                            whereclause += " or " + tablename
                                                    + "." + cols[i]
                                                    + " is not null ";
                                        } else {
                                            whereclause += " or " + tablename
                                                    + "." + cols[i]
                                                    + " like " + " ? ";
                                            m += 1;

                                        }

                                    }
                                    if (k == p.length - 1) {
                                        whereclause += " ) ";
                                    }

                                }
                                continue;
                            } else {
                                // 查询 条件不为空
                                if (aso.getString(cols[i]).equals("is null")) {
                                    wildCard = "is null";
                                } else if (aso.getString(cols[i]).equals(
                                        "is not null")) {
                                    wildCard = "is not null";
                                } else {
                                    wildCard = " like ";
                                }

                            }

                        } else {
                            wildCard = " = ";
                        }
                        if (!wildCard.equals("is null")
                                && !wildCard.equals("is not null")) {
                            whereclause += joinTerm + " " + tablename + "."
                                    + cols[i] + " " + wildCard + " ? ";
                            m += 1;
                        } else
                            whereclause += joinTerm + " " + tablename + "."
                                    + cols[i] + " " + wildCard + " ";

                    }
                    // Date Parameter
                    else {
                        if (aso.getMinValue(cols[i]) != null) {
                            whereclause += joinTerm + " " + tablename + "."
                                    + cols[i] + ">" + " ? ";
                            m += 1;
                        }
                        if (aso.getMaxValue(cols[i]) != null) {
                            whereclause += joinTerm + " " + tablename + "."
                                    + cols[i] + "<" + " ? ";
                            m += 1;
                        }

                    }

                }
            }
            return whereclause;
        }
    }

    /**
     * 基本“where”条件构造
     */
    private String constructWhereClause(BizObject aso, int query_type) {
        // The filter is added only when QUERYSQL has no where. SQL-string factories already have
        // the filter after their where from hardInitial, so it is not repeated.
        String whereclause = constructWhereClauseNoWhere(aso, query_type);
        if (QUERYSQL.toLowerCase().indexOf("where") < 0)
            whereclause = " where (" + hardcoreFilter + ") " + whereclause;
        return whereclause;
    }

    /**
     * 多表查询分页构造PreparedStatement
     */
    private PreparedStatement constructPreStat(BizObject[] aso,
            Connection con, int query_type, PageVariable pv)
                    throws SQLException {
        // Two-table query. It stores the given objects, reruns initial() so the join, distinct and
        // order-by match them, then and-s each object's conditions after the filter.
        if (aso == null)
            throw new RuntimeException("invalid param : need BizObject[]");
        if (aso.length > 2) {
            throw new ControllableException("暂不支持大于2表的多表查询");
        }
        // Replacing asos and rebuilding here lets one factory serve different table pairs, at the
        // cost of rewriting QUERYSQL, QUERYCOUNTSQL, ORDERBY and hardcoreFilter.
        asos = aso;
        initial();
        String whereclause = " where (" + hardcoreFilter + ")";
        if (QUERYSQL.indexOf("where") > 0)
            whereclause = " and (" + hardcoreFilter + ")";
        List params = new ArrayList();

        // Conditions and values are collected object by object, main table first, so the ? marks
        // and the bound values stay in the same order.
        for (int i = 0; i < aso.length; i++) {
            whereclause += constructWhereClauseNoWhere(aso[i], query_type);
            params.addAll((List) constructParams(aso[i])[query_type]);
        }

        if (GROUPBY != null && !GROUPBY.equals("")) {
            _sql = QUERYSQL + whereclause + "  group by " + GROUPBY;
        } else {
            _sql = QUERYSQL + whereclause;
        }
        // The count wraps the grouped SQL as a derived table, so it counts groups rather than
        // rows; order-by is added afterwards so the count SQL does not include it.
        _csql = "select count(*) from (" + _sql + ") c";
        if (ORDERBY != null && !ORDERBY.equals("")) {
            _sql += "  order by " + ORDERBY;

        }
        // Null means the dialect asked to skip the page; callers pass that null to
        // execPreStatPage, which returns an empty list.
        PreparedStatement pst = createPagePst(_sql, params, pv, con);
        if (pst == null)
            return null;
        pst.setFetchSize(FETCH_SIZE);

        return pst;
    }

    private PreparedStatement constructEPreStat(BizObject[] aso,
            Connection con, PageVariable pv) throws SQLException {
        return constructPreStat(aso, con, QUERY_TYPE_E, pv);
    }

    /**
     * 多表查询分页构造PreparedStatement
     */
    private PreparedStatement constructMPreStat(BizObject[] aso,
            Connection con, PageVariable pv) throws SQLException {
        return constructPreStat(aso, con, QUERY_TYPE_M, pv);
    }

    /**
     * Sets each field whose string form is empty to null. The where and parameter builders skip a
     * column only when its value and both bounds are null, so this keeps a blank field from
     * becoming a like '%%' condition.
     */
    protected void clearEmptyParam(BizObject p_BizO) {
        if (p_BizO == null) {
            return;
        }
        String[] cols = p_BizO.getColumns();
        if (cols == null) {
            errorlogger.info("!!!!!!!!!!!!!!!!!!!!!!!!  biz have no column ?? "
                    + p_BizO);
            return;
        }
        // Assumes getString gives a non-null string for every listed column.
        for (int i = 0; i < cols.length; i++) {
            if (p_BizO.getString(cols[i]).equals("")) {
                p_BizO.set(cols[i], null);
            }
        }
    }

    /**
     * 单表查询分页构造PreparedStatement
     */
    private PreparedStatement constructPreStat(BizObject aso,
            Connection con, int query_type, PageVariable pv)
                    throws SQLException {

        // Empty fields are cleared only in fuzzy mode; in exact mode an empty string is kept and
        // matches = ''.
        if (query_type == QUERY_TYPE_M) {
            clearEmptyParam(aso);
        }
        // Builds the where text before the values; both walk the columns in the same order.
        String whereclause = constructWhereClause(aso, query_type);

        // Picks the exact or fuzzy value list by query type, which is 0 or 1 to match
        // constructParams' result array.
        List params = (List) constructParams(aso)[query_type];
        _params = params;

        // Taken before createPagePst, which hands this same list to PageDialect.addPageParam, so
        // the rebinding loop below covers only the condition values and not any paging values
        // added to the list.
        int m = params.size();

        // With a group-by, the count SQL is left ungrouped and counts the rows that pass the where
        // clause.
        if (GROUPBY != null && !GROUPBY.equals("")) {
            _sql = QUERYSQL + whereclause + "  group by " + GROUPBY;
            _csql = QUERYCOUNTSQL + whereclause;
        } else {
            _sql = QUERYSQL + whereclause;
            _csql = QUERYCOUNTSQL + whereclause;
        }
        // An order-by on the condition object wins over the factory's and is qualified with the
        // object's NAME.
        if (aso != null && aso.ORDERBY != null && !aso.ORDERBY.equals("")) {
            _sql += "  order by " + aso.NAME + "." + aso.ORDERBY;

        } else if (ORDERBY != null && !ORDERBY.equals("")) {
            _sql += "  order by " + ORDERBY;

        }

        PreparedStatement pst = createPagePst(_sql, params, pv, con);
        if (pst == null)
            return null;
        pst.setFetchSize(FETCH_SIZE);
        // For the MYSQL type the fetch size becomes Integer.MIN_VALUE, which that driver reads as
        // a request to stream rows instead of loading them all.
        if (DATABASE_TYPE.equalsIgnoreCase(DATABASE_TYPE_MYSQL)) {
            pst.setFetchSize(Integer.MIN_VALUE);
        }

        // Rebinds the condition values after createPagePst: java.util.Date values go in as
        // java.sql.Date, which keeps only the day part, and the rest are bound again unchanged.
        for (int i = 0; i < m; i++) {
            if (params.get(i) instanceof Date) {
                pst.setDate(i + 1,
                        new java.sql.Date(((Date) params.get(i)).getTime()));
            } else {
                pst.setObject(i + 1, params.get(i));
            }
        }
        return pst;

    }

    private PreparedStatement constructEPreStat(BizObject aso,
            Connection con, PageVariable pv) throws SQLException {
        return constructPreStat(aso, con, QUERY_TYPE_E, pv);
    }

    /**
     * 单表查询分页构造PreparedStatement
     */
    private PreparedStatement constructMPreStat(BizObject aso,
            Connection con, PageVariable pv) throws SQLException {
        return constructPreStat(aso, con, QUERY_TYPE_M, pv);
    }

    /**
     * Construct the preparestatement according to the certain fields
     * The params number for mysql is the same as others, but the sql is different
     */
    private PreparedStatement constructPreStat(BizObject aso,
            String dateField, String startDate, String endDate, Connection con,
            int query_type, PageVariable pv) throws SQLException {
        // The MYSQL type compares whole days with TO_DAYS; other types compare timestamps
        // directly.
        if (DATABASE_TYPE.equals(DATABASE_TYPE_MYSQL)) {
            return constructPreStatForMySql(aso, dateField, startDate, endDate,
                    con, query_type, pv);
        }

        // 处理where条件
        String whereclause = constructWhereClause(aso, query_type);

        // Start without a time means midnight; end without a time means 23:59:59, so the end day
        // is fully included. Unparseable strings give null and drop that bound.
        Timestamp StartDate = parseStartDateString(startDate);
        Timestamp EndDate = parseEndDateString(endDate);
        Timestamp[] dateParams = new Timestamp[2];
        List params = new ArrayList();
        // Condition values come first and date values after, the order in which the where text
        // below gets its ? marks.
        params.addAll((List) constructParams(aso)[query_type]);

        dateParams[0] = StartDate;
        dateParams[1] = EndDate;
        // dateField is put into the SQL text as given, not bound, so it must be a valid column
        // expression.
        if ((StartDate != null)) {

            whereclause += " and " + dateField + " >= ? ";
            params.add(StartDate);
        }
        if (EndDate != null) {
            whereclause += " and " + dateField + " <= ? ";
            params.add(EndDate);
        }
        {
            if (aso != null && aso.ORDERBY != null
                    && !aso.ORDERBY.equals("")) {
                _sql = QUERYSQL + whereclause + "  order by " + aso.NAME + "."
                        + aso.ORDERBY;

            } else if (ORDERBY != null && !ORDERBY.equals("")) {
                _sql = QUERYSQL + whereclause + "  order by " + ORDERBY;

            } else {
                _sql = QUERYSQL + whereclause;

            }
            // Count SQL shares the where text but has no order-by, so it binds the same values in
            // the same order.
            _csql = QUERYCOUNTSQL + whereclause;
            PreparedStatement pst = createPagePst(_sql, params, pv, con);
            return pst;
        }

    }

    private PreparedStatement constructEPreStat(BizObject aso,
            String dateField, String startDate, String endDate,
            Connection con, PageVariable pv) throws SQLException {
        return constructPreStat(aso, dateField, startDate, endDate, con,
                QUERY_TYPE_E, pv);
    }

    /**
     * Construct the preparestatement according to the certain fields
     */
    private PreparedStatement constructMPreStat(BizObject aso,
            String dateField, String startDate, String endDate,
            Connection con, PageVariable pv) throws SQLException {
        return constructPreStat(aso, dateField, startDate, endDate, con,
                QUERY_TYPE_M, pv);
    }

    /**
     * Construct the mysql preparestatement according to the certain fields
     */
    private PreparedStatement constructPreStatForMySql(BizObject aso,
            String dateField, String startDate, String endDate,
            Connection con, int query_type, PageVariable pv) throws SQLException {
        // 处理where条件
        String whereclause = "";

        // Writes the date conditions first, then puts the object conditions in front of them in
        // both the text and the value list, so the ? order matches.
        Timestamp StartDate = parseStartDateString(startDate);
        Timestamp EndDate = parseEndDateString(endDate);
        Timestamp[] dateParams = new Timestamp[2];
        List params = new ArrayList();

        dateParams[0] = StartDate;
        dateParams[1] = EndDate;
        // TO_DAYS turns both sides into day numbers, so the bound is inclusive by calendar day and
        // ignores the time part.
        if ((StartDate != null)) {
            whereclause += " and (TO_DAYS(" + dateField + ") -TO_DAYS(?)) >= 0 ";
            params.add(StartDate);
        }
        if (EndDate != null) {
            whereclause += " and (TO_DAYS(" + dateField + ") - TO_DAYS(?)) <= 0 ";
            params.add(EndDate);
        }
        whereclause = constructWhereClause(aso, query_type) + whereclause;
        // Inserting at index 0 puts the condition values before the date values, matching where
        // constructWhereClause's text now sits.
        params.addAll(0, (List) constructParams(aso)[query_type]);
        {
            if (aso != null && aso.ORDERBY != null
                    && !aso.ORDERBY.equals("")) {
                _sql = QUERYSQL + whereclause + "  order by " + aso.NAME + "."
                        + aso.ORDERBY;

            } else if (ORDERBY != null && !ORDERBY.equals("")) {
                _sql = QUERYSQL + whereclause + "  order by " + ORDERBY;

            } else {
                _sql = QUERYSQL + whereclause;

            }

            _csql = QUERYCOUNTSQL + whereclause;
            PreparedStatement pst = createPagePst(_sql, params, pv, con);
            return pst;
        }

    }

    /**
     * Turns a date string into a Timestamp for a range start. Slashes become dashes, and a missing
     * time becomes 00:00. The format follows the number of colon-separated parts: two means hours
     * and minutes, three adds seconds. A string that fails to parse gives null.
     */
    public static Timestamp parseStartDateString(String datestr) {
        Timestamp result = null;
        if (datestr == null)
            return result;
        datestr = datestr.replace('/', '-');
        // After this step every string has a colon, so the plain yyyy-MM-dd format set below is
        // always replaced.
        if (datestr.indexOf(":") < 0) {
            datestr = datestr.trim() + " 00:00";
        }
        String format = "yyyy-MM-dd";
        // Example: "2x/3/4" style input becomes "...-3-4 00:00", which splits into two parts on
        // colons and is parsed with yyyy-MM-dd HH:mm.
        StringTokenizer token = new StringTokenizer(datestr, ":");
        if (datestr.indexOf(":") >= 0) {
            if (token.countTokens() == 2) {
                format = "yyyy-MM-dd HH:mm";
            }
            if (token.countTokens() == 3) {
                format = "yyyy-MM-dd HH:mm:ss";
            }
        }
        // SimpleDateFormat is lenient by default, so out-of-range parts such as month 13 roll over
        // instead of failing.
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        try {
            java.util.Date sdate = sdf.parse(datestr);
            long d = sdate.getTime();
            result = new Timestamp(d);

        } catch (ParseException e) {
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * An end date without a time gets 23:59:59, giving three colon parts and the seconds format,
     * so the whole end day is covered.
     */
    public static Timestamp parseEndDateString(String datestr) {
        if (datestr != null && datestr.indexOf(":") < 0) {
            datestr = datestr.trim() + " 23:59:59";
        }
        return parseStartDateString(datestr);
    }

    /**
     * Construct the preparestatement according to the certain fields
     */
    private PreparedStatement constructPreStat(BizObject[] aso,
            String dateField, String startDate, String endDate,
            Connection con, int query_type, PageVariable pv) throws SQLException {
        // Two-table date-range query. Unlike the no-date overload, it does not rerun initial(), so
        // it uses whatever QUERYSQL and filter the factory already holds.
        if (aso == null)
            throw new RuntimeException("invalid param : need BizObject[]");

        // 如果开始时间 不为空 转换为时间格式
        Timestamp StartDate = parseStartDateString(startDate);
        // 如果结束时间不为空 转换为时间格式
        Timestamp EndDate = parseEndDateString(endDate);
        // sql 参数
        List params = new ArrayList();
        // 处理where条件
        String whereclause = " where (" + hardcoreFilter + ")";
        // Here the date comparisons follow the filter directly, before any object conditions. The
        // values are added in the same order: start, end, then each object's conditions.
        if (QUERYSQL.toLowerCase().indexOf("where") > 0)
            whereclause = " and (" + hardcoreFilter + ")";
        // 如果开始时间不为空 添加到sql 中
        if ((StartDate != null)) {
            whereclause += " and " + dateField + " >= ? ";
            params.add(StartDate);
        }
        // 如果结束时间不为空 添加到sql 中
        if (EndDate != null) {
            whereclause += " and " + dateField + " <= ? ";
            params.add(EndDate);
        }
        // 循环处理asos 条件
        for (int i = 0; i < aso.length; i++) {
            whereclause += constructWhereClauseNoWhere(aso[i], query_type);
            params.addAll((List) constructParams(aso[i])[query_type]);
        }

        // The group-by is not applied here; only ORDERBY is appended.
        if (ORDERBY != null && !ORDERBY.equals("")) {
            _sql = QUERYSQL + whereclause + "  order by " + ORDERBY;

        } else {
            _sql = QUERYSQL + whereclause;

        }

        // Count SQL reuses the same where text, so it binds the same values in the same order.
        _csql = QUERYCOUNTSQL + whereclause;

        // 获得 PreparedStatement
        PreparedStatement pst = createPagePst(_sql, params, pv, con);
        return pst;
    }

    private PreparedStatement constructEPreStat(BizObject[] aso,
            String dateField, String startDate, String endDate,
            Connection con, PageVariable pv) throws SQLException {
        return constructPreStat(aso, dateField, startDate, endDate, con,
                QUERY_TYPE_E, pv);
    }

    /**
     * Construct the preparestatement according to the certain fields
     */
    private PreparedStatement constructMPreStat(BizObject[] aso,
            String dateField, String startDate, String endDate,
            Connection con, PageVariable pv) throws SQLException {
        return constructPreStat(aso, dateField, startDate, endDate, con,
                QUERY_TYPE_M, pv);
    }

    /**
     * 获得order by
     */
    public String getOrderBy() {
        return ORDERBY;
    }

    /**
     * 设置order by
     */
    public void setOrderBy(String orderby) {
        // Also recorded as given so that initial() keeps it when rebuilding a two-table query; an
        // empty string leaves the rebuilt query with only the tables' own default orders.
        ORDERBY = orderby;
        ORDERBY_set = true;
        ORDERBY_given = orderby;
    }

    /**
     * 设置join term
     */
    public void setJoinTerm(String jointerm) {
        // Null or empty input is ignored, so JOINTERM cannot be cleared through this method.
        if (jointerm != null && !jointerm.equals("")) {
            JOINTERM = jointerm;
        }
    }

    /**
     * 获得group by
     */
    public String getGroupBy() {
        return GROUPBY;
    }

    /**
     * 设置group by
     */
    public void setGroupBy(String groupby) {
        // Used by constructPreStat(String) and the object-based builders; the date-range builders
        // do not add a group-by.
        GROUPBY = groupby;
    }

    /**
     * 获得hardcoreFilter
     */
    public String getHardcoreFilter() {
        return hardcoreFilter;
    }

    /**
     * 大小写不敏感
     */
    public void ignoreCase() throws SQLException {
        // Each statement runs on its own pooled connection taken and released inside
        // executeUpdateSQL; parseUpdateTableName finds no table in these, so no cache is cleared.
        executeUpdateSQL("alter session set NLS_SORT=BINARY_CI");
        executeUpdateSQL("alter session set NLS_COMP=LINGUISTIC");
    }

    /**
     * 大小写敏感
     */
    public void recoverCase() throws SQLException {
        // Only NLS_SORT is reset here; the NLS_COMP setting from ignoreCase is left alone.
        executeUpdateSQL("alter session set NLS_SORT=BINARY");
    }

    /**
     * Closes quietly: a failure to close is logged and not rethrown.
     */
    static void attemptClose(ResultSet o) {
        try {
            if (o != null) {
                o.close();
                o = null;
            }
        } catch (SQLException e) {
            errorlogger.error(e);
        }
    }

    /**
     * A null statement is ignored; close errors are dropped.
     */
    static void attemptClose(Statement o) {
        try {
            if (o != null) {
                o.close();
                o = null;
            }
        } catch (SQLException e) {
        }
    }

    static void attemptClose(Connection o) {
        try {
            if (o != null) {
                o.close();
                o = null;
            }
        } catch (SQLException e) {
            errorlogger.error(e);
        }
    }

    /**
     * Sets the main schema and prints what parseTableName and parseUpdateTableName return for a
     * few sample statements, including subqueries in the select list and schema-qualified names.
     */
    public static void main(String[] args) throws SQLException {
        SingletonStructure.setMAIN_SCHEMA("DEPOT");
        System.out.println("aaaaaaaaaaaaaaaaaaaaaaaa");
        String sql="select  maintain.*,product.* from maintain ,product where maintain.productid = product.id(+) and ( (1=1) )  and (finish='0' and origintype='0')  order by maintain.modifydate desc";
        System.out.println("sql---"+parseTableName(sql)+"---");
        String sql3="select * from basic.employee";
        System.out.println("sql3---"+parseTableName(sql3)+"---");
        String sql4="select *,(select b from c)    from     basic.employee";
        System.out.println("sql4---"+parseTableName(sql4)+"---");
        String sql5="select      maintain.*,(select *,(select b from c) from basic.employee)product.* from basic.maintain where maintain.productid = product.id(+) and ( (1=1) )  and (finish='0' and origintype='0')  order by maintain.modifydate desc";
        System.out.println(sql5);
        System.out.println("sql5---"+parseTableName(sql5)+"---");
        sql3 = "delete      depot.bbb set b=3 where c=5";
        System.out.println("---" + parseUpdateTableName(sql3) + "---");
        String sql6 =
                "select * from depot.bomreplace r where r.replace !='0' and r.bomdetailid=''";
        System.out.println("sql6---" + parseTableName(sql6) + "---");
    }

    /**
     * Also used as indexes into the two-element array from constructParams: 0 picks the
     * exact-match values, 1 the fuzzy ones.
     */
    public static final int QUERY_TYPE_M = 1;
    public static final int QUERY_TYPE_E = 0;

    /**
     * Set by setOrderBy so that initial() keeps the caller's order-by instead of starting empty.
     */
    boolean ORDERBY_set = false;
    String ORDERBY_given;
    /**
     * Joins each condition after the first in the where builders; the first always uses and.
     */
    protected String JOINTERM = " and ";
    /**
     * Field initializers run before any constructor body, so this starts as ASO and hardInitial
     * changes it to SQL.
     */
    public String initialType = INITIALTYPE_ASO;
}
