/*
 * Calculates promotions for a sales order, and reports what happened as a result code: negative
 * for an error, 0 for nothing applicable, 1 for executed, 2 for a gift sheet that needs the
 * customer to choose, and 3 for several sheets to choose from. The public onSaleCalc entry point
 * checks the global init flag and the order, then calls loadOnSaleSheetMapBySellOrder, which fills
 * the inherited row-number-to-sheet map through putAllOnSaleSheetListToMap. The later steps read
 * that map back through getOnSaleSheetListByDetailRowNo, so loading must come first. Which path
 * runs next depends on the inherited calcNode, OnSaleGlobalVar.onSaleMultiGroupMode and
 * onSaleNoRuleOptimalPrice: a preview, a no-rule optimal-price pass, a customer-chosen sheet, or a
 * per-row or whole-order calculation. The calculation reuses the inherited condition-check and
 * execute methods, and for sheet types 303 and 311 it first splits each join group's discount
 * value in proportion to the matched goods' amounts.
 */
package com.calnotor.roc.omf.service.impl.onsalecalc.calc;

import com.calnotor.roc.omf.model.onsalecalc.BeanCalcChoose;
import com.calnotor.roc.omf.model.onsalecalc.BeanCalcResult;
import com.calnotor.roc.omf.model.onsalecalc.BeanOnSaleExceptGoods;
import com.calnotor.roc.omf.model.onsalecalc.BeanOnSaleJoinGroup;
import com.calnotor.roc.omf.model.onsalecalc.BeanOnSaleJoinGroupDetail;
import com.calnotor.roc.omf.model.onsalecalc.BeanOnSaleSheet;
import com.calnotor.roc.omf.model.onsalecalc.BeanSellDetail;
import com.calnotor.roc.omf.model.onsalecalc.BeanSellGoods;
import com.calnotor.roc.omf.model.onsalecalc.BeanSellOrder;
import com.calnotor.roc.omf.model.onsalecalc.EnumOnSaleNode;
import com.calnotor.roc.omf.service.impl.onsalecalc.calcdata.AbstractDataService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;

/**
 * 
 * 促销计算 标准版
 */
public class OnSale4Calc extends OnSale3Execute {

	public String getVersion() {
		return "标准版-20180903";
	}

