/*
 * Turns HTTP request bodies and JSON strings into command and content objects, and turns objects
 * back into JSON. A request body is read as raw bytes up to the declared content length, decoded
 * as UTF-8, and then parsed. All Jackson parsing goes through one shared static ObjectMapper.
 * Parse and serialise failures are logged and then rethrown as OpenServiceException with
 * ERROR_BADJSON, so callers see a single error type for malformed input. getBodyString instead
 * reads the body line by line through the request's reader and throws ERROR_BADREQUEST when
 * reading fails.
 */
package pax.util;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

import pax.model.json.InCmd;
import pax.model.json.OutCmd;
import pax.model.json.cont.C2301;
import pax.model.json.cont.C2302;

import sand.actionhandler.open.OpenError;
import sand.actionhandler.open.OpenServiceException;

public final class JsonUtils {
	static Logger logger = Logger.getLogger(JsonUtils.class);

	/**
	 * A single mapper is shared by every thread and every method here. It is configured once in
	 * the static block, before any method can use it.
	 */
	public static ObjectMapper mapper = new ObjectMapper();
	static{
		// Bean properties are written in alphabetical order, which gives toJSon output a fixed
		// field order.
		mapper.configure(MapperFeature.SORT_PROPERTIES_ALPHABETICALLY, true);
	}
	/**
	 * Reads the body bytes through getBodyString2 and passes the text to the string overload. A
	 * body of unknown length therefore arrives there as an empty string.
	 */
	public static InCmd readInCmd(HttpServletRequest request) throws IOException {

		String body = getBodyString2(request);
		return readInCmd(body);
	}

	public static InCmd readInCmd(String body) {

		InCmd incmd = Jsons.fromJson(body, InCmd.class);
		return incmd;
	}

	/**
	 * Reads at most contentLen bytes in chunks and stops early if the stream ends, returning
	 * whatever was read so far. A length of zero or less, such as the -1 a servlet reports for an
	 * unknown length, returns an empty array without reading. An IOException is logged and also
	 * gives an empty array.
	 */
	public static final byte[] readBytes(InputStream is, int contentLen) {
		if (contentLen > 0) {
			int readLen = 0;
			int readLengthThisTime = 0;
			// The chunk buffer is capped at 8192 bytes. For a 20000-byte body, the reads are at
			// most 8192, then 8192, then 3616.
			byte[] buffer = new byte[Math.min(contentLen, 8192)];
			ByteArrayOutputStream message = new ByteArrayOutputStream(buffer.length);
			try {
				while (readLen != contentLen) {
					// Each read asks for no more than the bytes still owed, so the loop never
					// consumes more than contentLen bytes from the stream.
					readLengthThisTime = is.read(buffer, 0, Math.min(buffer.length, contentLen - readLen));
					if (readLengthThisTime == -1) {// stream ended early
						break;
					}
					message.write(buffer, 0, readLengthThisTime);
					readLen += readLengthThisTime;
				}
				is.close();
				return message.toByteArray();
			} catch (java.io.IOException e) {
				logger.error("", e);
			}
		}
		return new byte[] {};
	}

	/**
	 * Setting the character encoding has no effect on the raw stream read below. The bytes are
	 * decoded explicitly as UTF-8 when the String is built.
	 */
	public static String getBodyString2(HttpServletRequest request) throws IOException {
		request.setCharacterEncoding("UTF-8");
		int size = request.getContentLength();
		InputStream is = request.getInputStream();
		byte[] reqBodyBytes = readBytes(is, size);
		String res =  new String(reqBodyBytes,"UTF-8");
		return res;
	}

	/**
	 * Joins the lines without separators, so any line breaks in the body are dropped: "a\nb" comes
	 * back as "ab". A read failure closes the reader and is turned into ERROR_BADREQUEST.
	 */
	public static String getBodyString(HttpServletRequest _request) throws IOException {
		BufferedReader br = _request.getReader();
		String str = "";
		try {
			String inputLine;
			while ((inputLine = br.readLine()) != null) {
				str += inputLine;
			}
			br.close();
		} catch (IOException e) {
			logger.info("", e);
			br.close();
			throw new OpenServiceException(OpenError.ERROR_BADREQUEST);
		}
		logger.info("str is " + str);
		return str;
	}

