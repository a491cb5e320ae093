/*
 * Keeps a query statement and its count statement together so that one call can close both.
 */
package tool.dao;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * 查询语句与计数语句
 */
public class QueryParams {
	static Logger logger = Logger.getLogger(QueryParams.class);

	private PreparedStatement preStat;

	private PreparedStatement countPreStat;

	public PreparedStatement getPreStat() {
		return preStat;
	}

	public void setPreStat(PreparedStatement preStat) {
		this.preStat = preStat;
	}

	public void setCountPreStat(PreparedStatement countPreStat) {
		this.countPreStat = countPreStat;
	}

	public void closeAll() {
		// Each statement is closed in its own try block, so a failure on the first is logged and
		// the second is still closed; null slots are skipped.
		for (PreparedStatement p : new PreparedStatement[] { preStat, countPreStat }) {
			try {
				if (p != null)
					p.close();
			} catch (SQLException e) {
				logger.error("", e);
			}
		}
	}
}
