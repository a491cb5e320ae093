/*
 * Turns EnumCode arrays into BizObject lists whose id is the code and whose name is the message,
 * keeping the array's order.
 */
package tool.base.impl;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import tool.base.EnumCode;
import tool.base.EnumService;
import tool.dao.BizObject;

public class EnumServiceImpl implements EnumService {

	@Override
	public List<BizObject> getEnumList(EnumCode[] codes) {
		// A blank prefix turns off prefix filtering in the two-argument overload.
		return getEnumList(codes, "");
	}

	@Override
	public List<BizObject> getEnumList(EnumCode[] codes, String prefix) {
		List<BizObject> objList = new ArrayList<BizObject>();
		
		for(EnumCode status: codes){
			// Entries with a blank code are always dropped. With prefix "A", the code "A1" is kept
			// and "B1" is not.
			if(StringUtils.isNotBlank(status.getCode()) && 
					(StringUtils.isBlank(prefix) || status.getCode().startsWith(prefix))){
				BizObject biz = new BizObject();
				biz.set("id", status.getCode());
				biz.set("name", status.getMsg());
				objList.add(biz);
			}
		}
		
		return objList;
	}

}
