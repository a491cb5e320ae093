package tool.base;

import java.util.List;

import tool.dao.BizObject;

/**
 * Converts EnumCode arrays into BizObject lists with id and name fields, keeping input order.
 */
public interface EnumService {
	
	/** 获取enum列表
	 * @param codes
	 * @return: {List<BizObject>} 
	 */
	public List<BizObject> getEnumList(EnumCode[] codes);
	
	/** 获取匹配code前缀的enum列表
	 * @param codes
	 * @param prefix
	 * @return: {List<BizObject>} 
	 */
	public List<BizObject> getEnumList(EnumCode[] codes, String prefix);

}
