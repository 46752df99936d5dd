/*
 * Runs each job end to end against the engine, which starts once for the class from Engine's test
 * rule and sheet file. It covers start and sheet layout, reload by the background loader, SCAN,
 * PAY, gift choice, KEY, the whole-order and coupon nodes, preview and refusals. Tests that change
 * Engine.PARAMETERS, the rule or OnSaleGlobalVar fields restore them in finally blocks and
 * restart, because every later test shares that global state.
 */
package com.calnotor.roc.omf;

import static com.calnotor.roc.omf.Engine.calc;
import static com.calnotor.roc.omf.Engine.choices;
import static com.calnotor.roc.omf.Engine.coupon;
import static com.calnotor.roc.omf.Engine.executed;
import static com.calnotor.roc.omf.Engine.expose;
import static com.calnotor.roc.omf.Engine.order;
import static com.calnotor.roc.omf.Engine.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.calnotor.roc.omf.model.onsalecalc.BeanCalcChoose;
import com.calnotor.roc.omf.model.onsalecalc.BeanCalcChooseDetail;
import com.calnotor.roc.omf.model.onsalecalc.BeanCalcResult;
import com.calnotor.roc.omf.model.onsalecalc.BeanOnSaleSheet;
import com.calnotor.roc.omf.model.onsalecalc.BeanSellDetail;
import com.calnotor.roc.omf.model.onsalecalc.BeanSellOrder;
import com.calnotor.roc.omf.service.impl.onsalecalc.calc.CustomLocalize;
import com.calnotor.roc.omf.service.impl.onsalecalc.calc.OnSaleGlobalVar;
import com.calnotor.roc.omf.service.impl.onsalecalc.calc.OnSaleRule;
import com.calnotor.roc.omf.service.impl.promotion.impl.roc.Roc_DataLoadToMemory;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * One test a job of ../shared/JOBS.md, each run the way the till service runs it.
 */
public class JobsTest {

	@BeforeClass
	public static void startEngine() {
		Engine.start();
	}

