package pax.util;

import org.apache.commons.lang3.StringUtils;

import tool.dao.BizObject;

/**
 * 字符转义为HTML实体的工具类
 */
public class EscapeUtils {

    /**
     * 将各值中的引号和换行转义为HTML实体
     */
    public static BizObject escape(BizObject biz) {
        for (String key : biz.getKeys()) {
            // Blank keys are skipped and their values stay as they are.
            if (!StringUtils.isBlank(key)) {
                System.out.println("key= "+ key + " and value= " + biz.get(key));
                biz.set(key, biz.getString(key).replace("'", "&#39;"));
                biz.set(key, biz.getString(key).replace("\"", "&quot;"));
                // The two-character sequences are replaced before the lone \n and \r. This way
                // each pair becomes one &#10; instead of two.
                biz.set(key, biz.getString(key).replace("\n\r", "&#10;"));
                biz.set(key, biz.getString(key).replace("\r\n", "&#10;"));
                biz.set(key, biz.getString(key).replace("\n", "&#10;"));
                biz.set(key, biz.getString(key).replace("\r", "&#10;"));
            }
        }
        return biz;
    }
}
