/*
 * Test fixture shared by the test classes. A static block fills one parameter map with the
 * localize, the rule from rule() and the test sheet file, and start() passes that map to
 * initGlobalParameters, failing on any error. The helpers build numbered orders, send them through
 * the JSON exposer or straight to the engine, and render results as short strings for assertions.
 * Tests that change PARAMETERS or the globals put them back and call restart().
 */
package com.calnotor.roc.omf;

import static org.junit.Assert.assertNull;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.roc.omf.model.onsalecalc.BeanCalcChoose;
import com.calnotor.roc.omf.model.onsalecalc.BeanCalcResult;
import com.calnotor.roc.omf.model.onsalecalc.BeanSellDetail;
import com.calnotor.roc.omf.model.onsalecalc.BeanSellDetailExecuted;
import com.calnotor.roc.omf.model.onsalecalc.BeanSellOrder;
import com.calnotor.roc.omf.model.onsalecalc.PromotionExposer;
import com.calnotor.roc.omf.service.impl.onsalecalc.calc.CustomLocalize;
import com.calnotor.roc.omf.service.impl.onsalecalc.calc.OnSaleGlobalVar;
import com.calnotor.roc.omf.service.impl.onsalecalc.calc.OnSaleRule;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Starts the engine once a JVM, as the till service does, with the test rule set and
 * src/test/resources/test-sheets.json, and builds the orders the tests send.
 */
final class Engine {

	/**
	 * Resolved once, at class load, against the working directory, so the tests find the sheets
	 * only when run from the project root.
	 */
	static final String SHEET_FILE = new File("src/test/resources/test-sheets.json").getAbsolutePath();

	static final Map<String, Object> PARAMETERS = new HashMap<String, Object>();

	static {
		PARAMETERS.put("OnSale_Localize", "Roc");
		PARAMETERS.put("OnSale_LocalizePath", "com.calnotor.roc.omf.service.impl.promotion.impl");
		PARAMETERS.put("payCalcRule", rule());
		PARAMETERS.put("OnSale_SheetFile", SHEET_FILE);
	}

	private Engine() {
	}

	/** node / group / sheet type of the test sheets */
	static OnSaleRule rule() {
		OnSaleRule rule = new OnSaleRule();
		rule.addOneRuleGroup("SCAN", 1, 11);
		rule.addOneRuleGroup("PAY", 1, 21);
		rule.addOneRuleGroup("PAY", 2, 22);
		rule.addOneRuleGroup("PAY", 3, 23);
		rule.addOneRuleGroup("KEY", 1, 31);
		rule.addOneRuleGroup("ALL", 1, 41);
		rule.addOneRuleGroup("COUPON", 1, 51);
		return rule;
	}

	static void start() {
		assertNull(CustomLocalize.initGlobalParameters(PARAMETERS));
	}

	/** Starts again after a test changed the global parameters. */
	static void restart() {
		// Clearing the flag first lets initGlobalParameters go through the whole start again with
		// the current PARAMETERS.
		OnSaleGlobalVar.init = false;
		start();
	}

	static BeanSellDetail row(String goodsId, String category, double price, double qty) {
		BeanSellDetail row = new BeanSellDetail();
		row.goods_id = goodsId;
		row.barcode = "69" + goodsId;
		row.category = category;
		row.brand = "BR";
		row.price = price;
		row.qty = qty;
		// A plain double product, e.g. 10 × 3 = 30; amount starts equal to it, so a fresh row
		// carries no discount.
		row.total_price = price * qty;
		row.amount = row.total_price;
		return row;
	}

	static BeanSellDetail row(String goodsId, double price, double qty) {
		return row(goodsId, "9000", price, qty);
	}

	/** An order of market M01 on Thursday 2026-12-17 at 10:00, rows numbered 1..n. */
	static BeanSellOrder order(BeanSellDetail... rows) {
		BeanSellOrder order = new BeanSellOrder();
		order.billid = "B1";
		order.channel = "POS";
		order.market = "M01";
		order.term_no = "T01";
		order.sale_date = "2026-12-17 10:00:00";
		// A new ArrayList, because the engine may add rows to the order, such as a gift row.
		order.sellDetail = new ArrayList<BeanSellDetail>(Arrays.asList(rows));
		for (int i = 0; i < rows.length; i++) {
			// Rows get 1, 2, 3… and the order totals are the row sums, which the engine's
			// row-number and total checks require; rows of 30 and 50 give total_price 80.
			rows[i].row_no = i + 1;
			rows[i].row_no_original = i + 1;
			order.total_price += rows[i].total_price;
			order.amount += rows[i].amount;
		}
		return order;
	}

	/** The caller's PromotionExposer request, answered as a bean. */
	static BeanCalcResult expose(String node, BeanSellOrder order) throws Exception {
		JSONObject request = new JSONObject();
		request.put("calcNodeName", node);
		request.put("sellOrder", JSON.toJSON(order));
		// The order crosses as a JSON copy, so the engine never touches the caller's bean;
		// assertions read the result's sellOrder instead.
		return JSON.toJavaObject(new PromotionExposer().calc(request), BeanCalcResult.class);
	}

	static BeanCalcResult calc(String node, BeanSellOrder order, String... parameters) throws Exception {
		// Unlike expose, the engine works on the bean itself, so the caller's order shows the
		// changes; flags such as getOnSalePreview go in a modifiable list.
		return CustomLocalize.getDefaule().execOnSaleCalc(node, order, new ArrayList<String>(Arrays.asList(parameters)));
	}

	static BeanCalcResult coupon(BeanSellOrder order, String... parameters) throws Exception {
		return CustomLocalize.getDefaule().execOnSaleCoupon("COUPON", order, new ArrayList<String>(Arrays.asList(parameters)));
	}

	/** The result's choices as "sheet_id@serial_id", in order. */
	static String choices(BeanCalcResult result) {
		List<String> choices = new ArrayList<String>();
		for (BeanCalcChoose choose : result.customerChoose) {
			choices.add(choose.sheet_id + "@" + choose.serial_id);
		}
		return choices.toString();
	}

	/** The row's executed sheets as "sheet_id=discount", in order. */
	static String executed(BeanSellDetail row) {
		List<String> executed = new ArrayList<String>();
		for (BeanSellDetailExecuted one : row.onSaleExecuted) {
			executed.add(one.sheet_id + "=" + one.discount);
		}
		return executed.toString();
	}
}
