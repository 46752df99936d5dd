/*
 * Checks the engine's rules one at a time on the shared start from Engine: one-group and
 * multi-group conditions, grade ladders, excluded goods, store and time windows, customer ranges,
 * pack rows, low-price functions, multi-group modes and refused starts. Amounts are read from the
 * result's rows via expose, or from the order itself via calc. Tests that change global state
 * restore it and restart.
 */
package com.calnotor.roc.omf;

import static com.calnotor.roc.omf.Engine.calc;
import static com.calnotor.roc.omf.Engine.choices;
import static com.calnotor.roc.omf.Engine.executed;
import static com.calnotor.roc.omf.Engine.expose;
import static com.calnotor.roc.omf.Engine.order;
import static com.calnotor.roc.omf.Engine.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calnotor.roc.omf.model.onsalecalc.BeanCalcResult;
import com.calnotor.roc.omf.model.onsalecalc.BeanSellCustomerTypes;
import com.calnotor.roc.omf.model.onsalecalc.BeanSellDetail;
import com.calnotor.roc.omf.model.onsalecalc.BeanSellOrder;
import com.calnotor.roc.omf.service.impl.onsalecalc.calc.CustomLocalize;
import com.calnotor.roc.omf.service.impl.onsalecalc.calc.OnSaleGlobalVar;
import com.calnotor.roc.omf.service.impl.onsalecalc.calc.OnSaleRule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules, branches and error paths that the jobs rest on.
 */
public class RulesTest {

	@BeforeClass
	public static void startEngine() {
		Engine.start();
	}

	/**
	 * Collects each result row's total_discount in row order, e.g. "[3.0, 2.0]".
	 */
	private static String discounts(BeanCalcResult result) {
		List<Double> discounts = new ArrayList<Double>();
		for (BeanSellDetail row : result.sellOrder.sellDetail) {
			discounts.add(row.total_discount);
		}
		return discounts.toString();
	}

	@Test
	public void oneGroupAndSeveralGroupsConditions() throws Exception {
		// every 3 units of category 29 at 80%: 2 units of 2901 and 1 of 2902's 2
		BeanCalcResult result = expose("PAY", order(row("2901", "2901", 10, 2), row("2902", "2902", 5, 2)));
		// 2 units of 2901 at 10 give 20 × 20% = 4 off.
		assertEquals("[PAY-GROUP-29=4.0]", executed(result.sellOrder.sellDetail.get(0)));
		BeanSellDetail merged = result.sellOrder.sellDetail.get(1);
		// One unit of 2902 completes the three for 5 × 20% = 1 off while the other stays at full
		// price; the two merge back into qty 2 at 10 − 1 = 9.
		assertEquals(2, merged.qty, 0.001);
		assertEquals(9, merged.amount, 0.001);
		assertEquals("[PAY-GROUP-29=1.0]", executed(merged));

		// one unit of category 27 with one of 28: 3 off the first, 2 off the second, once
		result = expose("PAY", order(row("2701", "2701", 20, 2), row("2801", "2801", 10, 1)));
		assertEquals("[3.0, 2.0]", discounts(result));
		// 2 at 20 = 40, and 3 off leaves 37.
		assertEquals(37, result.sellOrder.sellDetail.get(0).amount, 0.001);
		assertEquals("[PAY-MULTI-27-28=2.0]", executed(result.sellOrder.sellDetail.get(1)));
	}

	@Test
	public void gradeLadderRunsTheHighestGradeReached() throws Exception {
		// grades: 2 units cut 3, 4 units cut 8; of 5 units, 4 take the upper grade and 1 is left
		BeanCalcResult result = expose("PAY", order(row("2001", 10, 5)));
		BeanSellDetail row = result.sellOrder.sellDetail.get(0);
		assertEquals(5, row.qty, 0.001);
		// 5 × 10 = 50 less the 8 gives 42, merged back into one row of qty 5.
		assertEquals(42, row.amount, 0.001);
		assertEquals("[PAY-2001-LADDER=8.0]", executed(row));
	}