	/**
	 * 查询促销规则构建规则Map
	 * 
	 * @param sellOrder
	 * @return
	 */
	protected BeanCalcResult loadOnSaleSheetMapBySellOrder(BeanSellOrder sellOrder) {
		BeanCalcResult result = new BeanCalcResult();
		AbstractDataService dataService = null;
		try {
			// The data service is looked up on every call. A reflection failure becomes result
			// code -1 with the exception message appended, and nothing is loaded into the map.
			dataService = CustomLocalize.getDefaule().getDataService();
		} catch (ReflectiveOperationException e) {
			result.result_code = -1;
			result.result_msg = new StringBuilder("[OnSaleCalc]实例化[DataService]错误").append(e.getMessage()).toString();
			return result;
		}

		boolean findOnSaleSheet = false;
		// Caches the first row number seen per goods key. The key is goods_id when sqty is 1 and
		// barcode otherwise. Later rows with the same key reuse that row's sheets instead of
		// querying again.
		Map<String, Integer> goodsRowNum = new TreeMap<String, Integer>();
		// For the ALL node one order-wide query is made, and the filtered list is attached to
		// every non-gift row. The same list object is passed for each row, so the per-row
		// de-duplication below is not used.
		if (calcNode == EnumOnSaleNode.ALL) {
			List<BeanOnSaleSheet> onSaleSheetList = dataService.getOnSaleSheetListByAll(calcNode.name(), sellOrder);
			if (onSaleSheetList != null && onSaleSheetList.size() > 0) {
				for (int i = 0; i < sellOrder.sellDetail.size(); i++) {
					BeanSellDetail sellDetail = sellOrder.sellDetail.get(i);
					// 赠品不参与促销活动
					if (sellDetail.is_gif == 1) {
						continue;
					}
					// Any sheet with a negative ref_code aborts the whole load with that code.
					// Sheets with ref_code 0 are removed in place, and j is decremented so the
					// element that slides into slot j is not skipped. After the first row has
					// filtered the list, later rows find nothing more to remove.
					for (int j = 0; onSaleSheetList != null && j < onSaleSheetList.size(); j++) {
						BeanOnSaleSheet onSaleSheet = onSaleSheetList.get(j);

						if (onSaleSheet.ref_code < 0) {
							result.result_code = onSaleSheet.ref_code;
							result.result_msg = new StringBuilder("第[").append(sellDetail.row_no).append("]行商品，获取促销规则错误：")
									.append(onSaleSheet.ref_info).toString();
							return result;
						}

						if (onSaleSheet.ref_code == 0) {
							onSaleSheetList.remove(j);
							j--;
						}
					}
					if (onSaleSheetList == null || onSaleSheetList.size() <= 0) {
						continue;
					}
					findOnSaleSheet = true;
					putAllOnSaleSheetListToMap(sellDetail.row_no, onSaleSheetList);
				}
				// In this branch the code is 1 whenever the order-wide query returned at least one
				// sheet, whatever the per-row filtering left.
				result.result_code = 1;
				result.result_msg = "销售订单找到促销单";
				return result;
			} else {
				result.result_code = 0;
				result.result_msg = "销售订单未找到促销单";
				return result;
			}
		}
		for (int i = 0; i < sellOrder.sellDetail.size(); i++) {
			BeanSellDetail sellDetail = sellOrder.sellDetail.get(i);
			// 赠品不参与促销活动
			if (sellDetail.is_gif == 1) {
				continue;
			}
			// 相同商品合并
			if (goodsRowNum.containsKey(sellDetail.goods_id) && sellDetail.sqty == 1) {
				putAllOnSaleSheetListToMap(sellDetail.row_no, getOnSaleSheetListByDetailRowNo(goodsRowNum.get(sellDetail.goods_id)));
				continue;
			}
			if (goodsRowNum.containsKey(sellDetail.barcode) && sellDetail.sqty != 1) {
				putAllOnSaleSheetListToMap(sellDetail.row_no, getOnSaleSheetListByDetailRowNo(goodsRowNum.get(sellDetail.barcode)));
				continue;
			}
			// The key is recorded before the query, so a duplicate row later in the order takes
			// the cache path even when this row ends up with no sheets.
			if (sellDetail.sqty == 1) {
				goodsRowNum.put(sellDetail.goods_id, sellDetail.row_no);
			} else {
				goodsRowNum.put(sellDetail.barcode, sellDetail.row_no);
			}

			List<BeanOnSaleSheet> onSaleSheetList = null;
			// 扫描节点加载全部促销单，不过滤条件
			if (calcNode == EnumOnSaleNode.SCAN && OnSaleGlobalVar.onSaleNoRuleOptimalPrice == 1) {
				onSaleSheetList = dataService.getOnSaleSheetListByAllNoRule(calcNode.name(), sellOrder, i);
			} else {
				// 按当前节点获取该行商品的促销单
				onSaleSheetList = dataService.getOnSaleSheetListByNode(calcNode.name(), sellOrder, i);
			}

			// The same filtering as in the ALL branch: a negative ref_code stops the load and
			// reports the row number, and ref_code 0 entries are dropped.
			for (int j = 0; onSaleSheetList != null && j < onSaleSheetList.size(); j++) {
				BeanOnSaleSheet onSaleSheet = onSaleSheetList.get(j);

				if (onSaleSheet.ref_code < 0) {
					result.result_code = onSaleSheet.ref_code;
					result.result_msg = new StringBuilder("第[").append(sellDetail.row_no).append("]行商品，获取促销规则错误：")
							.append(onSaleSheet.ref_info).toString();
					return result;
				}

				if (onSaleSheet.ref_code == 0) {
					onSaleSheetList.remove(j);
					j--;
				}
			}
			if (onSaleSheetList == null || onSaleSheetList.size() <= 0) {
				continue;
			}
			findOnSaleSheet = true;
			putAllOnSaleSheetListToMap(sellDetail.row_no, onSaleSheetList);
		}
		// The code is 1 if at least one row got a non-empty list, and 0 otherwise.
		if (findOnSaleSheet) {
			result.result_code = 1;
			result.result_msg = "销售订单找到促销单";
		} else {
			result.result_code = 0;
			result.result_msg = "销售订单未找到促销单";
		}
		return result;
	}

