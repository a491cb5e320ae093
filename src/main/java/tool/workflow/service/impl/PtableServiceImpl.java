/*
 * Keeps a two-level list of tables per bill type. A parent row, with a blank parent_id, names a
 * bill's table in tname, and child rows point at it through parent_id. queryTableNames returns
 * each parent for the type followed directly by its children.
 */
package tool.workflow.service.impl;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import sand.actionhandler.system.ActionHandler;

import tool.dao.BizObject;
import tool.dao.QueryFactory;
import tool.workflow.service.PtableService;

public class PtableServiceImpl implements PtableService {

	@Override
	public List<BizObject> queryTableNames( String billType ) throws SQLException {
		List<BizObject> list = new ArrayList<BizObject>();
		BizObject ptable = new BizObject( TABLE_NAME );
		ptable.set( "tname", billType );
		// Only top-level rows count as parents; each parent's children are appended right after
		// it.
		ptable.set( "parent_id", new String[] { "is null", "" } );
		for( BizObject parent : (List<BizObject>) new QueryFactory( ptable ).query( ptable ) ) {
			list.add( parent );
			list.addAll( queryAllRePtableStables( parent.getId() ) );
		}
		return list;
	}

	@Override
	public List<BizObject> queryAllPtables() throws SQLException {
		BizObject ptable = new BizObject( TABLE_NAME );
		ptable.set( "parent_id", new String[] { "is null", "" } );
		return new QueryFactory( ptable ).query( ptable );
	}

	@Override
	public List<BizObject> queryAllRePtableStables( String parentId ) throws SQLException {
		BizObject stable = new BizObject( TABLE_NAME );
		stable.set( "parent_id", parentId );
		return new QueryFactory( stable ).query( stable );
	}

	@Override
	public String addOrUpdatePtable( BizObject ptable ) throws SQLException {
		// A blank tname saves nothing and returns an empty id.
		if( StringUtils.isBlank( ptable.getString("tname") ) ) {
			return "";
		}
		ActionHandler.currentSession().addOrUpdate( ptable );
		return ptable.getId();
	}

	@Override
	public BizObject addRePtableStable( BizObject stable ) throws SQLException {
		// A child needs both a tname and a parent; otherwise nothing is saved and null is
		// returned.
		if( StringUtils.isBlank( stable.getString("tname") ) || StringUtils.isBlank( stable.getString("parent_id") ) ) {
			return null;
		}
		ActionHandler.currentSession().addOrUpdate( stable );
		return stable;
	}

	@Override
	public void deleteRe( String parentId ) throws SQLException {
		// Deletes only the children and leaves the parent row in place.
		for( BizObject stable : queryAllRePtableStables( parentId ) ) {
			ActionHandler.currentSession().delete( stable );
		}
	}

}
