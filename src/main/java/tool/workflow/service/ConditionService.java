package tool.workflow.service;

import java.sql.SQLException;
import java.util.List;

import tool.dao.BizObject;

/**
 * Conditions of a flow link (condition_fl) with their details (condition_detail_fl): a rule
 * (FlowContext.CONDITION_*) over a field of a table of the bill, compared by an operator
 * (FlowContext.CONDITION_DETAIL_*) with the values of the details. A link is usable for a bill
 * only when all its conditions hold. Edits of an enabled flow are staged with prepare.
 */
public interface ConditionService {

	public static final String TABLE_NAME = "condition_fl";

	/**
	 * Detail rows hold the values compared by a condition row of TABLE_NAME.
	 */
	public static final String DETAIL_TABLE_NAME = "condition_detail_fl";

	/**
	 * The conditions of the link, each with its details under "details" and display texts.
	 */
	public List<BizObject> queryConditionWithDetailByLinkId( String linkId ) throws SQLException;

	/**
	 * Saves the condition and one detail per value (between: from and to), staged when the flow
	 * is enabled. False when the values do not fit the rule.
	 */
	public boolean add_condition( String type, BizObject condition, String dconditions, String[] values, String optiontype, String flowId ) throws SQLException;

	/**
	 * flowId is taken alongside the detail id, as in add_condition.
	 */
	public void deleteConditionDetail( String detailId, String flowId ) throws SQLException;

	/**
	 * linkId picks the conditions, and billId the bill they are tested against.
	 */
	public boolean validateConditionsByFlowLinkId( String linkId, String billId ) throws SQLException;

	public void disposePrepare( String linkId ) throws SQLException;

	/** Option fragment of the rules a data type allows. */
	public String getMainConditions( String dataType ) throws SQLException;

	/** Option fragment of the logics of a rule (sum and count only). */
	public String getMinorConditions( String main );

	/** Option fragment of the operators of a data type and rule. */
	public String getDetailCondition( String dataType, String main );

	/** Option fragment of the items of a pick list, to choose condition values from. */
	public String getView( String optionType ) throws SQLException;

}