	/**
	 * 销售订单计算促销
	 * 
	 * @param calcNodeName
	 * @param sellOrder
	 * @param calcParameter
	 * @return
	 */
	public BeanCalcResult onSaleCalc(String calcNodeName, BeanSellOrder sellOrder, List<String> calcParameter) {
		BeanCalcResult result = new BeanCalcResult();
		// OnSaleGlobalVar.init must be true before any calculation runs. Otherwise -1 is returned
		// and the order is not touched.
		if (OnSaleGlobalVar.init == false) {
			result.result_code = -1;
			result.result_msg = "促销系统未初始化完成";
			return result;
		}
		// checkSellOrder returns null when the order and parameters are acceptable, and an error
		// message otherwise.
		String info = checkSellOrder(calcNodeName, sellOrder, calcParameter);
		if (info != null) {
			result.result_code = -1;
			result.result_msg = info;
			return result;
		}
		// Load results of 0 or below are returned as they are, without result.sellOrder being set.
		result = loadOnSaleSheetMapBySellOrder(sellOrder);
		if (result.result_code < 0) {
			return result;
		}
		if (result.result_code == 0) {
			return result;
		}
		// Preview mode only lists, as customerChoose entries, the sheets held for every detail
		// row. Nothing is executed and the order is not attached.
		if (checkCalcParameter("getOnSalePreview")) {
			result.customerChoose = new ArrayList<BeanCalcChoose>();
			for (BeanSellDetail sellDetail : sellOrder.sellDetail) {
				OnSaleCalcUtil.addOnSaleSheetToPreview(result.customerChoose, sellDetail,
						getOnSaleSheetListByDetailRowNo(sellDetail.row_no));
			}
			result.result_code = 1;
			result.result_msg = "获取促销信息成功";
			return result;
		}
		
		//商品扫描并且参数onSaleNoRuleOptimalPrice=1时，专门处理单品无规则时促销优化
		if (calcNode == EnumOnSaleNode.SCAN && OnSaleGlobalVar.onSaleNoRuleOptimalPrice == 1) {
			result = onSaleExecuteGoodsNoRuleOptimalPrice(sellOrder);
			result.sellOrder = sellOrder;
			return result;
		}if(calcNode == EnumOnSaleNode.ALL ) {
			result = onSaleAllNoRuleOptimalPrice(sellOrder);
			result.sellOrder = sellOrder;
			return result;
		}
		// 先尝试执行已经选择的促销
		boolean isExecuteChoose = false;
		// A chosen sheet is tried only when customerChoose is present with a non-empty sheet_id.
		// Failures are returned at once.
		if (sellOrder.customerChoose != null && sellOrder.customerChoose.sheet_id != null
				&& !sellOrder.customerChoose.sheet_id.equals("")) {
			result = onSaleCalcByChoose(sellOrder);
			if (result.result_code < 0) {
				return result;
			}
			// 促销单执行成功
			if (result.result_code == 1) {
				isExecuteChoose = true;
			}
			// At the KEY node only the chosen sheet is applied, whether it succeeded or not.
			if (calcNode == EnumOnSaleNode.KEY) {
				result.sellOrder = sellOrder;
				return result;
			}
		}
		// 执行全部计算
		result = onSaleCalc(sellOrder);
		if (result.result_code < 0) {
			return result;
		}
		// 一个促销单也未执行
		if (result.result_code == 0 && isExecuteChoose == false) {
			return result;
		}
		if (result.result_code == 0 && isExecuteChoose == true) {
			result.sellOrder = sellOrder;
			result.result_code = 1;
			result.result_msg = "所选促销已执行";
			return result;
		}
		result.sellOrder = sellOrder;
		return result;
	}

	/**
	 * sellOrder 计算促销
	 * 
	 * @param sellOrder
	 * @return
	 */
	protected BeanCalcResult onSaleCalc(BeanSellOrder sellOrder) {
		BeanCalcResult result = null;
		// 单品多促销享受模式下，所有商品遍历执行促销
		if (OnSaleGlobalVar.onSaleMultiGroupMode == 1 || OnSaleGlobalVar.onSaleMultiGroupMode == 2) {
			int execTimes = 0;
			for (int i = 0; i < sellOrder.sellDetail.size(); i++) {
				result = onSaleCalcByRow(sellOrder, i);
				if (result.result_code == -1) {
					return result;
				}
				if (result.result_code == 1) {
					execTimes++;
				}
				if (result.result_code == 2 || result.result_code == 3) {
					return result;
				}
			}
			// Example: three rows return 1, 0 and 1. execTimes is 2, and the last row's result is
			// returned with its code forced to 1 and its message prefixed with the count.
			if (execTimes > 0) {
				// 促销已执行
				result.result_code = 1;
				result.result_msg = new StringBuilder("已成功执行[").append(execTimes).append("]次，当前状态：")
						.append(result.result_msg).toString();
			}
			return result;
		}
		// Mode 3 treats the whole order at once through onSaleCalcByOrder.
		if (OnSaleGlobalVar.onSaleMultiGroupMode == 3) {
			result = onSaleCalcByOrder(sellOrder);
			if (result.result_code == -1) {
				return result;
			}
		}
		return result;
	}

