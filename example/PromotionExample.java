/*
 * Sets up the promotion engine once, then prices one order. It builds the node, group and
 * sheet-type rule and passes it, with the localize settings and the sheet file, to
 * CustomLocalize.initGlobalParameters. Only if that returns no message does it read the order
 * request from the JSON file in args[0], run it through PromotionExposer.calc and print the result
 * as indented JSON.
 */
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.roc.omf.model.onsalecalc.PromotionExposer;
import com.calnotor.roc.omf.service.impl.onsalecalc.calc.CustomLocalize;
import com.calnotor.roc.omf.service.impl.onsalecalc.calc.OnSaleRule;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

/**
 * The caller's part: start the engine once, then send it one order request.
 * Usage: PromotionExample <order.json> [sheet file, default example/onsale-sheets.json]
 */
public class PromotionExample {

	public static void main(String[] args) throws Exception {
		// node / group / sheet type of the sample sheets
		OnSaleRule rule = new OnSaleRule();
		// Each call files one sheet type under a node and a group number; PAY gets two groups.
		rule.addOneRuleGroup("SCAN", 1, 1);
		rule.addOneRuleGroup("PAY", 1, 2);
		rule.addOneRuleGroup("PAY", 2, 3);
		rule.addOneRuleGroup("KEY", 1, 6);

		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("OnSale_Localize", "Roc");
		parameters.put("OnSale_LocalizePath", "com.calnotor.roc.omf.service.impl.promotion.impl");
		parameters.put("payCalcRule", rule);
		parameters.put("OnSale_SheetFile", args.length > 1 ? args[1] : "example/onsale-sheets.json");
		// A non-null return is the start error, and the run stops with exit code 1 before any
		// request is read.
		String error = CustomLocalize.initGlobalParameters(parameters);
		if (error != null) {
			System.err.println(error);
			System.exit(1);
		}

		JSONObject request = JSONObject.parseObject(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8));
		System.out.println(JSON.toJSONString(new PromotionExposer().calc(request), true));
	}
}
