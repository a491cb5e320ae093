/*
 * Collects string and int constants for workflow records: enable, importance, agree and validity
 * flags, flow and node symbols, job types and sort orders, notify types, impower status, and
 * condition data types and operators. Most flags use "1" and "0", with "" for unset, so values
 * repeat across groups and can only be told apart by the field they are read from. The codes in
 * FlowContextEnum pair a prefix with these same values, such as "POINT_SYMBOL_0" for
 * POINT_SYMBOL_START.
 */
package tool.workflow;

import java.util.HashMap;
import java.util.Map;

public class FlowContext {

	/**
	 * ENABLE_NULL and ENABLE_EDIT both show as an editing status in FlowContextEnum.
	 */
	public static final String ENABLE_NULL = "";
	public static final String ENABLE_YES = "1";
	public static final String ENABLE_NO = "0";

	public static final String ENABLE_EDIT = "2";

	public static final String IMPORTANCE_YES = "1";
	public static final String IMPORTANCE_NO = "0";
	public static final String IMPORTANCE_NULL = "";

	/**
	 * Created empty, and no code in this class fills it; final fixes only the reference, not the
	 * contents.
	 */
	public static final Map<String, String> IMPORTANCE_MAP = new HashMap<String, String>();

	public static final String AGREE_STATUS_YES = "1";
	public static final String AGREE_STATUS_NO = "0";
	public static final String AGREE_STATUS_NULL = "";

	public static final String IS_VALID_YES = "1";
	public static final String IS_VALID_NO = "0";
	public static final String IS_VALID_NULL = "";

	public static final String PREPARE_ADD = "1";
	public static final String PREPARE_DELETE = "2";

	public static final String FLOW_SYMBOL_ACTION = "1";
	public static final String FLOW_SYMBOL_GENGRAL = "0";

	/**
	 * Like IMPORTANCE_MAP, it starts empty and this class never adds entries.
	 */
	public static final Map<String, String> SYMBOL_MAP = new HashMap<String, String>();

	public static final String FLOWCASE_STATUS_END = "1";
	public static final String FLOWCASE_STATUS_CANCEL = "0";

	public static final String POINT_SYMBOL_START = "0";
	public static final String POINT_SYMBOL_END = "1";
	public static final String POINT_SYMBOL_STARTANDEND = "2";
	/**
	 * The middle-node symbol is the empty string, so an unset symbol and a middle node share one
	 * value.
	 */
	public static final String POINT_SYMBOL_MIDDLE = "";

	public static final String POINT_AUDIT_RULE_ISSUEIDEA = "0";
	public static final String POINT_AUDIT_RULE_AGREE = "1";
	public static final String POINT_AUDIT_RULE_NULL = "";

	public static final String POINT_JOINTLY_YES = "1";
	public static final String POINT_JOINTLY_NO = "0";
	public static final String POINT_JOINTLY_NULL = "";

	public static final String POINT_MANAGER_YES = "1";
	public static final String POINT_MANAGER_NO = "0";
	public static final String POINT_MANAGER_NULL = "";

	public static final String POINTCASE_STATUS_PROCESSING = "1";
	public static final String POINTCASE_STATUS_END = "0";

	public static final String JOB_STATUS_PROCESS = "1";
	public static final String JOB_STATUS_NO_PROCESS = "0";

	/**
	 * Job types 0 to 5 match the JOBTYPE_ codes in FlowContextEnum, where types 1 and 2 both show
	 * as a send-back.
	 */
	public static final String JOB_TYPE_GENERALLY = "0";
	public static final String JOB_TYPE_BACK = "1";
	public static final String JOB_TYPE_AUDIT_BACK = "2";
	public static final String JOB_TYPE_NOTIFY = "3";
	public static final String JOB_TYPE_SYSTEM_NOTIFY = "4";
	public static final String JOB_TYPE_REJECT = "5";

	public static final String JOB_SORT_NORMAL = "0";
	public static final String JOB_SORT_IMPORTANCE = "1";
	public static final String JOB_SORT_OVERTIME = "2";
	public static final String JOB_SORT_NOTICE = "3";

	public static final String FLOWNOTIFY_TYPE_START = "0";
	public static final String FLOWNOTIFY_TYPE_END = "1";

	public static final String IMPOWER_STATUS_IMPOWER = "1";
	public static final String IMPOWER_STATUS_REVOKE = "0";

	public static final String CONDITION_DATA_TYPE_CHAR = "0";
	public static final String CONDITION_DATA_TYPE_DATE = "1";
	public static final String CONDITION_DATA_TYPE_NUMBER = "2";

	/**
	 * The int codes 0 through 6 are distinct across the aggregate, logical and set or range kinds,
	 * unlike the string flags above.
	 */
	public static final int CONDITION_SUM = 0;
	public static final int CONDITION_COUNT = 1;

	public static final int CONDITION_AND = 2;
	public static final int CONDITION_OR = 3;

	public static final int CONDITION_IN = 4;
	public static final int CONDITION_NOTIN = 5;
	public static final int CONDITION_BETWEEN = 6;

	public static final String CONDITION_DETAIL_GREATERTHAN = ">";
	public static final String CONDITION_DETAIL_LESSTHAN = "<";
	public static final String CONDITION_DETAIL_GREATERTHANOREQUAL = ">=";
	public static final String CONDITION_DETAIL_LESSTHANOREQUAL = "<=";
	public static final String CONDITION_DETAIL_EQUAL = "=";
	/**
	 * LIKE is represented by the percent wildcard rather than by a keyword.
	 */
	public static final String CONDITION_DETAIL_LIKE = "%";

}
