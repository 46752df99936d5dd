package com.calnotor.roc.omf;

import static com.calnotor.roc.omf.Engine.calc;
import static com.calnotor.roc.omf.Engine.coupon;
import static com.calnotor.roc.omf.Engine.order;
import static com.calnotor.roc.omf.Engine.row;
import static org.junit.Assert.assertEquals;

import com.calnotor.roc.omf.model.onsalecalc.BeanCalcResult;
import com.calnotor.roc.omf.service.impl.onsalecalc.calc.CustomLocalize;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * J10 in a JVM of its own (the build forks one a test class): the till service's first start
 * fails, and its calls that follow are refused.
 */
public class FailedStartTest {

	@Test
	public void j10CallsAfterAFailedFirstStartAreRefused() throws Exception {
		Map<String, Object> parameters = new HashMap<String, Object>(Engine.PARAMETERS);
		parameters.remove("OnSale_Localize");
		assertEquals("\u521d\u59cb\u5316\u5931\u8d25-\u53c2\u6570[OnSale_Localize\u8fd0\u884c\u53c2\u6570]\u7f3a\u5931",
				CustomLocalize.initGlobalParameters(parameters));

		BeanCalcResult result = calc("PAY", order(row("2101", 10, 3)));
		assertEquals(-1, result.result_code);
		assertEquals("促销系统未初始化完成", result.result_msg);
		assertEquals(-1, coupon(order(row("5101", 50, 5))).result_code);
	}
}
