/*
 * Chooses which promotion sheets apply to one sale line or to a whole sale order, drawing
 * candidates from the map that OnSaleGlobalVar.getOnSaleSheetMap() keys by calculation node and
 * then by group id. Most lookups first parse the order's date and its HH:mm time, then fetch the
 * node's sheets. The per-line lookups pass each sheet through checkOnSaleSheetOptimalPrice and
 * then checkOnSaleSheet, which chains the coupon, customer, store and time, exclusion and goods or
 * group checks. Matches come back as clones marked ref_code 1 with a message, and errors as a bean
 * with ref_code -1. A miss is null or an empty list, depending on the method. The class has no
 * fields, so the only shared state is the global map, rule and optimal-price flag.
 */
package com.calnotor.roc.omf.service.impl.promotion.impl.roc;

import com.calnotor.roc.omf.model.onsalecalc.BeanOnSaleExceptGoods;
import com.calnotor.roc.omf.model.onsalecalc.BeanOnSaleJoinCustomer;
import com.calnotor.roc.omf.model.onsalecalc.BeanOnSaleJoinGoods;
import com.calnotor.roc.omf.model.onsalecalc.BeanOnSaleJoinGrade;
import com.calnotor.roc.omf.model.onsalecalc.BeanOnSaleJoinGroup;
import com.calnotor.roc.omf.model.onsalecalc.BeanOnSaleJoinGroupDetail;
import com.calnotor.roc.omf.model.onsalecalc.BeanOnSaleJoinStore;
import com.calnotor.roc.omf.model.onsalecalc.BeanOnSaleSheet;
import com.calnotor.roc.omf.model.onsalecalc.BeanSellCustomerTypes;
import com.calnotor.roc.omf.model.onsalecalc.BeanSellDetail;
import com.calnotor.roc.omf.model.onsalecalc.BeanSellOrder;
import com.calnotor.roc.omf.model.onsalecalc.EnumOnSaleNode;
import com.calnotor.roc.omf.service.impl.onsalecalc.calc.EnumOnSaleFunction;
import com.calnotor.roc.omf.service.impl.onsalecalc.calc.OnSaleGlobalVar;
import com.calnotor.roc.omf.service.impl.onsalecalc.calc.OnSaleRule;
import com.calnotor.roc.omf.service.impl.onsalecalc.calcdata.AbstractDataService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Every lookup here reads the global sheet map and rule; since the class declares no fields, each
 * call depends only on its arguments and that global state.
 */
public class Roc_DataServiceMemory extends AbstractDataService {
	/**
	 * Orders sheets by descending onsale_weight, then by descending sheet_serial. For example,
	 * weights 5 and 3 put the weight-5 sheet first, and two weight-5 sheets with serials 10 and 7
	 * put serial 10 first. Equal weight and serial compare as 0, so Collections.sort keeps their
	 * list order.
	 */
	private class sortOnSaleList implements Comparator<BeanOnSaleSheet> {
		@Override
		public int compare(BeanOnSaleSheet b1, BeanOnSaleSheet b2) {
			if (b1.onsale_weight > b2.onsale_weight)
				return -1;
			else if (b1.onsale_weight < b2.onsale_weight)
				return 1;
			else {
				if (b1.sheet_serial > b2.sheet_serial)
					return -1;
				else if (b1.sheet_serial < b2.sheet_serial)
					return 1;
				else
					return 0;
			}
		}
	}	

	/**
	 * Returns true when any exclusion row matches the line, which makes checkOnSaleSheet reject
	 * the sheet. A row whose str1 holds a non-empty pipe-separated shop list applies only to those
	 * shops; a null or empty str1 applies to every shop. A null list excludes nothing.
	 */
	protected boolean checkOnSaleExceptGoods(BeanSellDetail sellDetail, BeanOnSaleSheet oneList, String sellOrderShop) {
		if (oneList.exceptGoods == null)
			return false;

		boolean conFlag = true;
		for (BeanOnSaleExceptGoods exceptGoods : oneList.exceptGoods) {
			// 校验门店排除
			if (exceptGoods.str1 != null && !"".equals(exceptGoods.str1)) {

				StringTokenizer st = new StringTokenizer(exceptGoods.str1, "|");
				// Reset for each row so one row's shop result does not carry into the next. It
				// stays true, skipping the row, unless a token equals the order's shop; for
				// example, str1 "S01|S02" with shop "S02" keeps the row.
				conFlag = true;
				while (st.hasMoreTokens()) {
					if (st.nextToken().equals(sellOrderShop)) {
						conFlag = false;
						break;
					}
				}
				if (conFlag) {
					continue;
				}
			}

			// With a specific goods_id only that id decides. With goods_id "0" the category
			// decides as a prefix match, and the brand is then ignored. Only when the category is
			// also "0" does the brand decide, and "0" there matches all goods. Example: goods "0",
			// category "10", brand "B1" excludes any line whose category starts with "10",
			// whatever its brand.
			if ((exceptGoods.goods_id.equals("0") || exceptGoods.goods_id.equals(sellDetail.goods_id))
					&& (!exceptGoods.goods_id.equals("0") || exceptGoods.category.equals("0") || checkCategoryPrefix(sellDetail.category, exceptGoods.category))
					&& (!exceptGoods.goods_id.equals("0") || !exceptGoods.category.equals("0") || exceptGoods.brand.equals("0") || exceptGoods.brand.equals(sellDetail.brand))) {
				return true;
			}
		}

		return false;
	}

