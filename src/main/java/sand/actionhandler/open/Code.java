/*
 * Defines response codes: the code string, its message, JSON and BizObject forms, an exception
 * form, and all values.
 */
package sand.actionhandler.open;

import tool.dao.BizObject;

public interface Code {
	public String getMsg();

	public OpenServiceException getOpenException();

	public String getJson();
	public String getJson(BizObject obj);
	public String getCode();
	public Code[] codeValues();
	public BizObject toBiz();
	public BizObject toBiz(BizObject obj);
}
