package com.calnotor.roc.omf.service.impl.promotion.impl.roc;

import com.alibaba.fastjson.JSON;
import com.calnotor.roc.omf.model.onsalecalc.BeanOnSaleSheet;
import com.calnotor.roc.omf.service.impl.onsalecalc.calc.OnSaleGlobalVar;
import com.calnotor.roc.omf.service.impl.onsalecalc.calc.OnSaleRule;
import com.calnotor.roc.omf.service.impl.onsalecalc.calcdata.AbstractDataLoadToMemory;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Loads the promotion sheets from the JSON file named by the init parameter OnSale_SheetFile: an
 * array of sheets in BeanOnSaleSheet's field names, dates as "yyyy-MM-dd". Each sheet is put under
 * every node and group of OnSaleGlobalVar.calcRule whose type list holds its onsale_type, in the
 * file's order, which is the priority within a group.
 */
public class Roc_DataLoadToMemory extends AbstractDataLoadToMemory {

	/**
	 * 促销单文件路径的初始化参数名
	 */
	public static final String SHEET_FILE = "OnSale_SheetFile";

	@Override
	public String checkParameters() {
		Object sheetFile = OnSaleGlobalVar.Parameters.get(SHEET_FILE);
		if (!(sheetFile instanceof String) || ((String) sheetFile).trim().equals("")) {
			return "参数[" + SHEET_FILE + "促销单文件]缺失";
		}
		return null;
	}

	@Override
	public void loadOnSaleSheet() {
		String sheetFile = (String) OnSaleGlobalVar.Parameters.get(SHEET_FILE);
		String text;
		try {
			text = new String(Files.readAllBytes(Paths.get(sheetFile)), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new IllegalStateException("促销单文件[" + sheetFile + "]读取失败:" + e, e);
		}
		List<BeanOnSaleSheet> sheets = JSON.parseArray(text, BeanOnSaleSheet.class);

		OnSaleRule calcRule = OnSaleGlobalVar.calcRule;
		Map<String, Map<Integer, List<BeanOnSaleSheet>>> onSaleSheetMap = new TreeMap<String, Map<Integer, List<BeanOnSaleSheet>>>();
		for (String node : calcRule.getNodeList()) {
			Map<Integer, List<BeanOnSaleSheet>> nodeMap = new TreeMap<Integer, List<BeanOnSaleSheet>>();
			for (Integer group : calcRule.getGroupIdListByNode(node)) {
				List<Integer> types = calcRule.getOnSaleTypeListByGroup(node, group);
				List<BeanOnSaleSheet> groupList = new ArrayList<BeanOnSaleSheet>();
				for (BeanOnSaleSheet sheet : sheets) {
					if (types.contains(sheet.onsale_type)) {
						groupList.add(sheet);
					}
				}
				nodeMap.put(group, groupList);
			}
			onSaleSheetMap.put(node, nodeMap);
		}
		setOnSaleSheetMap(onSaleSheetMap);
	}

	@Override
	protected void writeErrorLog(String string) {
		System.err.println(module + ": " + string);
	}
}