	/**
	 * True if any join-goods row matches the line on all three fields, where "0" in a field means
	 * any value and the category matches as a prefix of the line's category. A null joinGoods list
	 * means no goods join.
	 */
	protected boolean checkOnSaleJoinGoods(BeanSellDetail sellDetail, BeanOnSaleSheet onSaleSheet) {
		if (onSaleSheet.joinGoods == null)
			return false;

		for (BeanOnSaleJoinGoods joinGoods : onSaleSheet.joinGoods) {
			// Sheet types 4 and 5 compare the row's goods_id with the line's barcode rather than
			// its goods_id; the category and brand tests are the same in both branches.
			if (onSaleSheet.onsale_type == 4 || onSaleSheet.onsale_type == 5) {
				if (joinGoods.goods_id.equals("0") || sellDetail.barcode.equals(joinGoods.goods_id)) {
					if (joinGoods.category.equals("0") || checkCategoryPrefix(sellDetail.category, joinGoods.category)) {
						if (joinGoods.brand.equals("0") || joinGoods.brand.equals(sellDetail.brand)) {
							return true;
						}
					}
				}
			} else {
				if (joinGoods.goods_id.equals("0") || joinGoods.goods_id.equals(sellDetail.goods_id)) {
					if (joinGoods.category.equals("0") || checkCategoryPrefix(sellDetail.category, joinGoods.category)) {
						if (joinGoods.brand.equals("0") || joinGoods.brand.equals(sellDetail.brand)) {
							return true;
						}
					}
				}
			}
		}

		return false;
	}

	/**
	 * Applies the same three-field wildcard match as checkOnSaleJoinGoods to every detail row of
	 * every join group, always comparing goods_id with the line's goods_id; the first matching
	 * detail in any group returns true.
	 */
	protected boolean checkOnSaleJoinGroup(BeanSellDetail sellDetail, BeanOnSaleSheet onSaleSheet) {
		if (onSaleSheet.joinGroup == null)
			return false;

		for (BeanOnSaleJoinGroup joinGroup : onSaleSheet.joinGroup) {
			for (BeanOnSaleJoinGroupDetail joinGroupDetail : joinGroup.groupDetail) {
				if (joinGroupDetail.goods_id.equals("0") || joinGroupDetail.goods_id.equals(sellDetail.goods_id)) {
					if (joinGroupDetail.category.equals("0") || checkCategoryPrefix(sellDetail.category, joinGroupDetail.category)) {
						if (joinGroupDetail.brand.equals("0") || joinGroupDetail.brand.equals(sellDetail.brand)) {
							return true;
						}
					}
				}
			}
		}

		return false;
	}

