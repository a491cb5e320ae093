/*
 * Reads the paging parameters psize and npage from a request into a PageVariable wrapped in a
 * success result. It also resets the object type of every BizObject in a list, and copies a
 * finished page's size, row count, total pages and current page into a result object.
 */
package pax.util;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

import sand.actionhandler.open.OpenError;

import tool.dao.BizObject;
import tool.dao.PageVariable;

public class PageUtils {
    /**
     * Returns either an error result or a success result carrying the PageVariable under "page".
     * For example, psize missing and npage "2" give page size 15 and page 2. With psize "1x", the
     * method returns ERROR_PARAM_TYPE before npage is looked at. "-1" fails isDigits, so negative
     * values are rejected too.
     */
    public static BizObject getPage(HttpServletRequest req) {
        String psize = req.getParameter("psize");
        String npage = req.getParameter("npage");
        BizObject biz = new BizObject();
        PageVariable page = new PageVariable();
        if (StringUtils.isNotBlank(psize)) {
            // A value other than plain digits gives ERROR_PARAM_TYPE instead of an exception. A missing or
            // blank value falls back to the default.
            if (!NumberUtils.isDigits(psize)) {
                return OpenError.ERROR_PARAM_TYPE.toBiz();
            }
            page.setPsize(Integer.parseInt(psize));
        } else {
            page.setPsize(15);
        }
        if (StringUtils.isNotBlank(npage)) {
            if (!NumberUtils.isDigits(npage)) {
                return OpenError.ERROR_PARAM_TYPE.toBiz();
            }
            page.setNpage(Integer.parseInt(npage));
        } else {
            page.setNpage(0);
        }
        biz.set("page", page);
        return OpenError.SUCCESS.toBiz(biz);
    }

    /**
     * Changes each element in place and returns the same list instance. An empty list is returned
     * unchanged.
     */
    public static List<BizObject> resetBizType(String biztype,  List<BizObject> list){
        for (BizObject b : list) {
            b.resetObjType(biztype);
        }
        return list;
    }

    /**
     * Writes into b, replacing any values it already holds for these four keys.
     */
    public static void setReturnPage(PageVariable pa, BizObject b) {
        b.set("psize", pa.getPagesize());
        b.set("rowcount", pa.rowcount);
        b.set("totalpage", pa.totalpage);
        b.set("npage", pa.getNpage());
    }
}
