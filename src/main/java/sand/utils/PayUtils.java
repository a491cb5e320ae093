/*
 * Picks one of ten numbered table names from the remainder of the index by ten; for example,
 * "aaaab" with 4654 gives "aaaab_4".
 */
package sand.utils;

public class PayUtils {
	
	/*
	 * 获取获取依据交易号规则获取表名
	 */
	public static String getTableName(String o_tablename,long indexno){
		return o_tablename + "_" + (indexno%10);
	}
	
	public static void main(String[] args) {
		
		System.out.println(getTableName("aaaab", 4654));

	}

}