	/**
	 * Parses the whole body as an OutCmd with the shared mapper. Any Jackson IOException becomes
	 * ERROR_BADJSON.
	 */
	public static OutCmd readOutCmd(String body) {
		try {
			System.out.println("body "+body);
			OutCmd cmd = mapper.readValue(body, OutCmd.class);
			return cmd;
		} catch (IOException e) {
			e.printStackTrace();
			logger.error("---- parse cont fail:" + e.getMessage());
			throw new OpenServiceException(OpenError.ERROR_BADJSON);
		}
	}
	
	/**
	 * The literal "[]" maps to an empty map, because an empty JSON array cannot become a Map. The
	 * check is exact, so "[ ]" goes on to the parser. A null body throws inside the try block and
	 * is also reported as ERROR_BADJSON.
	 */
	public static Map<String,String> read(String body) {
		try {
			if(body.equals("[]")){
				return new HashMap<>();
			}
			Map result = Jsons.fromJson(body, Map.class);
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			 logger.info("", e);
			throw new OpenServiceException(OpenError.ERROR_BADJSON);
		}
	}

	/**
	 * Generic form of the typed readers below: it binds the body to any class c. On failure it
	 * also logs the body text before throwing ERROR_BADJSON.
	 */
	public static Object readObj(String body,Class c) {
		try {
			Object cmd = mapper.readValue(body, c);
			return cmd;
		} catch (IOException e) {
			e.printStackTrace();
			logger.info("body is "+body);
			logger.error("---- parse cont fail:" + e.getMessage());
			throw new OpenServiceException(OpenError.ERROR_BADJSON);
		}
	}

	/**
	 * Binds the body to C2301. It fails in the same way as readOutCmd.
	 */
	public static C2301 readC2301(String body) {
		try {
			C2301 cmd = mapper.readValue(body, C2301.class);
			return cmd;
		} catch (IOException e) {
			e.printStackTrace();
			logger.error("---- parse cont fail:" + e.getMessage());
			throw new OpenServiceException(OpenError.ERROR_BADJSON);
		}
	}

	/**
	 * Binds the body to C2302. It fails in the same way as readOutCmd.
	 */
	public static C2302 readC2302(String body) {
		try {
			C2302 cmd = mapper.readValue(body, C2302.class);
			return cmd;
		} catch (IOException e) {
			e.printStackTrace();
			logger.error("---- parse cont fail:" + e.getMessage());
			throw new OpenServiceException(OpenError.ERROR_BADJSON);
		}
	}
	
	/**
	 * Serialises with the shared mapper. Any exception, checked or not, is reported as
	 * ERROR_BADJSON.
	 */
	public static String toJSon(Object object){
		try {
			return mapper.writeValueAsString(object);
		} catch (Exception e) {
			e.printStackTrace();
			throw new OpenServiceException(OpenError.ERROR_BADJSON);
		}
	}