	/**
	 * 获取用户选择的促销单，并执行
	 * 
	 * @param sellOrder
	 * @return
	 */
	protected BeanCalcResult onSaleCalcByChoose(BeanSellOrder sellOrder) {
		BeanCalcResult result = new BeanCalcResult();
		AbstractDataService dataService = null;
		try {
			dataService = CustomLocalize.getDefaule().getDataService();
		} catch (ReflectiveOperationException e) {
			result.result_code = -1;
			result.result_msg = new StringBuilder("[OnSaleExecute]实例化[DataService]错误").append(e.getMessage()).toString();
			return result;
		}
		// The caller has already checked that customerChoose and its sheet_id are set. The sheet
		// is fetched by node, type and id rather than taken from the loaded map.
		String sheet_id = sellOrder.customerChoose.sheet_id;
		int onsale_type = sellOrder.customerChoose.onsale_type;
		BeanOnSaleSheet onSaleSheet = dataService.getOnSaleSheetBySheetId(calcNode.name(), onsale_type, sheet_id);
		// A missing sheet or ref_code 0 is reported as not found with -1. A ref_code of -1 is
		// reported as a lookup error.
		if (onSaleSheet == null || onSaleSheet.ref_code == 0) {
			result.result_code = -1;
			result.result_msg = new StringBuilder("用户选择的促销单[").append(sheet_id).append("]未找到").toString();
			return result;
		}
		// 促销单查找错误
		if (onSaleSheet.ref_code == -1) {
			result.result_code = -1;
			result.result_msg = new StringBuilder("用户选择的促销单[").append(sheet_id).append("]查找错误：")
					.append(onSaleSheet.ref_info).toString();
			return result;
		}
		// 赠品促销单按赠品方式执行
		if (onSaleSheet.onsale_calculate_function == EnumOnSaleFunction.Gift.getId()) {
			result = onSaleExecuteByGift(sellOrder, onSaleSheet);
		} else {
			result = onSaleExecuteOneSheet(sellOrder, onSaleSheet);
		}
		// Clears the choice whatever the execution result was, so the check in onSaleCalc does not
		// run the same sheet again on a later call for this order.
		sellOrder.customerChoose = null;
		return result;
	}

	/**
	 * 按照单头全单享受逻辑查找全部促销并执行
	 * 
	 * @param sellOrder
	 * @return
	 */
	protected BeanCalcResult onSaleCalcByOrder(BeanSellOrder sellOrder) {

		List<BeanOnSaleSheet> onSaleSheetListAll = new ArrayList<BeanOnSaleSheet>();
		List<BeanCalcChoose> customerChooseAll = new ArrayList<BeanCalcChoose>();
		BeanCalcResult result = new BeanCalcResult();

		// 已处理过的促销单
		List<String> distinctOnSale = new ArrayList<String>();
		for (int i = 0; i < sellOrder.sellDetail.size(); i++) {
			BeanSellDetail sellDetail = sellOrder.sellDetail.get(i);

			// 赠品不参与计算
			if (sellDetail.is_gif == 1) {
				continue;
			}

			// Gift rows and rows without sheets are skipped. The list returned for the row is
			// trimmed in place as sheets are dropped.
			List<BeanOnSaleSheet> onSaleSheetList = getOnSaleSheetListByDetailRowNo(sellDetail.row_no);

			// 无促销
			if (onSaleSheetList == null || onSaleSheetList.size() == 0) {
				continue;
			}
			for (int j = 0; j < onSaleSheetList.size(); j++) {
				BeanOnSaleSheet onSaleOne = onSaleSheetList.get(j);
				// 防止多个销售单执行相同的促销单, 同单相同条件相同数量的品, 只对一行商品进行判断
				if (distinctOnSale.contains(onSaleOne.sheet_id)) {
					onSaleSheetList.remove(j);
					j--;
					continue;
				}

				// The condition check decides each sheet: a negative code aborts, 0 drops the
				// sheet, and 1 or 2 records its id and collects its customerChoose entries. Any
				// other code keeps the sheet without recording it.
				BeanCalcResult resultOne = onSaleConditionCheck(sellOrder, onSaleSheetList.get(j), sellDetail);
				if (resultOne.result_code < 0) {
					return resultOne;
				}
				// 不满足删除
				if (resultOne.result_code == 0) {
					onSaleSheetList.remove(j);
					j--;
					continue;
				}

				if (resultOne.result_code == 1) {
					distinctOnSale.add(onSaleOne.sheet_id);
					customerChooseAll.addAll(resultOne.customerChoose);
					continue;
				}

				if (resultOne.result_code == 2) {
					distinctOnSale.add(onSaleOne.sheet_id);
					customerChooseAll.addAll(resultOne.customerChoose);
					continue;
				}
			}
			// 无满足的促销单
			if (onSaleSheetList == null || onSaleSheetList.size() == 0) {
				continue;
			}
			// 汇总每行商品促销单
			onSaleSheetListAll.addAll(onSaleSheetList);
		}
		// 所有商品无满足促销单
		if (onSaleSheetListAll == null || onSaleSheetListAll.size() == 0) {
			result.result_code = 0;
			result.result_msg = "未找到可满足的促销单";
			return result;
		}
		// 所有商品满足的促销单仅一张
		if (onSaleSheetListAll.size() == 1) {
			BeanOnSaleSheet onSaleSheet = onSaleSheetListAll.get(0);
			if (onSaleSheet.onsale_calculate_function == EnumOnSaleFunction.Gift.getId()) {
				result.result_code = 2;
				result.result_msg = new StringBuilder("促销单[").append(onSaleSheet.sheet_id)
						.append("]满足条件：需用户进行选择执行、跳过").toString();
				result.customerChoose = customerChooseAll;
				return result;
			}
			result = onSaleExecuteOneSheet(sellOrder, onSaleSheet);
			return result;
		}
		// 所有商品满足的促销单超过一张
		result.result_code = 3;
		result.result_msg = "找到可满足的促销单，请选择执行";
		result.customerChoose = customerChooseAll;
		return result;
	}

