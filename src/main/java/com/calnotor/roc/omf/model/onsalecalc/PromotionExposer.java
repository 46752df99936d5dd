/*
 * Runs the on-sale calculation for an order passed in as JSON and returns the result as JSON.
 * Lines are first converted from pack terms to unit terms, then CustomLocalize runs one or more
 * calc nodes, and the conversion is reversed before the result is serialized. For the PAY node,
 * lines are sorted by unit amount and a fixed chain of nodes runs: PAY, PAY1, PAY2, PAY repeated
 * while it returns customer choices, ALL, then COUPON repeated the same way. Each stage takes the
 * sell order the previous stage returned, and afterwards lines are put back in original order with
 * lines added by the calc merged in.
 */
package com.calnotor.roc.omf.model.onsalecalc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.roc.omf.service.impl.onsalecalc.calc.CustomLocalize;
import com.calnotor.roc.omf.service.impl.onsalecalc.calcutil.DoubleArith;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PromotionExposer {
	public JSONObject calc(JSONObject jsonparam) throws Exception {
		// An empty list that is passed to every stage of this call.
		List<String> calcParameter = new ArrayList<String>();
		String calc_name = jsonparam.getString("calcNodeName");
		BeanSellOrder sellOrder = JSON.toJavaObject((JSONObject) jsonparam.get("sellOrder"),
				BeanSellOrder.class);
		// 换单处理
		sellOrder = replaceSellOrderDetailQtyAndPrice(sellOrder);
		// 按实际汇总金额倒排序 记录原顺序号
		int rownum = 0;
		if ("PAY".equals(calc_name)) {
			// The line count before calculation: lines whose row_no is above this count afterwards
			// are treated as lines the calc added, and are merged back by sdtSortByRowNoOriginal.
			rownum = sellOrder.sellDetail.size();
			sellOrder.sellDetail = sdtSortByAmount(sellOrder.sellDetail);
		}
		// For any node other than PAY, this is the only run, and the later blocks are skipped.
		BeanCalcResult result = new CustomLocalize().execOnSaleCalc(calc_name, sellOrder, calcParameter);
		List<BeanCalcChoose> customerChoose = new ArrayList<BeanCalcChoose>();
		if ("PAY".equals(calc_name)) {
			if (result.customerChoose == null) {
				// 设置前次返回的sell_order
				if (result.sellOrder != null) {
					sellOrder = result.sellOrder;
				}
				result = new CustomLocalize().execOnSaleCalc("PAY1", sellOrder, calcParameter);
			}
		}
		if ("PAY".equals(calc_name)) {
			if (result.customerChoose == null) {
				// 设置前次返回的sell_order
				if (result.sellOrder != null) {
					sellOrder = result.sellOrder;
				}
				result = new CustomLocalize().execOnSaleCalc("PAY2", sellOrder, calcParameter);
			}
		}
		// Each round appends every returned choice's skip rule to the order and reruns PAY; the
		// loop exits only when a run returns no choices, so for PAY the ALL stage below always
		// runs.
		while ("PAY".equals(calc_name) && result.customerChoose != null) {
			// 设置前次返回的sell_order
			if (result.sellOrder != null) {
				sellOrder = result.sellOrder;
			}
			for (BeanCalcChoose bchoose : result.customerChoose) {
				if (sellOrder.onSaleSkipRules == null) {
					sellOrder.onSaleSkipRules = new ArrayList<>();
				}
				sellOrder.onSaleSkipRules.add(bchoose.onSaleSkipRules);
				// Choices from every round are collected here, because each rerun replaces result.
				customerChoose.add(bchoose);
			}
			result = new CustomLocalize().execOnSaleCalc(calc_name, sellOrder, calcParameter);
		}
		if ("PAY".equals(calc_name)) {
			if (result.customerChoose == null) {
				// 设置前次返回的sell_order
				if (result.sellOrder != null) {
					sellOrder = result.sellOrder;
				}
				result = new CustomLocalize().execOnSaleCalc("ALL", sellOrder, calcParameter);
			}
		}
		if ("PAY".equals(calc_name)) {
			if (result.customerChoose == null) {
				// 设置前次返回的sell_order
				if (result.sellOrder != null) {
					sellOrder = result.sellOrder;
				}
				result = new CustomLocalize().execOnSaleCalc("COUPON", sellOrder, calcParameter);
				while (result.customerChoose != null) {
					// 设置前次返回的sell_order
					if (result.sellOrder != null) {
						sellOrder = result.sellOrder;
					}
					for (BeanCalcChoose bchoose : result.customerChoose) {
						if (sellOrder.onSaleSkipRules == null) {
							sellOrder.onSaleSkipRules = new ArrayList<>();
						}
						sellOrder.onSaleSkipRules.add(bchoose.onSaleSkipRules);
						customerChoose.add(bchoose);
					}
					result = new CustomLocalize().execOnSaleCalc("COUPON", sellOrder, calcParameter);
				}
			}
		}
		// A stage that returns no order leaves the last known order in place, so the steps below
		// always work on a non-null order.
		if (result.sellOrder == null) {
			result.sellOrder = sellOrder;
		}
		if ("PAY".equals(calc_name)) {
			result.sellOrder.sellDetail = sdtSortByRowNoOriginal(result.sellOrder.sellDetail, rownum);
		}
		// 还单处理
		sellOrder = reductionSellOrderDetailQtyAndPrice(result.sellOrder);
		result.sellOrder = sellOrder;
		// Only when at least one choice was collected does this replace the last result's own
		// customerChoose.
		if (customerChoose.size() > 0) {
			result.customerChoose = customerChoose;
		}
		// A round trip through JSON text to turn the result bean into a JSONObject.
		return JSONObject.parseObject(JSONObject.toJSON(result).toString());
	}

	/**
	 * Lines with sqty above 1 are switched to unit terms: the old price is kept in sprice, qty is
	 * multiplied by sqty and price is divided by sqty. Example: qty 2, sqty 6, price 12 gives
	 * sprice 12, qty 12, price 2. amount and the other totals are not changed.
	 */
	public BeanSellOrder replaceSellOrderDetailQtyAndPrice(BeanSellOrder sellOrder) {
		for (BeanSellDetail sellDetail : sellOrder.sellDetail) {
			if (DoubleArith.compare(sellDetail.sqty, 1) == 1) {
				sellDetail.sprice = sellDetail.price;
				sellDetail.qty = DoubleArith.mul(sellDetail.qty, sellDetail.sqty);
				sellDetail.price = DoubleArith.div(sellDetail.price, sellDetail.sqty, 2);
			}
		}
		return sellOrder;
	}

	/**
	 * Reverses replaceSellOrderDetailQtyAndPrice for lines with sqty above 1. Example: qty 12,
	 * sqty 6 gives qty 2, and price is restored from sprice.
	 */
	public BeanSellOrder reductionSellOrderDetailQtyAndPrice(BeanSellOrder sellOrder) {
		for (BeanSellDetail sellDetail : sellOrder.sellDetail) {
			if (sellDetail.sqty > 1) {
				sellDetail.qty = DoubleArith.div(sellDetail.qty, sellDetail.sqty);
				sellDetail.price = sellDetail.sprice;
			}
		}
		return sellOrder;
	}

	/**
	 * Bubble sort, in place, by amount/qty from highest to lowest, after which row_no is
	 * renumbered 1..n. Example: a line with 10/2 = 5 and a line with 9/1 = 9 end up as row 1 for
	 * the 9 line and row 2 for the 5 line.
	 */
	private List<BeanSellDetail> sdtSortByAmount(List<BeanSellDetail> sdtlist) {
		for (int i = 0; i < sdtlist.size(); i++) {
			for (int j = 0; j < sdtlist.size() - 1; j++) {
				if (sdtlist.get(j + 1).amount / sdtlist.get(j + 1).qty > sdtlist.get(j).amount
						/ sdtlist.get(j).qty) {
					BeanSellDetail setSdt = sdtlist.get(j + 1);
					sdtlist.set(j + 1, sdtlist.get(j));
					sdtlist.set(j, setSdt);
				}
			}
		}
		for (int i = 0; i < sdtlist.size(); i++) {
			sdtlist.get(i).row_no = i + 1;
		}
		return sdtlist;
	}

	/**
	 * Builds a new list ordered by row_no_original 1, 2, … and renumbers row_no to match. Only
	 * lines with row_no up to rownum are included; lines above rownum are folded into the line
	 * that has the same row_no_original. Example: with rownum 2 and lines (row 1, orig 2), (row 2,
	 * orig 1), (row 3, orig 1), the result holds orig 1 then orig 2, and row 3's totals are added
	 * into orig 1.
	 */
	private List<BeanSellDetail> sdtSortByRowNoOriginal(List<BeanSellDetail> sdtlist, int rownum) {
		List<BeanSellDetail> rtListBean = new ArrayList<>();
		// 特卖后的时候还原
		for (int i = 0; i < sdtlist.size(); i++) {
			for (int j = 0; j < sdtlist.size(); j++) {
				if (sdtlist.get(j).row_no_original == i + 1 && sdtlist.get(j).row_no <= rownum) {
					rtListBean.add(sdtlist.get(j));
					rtListBean.get(i).row_no = i + 1;
				}
			}
		}
		// 合并商品
		for (int i = 0; i < sdtlist.size(); i++) {
			if (sdtlist.get(i).row_no > rownum) {
				rtListBean = reductionSellDetail(rtListBean, sdtlist.get(i));
			}
		}
		return rtListBean;
	}

	/**
	 * Adds qty, amount, total_price and total_discount of the given line into every line in the
	 * list with the same row_no_original. Executed records are summed by sheet_id, and a record
	 * with a sheet_id not yet present is appended, but only to a target that already has an
	 * onSaleExecuted list. The given line itself is not added.
	 */
	public List<BeanSellDetail> reductionSellDetail(List<BeanSellDetail> rtListBean, BeanSellDetail sdtlist) {
		for (BeanSellDetail items : rtListBean) {
			if (items.row_no_original == sdtlist.row_no_original) {
				items.qty += sdtlist.qty;
				items.amount += sdtlist.amount;
				items.total_price += sdtlist.total_price;
				items.total_discount += sdtlist.total_discount;
				// 活动执行记录合并
				if (sdtlist.onSaleExecuted != null) {
					for (BeanSellDetailExecuted sdBeanSellDetailExecuted : sdtlist.onSaleExecuted) {
						if (items.onSaleExecuted != null) {
							boolean flag = false;
							for (Iterator<BeanSellDetailExecuted> iterator = items.onSaleExecuted.iterator(); iterator
									.hasNext();) {
								BeanSellDetailExecuted itemsExecuted = iterator.next();
								if (sdBeanSellDetailExecuted.sheet_id.equals(itemsExecuted.sheet_id)) {
									itemsExecuted.discount += sdBeanSellDetailExecuted.discount;
									flag=true;
									break;
								}
							}
							if(flag==false) {
								items.onSaleExecuted.add(sdBeanSellDetailExecuted);
							}
						}
					}
				}
			}
		}
		return rtListBean;
	}
}
