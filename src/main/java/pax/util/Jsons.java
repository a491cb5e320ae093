/*
 * JSON helpers over the shared JsonUtils mapper. Parsing goes through a per-call reader with
 * unknown-property failure switched off, which leaves the shared mapper's own settings as they
 * are. Any parse error is logged and rethrown as an OpenServiceException.
 */
package pax.util;

import com.fasterxml.jackson.databind.DeserializationFeature;

import org.apache.log4j.Logger;

import sand.actionhandler.open.OpenError;
import sand.actionhandler.open.OpenServiceException;

/**
 * JSON读写,使用 JsonUtils.mapper;读取时忽略未知属性,失败抛 ERROR_BADJSON
 */
public final class Jsons {
	static Logger logger = Logger.getLogger(Jsons.class);

	public static <T> T fromJson(String json, Class<T> c) {
		try {
			return JsonUtils.mapper.readerFor(c).without(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES).readValue(json);
		} catch (Exception e) {
			logger.error("---- parse json fail:" + e.getMessage());
			throw new OpenServiceException(OpenError.ERROR_BADJSON);
		}
	}

	public static String toJson(Object object) {
		return JsonUtils.toJSon(object);
	}
}
