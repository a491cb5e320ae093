package tool.basic;

public class BasicContext {
	
	/**
	 * 工作日历常量
	 */
	public static String HOLIDAY_IS_HOLIDAY_YES = "1";
    public static String HOLIDAY_IS_HOLIDAY_NO = "0";
    
    /**
     * 物料状态
     */
    public static String STATUS_NORMAL = "0"; //正常
	public static String STATUS_DEL = "1" ; //作废
	
	/**
	 * 系统状态常量
	 */
	public static final String ENABLE_YES = "1"; // 可用
	public static final String ENABLE_NO = "0"; // 不可用

	public static final String WHETHER_NO = "0"; // 否
	public static final String WHETHER_YES = "1"; // 是
	
	public static final String IS_VALID_YES = "1"; // 是
	public static final String IS_VALID_NO = "0"; // 否
	public static final String IS_VALID_NULL = ""; // 全部
	
	/**
	 * 模版类型
	 */
	public static final String TEMPLATE_TYPE_TASK = "0"; // 任务模版
	/**
	 * Both template-type groups use "0" and "1", so a value alone does not tell which group it
	 * belongs to.
	 */
	public static final String TEMPLATE_TYPE_PROJECT = "1"; // 项目模版
	
	/**
	 * 角色类型
	 */
	public static final String ROLE_TYPE_GENERAL = "0"; // 普通角色,用于保存单据信息的角色
	public static final String ROLE_TYPE_FLOW = "1"; // 流程角色，用于流转流程的角色
	public static final String ROLE_TYPE_BUFLOW = "2"; // 商务流程角色，用于商务流程流转
	
	/**
	 * 模板类型
	 */
	public static final String MOBAN_TYPE_PRINT = "0"; // 打印模板
	public static final String MOBAN_TYPE_WORKFLOW = "1"; // 工作流模板
	
	/**
	 * 单据审核状态
	 */
	public static final String IS_AUDIT = "is_audit"; // 审核字段
	public static final String IS_AUDIT_NO = "0"; // 否,未审核
	public static final String IS_AUDIT_YES = "1"; // 是，已审核
	public static final String IS_AUDIT_MAY = "2"; // 可能被退回
	
	/**
	 * 记账单据相关状态
	 */
	public static final String ACCOUNTING_STATUS_DRAFT = "0"; // 草稿
	public static final String ACCOUNTING_STATUS_AUDITING = "1"; // 待入账
	public static final String ACCOUNTING_STATUS_AUDITED = "2"; // 已入账
	public static final String ACCOUNTING_CNACEL = "3"; // 取消
	
	//是否为自定义可以修改，如果0为不可修改，1为可以修改
	public static final String IS_RM_YES = "1"; // 是
	/**
	 * Note the lowercase prefix: references must use is_RM_NO exactly.
	 */
	public static final String is_RM_NO = "0"; // 否

	
	
}
