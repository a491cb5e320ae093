/*
 * Hook run before an annotated action method; it may throw SQLException.
 */
package sand.actionhandler.system;

import java.sql.SQLException;

/**
 * 方法过滤器,由@PreFilter或@BillCandoCheck在方法执行前调用
 */
public interface MethodFilter {
	public void doFilter() throws SQLException;
}
