/*
 * Contract for enum-like constants that expose a code string and its display message.
 */
package tool.base;

public interface EnumCode {

	String getCode();
	
	String getMsg();
}
