/*
 * Stores and evaluates the conditions that gate a flow link, and builds the HTML option lists used
 * to edit them. A condition row holds the field, data type and main rule, and each of its detail
 * rows holds one operator and one value. billRows fetches the bill's rows, and holds, matches and
 * compare test them against the details. On an enabled flow, edits are only marked in the prepare
 * column until disposePrepare applies them. Each read therefore picks which prepare marks count:
 * the editor sees live rows and staged additions, while validation sees live rows and staged
 * deletions.
 */
package tool.workflow.service.impl;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

import sand.actionhandler.system.ActionHandler;
import sand.depot.tool.system.SystemKit;

import tool.dao.BizObject;
import tool.dao.QueryFactory;
import tool.dao.SingletonStructure;
import tool.dao.util.ObjectProperty;
import tool.workflow.FlowContext;
import tool.workflow.service.ConditionService;
import tool.workflow.service.FlowService;

/**
 * Rules: sum and count aggregate the field over the bill's rows and compare the result with the
 * values, all of them (s_condition and) or any (or); and / or compare each row's field with all /
 * any of the values; in / not in match it with any / none of them; between keeps it inside the two
 * values. The rows are the bill's row of its main table, or the rows of a sub table whose foreign
 * key points at it; each row must fit. Staged: prepare 1 added, 2 deleted until the flow is finished.
 */
public class ConditionServiceImpl implements ConditionService {

	static Logger logger = Logger.getLogger( ConditionServiceImpl.class );

	/**
	 * Main rule codes and labels. Elsewhere these codes are compared with String.valueOf of the
	 * FlowContext CONDITION_* numbers, so the two must agree. label returns "" for an unlisted
	 * code, and add_condition treats that as invalid.
	 */
	private static final String[][] MAINS = { { "0", "求和" }, { "1", "计数" }, { "2", "并且" }, { "3", "或者" },
			{ "4", "包含于" }, { "5", "不包含于" }, { "6", "介于" } };

	/**
	 * Operator symbols and labels. compare tests the stored operator against the FlowContext
	 * CONDITION_DETAIL_* constants rather than this table, so a symbol offered here works only if
	 * it equals one of those constants.
	 */
	private static final String[][] DETAILS = { { ">", "大于" }, { "<", "小于" }, { ">=", "大于等于" }, { "<=", "小于等于" },
			{ "=", "等于" }, { "%", "包含" } };

	@Resource( name = "flowService" )
	private FlowService flowService;

	@Override
	public List<BizObject> queryConditionWithDetailByLinkId( String linkId ) throws SQLException {
		List<BizObject> list = queryConditions( linkId, new String[] { "is null", "", FlowContext.PREPARE_ADD } );
		for( BizObject condition : list ) {
			condition.set( "conditions_text", label( MAINS, condition.getString("conditions") ) );
			condition.set( "s_condition_text", label( MAINS, condition.getString("s_condition") ) );
			List<BizObject> details = queryDetails( condition.getId(), new String[] { "is null", "", FlowContext.PREPARE_ADD } );
			for( BizObject detail : details ) {
				detail.set( "d_condition_text", label( DETAILS, detail.getString("d_condition") ) );
			}
			condition.set( "details", details );
		}
		return list;
	}