	/**
	 * Parses a sample terminal report two ways: into an untyped Map through Jsons, and into
	 * Map<String,String> through the mapper. ter_version_info and up_other_task hold an object and
	 * an array, so Jackson cannot bind them as String values. The typed read therefore lands in
	 * the catch block, while the untyped map is still printed.
	 */
	public static void main(String[] args) {
		String s = "{\n"
				+ "    \"up_other_task\": [\n"
				+ "        {\n"
				+ "            \"id\": \"e9e169cb482f492986ef42a45e44140e\",\n"
				+ "            \"is_success\": \"1\",\n"
				+ "            \"type\": \"1\",\n"
				+ "            \"content\": \"PRINTER:01;IC_CARD:06;MAG_CARD:MH1601-V01;LCD:26;TOUCH_SCREEN:11;RF_1356M:04;RF_PARA_1:00000FFF0000BE00BE00;RF_PARA_2:0080E8E8E80000000000;RF_PARA_3:00000000000000000000;CIPHER_CHIP:01;MAIN_BOARD:V54;PORT_BOARD:V54;ANT_BOARD:V51;PN:A920-0HW-RD5-01CC;TERMINAL_NAME:A920;CAMERA_NUMBER:01;CAMERA:04;BATTERY:01;CONFIG_FILE_VER:260100_V1.2;EXSN:H5A75257BEO1UB000000000000000000;CSN:;KEY:;\"\n"
				+ "        },\n"
				+ "        {\n"
				+ "            \"id\": \"32bf7cdc1c014677b3f3cfc12e742324\",\n"
				+ "            \"is_success\": \"1\",\n"
				+ "            \"type\": \"2\",\n"
				+ "            \"content\": \"TamperClear:1;LastBblStatus:0x0;SecMode:3;security_level:3;SnDownLoadSum:1;AppDebugStatus:1;FirmDebugStatus:1;UsPukLevel:3;AuthDownSn:0;Customer:255;CountryCode:0;\"\n"
				+ "        },\n"
				+ "        {\n"
				+ "            \"id\": \"c9dd628d39664fd99c1f15af0bf42e64\",\n"
				+ "            \"is_success\": \"1\",\n"
				+ "            \"type\": \"3\",\n"
				+ "            \"content\": \"UA_PUK : [N];US_PUK1 : [Y];\"\n"
				+ "        },\n"
				+ "        {\n"
				+ "            \"id\": \"cbbe4294dc6e4d0baba46cd2c7d371c7\",\n"
				+ "            \"is_success\": \"1\",\n"
				+ "            \"type\": \"4\",\n"
				+ "            \"content\": \"113.9508,22.552328\"\n"
				+ "        },\n"
				+ "        {\n"
				+ "            \"reason\": \"签名错误\",\n"
				+ "            \"id\": \"3e976d92012b4c8ebe8806fb3b8397a7\",\n"
				+ "            \"is_success\": \"0\",\n"
				+ "            \"type\": \"5\"\n"
				+ "        },\n"
				+ "        {\n"
				+ "            \"reason\": \"错误请求\",\n"
				+ "            \"file_name\": \"data/resource/read.txt\",\n"
				+ "            \"id\": \"daede43ab07a483e96af5ccacf33d1c6\",\n"
				+ "            \"is_success\": \"0\",\n"
				+ "            \"type\": \"6\"\n"
				+ "        },\n"
				+ "        {\n"
				+ "            \"reason\": \"Unable to chmod data/resource/read.txt: Operation not permitted\\n\",\n"
				+ "            \"id\": \"2811ddb8bf574989ae73670574596c44\",\n"
				+ "            \"is_success\": \"0\",\n"
				+ "            \"type\": \"7\"\n"
				+ "        },\n"
				+ "        {\n"
				+ "            \"reason\": \"install app fail\",\n"
				+ "            \"id\": \"e5e58881025643718b7153bfbc79d13d\",\n"
				+ "            \"is_success\": \"0\",\n"
				+ "            \"type\": \"8\"\n"
				+ "        }\n"
				+ "    ],\n"
				+ "    \"ter_version_info\": {\n"
				+ "        \"sp_boot\": \"02[CD]\",\n"
				+ "        \"exsn\": \"H5A75257BEO1UB000000000000000000\",\n"
				+ "        \"ap_android\": \"PayDroid_5.1.1_Aquarius_V02.3.05_20170807\",\n"
				+ "        \"customer_firmware\": \"PayDroid_5.1.1_Aquarius_customer_res_ums_V1.00_20170418\\n\",\n"
				+ "        \"ap_boot\": \"PayDroid_5.1.1_Aquarius_apboot_V3.03\",\n"
				+ "        \"is_success\": \"1\",\n"
				+ "        \"type\": \"0\",\n"
				+ "        \"mg_head_firmware\": \"\",\n"
				+ "        \"snk\": \"[Y]\",\n"
				+ "        \"sp_monitor\": \"PayDroid_5.1.1_Aquarius_sp_V3.05\",\n"
				+ "        \"print_firmware\": \"221\",\n"
				+ "        \"id\": \"9518e8d3c7044da286ab577dc374bc75\",\n"
				+ "        \"ter_name\": \"A920\",\n"
				+ "        \"csn\": \"\"\n" + "    }\n" + "}";
		String ss = "{\"ter_version_info\":{\"ap_android\":\"PayDroid_5.1.1_Aquarius_V02.3.07_20171109\",\"ap_boot\":\"PayDroid_5.1.1_Aquarius_apboot_V3.03\",\"csn\":\"NULL\",\"customer_firmware\":\"PayDroid_5.1.1_Aquarius_customer_res_ums_V1.00_20170418\",\"exsn\":\"H5A75257BEO1UB000000000000000000\",\"id\":\"6338907042686697472\",\"is_success\":\"1\",\"mg_head_firmware\":\"MEGAHUNT SecureHead Reader V5.00\",\"modem\":\"PayDroid_5.1.1_Aquarius_modem_V01.1.03\",\"print_firmware\":\"20170823\",\"snk\":\"[Y]\",\"sp_boot\":\"02[CD]\",\"sp_monitor\":\"PayDroid_5.1.1_Aquarius_sp_V3.07\",\"ter_name\":\"A920\",\"tusn\":\"NULL\",\"type\":\"0\"},\"up_other_task\":[{\"content\":\"RF_PARA_3:00000000000000000000;MODEM_VERSION:PayDroid_5.1.1_Aquarius_modem_V01.1.03;MAG_CARD:MH1601-V01;IC_CARD:06;CONFIG_FILE_VER:260100_V1.2;MAIN_BOARD:V54;EXSN:H5A75257BEO1UB000000000000000000;CIPHER_CHIP:01;LCD:26;CAMERA:04;RF_PARA_2:0080E8E8E80000000000;RF_PARA_1:00000FFF0000BE00BE00;ANT_BOARD:V51;PORT_BOARD:V54;CAMERA_NUMBER:01;BATTERY:01;RF_1356M:04;TERMINAL_NAME:A920;PN:A920-0HW-RD5-01CC;PRINTER:01;TOUCH_SCREEN:11;CSN:NULL;\",\"id\":\"6338907042690891776\",\"is_success\":\"1\",\"type\":\"1\"},{\"content\":\"TamperClear:1;LastBblStatus:0x0;SecMode:3;security_level:3;SnDownLoadSum:1;AppDebugStatus:1;FirmDebugStatus:1;UsPukLevel:3;AuthDownSn:0;Customer:255;CountryCode:0;\",\"id\":\"6338907042695086080\",\"is_success\":\"1\",\"type\":\"2\"},{\"content\":\"UA_PUK : [N];US_PUK1 : [Y];\",\"id\":\"6338907042699280384\",\"is_success\":\"1\",\"type\":\"3\"},{\"id\":\"6338907042699280385\",\"is_success\":\"0\",\"reason\":\"app not exist\",\"type\":\"4\"},{\"id\":\"6338907042678308864\",\"is_success\":\"0\",\"reason\":\"file already exist\",\"type\":\"5\"},{\"file_name\":\"/data/resource/font/Fangsong.ttf\",\"file_sha2\":\"\",\"id\":\"6338907042711863296\",\"is_success\":\"0\",\"reason\":\"connect fail\",\"type\":\"6\"},{\"id\":\"6338907042682503168\",\"is_success\":\"1\",\"type\":\"8\"},{\"id\":\"6338907042703474688\",\"is_success\":\"0\",\"reason\":\"Unable to open data/resource/hehe: No such file or directory\\n\",\"type\":\"7\"}]}";
		Map obj = Jsons.fromJson(ss, Map.class);
		try {
			Map<String, String> result = mapper.readValue(ss, new TypeReference<Map<String, String>>() {
			});
			System.out.println("map is " + result);
		} catch (IOException e) {
			e.printStackTrace();
		}

		logger.info("map is " + obj);
		System.out.println("map is " + obj);
	}

}
