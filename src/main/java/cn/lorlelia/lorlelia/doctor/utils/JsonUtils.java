/*
 * Converts between JSON and objects with one shared Gson; json2Java returns Object, so callers
 * cast to the class they passed.
 */
package cn.lorlelia.lorlelia.doctor.utils;

import com.google.gson.Gson;

/**
 * json和java对象互转，字段名即json的键
 */
public class JsonUtils {
	private static final Gson gson = new Gson();

	public static Object json2Java(Class<?> c, String json) {
		return gson.fromJson(json, c);
	}

	/**
	 * 值为null的字段不输出
	 */
	public static String java2Json(Object o) {
		return gson.toJson(o);
	}
}