	@Override
	public boolean add_condition( String type, BizObject condition, String dconditions, String[] values, String optiontype, String flowId )
			throws SQLException {
		BizObject flow = flowService.getById( flowId );
		// Values are trimmed and blanks dropped; for example " 5 ", "" and "7" give 5 and 7.
		List<String> vals = new ArrayList<String>();
		for( String v : values ) {
			if( StringUtils.isNotBlank( v ) ) {
				vals.add( v.trim() );
			}
		}
		String main = condition.getString("conditions");
		String dataType = condition.getString("data_type");
		boolean between = main.equals( String.valueOf( FlowContext.CONDITION_BETWEEN ) );
		if( flow == null || vals.isEmpty() || label( MAINS, main ).equals("") || ( between && vals.size() < 2 )
				|| ( !between && label( DETAILS, dconditions ).equals("") ) ) {
			return false;
		}
		for( String v : vals ) {
			if( !isAggregate( main ) && dataType.equals( FlowContext.CONDITION_DATA_TYPE_NUMBER ) && number( v ) == null ) {
				return false;
			}
		}
		// On an enabled flow the new rows are staged as additions and stay out of validation until
		// disposePrepare clears the mark. On a flow not enabled they count at once.
		String prepare = flow.getString("enable").equals( FlowContext.ENABLE_YES ) ? FlowContext.PREPARE_ADD : "";
		condition.set( "enable", FlowContext.ENABLE_YES );
		condition.set( "prepare", prepare );
		// The condition is saved first so its id exists for the details' condition_id.
		ActionHandler.currentSession().addOrUpdate( condition );
		// Between ignores dconditions and stores two details: >= the first value and <= the
		// second. Any further values are dropped, so values 100 and 500 give >= 100 and <= 500.
		if( between ) {
			addDetail( condition.getId(), FlowContext.CONDITION_DETAIL_GREATERTHANOREQUAL, vals.get( 0 ), prepare );
			addDetail( condition.getId(), FlowContext.CONDITION_DETAIL_LESSTHANOREQUAL, vals.get( 1 ), prepare );
		} else {
			// Every other rule stores one detail per value, all with the same operator.
			for( String v : vals ) {
				addDetail( condition.getId(), dconditions, v, prepare );
			}
		}
		return true;
	}

	private void addDetail( String conditionId, String op, String value, String prepare ) throws SQLException {
		BizObject detail = new BizObject( DETAIL_TABLE_NAME );
		detail.set( "condition_id", conditionId );
		detail.set( "d_condition", op );
		detail.set( "condition_value", value );
		detail.set( "enable", FlowContext.ENABLE_YES );
		detail.set( "prepare", prepare );
		ActionHandler.currentSession().add( detail );
	}

	@Override
	public void deleteConditionDetail( String detailId, String flowId ) throws SQLException {
		BizObject detail = QueryFactory.getInstance( DETAIL_TABLE_NAME ).getByID( detailId );
		BizObject flow = flowService.getById( flowId );
		// A missing detail or flow makes the call a no-op.
		if( detail == null || flow == null ) {
			return;
		}
		BizObject condition = detail.getBizObj( "condition_id" );
		// last stays true only when no other live or staged-added detail is left. In that case the
		// condition is removed or staged for removal along with the detail.
		boolean last = true;
		for( BizObject other : queryDetails( condition.getId(), new String[] { "is null", "", FlowContext.PREPARE_ADD } ) ) {
			if( !other.getId().equals( detailId ) ) {
				last = false;
			}
		}
		// A flow never enabled loses the rows at once; otherwise the deletion waits for finish.
		if( StringUtils.isBlank( flow.getString("enable") ) ) {
			ActionHandler.currentSession().delete( detail );
			if( last ) {
				ActionHandler.currentSession().delete( condition );
			}
		} else {
			detail.set( "prepare", FlowContext.PREPARE_DELETE );
			ActionHandler.currentSession().update( detail );
			if( last ) {
				condition.set( "prepare", FlowContext.PREPARE_DELETE );
				ActionHandler.currentSession().update( condition );
			}
		}
	}

	@Override
	public void disposePrepare( String linkId ) throws SQLException {
		// A null prepare filter visits every enabled row whatever its mark, and dispose skips rows
		// without one. Details are settled before their condition.
		for( BizObject condition : queryConditions( linkId, null ) ) {
			for( BizObject detail : queryDetails( condition.getId(), null ) ) {
				dispose( detail );
			}
			dispose( condition );
		}
	}

