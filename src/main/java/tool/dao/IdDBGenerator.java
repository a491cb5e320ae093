/*
 * Turns a sequence name into an id by passing "seq." plus the name to BillNoGenerator and parsing
 * the returned text as a long; text that is not a decimal within long range throws
 * NumberFormatException.
 */
package tool.dao;

import java.sql.SQLException;

import sand.depot.tool.system.BillNoGenerator;

/**
 * 序列号生成器,按序列名递增
 */
public class IdDBGenerator {
	private static IdDBGenerator instance = new IdDBGenerator();

	public static IdDBGenerator getInstance() {
		return instance;
	}

	public long getSequenceId(String seqName) throws SQLException {
		return Long.parseLong(BillNoGenerator.getRedisFlowNo("seq." + seqName, null, 18));
	}
}
