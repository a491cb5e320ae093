/*
 * Loads a module record with its function records, and saves or deletes them together through the
 * JDO given at construction. refreshById fills both the module and the function list. save and
 * haveFunction read that list, so refreshById or setFunctions must run before save. save writes
 * the module, makes sure a function whose id equals the module id is in the list, and then writes
 * each listed function under the module's id.
 */
package sand.depot.business.system;

import java.sql.SQLException;
import java.util.List;

import org.apache.log4j.Logger;

import tool.dao.AbstractSysObj;
import tool.dao.BizObject;
import tool.dao.JDO;
import tool.dao.QueryFactory;

public class Module {
    private Logger logger = Logger.getLogger(Module.class);
    private BizObject _module;
    private List _functions;
    private JDO _jdo;
    /**
     * Acting user passed to every addOrUpdate call.
     */
    private BizObject _user;
    public List getFunctions() {
        return _functions;
    }

    public void refreshById(String id) throws SQLException {
        QueryFactory qf = new QueryFactory("module");
        _module = qf.getByID(id);
        logger.info("id " + id);
        logger.info("module get sql is " + qf.getSql());
        logger.info("local module is "  + _module);
        qf = new QueryFactory("function");
        BizObject function = new BizObject("function");
        // The function table may lack an odb column, in which case rows are ordered by modifydate.
        // The new BizObject here serves only to probe which columns exist.
        if (function.haveColumn("odb")) {
            qf.setOrderBy("odb");
        } else {
            qf.setOrderBy("modifydate");
        }
        // Where a status column exists, only rows with a null status are kept.
        if(function.haveColumn("status"))
            qf.setHardcoreFilter(" status is null ");
        List funcs = qf.query("moduleid", id);
        _functions = funcs;
    }

    public Module(BizObject user, JDO jdo) {
        _user = user;
        _jdo = jdo;
    }

    public void delete() throws SQLException {
        _jdo.delete(_module);
        // Switches the JDO to the function type, so the delete by moduleid that follows removes
        // this module's function rows.
        _jdo.resetObjType("function");
        _jdo.delete("moduleid", _module.getID());
    }

    public BizObject getModule() {
        return _module;
    }

    public void setModule(BizObject module) {
        _module = module;
    }

    public void setFunctions(List functions) {
        _functions = functions;
    }

    public void save() throws SQLException {
        _jdo.addOrUpdate(_module, _user);
        // Example: a module with id M1 and functions F1 and F2 gets a third entry with functionid
        // M1. It is appended to the list itself, so the list must accept add.
        if (!haveFunction(_module.getId())) {
            BizObject fun = new BizObject("function");
            fun.set("functionid", _module.getId());
            fun.set("functionname", "缺省");
            fun.set("moduleid", _module.getId());
            fun.set("remark", "缺省");
            _functions.add(fun);
        }
        for (int i = 0; i < _functions.size(); i++) {
            addFunction( (BizObject) _functions.get(i));
        }
    }

    public void addFunction(BizObject function) throws SQLException {
        // Entries with an empty id are not written, and their moduleid stays as it was.
        if (function.getID().equals("")) {
            return;
        }
        function.set("moduleid", getModule().getId());
        _jdo.addOrUpdate(function, _user);
    }

    public void removeFunction(BizObject function) throws SQLException {
        _jdo.delete(function);
    }

    public boolean haveFunction(String funid) {
        for (int i = 0; i < _functions.size(); i++) {
            AbstractSysObj f = (BizObject) _functions.get(i);
            if (f.getId().equals(funid)) {
                return true;
            }
        }
        return false;
    }
}
