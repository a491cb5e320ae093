/*
 * Holds shared constants: schema-qualified table names and the string codes stored for flags, case
 * visibility and test detail progress.
 */
package sand.depot.business.test;

public final class SystemParam {
	//表名
	public static final String TABLE_ALL_NAME_TESTCASE = "test.testcase_qa";
	public static final String TABLE_ALL_NAME_TESTTASK = "test.testtask_qa";
	public static final String TABLE_ALL_NAME_TESTDETAIL = "test.testtask_detail_qa";
	/**
	 * Bug.addBug draws its bug_no sequence from this table.
	 */
	public static final String TABLE_ALL_NAME_BUG = "test.bug_qa";
	
	//真假标志
	public static final String STATE_TRUE = "1";
	public static final String STATE_FLASE = "0";

	//用例类型
	public static final String CASE_PUBLIC_TYPE_PUBLIC = "0";
	public static final String CASE_PUBLIC_TYPE_PRIVATE = "1";
	
	//测试任务明细状态
	public static final String TEST_DETAIL_STATUS_WAIT = "0";//等待
	public static final String TEST_DETAIL_STATUS_ING = "1";//进行
	public static final String TEST_DETAIL_STATUS_END = "2";//结束

}
