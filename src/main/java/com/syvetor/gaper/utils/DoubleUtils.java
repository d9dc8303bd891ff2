/*
 * Decimal division of doubles through BigDecimal, with a default scale of 10.
 */
package com.syvetor.gaper.utils;

import java.math.BigDecimal;

public class DoubleUtils {
	private static final int DEF_DIV_SCALE = 10;

	public static double div(double v1, double v2) {
		return div(v1, v2, DEF_DIV_SCALE);
	}

	/**
	 * v1 / v2 rounded half up to scale decimals.
	 */
	public static double div(double v1, double v2, int scale) {
		// Going through Double.toString keeps 0.1 as 0.1; e.g. div(1, 3, 2) gives 0.33. A zero v2
		// throws ArithmeticException.
		return new BigDecimal(Double.toString(v1)).divide(new BigDecimal(Double.toString(v2)), scale,
				BigDecimal.ROUND_HALF_UP).doubleValue();
	}
}
