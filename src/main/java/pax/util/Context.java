/*
 * Holds shared constants for the service: a session variable name, an expiry value, a success code
 * string, numeric error codes and paired command codes. Apart from VAR and expire_time, the fields
 * are public static but not final, so any caller can reassign them at run time.
 */
package pax.util;

public class Context {

	public static final String VAR = "sessionvar";

	public static final int expire_time = 9000000;


	public static String service_success_code = "0000";

	/**
	 * The error codes run from 0 for success up to 17, one number for each kind of failure.
	 */
	public static int success_code = 0;
	public static int errcode_bad_request = 1;
	public static int errcode_bad_token = 2;
	public static int errcode_nopos = 3;
	public static int errcode_bad_random = 4;
	public static int errcode_bad_cmd = 5;
	public static int errcode_bad_time = 6;
	public static int errcode_system = 7;
	public static int errcode_load_key = 8;
	public static int errcode_decrypt = 9;
	public static int errcode_encrypt = 10;
	public static int errcode_bad_json = 11;
	public static int errcode_bad_sign = 12;
	public static int errcode_bad_content = 13;
	public static int errcode_nofile = 14;
	public static int errcode_download = 15;
	public static int errcode_sql = 16;
	public static int errcode_empired = 17;
	

	/**
	 * Each inbound command code starts with 2 and its reply code starts with 1, with the same last
	 * three digits, as in 2101 and 1101. The download command 2302 has no reply code defined here.
	 */
	public static int cmd_login_in = 2101;
	public static int cmd_login_out = 1101;

	public static int cmd_renewtoken_in = 2102;
	public static int cmd_renewtoken_out = 1102;

	public static int cmd_download_in = 2302;

	public static int cmd_list_in = 2301;
	public static int cmd_list_out = 1301;

	public static int cmd_detail_in = 2303;
	public static int cmd_detail_out = 1303;

	public static int cmd_otanotice_in = 2305;
	public static int cmd_otanotice_out = 1305;

	public static int cmd_reqdownload_in = 2306;
	public static int cmd_reqdownload_out = 1306;
	
	public static int cmd_qryota_in = 2308;
	public static int cmd_qryota_out = 1308;
	
	public static int cmd_downloadsuc_in = 2307;
	public static int cmd_downloadsuc_out = 1307;



}