	/**
	 * Applies one staged mark. A staged deletion becomes enable NO, a staged addition simply loses
	 * its mark and turns live, and both are saved with prepare cleared.
	 */
	private void dispose( BizObject biz ) throws SQLException {
		if( StringUtils.isBlank( biz.getString("prepare") ) ) {
			return;
		}
		if( biz.getString("prepare").equals( FlowContext.PREPARE_DELETE ) ) {
			biz.set( "enable", FlowContext.ENABLE_NO );
		}
		biz.set( "prepare", "" );
		ActionHandler.currentSession().update( biz );
	}

	@Override
	public boolean validateConditionsByFlowLinkId( String linkId, String billId ) throws SQLException {
		// At run time the committed rows count: staged deletions still hold, staged additions not yet.
		String[] live = { "is null", "", FlowContext.PREPARE_DELETE };
		List<BizObject> conditions = queryConditions( linkId, live );
		// A link without conditions is always passable.
		if( conditions.isEmpty() ) {
			return true;
		}
		BizObject link = QueryFactory.getInstance( "flow_link_fl" ).getByID( linkId );
		// The flow's type is the bill type, which billRows also treats as the name of the bill's
		// main table.
		String billType = link.getBizObj( "flow_id" ).getString("type");
		for( BizObject condition : conditions ) {
			List<BizObject> rows = billRows( condition.getString("table_name"), billType, billId );
			if( !holds( condition, queryDetails( condition.getId(), live ), rows ) ) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Sum and count reduce all rows to one number that is checked against the details; the other
	 * rules require every row to pass. Example: amount rows 100 and 250 sum to 350. With
	 * s_condition and, details > 300 and < 400 both hold, so the result is true.
	 */
	private boolean holds( BizObject condition, List<BizObject> details, List<BizObject> rows ) {
		String main = condition.getString("conditions");
		String param = condition.getString("param");
		if( isAggregate( main ) ) {
			BigDecimal result = BigDecimal.ZERO;
			for( BizObject row : rows ) {
				BigDecimal v = number( row.getString( param ) );
				if( main.equals( String.valueOf( FlowContext.CONDITION_COUNT ) ) ) {
					// Count adds one for each row whose field is non-blank. Sum adds only values
					// that parse as numbers and skips the rest.
					result = result.add( StringUtils.isBlank( row.getString( param ) ) ? BigDecimal.ZERO : BigDecimal.ONE );
				} else if( v != null ) {
					result = result.add( v );
				}
			}
			boolean any = condition.getString("s_condition").equals( String.valueOf( FlowContext.CONDITION_OR ) );
			return matches( result.toPlainString(), details, FlowContext.CONDITION_DATA_TYPE_NUMBER, any );
		}
		// With no rows a non-aggregate rule fails, whereas an aggregate compares zero.
		if( rows.isEmpty() ) {
			return false;
		}
		String dataType = condition.getString("data_type");
		for( BizObject row : rows ) {
			String v = row.getString( param );
			boolean ok;
			// Or and in pass a row that matches any detail, and not in passes a row that matches
			// none. And, between and any other code need every detail to hold.
			switch( Integer.parseInt( main ) ) {
			case FlowContext.CONDITION_OR:
			case FlowContext.CONDITION_IN:
				ok = matches( v, details, dataType, true );
				break;
			case FlowContext.CONDITION_NOTIN:
				ok = !matches( v, details, dataType, true );
				break;
			default:
				ok = matches( v, details, dataType, false );
			}
			if( !ok ) {
				return false;
			}
		}
		return true;
	}

	/** Whether the value fits any (any) or all of the details. */
	private boolean matches( String v, List<BizObject> details, String dataType, boolean any ) {
		// No details never match, so under not in every row passes.
		if( details.isEmpty() ) {
			return false;
		}
		for( BizObject detail : details ) {
			boolean ok = compare( v, detail.getString("d_condition"), detail.getString("condition_value"), dataType );
			// Stops at the first detail whose result equals the mode: a hit when any is true, a
			// miss when any is false.
			if( ok == any ) {
				return any;
			}
		}
		return !any;
	}

	private boolean compare( String v, String op, String value, String dataType ) {
		// A blank field matches no operator, so it fails and, or and in but passes not in.
		if( StringUtils.isBlank( v ) ) {
			return false;
		}
		if( op.equals( FlowContext.CONDITION_DETAIL_LIKE ) ) {
			// Contains is a plain substring test whatever the data type.
			return v.contains( value );
		}
		int c;
		if( dataType.equals( FlowContext.CONDITION_DATA_TYPE_NUMBER ) ) {
			// Numbers compare by value, so 10 > 9.5 and "1.0" equals "1". If either side fails to
			// parse, the comparison is false.
			if( number( v ) == null || number( value ) == null ) {
				return false;
			}
			c = number( v ).compareTo( number( value ) );
		} else if( dataType.equals( FlowContext.CONDITION_DATA_TYPE_DATE ) ) {
			// Only the first ten characters of each side are compared, as text.
			c = StringUtils.left( v, 10 ).compareTo( StringUtils.left( value, 10 ) );
		} else {
			// Other types compare as text, so "10" sorts below "9".
			c = v.compareTo( value );
		}
		if( op.equals( FlowContext.CONDITION_DETAIL_GREATERTHAN ) ) return c > 0;
		if( op.equals( FlowContext.CONDITION_DETAIL_LESSTHAN ) ) return c < 0;
		if( op.equals( FlowContext.CONDITION_DETAIL_GREATERTHANOREQUAL ) ) return c >= 0;
		if( op.equals( FlowContext.CONDITION_DETAIL_LESSTHANOREQUAL ) ) return c <= 0;
		// Any operator not matched above, "=" included, means equal.
		return c == 0;
	}

	/**
	 * The bill's row when the table is the bill type's own table, else the rows of the table whose
	 * foreign key points at that table.
	 */
	private List<BizObject> billRows( String table, String billType, String billId ) throws SQLException {
		List<BizObject> rows = new ArrayList<BizObject>();
		// The table name is matched to the bill type without regard to case.
		if( table.equalsIgnoreCase( billType ) ) {
			BizObject bill = QueryFactory.getInstance( table ).getByID( billId );
			if( bill != null ) {
				rows.add( bill );
			}
			return rows;
		}
		Map<String, ObjectProperty> cols = SingletonStructure.getInstance().getDBInfo( table );
		// A table with no known structure yields no rows.
		if( cols == null ) {
			return rows;
		}
		for( Map.Entry<String, ObjectProperty> e : cols.entrySet() ) {
			// Each foreign key column that points at the bill type's table adds the rows that hold
			// the bill id in that column. Every such column runs its own query and appends its
			// rows to the list.
			if( e.getValue().isFk() && billType.equalsIgnoreCase( e.getValue().getFkTable() ) ) {
				BizObject probe = new BizObject( table );
				probe.set( e.getKey(), billId );
				rows.addAll( new QueryFactory( probe ).query( probe ) );
			}
		}
		return rows;
	}

	private List<BizObject> queryConditions( String linkId, String[] prepare ) throws SQLException {
		BizObject condition = new BizObject( TABLE_NAME );
		condition.set( "flow_link_id", linkId );
		condition.set( "enable", FlowContext.ENABLE_YES );
		// A null prepare leaves that column unfiltered; an array lists the accepted values. Only
		// enabled rows are returned.
		if( prepare != null ) {
			condition.set( "prepare", prepare );
		}
		return new QueryFactory( condition ).query( condition );
	}

	private List<BizObject> queryDetails( String conditionId, String[] prepare ) throws SQLException {
		BizObject detail = new BizObject( DETAIL_TABLE_NAME );
		detail.set( "condition_id", conditionId );
		detail.set( "enable", FlowContext.ENABLE_YES );
		if( prepare != null ) {
			detail.set( "prepare", prepare );
		}
		return new QueryFactory( detail ).query( detail );
	}

	@Override
	public String getMainConditions( String dataType ) throws SQLException {
		String codes;
		// The code string is split into single characters, one option per code. Numbers get every
		// rule; dates get count, and, or and between; text gets count through not in.
		if( FlowContext.CONDITION_DATA_TYPE_NUMBER.equals( dataType ) ) {
			codes = "0123456";
		} else if( FlowContext.CONDITION_DATA_TYPE_DATE.equals( dataType ) ) {
			codes = "1236";
		} else if( FlowContext.CONDITION_DATA_TYPE_CHAR.equals( dataType ) ) {
			codes = "12345";
		} else {
			// An unknown data type gives no options.
			return "";
		}
		return options( MAINS, codes.split( "" ) );
	}

	@Override
	public String getMinorConditions( String main ) {
		// Only sum and count need the and/or choice for combining their details.
		if( isAggregate( main ) ) {
			return options( MAINS, new String[] { "2", "3" } );
		}
		return "";
	}

	@Override
	public String getDetailCondition( String dataType, String main ) {
		String in = String.valueOf( FlowContext.CONDITION_IN ), notIn = String.valueOf( FlowContext.CONDITION_NOTIN );
		// Between takes no operator, because add_condition writes its two details itself.
		if( StringUtils.isBlank( main ) || main.equals( String.valueOf( FlowContext.CONDITION_BETWEEN ) ) ) {
			return "";
		}
		// Text on a non-aggregate rule offers equal and contains. Aggregates compare a number, so
		// they get the comparison operators even on a text field.
		boolean text = FlowContext.CONDITION_DATA_TYPE_CHAR.equals( dataType ) && !isAggregate( main );
		if( main.equals( in ) || main.equals( notIn ) ) {
			return options( DETAILS, text ? new String[] { "=", "%" } : new String[] { "=" } );
		}
		return options( DETAILS, text ? new String[] { "=", "%" } : new String[] { ">", "<", ">=", "<=", "=" } );
	}

	@Override
	public String getView( String optionType ) throws SQLException {
		if( StringUtils.isBlank( optionType ) ) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		// Each pick-list item becomes an option with its id as the value and its name as the text,
		// both HTML-escaped.
		for( Object o : SystemKit.getCachePickList( optionType ) ) {
			BizObject item = (BizObject) o;
			sb.append( "<option value=\"" ).append( StringEscapeUtils.escapeHtml4( item.getString("id") ) ).append( "\">" )
					.append( StringEscapeUtils.escapeHtml4( item.getString("name") ) ).append( "</option>" );
		}
		return sb.toString();
	}

	private static boolean isAggregate( String main ) {
		return String.valueOf( FlowContext.CONDITION_SUM ).equals( main ) || String.valueOf( FlowContext.CONDITION_COUNT ).equals( main );
	}

	/**
	 * Trims and parses the value. Any failure, including a null input, gives null, which callers
	 * read as not a number.
	 */
	private static BigDecimal number( String v ) {
		try {
			return new BigDecimal( v.trim() );
		} catch( Exception e ) {
			return null;
		}
	}

	/**
	 * The code is escaped; the label comes from the fixed tables and is written unescaped.
	 */
	private static String options( String[][] all, String[] codes ) {
		StringBuilder sb = new StringBuilder();
		for( String code : codes ) {
			sb.append( "<option value=\"" ).append( StringEscapeUtils.escapeHtml4( code ) ).append( "\">" )
					.append( label( all, code ) ).append( "</option>" );
		}
		return sb.toString();
	}

	private static String label( String[][] all, String code ) {
		for( String[] a : all ) {
			if( a[0].equals( code ) ) {
				return a[1];
			}
		}
		return "";
	}

}