	@Test
	public void excludedGoodsDoNotCountTowardsTheCondition() throws Exception {
		// 50 spent in category 63 takes 10 off; goods 6302 is excluded
		BeanCalcResult result = expose("PAY", order(row("6301", "6301", 40, 1), row("6302", "6302", 30, 1)));
		// 6302 does not count, so 40 stays under 50 and neither row gets anything.
		assertEquals("[0.0, 0.0]", discounts(result));

		result = expose("PAY", order(row("6301", "6301", 40, 1), row("6303", "6303", 30, 1)));
		// 40 + 30 = 70 meets 50, and the 10 off is shared by price: 10 × 40/70 ≈ 5.71 and 10 ×
		// 30/70 ≈ 4.29.
		assertEquals("[5.71, 4.29]", discounts(result));
	}

	@Test
	public void sheetAppliesOnlyInsideItsStoreDateTimeAndWeekdayWindow() throws Exception {
		// M01, 2026-12, 09:00-12:00, Thursdays
		assertEquals(9, scanWindowSheet("M01", "2026-12-17 10:00:00"), 0.001);
		assertEquals(10, scanWindowSheet("M02", "2026-12-17 10:00:00"), 0.001);
		assertEquals(10, scanWindowSheet("M01", "2027-01-07 10:00:00"), 0.001);
		assertEquals(10, scanWindowSheet("M01", "2026-12-17 13:00:00"), 0.001);
		assertEquals(10, scanWindowSheet("M01", "2026-12-16 10:00:00"), 0.001);
	}

	/**
	 * Returns the order amount after SCAN for one unit of 1201 at 10.
	 */
	private static double scanWindowSheet(String market, String saleDate) throws Exception {
		BeanSellOrder order = order(row("1201", 10, 1));
		order.market = market;
		order.sale_date = saleDate;
		return expose("SCAN", order).sellOrder.amount;
	}

	@Test
	public void customerRangesForMembersNonMembersAndTags() throws Exception {
		BeanSellOrder member = order(row("2301", 10, 1), row("2302", 10, 1), row("2303", 10, 1));
		member.consumer_id = "C1";
		BeanSellCustomerTypes gold = new BeanSellCustomerTypes();
		gold.customer_range_type = "VIP";
		gold.customer_range_id = "GOLD";
		member.consumer_type = Collections.singletonList(gold);
		// A member with the VIP GOLD range gets 1 off on 2301 and 2303 and nothing on 2302.
		assertEquals("[1.0, 0.0, 1.0]", discounts(expose("PAY", member)));

		BeanSellOrder guest = order(row("2301", 10, 1), row("2302", 10, 1), row("2303", 10, 1));
		// An order with no consumer gets the opposite: only 2302 is discounted.
		assertEquals("[0.0, 1.0, 0.0]", discounts(expose("PAY", guest)));
	}

	@Test
	public void packRowIsCalculatedInUnitsAndRestored() throws Exception {
		// 2 packs of 6 at 12: 12 units, every 4 units 1 off
		BeanSellDetail pack = row("2401", 12, 2);
		pack.sqty = 6;
		// Calculated as 12 units at 2: three lots of 4 take 3 off, 24 − 3 = 21, and the row then
		// goes back to 2 packs at 12.
		BeanSellDetail row = expose("PAY", order(pack)).sellOrder.sellDetail.get(0);
		assertEquals(2, row.qty, 0.001);
		assertEquals(12, row.price, 0.001);
		assertEquals(21, row.amount, 0.001);
		assertEquals("[PAY-2401-EVERY4=3.0]", executed(row));
	}

