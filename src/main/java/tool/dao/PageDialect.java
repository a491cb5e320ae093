/*
 * Turns a query into a paged query for a database type and supplies matching parameter values.
 * getLimitString adds placeholders and addPageParam must then add values in the same order for the
 * same type; processPage computes the starting row offset and page flags.
 */
package tool.dao;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

import org.apache.log4j.Logger;

public class PageDialect {
	private static Logger logger = Logger.getLogger(PageDialect.class);

	/**
	 * True for MYSQL or ORACLE in any letter case; every other name, ASE included, gives false.
	 */
	public static boolean supportsLimit(String dbtype) {
		if (!dbtype.equalsIgnoreCase("MYSQL") && !dbtype.equalsIgnoreCase("ORACLE"))
			return false;
		else
			return true;
	}
	
	public static String getLimitStringMySql(String sql)
	{
		StringBuffer pagingSelect = new StringBuffer(100);

		pagingSelect.append(sql);
		pagingSelect.append(" limit ?, ?");
		return pagingSelect.toString();
	}
	
	public boolean supportsLimit2() {
		return true;
	}
	
	/**
	 * The inner placeholder bounds ROWNUM from above, the outer one from below exclusively: values
	 * 45 and 30 return rows 31 to 45.
	 */
	public static String getLimitStringOracle(String sql)
    {
		StringBuffer pagingSelect = new StringBuffer(100);

		pagingSelect.append("select * from ( select row_.*, rownum rownum_ from ( ");

		pagingSelect.append(sql);

		pagingSelect.append(" ) row_ where rownum <= ?) where rownum_ > ?");
		return pagingSelect.toString();
	}
	
	/**
	 * Unknown types get the SQL back with no placeholders, and addPageParam adds nothing for them,
	 * so the two stay in step.
	 */
	public static String getLimitString(String sql,String DBType)
	{
		if (DBType.equalsIgnoreCase("MYSQL"))
			return getLimitStringMySql(sql);
		else
		if (DBType.equalsIgnoreCase("ORACLE"))
		{
			return getLimitStringOracle(sql);
		}
		else if (DBType.equalsIgnoreCase("ASE"))
		{
			logger.info("find ASE  ");
			return getLimitStringOracle(sql);
		}
		else
			return sql;
		
		
	}
	
	public static void addPageParam(List<Object> params, String dbType, int startindex, int pagesize)
	{
		if (dbType.equalsIgnoreCase("MYSQL"))
		{
			params.add(startindex);
			params.add(pagesize);
		}
		
		else if (dbType.equalsIgnoreCase("ORACLE"))
		{
			// End first, then start: startindex 30 and pagesize 15 give 45 and 30, whereas MySQL
			// takes offset then count.
			params.add(startindex + pagesize);
			params.add(startindex);
		}
		else if (dbType.equalsIgnoreCase("ASE"))
		{
			params.add(startindex + pagesize);
			params.add(startindex);
		}
	}

	/**
	 * With psize 15 and rowcount 31, totalpage is (31+14)/15 = 3; npage 1 returns offset 15 with a
	 * next page, while npage 3 returns -1 because 31 is under 45.
	 */
	public static int processPage(PreparedStatement countpst, PageVariable page)
			throws SQLException 
	{
		
		if (page == null) {
			page = new PageVariable();
			page.setPagesize(-1);
		}
		logger.debug( "!" );
		if (page.npage < 0)
			page.npage = 0;
		if (page.getPsize() < 0)
			page.setPsize(100000);
		if (page.npage > 0) {
				page.hasPreviousPage = true;
		} else
			page.hasPreviousPage = false;
		page.hasNextPage = true;

		// Other type values skip the count query, leaving hasNextPage true and totalpage
		// unchanged.
		if (page.type.equals("normal")) {

				page.rowcount = QueryFactory.getRowCountStatic(countpst);
				page.totalpage = (page.rowcount + page.getPsize() - 1)
						/ page.getPsize();
				if (page.npage < page.totalpage -1) {
					page.hasNextPage = true;
				} else
					page.hasNextPage = false;

				if (page.rowcount < page.npage * page.getPsize())
					return -1;
			
		}
		
		int index = 0;
		
			index = (page.npage) * page.getPsize();
		
		return index;
	}
}
