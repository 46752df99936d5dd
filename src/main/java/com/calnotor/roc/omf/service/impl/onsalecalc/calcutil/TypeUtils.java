/*
 * Forwards each cast to the fastjson TypeUtils method of the same name, so nulls, strings and
 * numbers convert by fastjson's rules; because this class shares that simple name, the calls are
 * fully qualified.
 */
package com.calnotor.roc.omf.service.impl.onsalecalc.calcutil;

/**
 * TypeUtils
 * 类型转换，交由 fastjson 的 TypeUtils 完成
 */
public class TypeUtils {

	public static Boolean castToBoolean(Object value) {
		return com.alibaba.fastjson.util.TypeUtils.castToBoolean(value);
	}

	public static String castToString(Object value) {
		return com.alibaba.fastjson.util.TypeUtils.castToString(value);
	}

	public static Long castToLong(Object value) {
		return com.alibaba.fastjson.util.TypeUtils.castToLong(value);
	}

	public static Integer castToInt(Object value) {
		return com.alibaba.fastjson.util.TypeUtils.castToInt(value);
	}

	public static Double castToDouble(Object value) {
		return com.alibaba.fastjson.util.TypeUtils.castToDouble(value);
	}
}