	@Test
	public void lowPriceFunctionsDiscountTheCheapestUnit() throws Exception {
		// function 7: every 2 units, the second at 50%; the discounted unit is split off and merged back
		BeanSellDetail row = expose("PAY", order(row("2501", 10, 2))).sellOrder.sellDetail.get(0);
		assertEquals(2, row.qty, 0.001);
		// 10 + 5 = 15 for the two units.
		assertEquals(15, row.amount, 0.001);
		assertEquals("[PAY-2501-LOWRATE=5.0]", executed(row));

		// function 6: with 2 units bought, the cheaper one costs 1
		BeanCalcResult result = expose("PAY", order(row("2502", 10, 1), row("2502", 8, 1)));
		// The cheaper row, at 8, gets 7 off so that it costs 1; the row at 10 records the sheet
		// with 0 off.
		assertEquals("[PAY-2502-LOWPRICE=0.0]", executed(result.sellOrder.sellDetail.get(0)));
		assertEquals("[PAY-2502-LOWPRICE=7.0]", executed(result.sellOrder.sellDetail.get(1)));
	}

	@Test
	public void multiGroupModesTwoAndThreeReturnTheSheetsAsChoices() throws Exception {
		try {
			for (int mode : new int[] { 2, 3 }) {
				// Modes 2 and 3 give code 3 and return both matching sheets as choices instead of
				// applying one, so the amount stays 10.
				OnSaleGlobalVar.onSaleMultiGroupMode = mode;
				BeanSellOrder order = order(row("2601", 10, 1));
				BeanCalcResult result = calc("PAY", order);
				assertEquals(3, result.result_code);
				assertEquals("[PAY-2601-RATE@1, PAY-2601-CUT@1]", choices(result));
				assertEquals(10, order.amount, 0.001);
			}
		} finally {
			// Set back to mode 1 for the other tests.
			OnSaleGlobalVar.onSaleMultiGroupMode = 1;
		}
	}

	@Test
	public void startRefusesMissingOrWrongParameters() throws Exception {
		// Each start changes or drops one parameter and must return that case's exact message.
		try {
			assertEquals("\u521d\u59cb\u5316\u5931\u8d25-\u53c2\u6570[OnSale_Localize\u8fd0\u884c\u53c2\u6570]\u7f3a\u5931",
					startWith("OnSale_Localize", null));
			assertEquals("\u521d\u59cb\u5316\u5931\u8d25-\u53c2\u6570[\u4ed8\u6b3e\u8ba1\u7b97\u5206\u7ec4\u7b56\u7565]\u53c2\u6570\u9519\u8bef",
					startWith("payCalcRule", "SCAN/1/11"));
			assertEquals("\u521d\u59cb\u5316\u5931\u8d25-\u53c2\u6570[\u4ed8\u6b3e\u8ba1\u7b97\u5206\u7ec4\u7b56\u7565]\u53c2\u6570\u4e3a\u7a7a",
					startWith("payCalcRule", new OnSaleRule()));
			assertEquals("\u521d\u59cb\u5316[DataLoadToMemory]\u53c2\u6570\u9519\u8bef:参数[OnSale_SheetFile促销单文件]缺失",
					startWith("OnSale_SheetFile", null));
			// A sheet file that cannot be read fails the start at load time, with the path in the
			// message.
			String unreadable = startWith("OnSale_SheetFile", "no-such-sheets.json");
			assertTrue(unreadable, unreadable.startsWith("\u542f\u52a8\u65f6\u52a0\u8f7d\u81f3\u5185\u5b58\u5931\u8d25:促销单文件[no-such-sheets.json]读取失败"));
			// After a failed start, calls are refused with code -1 until the restart in finally.
			assertEquals(-1, calc("PAY", order(row("2101", 10, 3))).result_code);
		} finally {
			Engine.restart();
		}
	}

	/** Starts with one parameter changed, or left out when null. */
	private static String startWith(String key, Object value) {
		// Clears init so the start runs again, and works on a copy so Engine.PARAMETERS stays as
		// it was.
		OnSaleGlobalVar.init = false;
		Map<String, Object> parameters = new HashMap<String, Object>(Engine.PARAMETERS);
		parameters.remove(key);
		if (value != null) {
			parameters.put(key, value);
		}
		return CustomLocalize.initGlobalParameters(parameters);
	}
}