	/**
	 * 按照单品享受逻辑,查找一行商品全部促销并执行
	 * 
	 * @param sellOrder
	 * @param detailIndex
	 * @return
	 */
	protected BeanCalcResult onSaleCalcByRow(BeanSellOrder sellOrder, int detailIndex) {

		BeanCalcResult result = new BeanCalcResult();

		BeanSellDetail sellDetail = sellOrder.sellDetail.get(detailIndex);

		// 赠品不参与计算
		if (sellDetail.is_gif == 1) {
			result.result_code = 0;
			return result;
		}

		List<BeanOnSaleSheet> onSaleSheetList = getOnSaleSheetListByDetailRowNo(sellDetail.row_no);

		// 无促销活动
		if (onSaleSheetList == null || onSaleSheetList.size() == 0) {
			result.result_code = 0;
			return result;
		}
		// Sheets of type 303 and 311 have their join-group discount values apportioned first.
		// calcApportionmentRatio changes the sheet object itself, and the new list keeps later
		// removals off the list held in the map.
		List<BeanOnSaleSheet> onSaleSheetListNew = new ArrayList<BeanOnSaleSheet>();
		for(BeanOnSaleSheet itemOnSaleSheet:onSaleSheetList) {
		 if(itemOnSaleSheet.onsale_type == 303 || itemOnSaleSheet.onsale_type == 311 ) {//计算多品折行中构件商品承担比例
			itemOnSaleSheet=calcApportionmentRatio(sellOrder,itemOnSaleSheet );
			onSaleSheetListNew.add(itemOnSaleSheet);
			}else {
				onSaleSheetListNew.add(itemOnSaleSheet);
			}
		}
		onSaleSheetList	=onSaleSheetListNew;
		
		// Mode 1 executes every satisfied sheet immediately and keeps going, so several promotions
		// can apply to one row. It stops on -1 from execution or on 2 from the check. Example:
		// sheets A satisfied, B not, C satisfied gives execSheets 2 and code 1. When nothing
		// executed, the last check result is returned.
		if (OnSaleGlobalVar.onSaleMultiGroupMode == 1) {
			// 促销多享受模式
			int execSheets = 0;
			for (int i = 0; i < onSaleSheetList.size(); i++) {
				result = onSaleConditionCheck(sellOrder, onSaleSheetList.get(i), sellDetail);
				if (result.result_code < 0) {
					return result;
				}
				// 不满足删除
				if (result.result_code == 0) {
					onSaleSheetList.remove(i);
					i--;
					continue;
				}
				// 满足条件直接执行
				if (result.result_code == 1) {
					result = onSaleExecute(sellOrder, onSaleSheetList.get(i), sellDetail);
					if (result.result_code == -1) {
						return result;
					}
					execSheets++;
					continue;
				}
				// 需用户进行选择执行、跳过
				if (result.result_code == 2) {
					return result;
				}
			}
			if (execSheets > 0) {
				// 促销已执行
				result.result_code = 1;
				result.result_msg = new StringBuilder("促销已执行成功，共执行[").append(execSheets).append("]次")
						.toString();
			}
			return result;
		}

		// Mode 2 checks all sheets first and collects the choices of those not rejected. One
		// surviving non-gift sheet is executed, a single gift sheet returns 2, and several return
		// 3.
		if (OnSaleGlobalVar.onSaleMultiGroupMode == 2) {
			List<BeanCalcChoose> customerChooseAll = new ArrayList<BeanCalcChoose>();
			for (int i = 0; i < onSaleSheetList.size(); i++) {
				// 单品享受模式
				BeanCalcResult resultSub = onSaleConditionCheck(sellOrder, onSaleSheetList.get(i), sellDetail);
				if (resultSub.result_code < 0) {
					return resultSub;
				}
				// 不满足删除
				if (resultSub.result_code == 0) {
					onSaleSheetList.remove(i);
					i--;
					continue;
				}
				customerChooseAll.addAll(resultSub.customerChoose);
			}
			// 无满足条件的促销
			if (onSaleSheetList.size() == 0) {
				result.result_code = 0;
				result.result_msg = "无满足条件的促销";
				return result;
			}
			if (onSaleSheetList.size() == 1) {
				BeanOnSaleSheet onSaleSheet = onSaleSheetList.get(0);
				if (onSaleSheet.onsale_calculate_function == EnumOnSaleFunction.Gift.getId()) {
					result.result_code = 2;
					result.result_msg = new StringBuilder("促销单[").append(onSaleSheet.sheet_id)
							.append("]满足条件：需用户进行选择执行、跳过").toString();
					result.customerChoose = customerChooseAll;
					return result;
				}
				return onSaleExecute(sellOrder, onSaleSheet, sellDetail);
			}
			result.result_code = 3;
			result.result_msg = "多张促销单同时满足,需选择执行";
			result.customerChoose = customerChooseAll;
			return result;
		}
		// Reached only when onSaleMultiGroupMode is neither 1 nor 2.
		result.result_code = -1;
		result.result_msg = "促销方法执行错误";
		return result;
	}