	@Test
	public void j1StartPutsTheSheetsInMemoryByNodeAndGroup() throws Exception {
		// A second start with the same parameters also succeeds.
		assertNull(CustomLocalize.initGlobalParameters(Engine.PARAMETERS));
		assertEquals(Integer.valueOf(23), OnSaleGlobalVar.OnSaleSheetNumber);
		assertTrue(OnSaleGlobalVar.LastLoadDateTime.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		Map<Integer, List<BeanOnSaleSheet>> pay = OnSaleGlobalVar.getOnSaleSheetMap().get("PAY");
		// Groups come back in ascending order because the loader keeps them in a TreeMap.
		assertEquals(Arrays.asList(1, 2, 3), new ArrayList<Integer>(pay.keySet()));
		assertEquals(12, pay.get(1).size());
		// Within a group the sheets keep the file's order, so index 0 is the first matching sheet
		// in the file.
		assertEquals("PAY-2101-EVERY2", pay.get(1).get(0).sheet_id);
		assertEquals("PAY-2201-GIFT", pay.get(2).get(0).sheet_id);
		assertEquals("PAY-2601-CUT", pay.get(3).get(0).sheet_id);
		assertEquals("标准版-20180903", CustomLocalize.getDefaule().getVersionInfomation());
	}

	@Test
	public void j2BackgroundLoaderReloadsAChangedSheetFile() throws Exception {
		// Cleared so that the start below runs again and, with OnSale_LoadToMemoryInterval set,
		// launches the background loader thread.
		OnSaleGlobalVar.init = false;
		Engine.PARAMETERS.put("OnSale_LoadToMemoryInterval", 5);
		try {
			assertNull(CustomLocalize.initGlobalParameters(Engine.PARAMETERS));
			// The test expects a requested interval of 5 to be held as 600.
			assertEquals(600L, OnSaleGlobalVar.loadToMemoryInterval);
			assertTrue(OnSaleGlobalVar.LoadToMemoryThread.isAlive());
		} finally {
			// The thread launched by that start is stopped and the interval cleared, so it cannot
			// reload during the rest of the run.
			stop(OnSaleGlobalVar.LoadToMemoryThread);
			Engine.PARAMETERS.remove("OnSale_LoadToMemoryInterval");
			OnSaleGlobalVar.loadToMemoryInterval = 0L;
		}

		JSONArray sheets = JSON.parseArray(new String(Files.readAllBytes(Paths.get(Engine.SHEET_FILE)), StandardCharsets.UTF_8));
		// Dropping the first sheet from a copy of the file gives a count one lower, which shows
		// when a reload has happened.
		sheets.remove(0);
		Path changed = Files.createTempFile("sheets", ".json");
		Files.write(changed, sheets.toJSONString().getBytes(StandardCharsets.UTF_8));
		Engine.PARAMETERS.put("OnSale_SheetFile", changed.toString());
		Roc_DataLoadToMemory loader = new Roc_DataLoadToMemory();
		loader.setTaskDaley(1L);
		try {
			loader.start();
			// Right after start the old count is still in place.
			assertEquals(Integer.valueOf(23), OnSaleGlobalVar.OnSaleSheetNumber);
			// Polls at most 50 times at 100 ms, about 5 seconds, until the count changes.
			for (int i = 0; i < 50 && OnSaleGlobalVar.OnSaleSheetNumber == 23; i++) {
				Thread.sleep(100);
			}
			assertEquals(Integer.valueOf(22), OnSaleGlobalVar.OnSaleSheetNumber);
			// With the first sheet gone, SCAN's first group now starts with this sheet.
			assertEquals("SCAN-CAT11-CUT", OnSaleGlobalVar.getOnSaleSheetMap().get("SCAN").get(1).get(0).sheet_id);
		} finally {
			stop(loader);
			Engine.PARAMETERS.put("OnSale_SheetFile", Engine.SHEET_FILE);
			// The parameter is set back and the full file is loaded on this thread, so later tests
			// see all 23 sheets again.
			loader.loadOnSaleSheet();
			Files.delete(changed);
		}
	}

	/**
	 * Asks the loader to stop, interrupts it in case it is sleeping, and waits up to 2 seconds;
	 * only a Roc_DataLoadToMemory may be passed, or the cast throws ClassCastException.
	 */
	private static void stop(Thread loader) throws InterruptedException {
		((Roc_DataLoadToMemory) loader).setStop();
		loader.interrupt();
		loader.join(2000);
		assertFalse(loader.isAlive());
	}

	@Test
	public void j3ScanGivesEachRowItsBestSimplePriceSheet() throws Exception {
		BeanCalcResult result = expose("SCAN", order(row("1101", "1101", 10, 2), row("1102", "1502", 10, 1)));
		assertEquals(1, result.result_code);
		BeanSellDetail rate = result.sellOrder.sellDetail.get(0);
		// the goods sheet's 50% (10 off) beats the category sheet's 3 a unit (6 off), found first
		assertEquals("[SCAN-1101-RATE=10.0]", executed(rate));
		// 2 units at 10 make 20; the 10 off leaves 10.
		assertEquals(10, rate.amount, 0.001);
		assertEquals(10, rate.total_discount, 0.001);
		assertEquals("[SCAN-1102-PRICE=3.0]", executed(result.sellOrder.sellDetail.get(1)));
		assertEquals(7, result.sellOrder.sellDetail.get(1).amount, 0.001);
		assertEquals(30, result.sellOrder.total_price, 0.001);
		// Totals: 20 + 10 = 30 sold, 10 + 3 = 13 off, 30 − 13 = 17 to pay.
		assertEquals(13, result.sellOrder.total_discount, 0.001);
		assertEquals(17, result.sellOrder.amount, 0.001);

		// with the optimal-price pass off and every-2 sheets on SCAN too, a row split off an order
		// numbered 2 and 3 takes number 4
		OnSaleRule rule = Engine.rule();
		// Type 21 also becomes SCAN group 2, and the optimal-price pass is switched off below.
		rule.addOneRuleGroup("SCAN", 2, 21);
		Engine.PARAMETERS.put("payCalcRule", rule);
		Engine.PARAMETERS.put("OnSale_noRuleOptimalPrice", 0);
		try {
			Engine.restart();
			BeanSellOrder order = order(row("9999", 5, 1), row("2101", 10, 3));
			// Renumbered after order() set 1 and 2, so the split row must take the number after
			// the highest, 3 + 1.
			order.sellDetail.get(0).row_no = 2;
			order.sellDetail.get(1).row_no = 3;
			List<BeanSellDetail> rows = expose("SCAN", order).sellOrder.sellDetail;
			assertEquals(4, rows.get(2).row_no);
			// Of the 3 units at 10, the row keeps the every-2 sheet's 5 off, and the third unit
			// goes to a new row with no sheet and amount 10.
			assertEquals("[PAY-2101-EVERY2=5.0]", executed(rows.get(1)));
			assertEquals("[]", executed(rows.get(2)));
			assertEquals(10, rows.get(2).amount, 0.001);
		} finally {
			Engine.PARAMETERS.put("payCalcRule", Engine.rule());
			Engine.PARAMETERS.remove("OnSale_noRuleOptimalPrice");
			// The field is set back to 1 directly, besides the parameter being removed, before the
			// engine restarts with the normal rule.
			OnSaleGlobalVar.onSaleNoRuleOptimalPrice = 1;
			Engine.restart();
		}
	}

	@Test
	public void j4PaySortsSplitsAndMergesRowsBackInTheirOrder() throws Exception {
		// 2101 is 3 at 10 = 30 and 2199 is 1 at 50.
		BeanCalcResult result = expose("PAY", order(row("2101", 10, 3), row("2199", 50, 1)));
		BeanSellOrder paid = result.sellOrder;
		assertEquals(2, paid.sellDetail.size());
		BeanSellDetail every2 = paid.sellDetail.get(0);
		assertEquals("2101", every2.goods_id);
		assertEquals(1, every2.row_no);
		// The split units are merged back into row 1: qty 3, and 30 − 5 = 25 to pay.
		assertEquals(3, every2.qty, 0.001);
		assertEquals(25, every2.amount, 0.001);
		assertEquals(5, every2.total_discount, 0.001);
		assertEquals("[PAY-2101-EVERY2=5.0]", executed(every2));
		assertEquals("2199", paid.sellDetail.get(1).goods_id);
		assertEquals(50, paid.sellDetail.get(1).amount, 0.001);
		assertEquals(80, paid.total_price, 0.001);
		assertEquals(5, paid.total_discount, 0.001);
		// 80 sold, 5 off, 75 to pay.
		assertEquals(75, paid.amount, 0.001);
	}

	@Test
	public void j5GiftChosenByTheCustomerIsAddedAndAChoiceOverItsLimitRefused() throws Exception {
		// The first call only offers the gift: one choice whose condition total is 2 × 30 = 60.
		BeanCalcResult offer = expose("PAY", order(row("2201", 30, 2)));
		assertEquals(1, offer.customerChoose.size());
		BeanCalcChoose choose = offer.customerChoose.get(0);
		assertEquals("PAY-2201-GIFT", choose.sheet_id);
		assertEquals("2201", choose.condition_goods_id);
		assertEquals(60, choose.grade_condition_total, 0.001);
		BeanCalcChooseDetail gift = choose.customerChooseDetail.get(0);
		assertEquals("G22", gift.gift_goods_id);

		// Sending the choice back with 2 of the gift goes over what the sheet allows, so the call
		// is refused.
		gift.qty = 2;
		BeanSellOrder order = order(row("2201", 30, 2));
		order.customerChoose = choose;
		BeanCalcResult refused = calc("PAY", order);
		assertEquals(-1, refused.result_code);
		assertEquals("[换购/赠送]执行错误：用户选择的商品总[条件]值超出了促销允许的[换购条件合计]值", refused.result_msg);

		// One gift at price 10 is accepted; calc works on this order, so the gift appears as its
		// second row.
		gift.qty = 1;
		gift.price = 10;
		order = order(row("2201", 30, 2));
		order.customerChoose = choose;
		BeanCalcResult taken = calc("PAY", order);
		assertEquals(1, taken.result_code);
		assertEquals(2, order.sellDetail.size());
		BeanSellDetail giftRow = order.sellDetail.get(1);
		assertEquals("G22", giftRow.goods_id);
		assertEquals(1, giftRow.is_gif);
		assertEquals(10, giftRow.total_price, 0.001);
		assertEquals(1, giftRow.amount, 0.001);
		// On the gift row, 10 sold at amount 1 means 9 off; the condition row records the sheet
		// with 0 off, and the order pays 60 + 1 = 61.
		assertEquals("[PAY-2201-GIFT=9.0]", executed(giftRow));
		assertEquals("[PAY-2201-GIFT=0.0]", executed(order.sellDetail.get(0)));
		assertEquals(61, order.amount, 0.001);
	}

	@Test
	public void j6KeyAppliesOnlyTheSheetsOfTheOrdersCouponType() throws Exception {
		BeanSellOrder order = order(row("3101", 10, 2));
		order.onsale_coupon_type = "K1";
		// 2 at 10 = 20, and the K1 sheet's 4 off leaves 16.
		BeanCalcResult result = calc("KEY", order);
		assertEquals(1, result.result_code);
		// KEY-3101-K2 comes first in the group but is of coupon type K2
		assertEquals("[KEY-3101-K1=4.0]", executed(order.sellDetail.get(0)));
		assertEquals(16, order.amount, 0.001);
	}

	@Test
	public void j7WholeOrderSheetWithTheHighestSerialRunsOnce() throws Exception {
		BeanSellOrder order = order(row("4101", "7701", 60, 1), row("4102", "7702", 40, 1));
		BeanCalcResult result = calc("ALL", order);
		assertEquals(1, result.result_code);
		// The 20 off is shared by row totals: 20 × 60/100 = 12 and 20 × 40/100 = 8.
		assertEquals("[ALL-77-CUT20=12.0]", executed(order.sellDetail.get(0)));
		assertEquals("[ALL-77-CUT20=8.0]", executed(order.sellDetail.get(1)));
		assertEquals(20, order.total_discount, 0.001);
		assertEquals(80, order.amount, 0.001);

		// below the sheet's 100 the row's "not met" comes back, not a success
		result = calc("ALL", order(row("4101", "7701", 30, 1)));
		// Code 0 with a message, which is neither success nor refusal.
		assertEquals(0, result.result_code);
		assertEquals("[单组合]促销单[ALL-77-CUT20]不满足促销条件", result.result_msg);
	}

	@Test
	public void j8PreviewListsTheSheetsOfEachRowAndExecutesNothing() throws Exception {
		BeanSellOrder order = order(row("2101", 10, 3), row("2201", 30, 2));
		// The preview leaves the order at 30 + 60 = 90 with nothing executed on any row.
		BeanCalcResult result = calc("PAY", order, "getOnSalePreview");
		assertEquals(1, result.result_code);
		assertEquals("[PAY-2101-EVERY2@1, PAY-2201-GIFT@2]", choices(result));
		assertEquals(90, order.amount, 0.001);
		assertEquals("[]", executed(order.sellDetail.get(0)));

		BeanSellOrder couponOrder = order(row("5101", 50, 5));
		result = coupon(couponOrder, "getOnSalePreview");
		assertEquals(1, result.result_code);
		assertEquals("[COUPON-5101@1]", choices(result));
		// The coupon preview issues no coupon rows.
		assertNull(couponOrder.sellCoupon);
	}

	@Test
	public void j9CouponSheetsMetByTheOrderBecomeCouponRows() throws Exception {
		BeanSellOrder order = order(row("5101", 50, 5));
		coupon(order);
		// 250 spent, one CP10 coupon for each full 100
		assertEquals(1, order.sellCoupon.size());
		assertEquals("CP10", order.sellCoupon.get(0).coupon_type);
		assertEquals(2, order.sellCoupon.get(0).coupon_qty, 0.001);
		assertEquals("COUPON-5101", order.sellCoupon.get(0).sheet_id);
		// The sheet is recorded on the row with 0 off, and the amount stays 250.
		assertEquals("[COUPON-5101=0.0]", executed(order.sellDetail.get(0)));
		assertEquals(250, order.amount, 0.001);
	}

	@Test
	public void j10BadOrdersAndCallsBeforeTheStartAreRefused() throws Exception {
		BeanSellOrder order = order(row("2101", 10, 3));
		// Each case breaks one check of the order and expects code -1 with its exact message.
		order.channel = "";
		assertRefused("小票信息错误：渠道编码为空", calc("PAY", order));

		order = order(row("2101", 10, 3), row("2199", 50, 1));
		// Numbers 1 and 3 skip 2.
		order.sellDetail.get(1).row_no = 3;
		assertRefused("小票明细行号错误：行号必须从1开始，且不允许跳行", calc("PAY", order));

		order = order(row("2101", 10, 3));
		// 10 × 3 = 30 against 31 differs by 1.0, above the allowed 0.02.
		order.sellDetail.get(0).total_price = 31;
		assertRefused("小票明细第[1]行错误：[售价]*[数量]与[售价金额]相差[1.0]超出系统允许范围[0.02]", calc("PAY", order));

		order = order(row("2101", 10, 3));
		// 99 against the row sum of 30.
		order.total_price = 99;
		assertRefused("小票信息错误：小票售价金额[99.0]与明细售价金额合计[30.0]不相等", calc("PAY", order));

		assertRefused("促销节点[PAYX]不存在", calc("PAYX", order(row("2101", 10, 3))));
		assertRefused("使用了快捷键获取促销券规则查询，但小票未提供促销券类型", calc("KEY", order(row("3101", 10, 3))));

		// With the flag cleared even a valid order is refused; finally sets it back for the other
		// tests.
		OnSaleGlobalVar.init = false;
		try {
			assertRefused("促销系统未初始化完成", expose("SCAN", order(row("1101", "1101", 10, 2))));
		} finally {
			OnSaleGlobalVar.init = true;
		}
	}

	private static void assertRefused(String message, BeanCalcResult result) {
		assertEquals(-1, result.result_code);
		assertEquals(message, result.result_msg);
	}
}
