/*
 * Does decimal arithmetic on doubles. Each operand goes through its shortest decimal string into a
 * BigDecimal, the operation runs there, and the result is turned back into a double, so rounding
 * modes act on the digits a caller sees.
 */
package com.calnotor.roc.omf.service.impl.onsalecalc.calcutil;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * DoubleArith
 * double 的精确运算：每个数按其十进制字符串转为 BigDecimal 后计算，0.1 + 0.2 得 0.3
 */
public class DoubleArith {

	/**
	 * 不指定精度的除法所保留的小数位数
	 */
	private static final int DIV_SCALE = 10;

	private static BigDecimal big(double value) {
		// Double.toString gives "0.1" for 0.1, not the long binary expansion that new
		// BigDecimal(0.1) would give; NaN or an infinity throws NumberFormatException.
		return new BigDecimal(Double.toString(value));
	}

	public static double add(double v1, double v2) {
		return big(v1).add(big(v2)).doubleValue();
	}

	public static double sub(double v1, double v2) {
		return big(v1).subtract(big(v2)).doubleValue();
	}

	public static double mul(double v1, double v2) {
		return big(v1).multiply(big(v2)).doubleValue();
	}

	/**
	 * 乘法，结果按 scale 位小数四舍五入
	 */
	public static double mul(double v1, double v2, int scale) {
		return big(v1).multiply(big(v2)).setScale(scale, RoundingMode.HALF_UP).doubleValue();
	}

	public static double div(double v1, double v2) {
		return div(v1, v2, DIV_SCALE);
	}

	/**
	 * 除法，结果按 scale 位小数四舍五入，如 10 / 3 保留 2 位得 3.33
	 */
	public static double div(double v1, double v2, int scale) {
		// A zero divisor throws ArithmeticException.
		return big(v1).divide(big(v2), scale, RoundingMode.HALF_UP).doubleValue();
	}

	public static double mod(double v1, double v2) {
		// The remainder takes the dividend's sign: mod(-7, 3) is -1.
		return big(v1).remainder(big(v2)).doubleValue();
	}

	public static double min(double v1, double v2) {
		// On a tie it returns v1.
		return compare(v1, v2) <= 0 ? v1 : v2;
	}

	public static double abs(double value) {
		return big(value).abs().doubleValue();
	}

	/**
	 * 按 scale 位小数截去，如 2.9 保留 0 位得 2
	 */
	public static double round_down(double value, int scale) {
		// DOWN cuts toward zero, so -2.9 gives -2 as well.
		return big(value).setScale(scale, RoundingMode.DOWN).doubleValue();
	}

	/**
	 * 按 scale 位小数进位，如 1.2 保留 0 位得 2
	 */
	public static double round_up(double value, int scale) {
		return big(value).setScale(scale, RoundingMode.UP).doubleValue();
	}

	/**
	 * 比较大小，返回 -1、0 或 1
	 */
	public static int compare(double v1, double v2) {
		return big(v1).compareTo(big(v2));
	}
}