	protected BeanCalcResult onSaleAllNoRuleOptimalPrice(BeanSellOrder sellOrder) {
		BeanCalcResult result = new BeanCalcResult();
		boolean execFlag =false;
		// Only the first eligible row is processed. That is the first row that is not a gift, has
		// sheets and is not excluded. After onSaleCalcByRow runs, the loop breaks.
		for(int i=0;i<sellOrder.sellDetail.size();i++) {
			BeanSellDetail sellDetail = sellOrder.sellDetail.get(i);
			List<BeanOnSaleSheet> onSaleSheetList = getOnSaleSheetListByDetailRowNo(sellDetail.row_no);
		    //赠品和无促销规则的不执行处理
			if (sellDetail.is_gif == 1||onSaleSheetList == null || onSaleSheetList.size() == 0) {
				continue;
			}
		
		//  排除特殊商品,不进行促销优化
		boolean isExceptGoods =false;
		// An exclusion entry with a non-empty str1 applies only when the order's market equals one
		// of its pipe-separated tokens. Example: str1 "A|B" with market "B" sets conFlag false, so
		// the entry is checked. An entry with no str1 applies to every market.
		for(BeanOnSaleSheet itemOnSaleSheet:onSaleSheetList) {
			if(itemOnSaleSheet.exceptGoods==null) {
				continue;
				}
			for(BeanOnSaleExceptGoods exceptGoods:itemOnSaleSheet.exceptGoods) {
				if(exceptGoods.str1 !=null && (!"".equals(exceptGoods.str1))) {
					StringTokenizer st = new StringTokenizer(exceptGoods.str1,"|");
					boolean conFlag =true;
					while (st.hasMoreTokens()) {
						String curMarket = st.nextToken();
						if(curMarket.equals(sellOrder.market)) {
							conFlag =false;
						}
					}
					if(conFlag) {
						continue;
					}
					
				}

				// Matching is tried in this order: a non-"0" goods_id must equal the row's, then a
				// non-"0" category must be a prefix of the row's category, then a non-"0" brand
				// must equal the row's. One match excludes the row from the whole pass.
				if(!exceptGoods.goods_id.equals("0")&&exceptGoods.goods_id.equals(sellDetail.goods_id)) {
					isExceptGoods =true;
					break;
				}else if(exceptGoods.goods_id.equals("0")&&!exceptGoods.category.equals("0")&& checkCategoryPrefix(sellDetail.category,exceptGoods.category)) {
					isExceptGoods =true;
					break;
				}else if(exceptGoods.goods_id.equals("0")&&exceptGoods.category.equals("0")&&!exceptGoods.brand.equals("0")&&exceptGoods.brand.equals(sellDetail.brand)) {
					isExceptGoods =true;
					break;
					
				}
			}
			if(isExceptGoods) {
				break;
			}
		}
		if(isExceptGoods) {
			continue;
		}
		
			// Re-registers the row's list under key i+1, its 1-based position, before the row
			// calculation reads it back.
			putAllOnSaleSheetListToMap(i+1,onSaleSheetList);
			result=onSaleCalcByRow(sellOrder, i);	
			execFlag =true;
			break;
		}
		
		// If no row qualified, the code is 0. If the row calculation returned 1, the order header
		// values are recomputed from the changed details. Other codes pass through unchanged.
		if(!execFlag) {
			result.result_code = 0;
			result.result_msg ="无满足条件的促销";
		}else if(result.result_code == 1) {
            // 计算扣减订单头值
            OnSaleCalcUtil.calcSellOrderHeadValue(sellOrder);
			result.result_msg ="已执行小票促销计算";
		}
		return result;
	}
	//计算多品折行中构件商品承担比例
	public BeanOnSaleSheet calcApportionmentRatio(BeanSellOrder sellOrder,BeanOnSaleSheet onSaleSheet) {
		List<BeanOnSaleJoinGroup> saleJoinGroupsList 	= new ArrayList<BeanOnSaleJoinGroup>();
		List<BeanSellGoods> beanSellGoodList = new ArrayList<BeanSellGoods>();
		// The denominator for apportioning: the total amount of goods counted toward all join
		// groups' quantity conditions.
		Double zxsj = 0d;//最小商品的实际售价总和
		List<BeanOnSaleJoinGroup> beanOnSaleJoinGroups =onSaleSheet.joinGroup;
		// Only groupDetail[0] of each group is used. It matches a row by goods_id when not "0",
		// otherwise by category prefix, otherwise by brand.
		for(BeanOnSaleJoinGroup itemSaleJoinGroup :beanOnSaleJoinGroups) {
			BeanOnSaleJoinGroupDetail onSaleJoinGroupDetail=itemSaleJoinGroup.groupDetail.get(0);
			List<BeanSellDetail> sellDetails=sellOrder.sellDetail;
			// bool stays true until a category or brand row has been counted for this group. So
			// only the first matching row contributes in those two branches, and spgs only ever
			// holds that row's qty.
			Boolean bool=true;
			Double spgs=0d;//商品购买个数
			for(BeanSellDetail itemSellDetail : sellDetails) {
			
				if(!"0".equals(onSaleJoinGroupDetail.goods_id)&&onSaleJoinGroupDetail.goods_id.equals(itemSellDetail.goods_id)) {
					// Example: amount 30, qty 3, condition value 2 gives 30 / 3 × 2 = 20. Every
					// row matching the goods_id adds an entry.
					Double amountGoods =itemSellDetail.amount/itemSellDetail.qty*itemSaleJoinGroup.onsale_condition_value;//商品促销总金额 
					zxsj=zxsj+amountGoods;
					BeanSellGoods beanSellGoods =new BeanSellGoods();//商品
					beanSellGoods.goods_id			= itemSellDetail.goods_id;
					beanSellGoods.category 			= itemSellDetail.category;
					beanSellGoods.brand 			= itemSellDetail.brand;
					beanSellGoods.amount			= amountGoods;
					beanSellGoodList.add(beanSellGoods);
					
				}else if("0".equals(onSaleJoinGroupDetail.goods_id)&& !"0".equals(onSaleJoinGroupDetail.category) && checkCategoryPrefix(itemSellDetail.category,onSaleJoinGroupDetail.category)) {
					BeanSellGoods beanSellGoods =new BeanSellGoods();
					// A row whose qty does not exceed the condition contributes its whole amount.
					// Example: condition 2, qty 1, amount 12 contributes 12.
					if(itemSellDetail.qty<=itemSaleJoinGroup.onsale_condition_value&&bool) {//商品数量小于等于促销商品数量
						Double dif=itemSaleJoinGroup.onsale_condition_value-spgs;
						spgs=spgs+itemSellDetail.qty;
						if((itemSaleJoinGroup.onsale_condition_value-spgs)>=0) {//更新商品数量
							Double amountCat = itemSellDetail.amount;//商品促销总金额
							zxsj=zxsj+amountCat;
							beanSellGoods.goods_id			= itemSellDetail.goods_id;
							beanSellGoods.category 			= itemSellDetail.category;
							beanSellGoods.brand 			= itemSellDetail.brand;
							beanSellGoods.amount 			= itemSellDetail.amount;
							beanSellGoodList.add(beanSellGoods);
							bool=false;
						}else {
							Double amountCat =(itemSellDetail.amount/itemSellDetail.qty)*dif;//商品促销总金额 
							zxsj=zxsj+amountCat;
							beanSellGoods.goods_id			= itemSellDetail.goods_id;
							beanSellGoods.category 			= itemSellDetail.category;
							beanSellGoods.brand 			= itemSellDetail.brand;
							beanSellGoods.amount 			= amountCat;
							beanSellGoodList.add(beanSellGoods);
							bool=false;
							
						}
		
					}else if(bool){//商品数量大于促销商品数量
						Double amountCat =(itemSellDetail.amount/itemSellDetail.qty)*itemSaleJoinGroup.onsale_condition_value;
						zxsj=zxsj+amountCat;//计算最新商品总价
						beanSellGoods.goods_id			= itemSellDetail.goods_id;
						beanSellGoods.category 			= itemSellDetail.category;
						beanSellGoods.brand 			= itemSellDetail.brand;
						beanSellGoods.amount 			= amountCat;
						beanSellGoodList.add(beanSellGoods);
						bool=false;
					}
				
                } else if("0".equals(onSaleJoinGroupDetail.goods_id)&&"0".equals(onSaleJoinGroupDetail.category) &&
                		!"0".equals(onSaleJoinGroupDetail.brand)&& onSaleJoinGroupDetail.brand.equals(itemSellDetail.brand)) {//按品牌处理
          
					BeanSellGoods beanSellGoods =new BeanSellGoods();
					// Brand matching follows the same quantity rules as the category branch.
					if(itemSellDetail.qty<=itemSaleJoinGroup.onsale_condition_value&&bool) {
						Double dif=itemSaleJoinGroup.onsale_condition_value-spgs;
						spgs=spgs+itemSellDetail.qty;
						
						if((itemSaleJoinGroup.onsale_condition_value-spgs)<0) {//更新商品数量

							Double amountBrand =(itemSellDetail.amount/itemSellDetail.qty)*dif;//商品促销总金额 
							zxsj=zxsj+amountBrand;
							beanSellGoods.goods_id			= itemSellDetail.goods_id;
							beanSellGoods.category 			= itemSellDetail.category;
							beanSellGoods.brand 			= itemSellDetail.brand;
							beanSellGoods.amount 			= amountBrand;
							beanSellGoodList.add(beanSellGoods);
							bool=false;

						}else {
							Double amountBrand = itemSellDetail.amount;//商品促销总金额 
							zxsj=zxsj+amountBrand;
							beanSellGoods.goods_id			= itemSellDetail.goods_id;
							beanSellGoods.category 			= itemSellDetail.category;
							beanSellGoods.brand 			= itemSellDetail.brand;
							beanSellGoods.amount 			= itemSellDetail.amount;
							beanSellGoodList.add(beanSellGoods);
							bool=false;
							
						}
		
					}else if(bool){
						zxsj=zxsj+(itemSellDetail.amount/itemSellDetail.qty)*itemSaleJoinGroup.onsale_condition_value;
						beanSellGoods.goods_id			= itemSellDetail.goods_id;
						beanSellGoods.category 			= itemSellDetail.category;
						beanSellGoods.brand 			= itemSellDetail.brand;
						beanSellGoods.amount 			= (itemSellDetail.amount/itemSellDetail.qty)*itemSaleJoinGroup.onsale_condition_value;
						beanSellGoodList.add(beanSellGoods);
						bool=false;

					}

				}
			}
		}
		// With no matched goods, or a zero total, the join groups are left unchanged.
		if(beanSellGoodList.size()>0&&zxsj!=0) {
			Double ftbl_sum=0d;//分摊比例之和
			Double sj_amount=0d;//商品实际售价
			// For each group, sj_amount is taken from the collected goods. On a goods_id match it
			// is the last matching entry's amount, and on a category or brand match it is the sum
			// of matching entries.
			for(int i=0;i<beanOnSaleJoinGroups.size();i++) {
				Double onsale_value=beanOnSaleJoinGroups.get(i).onsale_value;//整单满减的优惠值。
				BeanOnSaleJoinGroup beanOnSaleJoinGroup = beanOnSaleJoinGroups.get(i);
				BeanOnSaleJoinGroupDetail onSaleJoinGroup=beanOnSaleJoinGroup.groupDetail.get(0);
				Double cat_amount=0d;
				sj_amount=0d;
				for(BeanSellGoods itemSellGoods :beanSellGoodList) {
					if(!"0".equals(onSaleJoinGroup.goods_id)&&onSaleJoinGroup.goods_id.equals(itemSellGoods.goods_id)) {//按商品循环
						sj_amount=itemSellGoods.amount;
					}else if("0".equals(onSaleJoinGroup.goods_id)&&!"0".equals(onSaleJoinGroup.category)&&checkCategoryPrefix(itemSellGoods.category,onSaleJoinGroup.category)) {
						cat_amount=cat_amount+itemSellGoods.amount;
						sj_amount=cat_amount;
					}else if("0".equals(onSaleJoinGroup.goods_id)&&"0".equals(onSaleJoinGroup.category)&&
							!"0".equals(onSaleJoinGroup.brand)&&onSaleJoinGroup.brand.equals(itemSellGoods.brand)) { //按品牌
							cat_amount=cat_amount+itemSellGoods.amount;
							sj_amount=cat_amount;
						
					}
						
				}
				Double ftbl=0d;//分摊金额
				// Every group but the last gets round2(onsale_value / zxsj × sj_amount). The last
				// gets its onsale_value minus the earlier shares, so the rounding remainder lands
				// there. Example: zxsj 30, sj_amounts 20 and 10, onsale_value 10 on both groups
				// gives 6.67 and 3.33.
				if(i==beanOnSaleJoinGroups.size()-1) {
					ftbl=onsale_value-ftbl_sum;
				}else {
					ftbl=getDouble2((onsale_value/zxsj)*sj_amount);	
					ftbl_sum=getDouble2(ftbl_sum+ftbl);	
				}
				// The group object is changed in place and the rebuilt list replaces joinGroup in
				// the original order.
				beanOnSaleJoinGroup.onsale_value=ftbl;
                saleJoinGroupsList.add(beanOnSaleJoinGroup);
			}
			onSaleSheet.joinGroup=saleJoinGroupsList;
			return onSaleSheet;
		}else {
			onSaleSheet.joinGroup=beanOnSaleJoinGroups;
			return onSaleSheet;
		}
	}
	//保留两位小数（四舍五入）
	private Double getDouble2(Double f) {
		// new BigDecimal(double) takes the exact binary value before HALF_UP rounding to 2 places.
		// So 6.666… gives 6.67, but 2.675 gives 2.67, because its binary value lies just below
		// 2.675.
		BigDecimal bg = new BigDecimal(f);
		return bg.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
	}
	
	private Boolean checkCategoryPrefix (String cat1, String cat2) {
		boolean bool =false;
		// True when cat2 is a prefix of cat1. Example: "0102" against "01" is true, and "01"
		// against "0102" is false. Both arguments must be non-null, since length() is called on
		// each.
		if(cat1.length()>=cat2.length()) {
			String str1 =cat1.substring(0,cat2.length());
			if(str1.equals(cat2)) {
				bool =true;
			}
		}
		
		return bool;
	}

}
