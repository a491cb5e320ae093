/*
 * Holds bill-type code constants and two per-instance lookup maps, one for bill types and one for
 * actions, which a caller fills through the setters before reading through the getters. Each
 * getter returns null for a blank key or an unset map, and otherwise returns the map's value,
 * which is null for an absent key.
 */
package tool.workflow;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class FlowBillContext {

	/** 单据类型：-1-未分类项目 */
	public static final String BILL_TYPE_GENERAL = "-1";
	/** 单据类型：project_pj-项目 */
	public static final String BILL_TYPE_PROJECT = "project_pj";
	/** 单据类型：testtask_qa-测试任务 */
	public static final String BILL_TYPE_TASK = "testtask_qa";
	/** 单据类型：test_qa-缺陷 */
	public static final String BILL_TYPE_TEST = "test_qa";
	/** 单据类型：version_pt-产品版本 */
	public static final String BILL_TYPE_PRODUCTVERSION = "version_pt";
	/** 单据类型：require_rq-需求 */
	public static final String BILL_TYPE_REQUIRE = "require_rq";
	/** 单据类型：requireupdatedetail_rq-需求变更记录 */
	public static final String BILL_TYPE_REQUIREUPDATE = "requireupdatedetail_rq";
	/** 单据类型：kens-费用审批 */
	public static final String BILL_TYPE_KEN = "kens";
	/** 单据类型：plan_pj-标准项目计划 */
	public static final String BILL_TYPE_PROJECT_PLAN = "plan_pj";
	
	/** 单据类型：accounting-借款还款审批详情 */
	public static final String BILL_TYPE_ACCOUNTING = "accounting";
	
	/** 单据类型：1-流程BU */
	public static final String BILL_TYPE_FLOW_BU = "1";
	/** 	APP流程 */
	public static final String BILL_TYPE_APP = "app";
	/**
	 * 单据类型映射
	 */
	public Map<String, String> bill_type_map = null;
	/**
	 * Null until setActionMap is called; it is public, so callers can also replace it directly.
	 */
	public Map<String, String> actionMap = null;

	public String getActionMap(String action) {
		if (StringUtils.isBlank(action) || actionMap == null) {
			return null;
		}
		return actionMap.get(action);
	}

	public void setActionMap(Map<String, String> actionMap) {
		this.actionMap = actionMap;
	}

	/**
	 * Uses the same null guard as getActionMap, applied to bill_type_map.
	 */
	public String getBill_type_map(String bill_type) {
		if (StringUtils.isBlank(bill_type) || bill_type_map == null) {
			return null;
		}
		return bill_type_map.get(bill_type);
	}

	public void setBill_type_map(Map<String, String> bill_type_map) {
		this.bill_type_map = bill_type_map;
	}
}
