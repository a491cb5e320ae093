/*
 * Exposes three Ajax utility calls. Two run Global's bill-number routines and return "success".
 * The third returns the cached pick list for the "type" parameter as JSON with respCode 0000 under
 * "listdata".
 */
package sand.actionhandler.basic;

import java.sql.SQLException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sand.actionhandler.system.ActionHandler;
import sand.annotation.Ajax;
import sand.basic.Global;
import sand.depot.tool.system.SystemKit;

import tool.dao.BizObject;

public class UtilsAH extends ActionHandler {

    static final Logger logger = LoggerFactory.getLogger(UtilsAH.class);

    public UtilsAH(HttpServletRequest req, HttpServletResponse res) {
        super(req, res);
    }

    @Ajax
    public String fillBillNo() {
        // Global.fillBillNo runs before Global.writeBillNo.
        Global.fillBillNo();
        Global.writeBillNo();
        return "success";
    }

    @Ajax
    public String writeBillNo(){
        Global.writeBillNo();
        return "success";
    }

    @Ajax
    public String picklist() throws SQLException {
        logger.info("in picklist ");
        String type = getParameter("type");

        logger.info("" + ActionHandler.currentActionHandler().getCurUser());
        // The list comes from the SystemKit cache keyed by the type parameter.
        List v = SystemKit.getCachePickList(type);
        logger.info("v size is " + v.size() + "   " + type);
        BizObject data = new BizObject();
        data.set("respMsg", "成功");
        data.set("respCode", "0000");
        data.set("listdata", v);
        return data.toString();
    }
}