	/**
	 * True when a store row names the order's market and the sale falls within that row's dates,
	 * time window and weekdays. A row may override the sheet's start date, end date, time pair and
	 * week list. The time pair is used only when both times are non-empty, and null or empty
	 * values fall back to the sheet's. Times are HH:mm strings compared lexicographically, which
	 * orders correctly only when zero-padded.
	 */
	protected boolean checkOnSaleJoinStore(BeanSellOrder sellOrder, BeanOnSaleSheet onSaleSheet, Date sale_date, String sale_time) {
		if (onSaleSheet.joinStore == null)
			return false;

		Date date_start;
		Date date_end;
		String starttime;
		String endtime;
		String onsale_weeklist;
		// Pattern "u" formats the day number of the week, from 1 for Monday to 7 for Sunday.
		SimpleDateFormat sdf = new SimpleDateFormat("u");
		String weekday;

		for (BeanOnSaleJoinStore joinStore : onSaleSheet.joinStore) {
			if (joinStore.shopid.equals(sellOrder.market)) {
				date_start = joinStore.onsale_date_start == null ? onSaleSheet.onsale_date_start : joinStore.onsale_date_start;
				date_end = joinStore.onsale_date_end == null ? onSaleSheet.onsale_date_end : joinStore.onsale_date_end;
				if (joinStore.onsale_time_start == null || joinStore.onsale_time_start.equals("") || joinStore.onsale_time_end == null || joinStore.onsale_time_end.equals("")) {
					starttime = onSaleSheet.onsale_time_start;
					endtime = onSaleSheet.onsale_time_end;
				} else {
					starttime = joinStore.onsale_time_start;
					endtime = joinStore.onsale_time_end;
				}
				// When num3 is 1, the dates and times form one continuous span: the start time
				// limits only the start day and the end time only the end day. Otherwise the time
				// window applies on every day. Example: days 1 to 3, 09:00 to 21:00, with a sale
				// on day 2 at 22:00, passes in the first mode and is skipped in the second.
				if (!Double.isNaN(onSaleSheet.num3) && onSaleSheet.num3 == 1) {
					// A continue moves on to the next store row, so a later row for the same shop
					// can still match.
					if (date_start.after(sale_date) || date_end.before(sale_date))
						continue;
					else if (date_start.compareTo(sale_date) == 0 && starttime.compareTo(sale_time) > 0)
						continue;
					else if (date_end.compareTo(sale_date) == 0 && endtime.compareTo(sale_time) < 0)
						continue;
				} else {
					if (date_start.after(sale_date) || date_end.before(sale_date))
						continue;
					if (starttime.compareTo(sale_time) > 0 || endtime.compareTo(sale_time) < 0) {
						continue;
					}
				}
				weekday = sdf.format(sale_date);
				if (joinStore.onsale_weeklist == null || joinStore.onsale_weeklist.equals("")) {
					onsale_weeklist = onSaleSheet.onsale_weeklist;
				} else {
					onsale_weeklist = joinStore.onsale_weeklist;
				}
				// The week list is tested by substring, so a list such as "135" accepts a
				// Wednesday sale because it contains "3". A null or empty list on both the store
				// row and the sheet rejects the row.
				if (onsale_weeklist != null && !onsale_weeklist.equals("") && onsale_weeklist.indexOf(weekday) >= 0) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Checks customer eligibility in two stages. The sheet channel must be "AC" or contain the
	 * order's channel as a substring. Range type AllCustomer accepts everyone, AllMembers needs a
	 * non-empty consumer_id, and NonMembers needs an empty or null one. These three types are
	 * matched ignoring case and decide at once.
	 */
	protected boolean checkOnSaleJoinCustomer(String calcNode, BeanOnSaleSheet onSaleSheet, BeanSellOrder sellOrder) {
		if (!onSaleSheet.onsale_channel.equals("AC") && onSaleSheet.onsale_channel.indexOf(sellOrder.channel) < 0)
			return false;

		if (!onSaleSheet.onsale_customer_range_type.equalsIgnoreCase("AllCustomer")) {
			if (onSaleSheet.onsale_customer_range_type.equalsIgnoreCase("AllMembers")) {
				if (sellOrder.consumer_id != null && !sellOrder.consumer_id.equals("")) {
					return true;
				} else {
					return false;
				}
			} else if (onSaleSheet.onsale_customer_range_type.equalsIgnoreCase("NonMembers")) {
				if (sellOrder.consumer_id == null || sellOrder.consumer_id.equals("")) {
					return true;
				} else {
					return false;
				}
			}
		} else {
			return true;
		}

		// Any other range type needs both a non-empty joinCustomer list and customer types on the
		// order. It passes when some order type equals some joined entry in both
		// customer_range_type and customer_range_id, ignoring case.
		if (onSaleSheet.joinCustomer == null || onSaleSheet.joinCustomer.size() == 0 || sellOrder.consumer_type == null || sellOrder.consumer_type.size() == 0)
			return false;

		boolean isjoin = false;
		for (BeanOnSaleJoinCustomer joincust : onSaleSheet.joinCustomer) {
			for (BeanSellCustomerTypes custType : sellOrder.consumer_type) {
				if (custType.customer_range_type.equalsIgnoreCase(joincust.customer_range_type) && custType.customer_range_id.equalsIgnoreCase(joincust.customer_range_id)) {
					isjoin = true;
					break;
				}
			}
		}
		if (!isjoin)
			return false;
		else
			return true;
	}

	/**
	 * Runs the per-line checks in this order and stops at the first failure: coupon gate,
	 * customer, store and time, the scan-node gift rule, exclusions, then the goods or group join.
	 * Node names are compared ignoring case here.
	 */
	protected boolean checkOnSaleSheet(String calcNode, BeanSellOrder sellOrder, BeanSellDetail sellDetail, BeanOnSaleSheet onSaleSheet, Date sale_date, String sale_time) {
		// At the KEY node only sheets whose coupon type equals the order's qualify, and a sheet
		// without a coupon type never does. At every other node, any sheet carrying a non-empty
		// coupon type is skipped.
		if (calcNode.equalsIgnoreCase(EnumOnSaleNode.KEY.name())) {
			if (onSaleSheet.onsale_coupon_type == null || !onSaleSheet.onsale_coupon_type.equals(sellOrder.onsale_coupon_type)) {
				return false;
			}
		} else {
			if (onSaleSheet.onsale_coupon_type != null && !onSaleSheet.onsale_coupon_type.equals("")) {
				return false;
			}
		}
		if (!checkOnSaleJoinCustomer(calcNode, onSaleSheet, sellOrder)) {
			return false;
		}
		if (!checkOnSaleJoinStore(sellOrder, onSaleSheet, sale_date, sale_time)) {
			return false;
		}

		// 扫描节点不处理is_gif为2的商品行
		if ("SCAN".equalsIgnoreCase(calcNode) && sellDetail.is_gif == 2)
			return false;
		// 全部参与的排除商品也会校验
		if ((onSaleSheet.onsale_is_exclusion.equals("Y") && onSaleSheet.exceptGoods != null) || onSaleSheet.exceptGoods != null && onSaleSheet.exceptGoods.size() > 0) {
			// Reached when the exclusion list is non-empty, or when the flag is Y and a list
			// exists. An empty list matches nothing in checkOnSaleExceptGoods, so only listed rows
			// can reject the line.
			if (checkOnSaleExceptGoods(sellDetail, onSaleSheet, sellOrder.market)) {
				return false;
			}
		}

		// Condition source 1 matches the line against the sheet's joinGoods; every other value
		// uses its joinGroup details.
		if (onSaleSheet.onsale_condition_source == 1) {
			if (!checkOnSaleJoinGoods(sellDetail, onSaleSheet))
				return false;
		} else {
			if (!checkOnSaleJoinGroup(sellDetail, onSaleSheet))
				return false;
		}

		return true;
	}

	/**
	 * Filter applied before checkOnSaleSheet. When the global onSaleNoRuleOptimalPrice flag is
	 * anything but 1, every sheet passes. Node names here are compared case-sensitively with the
	 * enum names.
	 */
	protected boolean checkOnSaleSheetOptimalPrice(String calcNode, BeanOnSaleSheet onSaleSheet) {
		// 未开启最优价校验规则
		if (OnSaleGlobalVar.onSaleNoRuleOptimalPrice != 1) {
			return true;
		}
		// 扫描节点校验规则
		if (calcNode.equals(EnumOnSaleNode.SCAN.name())) {
			// At SCAN only plain price sheets survive: condition source 1, condition type and rule
			// both 0, grade rule not Y, and a calculation function of PriceSpecify, PriceRate or
			// PriceCut.
			if (onSaleSheet.onsale_condition_source != 1 || onSaleSheet.onsale_condition_type != 0 || onSaleSheet.onsale_condition_rule != 0 || onSaleSheet.onsale_grade_rule.equals("Y"))
				return false;
			if (onSaleSheet.onsale_calculate_function != EnumOnSaleFunction.PriceSpecify.getId() && onSaleSheet.onsale_calculate_function != EnumOnSaleFunction.PriceRate.getId() && onSaleSheet.onsale_calculate_function != EnumOnSaleFunction.PriceCut.getId()) {
				return false;
			}
		}
		// 付款节点校验规则
		else if (calcNode.equals(EnumOnSaleNode.PAY.name())) {
			// At PAY, sheets with condition type 0 or condition rule 0 are dropped, so only sheets
			// with both set remain. Nodes other than SCAN and PAY are not filtered.
			if (onSaleSheet.onsale_condition_type == 0 || onSaleSheet.onsale_condition_rule == 0)
				return false;
		}
		return true;
	}

	/**
	 * Returns a clone of the first sheet, in list order, that passes both filters, marked ref_code
	 * 1 with its sheet_id in ref_info, or null when none passes. The list order therefore sets the
	 * priority within a group. A bad date, a null detail entry or a failed clone yields a bean
	 * with ref_code -1 instead.
	 */
	protected BeanOnSaleSheet checkOnSaleSheetList(String calcNode, Integer onSaleGroup, BeanSellOrder sellOrder, int detailIndex, List<BeanOnSaleSheet> onSaleSheetList) {
		BeanOnSaleSheet retOnSaleSheet = null;

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		Date sale_date = null;
		// Characters 11 to 15 of a string like yyyy-MM-dd HH:mm:ss give the HH:mm time. A
		// sale_date shorter than 16 characters throws StringIndexOutOfBoundsException before the
		// parse. The parse reads only the leading date and ignores the rest.
		String sale_time = sellOrder.sale_date.substring(11, 16);
		try {
			sale_date = sdf.parse(sellOrder.sale_date);
		} catch (ParseException e) {
			retOnSaleSheet = new BeanOnSaleSheet();
			retOnSaleSheet.ref_code = -1;
			retOnSaleSheet.ref_info = "小票上的日期无效，处理节点:获取小票商品的促销单:" + e.getMessage();
			return retOnSaleSheet;
		}
		// List.get throws for an index outside the list; the null check covers only a stored null
		// entry.
		BeanSellDetail sellDetail = sellOrder.sellDetail.get(detailIndex);
		if (sellDetail == null) {
			retOnSaleSheet = new BeanOnSaleSheet();
			retOnSaleSheet.ref_code = -1;
			retOnSaleSheet.ref_info = "传入的小票找不到指定下标的商品行数据";
			return retOnSaleSheet;
		}

		for (BeanOnSaleSheet onSaleSheet : onSaleSheetList) {
			if (!checkOnSaleSheetOptimalPrice(calcNode, onSaleSheet)) {
				continue;
			}
			if (checkOnSaleSheet(calcNode, sellOrder, sellDetail, onSaleSheet, sale_date, sale_time)) {
				try {
					retOnSaleSheet = (BeanOnSaleSheet) onSaleSheet.clone();
				} catch (CloneNotSupportedException e) {
					retOnSaleSheet = new BeanOnSaleSheet();
					retOnSaleSheet.ref_code = -1;
					retOnSaleSheet.ref_info = "复制促销单错误" + e.getMessage();
					return retOnSaleSheet;
				}
				retOnSaleSheet.ref_code = 1;
				retOnSaleSheet.ref_info = "已找到符合的促销单" + onSaleSheet.sheet_id;
				return retOnSaleSheet;
			}
		}

		return null;
	}

	/**
	 * Applies the same checks as checkOnSaleSheetList but collects a clone of every passing sheet,
	 * in list order, and returns an empty list when none passes. Error beans are returned inside
	 * the list; after a clone failure the list holds the matches found so far followed by the
	 * error bean.
	 */
	protected List<BeanOnSaleSheet> checkOnSaleSheetList99(String calcNode, Integer onSaleGroup, BeanSellOrder sellOrder, int detailIndex, List<BeanOnSaleSheet> onSaleSheetList) {
		List<BeanOnSaleSheet> retOnSaleSheetList = new ArrayList<>();
		BeanOnSaleSheet retOnSaleSheet = null;

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		Date sale_date = null;
		String sale_time = sellOrder.sale_date.substring(11, 16);
		try {
			sale_date = sdf.parse(sellOrder.sale_date);
		} catch (ParseException e) {
			retOnSaleSheet = new BeanOnSaleSheet();
			retOnSaleSheet.ref_code = -1;
			retOnSaleSheet.ref_info = "小票上的日期无效，处理节点:获取小票商品的促销单:" + e.getMessage();
			retOnSaleSheetList.add(retOnSaleSheet);
			return retOnSaleSheetList;
		}
		BeanSellDetail sellDetail = sellOrder.sellDetail.get(detailIndex);
		if (sellDetail == null) {
			retOnSaleSheet = new BeanOnSaleSheet();
			retOnSaleSheet.ref_code = -1;
			retOnSaleSheet.ref_info = "传入的小票找不到指定下标的商品行数据";
			retOnSaleSheetList.add(retOnSaleSheet);
			return retOnSaleSheetList;
		}

		for (BeanOnSaleSheet onSaleSheet : onSaleSheetList) {
			if (!checkOnSaleSheetOptimalPrice(calcNode, onSaleSheet)) {
				continue;
			}

			if (checkOnSaleSheet(calcNode, sellOrder, sellDetail, onSaleSheet, sale_date, sale_time)) {
				try {
					retOnSaleSheet = (BeanOnSaleSheet) onSaleSheet.clone();
				} catch (CloneNotSupportedException e) {
					retOnSaleSheet = new BeanOnSaleSheet();
					retOnSaleSheet.ref_code = -1;
					retOnSaleSheet.ref_info = "复制促销单错误" + e.getMessage();
					retOnSaleSheetList.add(retOnSaleSheet);
					return retOnSaleSheetList;
				}
				retOnSaleSheet.ref_code = 1;
				retOnSaleSheet.ref_info = "已找到符合的促销单" + onSaleSheet.sheet_id;
				retOnSaleSheetList.add(retOnSaleSheet);
			}
		}

		return retOnSaleSheetList;
	}

	@Override
	public List<BeanOnSaleSheet> getOnSaleSheetListByAllNoRule(String calcNode, BeanSellOrder sellOrder, int detailIndex) {
		List<BeanOnSaleSheet> onSaleList = null;

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		Date sale_date = null;
		String sale_time = sellOrder.sale_date.substring(11, 16);
		try {
			sale_date = sdf.parse(sellOrder.sale_date);
		} catch (ParseException e) {
			onSaleList = new ArrayList<BeanOnSaleSheet>();
			BeanOnSaleSheet retOnSaleSheet = new BeanOnSaleSheet();
			retOnSaleSheet.ref_code = -1;
			retOnSaleSheet.ref_info = "小票上的日期无效，处理节点:获取小票商品的促销单:" + e.getMessage();
			onSaleList.add(retOnSaleSheet);
			return onSaleList;
		}
		BeanSellDetail sellDetail = sellOrder.sellDetail.get(detailIndex);
		if (sellDetail == null) {
			onSaleList = new ArrayList<BeanOnSaleSheet>();
			BeanOnSaleSheet retOnSaleSheet = new BeanOnSaleSheet();
			retOnSaleSheet.ref_code = -1;
			retOnSaleSheet.ref_info = "传入的小票找不到指定下标的商品行数据";
			onSaleList.add(retOnSaleSheet);
			return onSaleList;
		}

		Map<String, Map<Integer, List<BeanOnSaleSheet>>> allOnSaleMap = OnSaleGlobalVar.getOnSaleSheetMap();
		if (allOnSaleMap != null && allOnSaleMap.containsKey(calcNode)) {
			Map<Integer, List<BeanOnSaleSheet>> nodeOnSaleMap = allOnSaleMap.get(calcNode);
			for (List<BeanOnSaleSheet> groupOnSaleList : nodeOnSaleMap.values()) {
				if (groupOnSaleList == null || groupOnSaleList.size() == 0)
					continue;
				List<BeanOnSaleSheet> chooseList = new ArrayList<BeanOnSaleSheet>();
				// 如果有多件促销的就拿多件促销单，有一个优先多件促销单
				List<BeanOnSaleSheet> chooseListXm = new ArrayList<BeanOnSaleSheet>();
				for (BeanOnSaleSheet onSaleSheet : groupOnSaleList) {
					if (!checkOnSaleSheetOptimalPrice(calcNode, onSaleSheet)) {
						continue;
					}
					if (checkOnSaleSheet(calcNode, sellOrder, sellDetail, onSaleSheet, sale_date, sale_time)) {
						// A type 4 or 5 sheet goes to the multi-item list only when the line
						// quantity exceeds 1. If that list ends up non-empty it replaces the
						// ordinary choices entirely, so a line of 3 items sees only its multi-item
						// sheets.
						if (onSaleSheet.onsale_type == 4 || onSaleSheet.onsale_type == 5) {
							// 只要有多件促销行数量大于1就拿多件促销
							if (sellDetail.sqty > 1) {
								chooseListXm.add(onSaleSheet);
							} else {
								chooseList.add(onSaleSheet);
							}
						} else {
							chooseList.add(onSaleSheet);
						}
					}
				}
				//有多件促销时优先拿多件促销单
				if (chooseListXm.size() > 0) {
					chooseList = chooseListXm;
				}
				try {
					if (onSaleList == null)
						onSaleList = new ArrayList<BeanOnSaleSheet>();
					Comparator<BeanOnSaleSheet> comparator = new sortOnSaleList();
					// 将促销单通过促销权重和促销序号排序
					Collections.sort(chooseList, comparator);

					// These flags are declared inside the group loop, so each group can contribute
					// its own four picks.
					boolean isGood = false;
					boolean isCategory = false;
					boolean isBrand = false;
					boolean isAll = false;
					// 将促销顾客为全体顾客的促销单按照促销权重和促销序号排序
					List<BeanOnSaleSheet> chooseCustomerList = new ArrayList<BeanOnSaleSheet>();
					// Only sheets whose range type is AllCustomer take part in this pass;
					// AllMembers sheets are picked in the second pass below.
					for (BeanOnSaleSheet onSaleSheet : chooseList) {
						if (onSaleSheet.onsale_customer_range_type.equalsIgnoreCase("AllCustomer")) {
							BeanOnSaleSheet cOnSaleSheet = (BeanOnSaleSheet) onSaleSheet.clone();
							chooseCustomerList.add(cOnSaleSheet);
						}
					}
					Collections.sort(chooseCustomerList, comparator);
					for (BeanOnSaleSheet onSaleSheet : chooseCustomerList) {

						// Each join-goods row is classed by its most specific non-"0" field. The
						// first sheet in sorted order with a row of a given class claims that
						// class and is added. Later rows of a claimed class are skipped, and a
						// sheet with rows of two unclaimed classes is added once for each.
						// Example: sheet A (weight 5) has a category row, and sheet B (weight 3)
						// has a category row and a goods row. A takes category, and B takes goods
						// only.
						for (BeanOnSaleJoinGoods beanOsjg : onSaleSheet.joinGoods) {
							if (!"0".equals(beanOsjg.goods_id)) {
								if (!isGood) {
									isGood = true;
								} else {
									continue;
								}
								BeanOnSaleSheet retOnSaleSheet = (BeanOnSaleSheet) onSaleSheet.clone();
								retOnSaleSheet.ref_code = 1;
								retOnSaleSheet.ref_info = "已找到符合的促销单" + onSaleSheet.sheet_id;
								onSaleList.add(retOnSaleSheet);
							} else if ("0".equals(beanOsjg.goods_id) && !"0".equals(beanOsjg.category)) {
								if (!isCategory) {
									isCategory = true;
								} else {
									continue;
								}
								BeanOnSaleSheet retOnSaleSheet = (BeanOnSaleSheet) onSaleSheet.clone();
								retOnSaleSheet.ref_code = 1;
								retOnSaleSheet.ref_info = "已找到符合的促销单" + onSaleSheet.sheet_id;
								onSaleList.add(retOnSaleSheet);
							} else if ("0".equals(beanOsjg.goods_id) && "0".equals(beanOsjg.category) && !"0".equals(beanOsjg.brand)) {
								if (!isBrand) {
									isBrand = true;
								} else {
									continue;
								}
								BeanOnSaleSheet retOnSaleSheet = (BeanOnSaleSheet) onSaleSheet.clone();
								retOnSaleSheet.ref_code = 1;
								retOnSaleSheet.ref_info = "已找到符合的促销单" + onSaleSheet.sheet_id;
								onSaleList.add(retOnSaleSheet);
							} else if ("0".equals(beanOsjg.goods_id) && "0".equals(beanOsjg.category) && "0".equals(beanOsjg.brand)) {
								if (!isAll) {
									isAll = true;
								} else {
									continue;
								}
								BeanOnSaleSheet retOnSaleSheet = (BeanOnSaleSheet) onSaleSheet.clone();
								retOnSaleSheet.ref_code = 1;
								retOnSaleSheet.ref_info = "已找到符合的促销单" + onSaleSheet.sheet_id;
								onSaleList.add(retOnSaleSheet);
							}

						}
						// Stops scanning sheets once all four classes are claimed.
						if (isGood && isCategory && isBrand && isAll)
							break;
					}

					if (sellOrder.consumer_id != null || !"".equals(sellOrder.consumer_id)) {// 会员价的规则
						// The member pass resets the flags so AllMembers sheets can claim the same
						// four classes independently of the all-customer picks.
						isGood = false;
						isCategory = false;
						isBrand = false;
						isAll = false;
						List<BeanOnSaleSheet> chooseMembersList = new ArrayList<BeanOnSaleSheet>();
						for (BeanOnSaleSheet onSaleSheet : chooseList) {
							if (onSaleSheet.onsale_customer_range_type.equalsIgnoreCase("AllMembers")) {
								BeanOnSaleSheet cOnSaleSheet = (BeanOnSaleSheet) onSaleSheet.clone();
								chooseMembersList.add(cOnSaleSheet);
							}
						}
						Collections.sort(chooseMembersList, comparator);
						for (BeanOnSaleSheet onSaleSheet : chooseMembersList) {
							for (BeanOnSaleJoinGoods beanOsjg : onSaleSheet.joinGoods) {
								if (!"0".equals(beanOsjg.goods_id)) {
									if (!isGood) {
										isGood = true;
									} else {
										continue;
									}
									BeanOnSaleSheet retOnSaleSheet = (BeanOnSaleSheet) onSaleSheet.clone();
									retOnSaleSheet.ref_code = 1;
									retOnSaleSheet.ref_info = "已找到符合的促销单" + onSaleSheet.sheet_id;
									onSaleList.add(retOnSaleSheet);
								} else if ("0".equals(beanOsjg.goods_id) && !"0".equals(beanOsjg.category)) {
									if (!isCategory) {
										isCategory = true;
									} else {
										continue;
									}
									BeanOnSaleSheet retOnSaleSheet = (BeanOnSaleSheet) onSaleSheet.clone();
									retOnSaleSheet.ref_code = 1;
									retOnSaleSheet.ref_info = "已找到符合的促销单" + onSaleSheet.sheet_id;
									onSaleList.add(retOnSaleSheet);
								} else if ("0".equals(beanOsjg.goods_id) && "0".equals(beanOsjg.category) && !"0".equals(beanOsjg.brand)) {
									if (!isBrand) {
										isBrand = true;
									} else {
										continue;
									}
									BeanOnSaleSheet retOnSaleSheet = (BeanOnSaleSheet) onSaleSheet.clone();
									retOnSaleSheet.ref_code = 1;
									retOnSaleSheet.ref_info = "已找到符合的促销单" + onSaleSheet.sheet_id;
									onSaleList.add(retOnSaleSheet);
								} else if ("0".equals(beanOsjg.goods_id) && "0".equals(beanOsjg.category) && "0".equals(beanOsjg.brand)) {
									if (!isAll) {
										isAll = true;
									} else {
										continue;
									}
									BeanOnSaleSheet retOnSaleSheet = (BeanOnSaleSheet) onSaleSheet.clone();
									retOnSaleSheet.ref_code = 1;
									retOnSaleSheet.ref_info = "已找到符合的促销单" + onSaleSheet.sheet_id;
									onSaleList.add(retOnSaleSheet);
								}
							}
							if (isGood && isCategory && isBrand && isAll)
								break;
						}
					}
				} catch (Exception e) {
					BeanOnSaleSheet retOnSaleSheet = new BeanOnSaleSheet();
					retOnSaleSheet.ref_code = -1;
					retOnSaleSheet.ref_info = "复制促销单错误" + e.getMessage();
					onSaleList.add(retOnSaleSheet);
					return onSaleList;
				}
			}
			return onSaleList;
		}

		return null;
	}

	@Override
	protected BeanOnSaleSheet getOnSaleSheetByGroup(String calcNode, Integer onSaleGroup, BeanSellOrder sellOrder, int detailIndex) {
		Map<String, Map<Integer, List<BeanOnSaleSheet>>> allOnSaleMap = OnSaleGlobalVar.getOnSaleSheetMap();
		if (allOnSaleMap != null && allOnSaleMap.containsKey(calcNode) && allOnSaleMap.get(calcNode).containsKey(onSaleGroup)) {
			List<BeanOnSaleSheet> onSaleSheetList = allOnSaleMap.get(calcNode).get(onSaleGroup);
			return checkOnSaleSheetList(calcNode, onSaleGroup, sellOrder, detailIndex, onSaleSheetList);
		}

		return null;
	}

	@Override
	protected List<BeanOnSaleSheet> getOnSaleSheetByGroup99(String calcNode, Integer onSaleGroup, BeanSellOrder sellOrder, int detailIndex) {
		Map<String, Map<Integer, List<BeanOnSaleSheet>>> allOnSaleMap = OnSaleGlobalVar.getOnSaleSheetMap();
		if (allOnSaleMap != null && allOnSaleMap.containsKey(calcNode) && allOnSaleMap.get(calcNode).containsKey(onSaleGroup)) {
			List<BeanOnSaleSheet> onSaleSheetList = allOnSaleMap.get(calcNode).get(onSaleGroup);
			return checkOnSaleSheetList99(calcNode, onSaleGroup, sellOrder, detailIndex, onSaleSheetList);
		}

		return null;
	}

	@Override
	public BeanOnSaleSheet getOnSaleSheetBySheetId(String calcNode, int onsale_type, String sheet_id) {
		if (sheet_id == null || sheet_id.equals(""))
			return null;

		Map<String, Map<Integer, List<BeanOnSaleSheet>>> allOnSaleMap = OnSaleGlobalVar.getOnSaleSheetMap();
		if (allOnSaleMap != null && allOnSaleMap.containsKey(calcNode)) {
			OnSaleRule calcRule = OnSaleGlobalVar.calcRule;
			Integer groupid = calcRule.getGroupIdByOnSaleType(onsale_type);
			if (groupid != null && allOnSaleMap.get(calcNode).containsKey(groupid)) {
				List<BeanOnSaleSheet> onSaleSheetList = allOnSaleMap.get(calcNode).get(groupid);
				for (BeanOnSaleSheet onSaleSheet : onSaleSheetList) {
					if (onSaleSheet.sheet_id.equals(sheet_id)) {
						BeanOnSaleSheet retOnSaleSheet = null;
						try {
							retOnSaleSheet = (BeanOnSaleSheet) onSaleSheet.clone();
							retOnSaleSheet.ref_code = 1;
						} catch (CloneNotSupportedException e) {
							retOnSaleSheet = new BeanOnSaleSheet();
							retOnSaleSheet.ref_code = -1;
							retOnSaleSheet.ref_info = "获取促销单[" + sheet_id + "]错误" + e.getMessage();
						}
						return retOnSaleSheet;
					}
				}
			}
		}

		return null;
	}

	@Override
	public List<BeanOnSaleSheet> getOnSaleSheetListByNode(String calcNode, BeanSellOrder sellOrder, int detailIndex) {
		OnSaleRule calcRule = OnSaleGlobalVar.calcRule;
		List<Integer> onSaleGroups = calcRule.getGroupIdListByNode(calcNode);
		List<BeanOnSaleSheet> onSaleSheetList = new ArrayList<BeanOnSaleSheet>();

		if (onSaleGroups != null && onSaleGroups.size() > 0) {
			for (int group : onSaleGroups) {
				//分组99返回全部符合的促销单
				if (group == 99) {
					List<BeanOnSaleSheet> onSaleSheetList99 = getOnSaleSheetByGroup99(calcNode, group, sellOrder, detailIndex);
					if (onSaleSheetList99 != null && onSaleSheetList99.size() > 0) {
						for (BeanOnSaleSheet onSaleSheet : onSaleSheetList99) {
							onSaleSheetList.add(onSaleSheet);
						}
					}
				} else {
					BeanOnSaleSheet oneGroup = getOnSaleSheetByGroup(calcNode, group, sellOrder, detailIndex);
					if (oneGroup != null) {
						onSaleSheetList.add(oneGroup);
					}
				}
			}
			return onSaleSheetList;
		}

		return onSaleSheetList;
	}

	@Override
	public List<BeanOnSaleSheet> getOnSaleSheetListByAll(String calcNode, BeanSellOrder sellOrder) {
		List<BeanOnSaleSheet> onSaleList = null;
		double cxje = 0;
		double onsale_cxje = 0;
		long cxxh = 0;
		BeanOnSaleSheet retOnSaleSheet = new BeanOnSaleSheet();

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		Date sale_date = null;
		String sale_time = sellOrder.sale_date.substring(11, 16);
		try {
			sale_date = sdf.parse(sellOrder.sale_date);
		} catch (ParseException e) {
			onSaleList = new ArrayList<BeanOnSaleSheet>();
			retOnSaleSheet = new BeanOnSaleSheet();
			retOnSaleSheet.ref_code = -1;
			retOnSaleSheet.ref_info = "小票上的日期无效，处理节点:获取小票商品的促销单:" + e.getMessage();
			onSaleList.add(retOnSaleSheet);
			return onSaleList;
		}

		Map<String, Map<Integer, List<BeanOnSaleSheet>>> allOnSaleMap = OnSaleGlobalVar.getOnSaleSheetMap();
		if (allOnSaleMap != null && allOnSaleMap.containsKey(calcNode)) {
			Map<Integer, List<BeanOnSaleSheet>> nodeOnSaleMap = allOnSaleMap.get(calcNode);
			for (List<BeanOnSaleSheet> groupOnSaleList : nodeOnSaleMap.values()) {
				if (groupOnSaleList == null || groupOnSaleList.size() == 0)
					continue;
				for (BeanOnSaleSheet onSaleSheet : groupOnSaleList) {
					if (!checkOnSaleJoinCustomer(calcNode, onSaleSheet, sellOrder) || !checkOnSaleJoinStore(sellOrder, onSaleSheet, sale_date, sale_time))
						continue;
					if (onSaleList == null)
						onSaleList = new ArrayList<BeanOnSaleSheet>();
					try {
						// In optimal-price mode at SCAN, each grade tier whose threshold is at
						// most the order amount yields a value: the tier value itself for
						// PriceSpecify, or amount times value for PriceRate. The sheet with the
						// largest value wins. Example: with amount 200, one sheet's rate tier 0.1
						// at threshold 100 gives 20, which beats another sheet's specified 15.
						if (OnSaleGlobalVar.onSaleNoRuleOptimalPrice == 1 && "SCAN".equalsIgnoreCase(calcNode)) {
							for (BeanOnSaleJoinGroup jgroup : onSaleSheet.joinGroup) {
								for (BeanOnSaleJoinGrade jgrad : jgroup.joinGrade) {
									if (jgrad.grade_condition_value <= sellOrder.amount) {
										if (onSaleSheet.onsale_calculate_function == EnumOnSaleFunction.PriceSpecify.getId()) {
											onsale_cxje = jgrad.onsale_value;
										} else if (onSaleSheet.onsale_calculate_function == EnumOnSaleFunction.PriceRate.getId()) {
											onsale_cxje = sellOrder.amount * jgrad.onsale_value;
										}
										if (cxje < onsale_cxje) {
											cxje = onsale_cxje;
											retOnSaleSheet = (BeanOnSaleSheet) onSaleSheet.clone();
										}

									}
								}
							}
						} else {
							// Otherwise the sheet with the highest sheet_serial wins. The
							// comparison is strict, so the first of equal serials is kept, and a
							// serial of 0 or below never replaces the initial bean.
							if (cxxh < onSaleSheet.sheet_serial) {
								cxxh = onSaleSheet.sheet_serial;
								retOnSaleSheet = (BeanOnSaleSheet) onSaleSheet.clone();
							}
						}

					} catch (CloneNotSupportedException e) {
						retOnSaleSheet.ref_code = -1;
						retOnSaleSheet.ref_info = "复制促销单错误" + e.getMessage();
						onSaleList.add(retOnSaleSheet);
						return onSaleList;
					}
				}
			}
			// A non-null sheet_id shows that a clone replaced the initial bean. ref_code and
			// ref_info are set after the add, on the same object, so the list entry carries them.
			if (retOnSaleSheet.sheet_id != null) {
				onSaleList.add(retOnSaleSheet);
				retOnSaleSheet.ref_code = 1;
				retOnSaleSheet.ref_info = "已找到符合的促销单" + retOnSaleSheet.sheet_id;
			}
			return onSaleList;
		}

		return null;
	}

	/**
	 * True when cat2 is a prefix of cat1: cat1 "1020" with cat2 "10" is true, and cat1 "1" with
	 * cat2 "10" is false because the shorter code is checked first. Null arguments throw
	 * NullPointerException.
	 */
	private Boolean checkCategoryPrefix(String cat1, String cat2) {
		boolean bool = false;
		if (cat1.length() >= cat2.length()) {
			String str1 = cat1.substring(0, cat2.length());
			if (str1.equals(cat2)) {
				bool = true;
			}
		}
		return bool;
	}

}
