/*
 * Holds a session variable name and the numeric error codes 1 to 6 that tell which kind of request
 * was rejected.
 */
package pax.util;

public class CmdContext {
	public static final String VAR = "sessionvar";
     public static  int errcode_bad_request=1;
     public static  int errcode_bad_token=2;
     public static  int errcode_bad_idcode=3;
     public static  int errcode_bad_random=4;
     public static  int errcode_bad_cmd=5;
     public static  int errcode_bad_time=6;

}
