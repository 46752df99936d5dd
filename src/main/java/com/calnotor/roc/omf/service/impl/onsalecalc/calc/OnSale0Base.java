/*
 * Base logic for promotion calculation over a sales receipt. It validates the receipt, records
 * each promotion applied to a row, spreads a promotion's discount over chosen rows, and splits
 * rows so that only part of a row's quantity or amount joins a promotion. checkSellOrder must run
 * first, because it stores the calculation node and parameter list that the parameter lookups
 * read. The discount-spreading and row-splitting methods change row amounts in place; each applied
 * promotion adds an executed record numbered by an instance-wide counter. Splitting also copies a
 * row's entry in the shared row-number map to the new row.
 */
package com.calnotor.roc.omf.service.impl.onsalecalc.calc;

import com.calnotor.roc.omf.model.onsalecalc.AbstractOnSaleJoinDetail;
import com.calnotor.roc.omf.model.onsalecalc.BeanCalcChoose;
import com.calnotor.roc.omf.model.onsalecalc.BeanCalcChooseDetail;
import com.calnotor.roc.omf.model.onsalecalc.BeanOnSaleJoinGrade;
import com.calnotor.roc.omf.model.onsalecalc.BeanOnSaleSheet;
import com.calnotor.roc.omf.model.onsalecalc.BeanSellDetail;
import com.calnotor.roc.omf.model.onsalecalc.BeanSellDetailExecuted;
import com.calnotor.roc.omf.model.onsalecalc.BeanSellOrder;
import com.calnotor.roc.omf.model.onsalecalc.EnumOnSaleNode;
import com.calnotor.roc.omf.service.impl.onsalecalc.calcutil.DoubleArith;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.TreeMap;

public class OnSale0Base {
	
	/**
	 * Maps a receipt row number to the promotion sheets that have run on that row, in order. It is
	 * written only through putAllOnSaleSheetListToMap and read through
	 * getOnSaleSheetListByDetailRowNo; row splitting copies the entry of the source row to the new
	 * row number.
	 */
	private TreeMap<Integer, List<BeanOnSaleSheet>> allOnSaleMap = new TreeMap<Integer, List<BeanOnSaleSheet>>();
	
	/**
	 * Resolved from the node name by checkSellOrder; the coupon-type check at the end of that
	 * method reads it.
	 */
	protected EnumOnSaleNode calcNode;					//计算节点

	/**
	 * Set by checkSellOrder and read by checkCalcParameter and getCalcParameterValue, so those
	 * lookups return false or null until validation has run.
	 */
	protected List<String> calcParameters;				//计算参数列表
	
	/**
	 * Shared by every row handled by this instance, so executed records are numbered by when they
	 * were applied across the whole receipt, not per row.
	 */
	private int execute_order = 1;
	/**
	 * 增加一个已执行过的优惠
	 * @param sellDetail
	 * @param onSaleSheet
	 * @param joinDetail
	 * @param joinGrade
	 * @param discount
	 * @return
	 */
	protected boolean addonSaleExecuted(BeanSellDetail sellDetail,BeanOnSaleSheet onSaleSheet,AbstractOnSaleJoinDetail joinDetail,
			BeanOnSaleJoinGrade joinGrade,double discount) {
		// Returns false and records nothing when the row or sheet is missing; the counter is not
		// advanced in that case.
		if(sellDetail == null||onSaleSheet == null) {
			return false;
		}
		BeanSellDetailExecuted sellDetailOnSale = new  BeanSellDetailExecuted();
		sellDetailOnSale.execute_order = execute_order ;
		execute_order ++;
		
		// Uses the original row number, so a row created by splitting still reports the receipt
		// row it came from.
		sellDetailOnSale.row_no = sellDetail.row_no_original;
		
		sellDetailOnSale.period_num = onSaleSheet.period_num;
		sellDetailOnSale.sheet_id = onSaleSheet.sheet_id;
		sellDetailOnSale.sheet_serialid = onSaleSheet.sheet_serial;			
		sellDetailOnSale.onsale_title = onSaleSheet.onsale_title;
		sellDetailOnSale.onsale_weight = onSaleSheet.onsale_weight;
		sellDetailOnSale.onsale_type = onSaleSheet.onsale_type;
		sellDetailOnSale.onsale_type_name = onSaleSheet.onsale_type_name;
		
		sellDetailOnSale.onsale_customer_range_type = onSaleSheet.onsale_customer_range_type;
		sellDetailOnSale.onsale_coupon_type = onSaleSheet.onsale_coupon_type;
		sellDetailOnSale.onsale_coupon_no = onSaleSheet.onsale_coupon_no;

		sellDetailOnSale.discount = discount;

		// Share settings come from the grade if given, else from the join detail, else default to
		// mode 1 with rate 0.
		if(joinGrade != null) {
			sellDetailOnSale.onsale_share_mode = joinGrade.onsale_share_mode;
			sellDetailOnSale.onsale_share_rate = joinGrade.onsale_share_rate;
		}else {
			if(joinDetail != null) {
				sellDetailOnSale.onsale_share_mode = joinDetail.onsale_share_mode;
				sellDetailOnSale.onsale_share_rate = joinDetail.onsale_share_rate;
			}else {
				sellDetailOnSale.onsale_share_mode = 1;
				sellDetailOnSale.onsale_share_rate = 0;
			}
		}

		// Appends to the row's own list; splitSellDetailByIndex later pairs these entries by index
		// with the clone's list.
		sellDetail.onSaleExecuted.add(sellDetailOnSale);
		return true;
	}
	/**
	 * 创建一个实例化的BeanCalcChoose对象，代表一个参与了优惠活动的活动
	 * @param onSaleSheet
	 * @param joinDetail
	 * @param onSaleSkipRule
	 * @return
	 */
	protected BeanCalcChoose createCalcChoose(BeanOnSaleSheet onSaleSheet,AbstractOnSaleJoinDetail joinDetail,String onSaleSkipRule) {
		
		// Builds the promotion entry offered for choice; for gift promotions it also lists every
		// grade as a selectable detail.
		BeanCalcChoose calcChoose = new BeanCalcChoose();
		
		calcChoose.sheet_id = onSaleSheet.sheet_id;
		calcChoose.sheet_serial = onSaleSheet.sheet_serial;
		// Condition source 3 applies at sheet level, so no join-detail serial is used and the
		// serial is 0.
		if(onSaleSheet.onsale_condition_source == 3||joinDetail == null) {
			calcChoose.serial_id = 0;
		}else {
			calcChoose.serial_id = joinDetail.serial_id;
		}
		calcChoose.onsale_title = onSaleSheet.onsale_title;
		
		calcChoose.onsale_type = onSaleSheet.onsale_type;
		calcChoose.onsale_type_name = onSaleSheet.onsale_type_name;
		
		calcChoose.condition_goods_id =null;
		calcChoose.onSaleSkipRules = onSaleSkipRule;
		
		if(onSaleSheet.onsale_calculate_function == EnumOnSaleFunction.Gift.getId()){
			calcChoose.is_choose_detail = true;
		}else{
			calcChoose.is_choose_detail = false;
		}
		calcChoose.onsale_condition_type = onSaleSheet.onsale_condition_type;
		calcChoose.onsale_condition_rule = onSaleSheet.onsale_condition_rule;
		
		calcChoose.grade_condition_total = 0;
		// For any condition source other than 3, joinDetail must be non-null here, and for gift
		// promotions also at the grade loop below.
		if(onSaleSheet.onsale_condition_source == 3) {
			calcChoose.onsale_execute_times = onSaleSheet.onsale_execute_times;
		}else {
			calcChoose.onsale_execute_times = joinDetail.onsale_execute_times;
		}
		//生成可供选择的明细
		if(calcChoose.is_choose_detail){
			List<BeanCalcChooseDetail> calcChooseDetail = new ArrayList<BeanCalcChooseDetail>();
			for(BeanOnSaleJoinGrade oneGrade:joinDetail.joinGrade){
				BeanCalcChooseDetail oneChooseDetail = new BeanCalcChooseDetail();
				oneChooseDetail.sheet_id = onSaleSheet.sheet_id;
				oneChooseDetail.grade_serial = oneGrade.grade_serial;
				oneChooseDetail.grade_condition_value = oneGrade.grade_condition_value;
				
				oneChooseDetail.gift_goods_id = oneGrade.gift_goods_id;
				oneChooseDetail.gift_goods_name = oneGrade.gift_goods_name;
				oneChooseDetail.gift_qty = oneGrade.gift_qty;
				oneChooseDetail.gift_value = oneGrade.onsale_value;

				oneChooseDetail.onsale_execute_times = oneGrade.onsale_execute_times;
				calcChooseDetail.add(oneChooseDetail);
			}
			calcChoose.customerChooseDetail = calcChooseDetail;
		}
		return calcChoose;
	}
	//校验计算参数是否包含参数名
	protected boolean checkCalcParameter(String parameter){
		if(parameter == null||parameter.equals("")){
			return false;
		}
		if(calcParameters == null||calcParameters.size() == 0){
			return false;
		}
		for(String para:calcParameters){
			if(para != null && para.indexOf(parameter) == 0){
				return true;
			}
		}
		return false;
	}
	//从计算参数中取某个参数值
	protected String getCalcParameterValue(String parameter){
		if(parameter == null||parameter.equals("")){
			return null;
		}
		if(calcParameters == null||calcParameters.size() == 0){
			return null;
		}
		String paravalue = null;
		for(String para:calcParameters){
			if(para != null && para.indexOf(parameter) == 0){
				paravalue = para;
			}
		}
		if(paravalue == null){
			return null;
		}
		// For example, parameter "LIMIT" and entry "LIMIT 5" give "5"; an entry equal to the name
		// gives an empty string.
		paravalue = paravalue.substring(parameter.length()).trim();
		return paravalue;
	}	
	//校验小票信息
	protected String checkSellOrder(String calcNodeName,BeanSellOrder sellOrder,List<String> calcParameter){
		this.calcParameters = calcParameter;
		//校验计算节点
		if(calcNodeName == null||calcNodeName.equals("")){
			return "促销节点传入为空";
		}
		this.calcNode = null;
		// Compares the exact enum constant name, case-sensitive; an unknown name leaves calcNode
		// null.
		for(EnumOnSaleNode oneNode:EnumOnSaleNode.values()){
			if(oneNode.name().equals(calcNodeName)){
				this.calcNode = oneNode;
			}
		}
		if(calcNode == null){
			return "促销节点["+calcNodeName+"]不存在";
		}
		//校验小票信息
		if(sellOrder == null){
			return "订单信息为空";
		}
		
		if(sellOrder.sellDetail == null||sellOrder.sellDetail.size() == 0){
			return "订单商品信息为空";
		}
		double total_price = 0;							//通过明细行汇总的总售价
		double total_discount = 0;						//通过明细行汇总的合计折扣
		double amount = 0;								//通过明细行汇总的成交金额
		
		if(sellOrder.channel == null||sellOrder.channel.equals("")){
			return "小票信息错误：渠道编码为空";
		}
		if(sellOrder.market == null||sellOrder.market.equals("")){
			return "小票信息错误：门店编码为空";
		}
		if(sellOrder.term_no == null||sellOrder.term_no.equals("")){
			return "小票信息错误：门店终端号为空";
		}
		if(sellOrder.sale_date == null||sellOrder.sale_date.equals("")){
			return "小票信息错误：销售日期时间为空";
		}else if(sellOrder.sale_date.length() != 19){
			return "小票信息错误：销售日期时间["+sellOrder.sale_date+"]不合法";
		}
		
		int row_no_check = 1;
		for(BeanSellDetail sellDetail:sellOrder.sellDetail){
			// Outside the SCAN node, rows must be numbered 1, 2, 3 and so on in list order.
			if(!"SCAN".equalsIgnoreCase(calcNodeName) &&sellDetail.row_no != row_no_check){
				return "小票明细行号错误：行号必须从1开始，且不允许跳行";
			}else{
				row_no_check++;
			}
			if(sellDetail.goods_id == null||sellDetail.goods_id.equals("")){
				return "小票明细第["+sellDetail.row_no+"]行错误：商品编码为空";
			}
			if(sellDetail.barcode == null||sellDetail.barcode.equals("")){
				return "小票明细第["+sellDetail.row_no+"]行错误：商品条码为空";
			}
			if(sellDetail.category == null||sellDetail.category.equals("")){
				return "小票明细第["+sellDetail.row_no+"]行错误：商品类别编码为空";
			}
			if(sellDetail.brand == null||sellDetail.brand.equals("")){
				return "小票明细第["+sellDetail.row_no+"]行错误：商品品牌编码为空";
			}
			if(DoubleArith.compare(sellDetail.qty, 0) <=0 ){
				return "小票明细第["+sellDetail.row_no+"]行错误：数量["+Double.toString(sellDetail.qty)+"]小于等于0";
			}
			if(DoubleArith.compare(sellDetail.price, 0) <0 ){
				return "小票明细第["+sellDetail.row_no+"]行错误：售价["+Double.toString(sellDetail.price)+"]小于0";
			}
			// Price times quantity may differ from the row's total price by at most the configured
			// deviation, for example price 9.99, qty 3 gives 29.97 against a stated 30.00.
			double value1 = DoubleArith.mul(sellDetail.price,sellDetail.qty, 2);
			value1 = DoubleArith.abs(DoubleArith.sub(value1, sellDetail.total_price));
			double value2 = OnSaleGlobalVar.sellDetailValueMaxDeviation;
			if(DoubleArith.compare(value1, value2) >0){
				return "小票明细第["+sellDetail.row_no+"]行错误：[售价]*[数量]与[售价金额]相差["+Double.toString(value1)+"]超出系统允许范围["+Double.toString(value2)+"]";
			}
			if(DoubleArith.compare(sellDetail.total_discount, 0) <0){
				return "小票明细第["+sellDetail.row_no+"]行错误：合计折扣["+Double.toString(sellDetail.total_discount)+"]小于0";
			}
			if(DoubleArith.compare(sellDetail.amount, 0) <0){
				return "小票明细第["+sellDetail.row_no+"]行错误：成交金额["+Double.toString(sellDetail.amount)+"]小于0";
			}
			// The amount may not be below total price minus discount; an amount above it still
			// passes.
			value1 = DoubleArith.sub(sellDetail.total_price, sellDetail.total_discount);
			if(DoubleArith.compare(sellDetail.amount, value1) <0){
				return "小票明细第["+sellDetail.row_no+"]行错误：[售价金额]-[合计折扣]与[成交金额]不相等";
			}
			total_price = DoubleArith.add(total_price,sellDetail.total_price);
			total_discount = DoubleArith.add(total_discount,sellDetail.total_discount);
			amount = DoubleArith.add(amount,sellDetail.amount);
		}
		//扫描时不校验
		if(!"SCAN".equalsIgnoreCase(calcNodeName)) {
			if(DoubleArith.compare(sellOrder.total_price, total_price) != 0){
				return "小票信息错误：小票售价金额["+Double.toString(sellOrder.total_price)+"]与明细售价金额合计["+Double.toString(total_price)+"]不相等";
			}
			if(DoubleArith.compare(sellOrder.total_discount, total_discount) != 0){
				return "小票信息错误：小票合计折扣["+Double.toString(sellOrder.total_discount)+"]与明细售价金额合计["+Double.toString(total_discount)+"]不相等";
			}
			if(DoubleArith.compare(sellOrder.amount, amount) != 0){
				return "小票信息错误：小票成交金额["+Double.toString(sellOrder.amount)+"]与明细售价金额合计["+Double.toString(amount)+"]不相等";
			}
		}
		//使用快捷键获取促销券时必须提供促销券类型
		if(this.calcNode == EnumOnSaleNode.KEY&&sellOrder.onsale_coupon_type == null){
			return "使用了快捷键获取促销券规则查询，但小票未提供促销券类型";
		}
		return null;
	}
	//根据小票明细行号获取此行上顺序执行过的所有优惠，返回优惠单列表
	protected List<BeanOnSaleSheet> getOnSaleSheetListByDetailRowNo(int sellDetailRowNo){
		if(allOnSaleMap.containsKey(sellDetailRowNo) == false){
			return null;
		}
		List<BeanOnSaleSheet> onSaleSheetList = allOnSaleMap.get(sellDetailRowNo);
		if(onSaleSheetList == null){
			return null;
		}
		List<BeanOnSaleSheet> returnList = new ArrayList<BeanOnSaleSheet>();
		for(BeanOnSaleSheet onSaleSheet:onSaleSheetList){
			BeanOnSaleSheet newOnSaleSheet = null;
			try {
				newOnSaleSheet = (BeanOnSaleSheet)onSaleSheet.clone();
			} catch (CloneNotSupportedException e) {
				return null;
			}
			returnList.add(newOnSaleSheet);
		}
		return returnList;
	}
	//获取跳过促销规则
	protected String getOnSaleSkipRule(BeanOnSaleSheet onSaleSheet,AbstractOnSaleJoinDetail joinDetail,String goods_id){
		
		String onSaleSkipRule = null;
		
		if(onSaleSheet.onsale_condition_source == 1){
			onSaleSkipRule = onSaleSheet.sheet_id+"|"+joinDetail.serial_id+"|"+goods_id;
		}else if(onSaleSheet.onsale_condition_source == 2){
			onSaleSkipRule = onSaleSheet.sheet_id+"|"+joinDetail.serial_id;
		}else if(onSaleSheet.onsale_condition_source == 3){
			onSaleSkipRule = onSaleSheet.sheet_id;
		}
		return onSaleSkipRule;
	}
	//获取小票明细排序比较器
	protected Comparator<BeanSellDetail> getSellDetailComparator(String sortFieldName,String asc){
		// Either argument null gives no comparator at all.
		if(sortFieldName == null||asc == null){
			return null;
		}
		class sortOnSellDetail implements Comparator<BeanSellDetail>{


			public int compare(BeanSellDetail b1, BeanSellDetail b2) {
				int flag = 0;
				// Only "desc", case-insensitive, reverses the order; any other text sorts
				// ascending.
				if(asc.equalsIgnoreCase("desc")){
					flag = -1;
				}else{
					flag = 1;
				}
				if(sortFieldName.equalsIgnoreCase("amount")){
					return DoubleArith.compare(b1.amount, b2.amount)*flag;
				}else if(sortFieldName.equalsIgnoreCase("price")){
					return DoubleArith.compare(b1.price, b2.price)*flag;
				}else if(sortFieldName.equalsIgnoreCase("qty")){
					return DoubleArith.compare(b1.qty, b2.qty)*flag;
				}else if(sortFieldName.equalsIgnoreCase("total_price")){
					return DoubleArith.compare(b1.total_price, b2.total_price)*flag;
				}else if(sortFieldName.equalsIgnoreCase("total_discount")){
					return DoubleArith.compare(b1.total_discount, b2.total_discount)*flag;
				}else if(sortFieldName.equalsIgnoreCase("execution_price")){
					// Unit price actually paid, amount divided by quantity; quantities are
					// positive after checkSellOrder.
					double b1_execution_price = DoubleArith.div(b1.amount, b1.qty);
					double b2_execution_price = DoubleArith.div(b2.amount, b2.qty);
					return DoubleArith.compare(b1_execution_price, b2_execution_price)*flag;
				}else if(sortFieldName.equalsIgnoreCase("row_no")){
					if(b1.row_no > b2.row_no){
						return 1*flag;
					}else if(b1.row_no < b2.row_no){
						return -1*flag;
					}else{
						return 0;
					}
				}
				// An unknown field name makes every pair compare equal, so sorting keeps the
				// existing order.
				return 0;
			}
			
		}
		return new sortOnSellDetail();
	}
	//将一个行的优惠集合放入map中
	protected void putAllOnSaleSheetListToMap(int sellDetailRowNo,List<BeanOnSaleSheet> onSaleSheetList){
		// A null or empty list leaves the map unchanged; otherwise any earlier list for that row
		// is replaced.
		if(onSaleSheetList == null||onSaleSheetList.size() == 0){
			return;
		}else{
			allOnSaleMap.put(sellDetailRowNo, onSaleSheetList);
		}
	}
	//根据传入的金额将金额分摊到选中的明细行上
	protected void splitDiscountToSellDetail(BeanOnSaleSheet onSaleSheet,List<BeanSellDetail> sellDetailList,
			List<Integer> joinRowNoList,double value, AbstractOnSaleJoinDetail joinDetail,
			BeanOnSaleJoinGrade joinGrade){
		//处理折扣
		if(onSaleSheet.onsale_calculate_function == EnumOnSaleFunction.PriceRate.getId()||
				onSaleSheet.onsale_calculate_function == EnumOnSaleFunction.LowPriceRate.getId()){
			//如果是固定折扣，直接计算折扣
			for(BeanSellDetail sellDetail:sellDetailList){
				// For rate functions, value is a multiplier on the current amount: amount 100 with
				// value 0.8 gives amount 80 and discount 20.
				if(joinRowNoList.contains(sellDetail.row_no)){
					double amount = DoubleArith.mul(sellDetail.amount, value, 2);
					double discount = DoubleArith.sub(sellDetail.amount, amount);
					sellDetail.amount = amount;
					// Recomputed from total price, so total_discount holds the sum of all
					// promotions applied so far, not only this one.
					sellDetail.total_discount = DoubleArith.sub(sellDetail.total_price, sellDetail.amount);
					addonSaleExecuted(sellDetail,onSaleSheet,joinDetail,joinGrade,discount);
				}
			}
		}else{
			//如果是固定应付或减少金额，折算到选中行上
			double total_discount = 0;
			// Sum of the current amounts of the joined rows; it is the base for the proportional
			// split below.
			double join_amount = 0;
			for(BeanSellDetail sellDetail:sellDetailList){
				if(joinRowNoList.contains(sellDetail.row_no)){
					join_amount = DoubleArith.add(join_amount, sellDetail.amount);
				}
			}
			if(onSaleSheet.onsale_calculate_function == EnumOnSaleFunction.PriceSpecify.getId()){
				// Fixed payable price: the discount is what the joined rows pay above value. If
				// value is negative or above the joined amount, the discount is 0.
				if(DoubleArith.compare(join_amount, value) >= 0 && !(value < 0)){
					double join_amount1 = 0;
					// For sheet-level types 301, 310 and 320, the unit amounts are summed instead.
					// Rows of 30 for qty 3 and 20 for qty 2 give 10+10=20, so value 15 yields
					// discount 5.
					if(onSaleSheet.onsale_condition_source == 3
							&&(onSaleSheet.onsale_type == 301
							||onSaleSheet.onsale_type == 310
							||onSaleSheet.onsale_type == 320)){
						for(BeanSellDetail sellDetail:sellDetailList){
							if(joinRowNoList.contains(sellDetail.row_no)){
								join_amount1 = DoubleArith.add(join_amount1, sellDetail.amount/sellDetail.qty);
							}
						}
					}else{
						join_amount1 = join_amount;
					}
					total_discount = DoubleArith.sub(join_amount1, value);
				}else{
					total_discount = 0;
				}
			}else if(onSaleSheet.onsale_calculate_function == EnumOnSaleFunction.LowPriceSpecify.getId()){
				// Lowest-price target: the discount is the joined amount minus value, or 0 when
				// the amount is already below value.
				if(DoubleArith.compare(join_amount, value) < 0){
					total_discount = 0;
				}else{
					total_discount = DoubleArith.sub(join_amount, value);
				}
			}else if(onSaleSheet.onsale_calculate_function == EnumOnSaleFunction.PriceCut.getId()){
				// Fixed cut: the discount is value, limited to the joined amount.
				if(DoubleArith.compare(join_amount, value) < 0){
					total_discount = join_amount;
				}else{
					total_discount = value;
				}
			}
			if(DoubleArith.compare(total_discount, 0) < 0){
				total_discount = 0;
			}
			//把总折扣按比例分到每一行上
			for(BeanSellDetail sellDetail:sellDetailList){
				if(joinRowNoList.contains(sellDetail.row_no)){
					double discount_rate ;
					//避免除数为0
					if(join_amount == 0){
						discount_rate = 0;
					}else{
						discount_rate = DoubleArith.div(sellDetail.amount, join_amount);
					}
					double discount = DoubleArith.mul(total_discount, discount_rate, 2);
					//用这种求差的方法可以消除四舍五入产生的分币问题
					total_discount = DoubleArith.sub(total_discount, discount);
					join_amount  = DoubleArith.sub(join_amount, sellDetail.amount);
					//避免优惠超过商品售价
					if(DoubleArith.compare(discount, sellDetail.amount) == 1){
						discount = sellDetail.amount;
					}else if(DoubleArith.compare(discount, 0) == -1){
						discount = 0;
					}
					sellDetail.amount = DoubleArith.sub(sellDetail.amount, discount);
					sellDetail.total_discount = DoubleArith.sub(sellDetail.total_price, sellDetail.amount);
					addonSaleExecuted(sellDetail,onSaleSheet,joinDetail,joinGrade,discount);
				}
			}
		}
	}
	//按明细下标从小票明细行中拆分出指定数量的新行
	private int splitSellDetailByIndex(List<BeanSellDetail> sellDetailList,int sellDetailIndex,double newRowQty){
		if(sellDetailIndex < 0 || sellDetailIndex >= sellDetailList.size()){
			return -1;
		}
		if(DoubleArith.compare(newRowQty, 0) <= 0){
			return -1;
		}
		BeanSellDetail sellDetailSource = sellDetailList.get(sellDetailIndex);
		//赠品行不能拆分
		if(sellDetailSource.is_gif != 0){
			return -1;
		}
		//数量大小判断
		if(DoubleArith.compare(sellDetailSource.qty, newRowQty) <= 0){
			return -1;
		}
		BeanSellDetail sellDetailNew;
		try {
			sellDetailNew = (BeanSellDetail)sellDetailSource.clone();
		} catch (CloneNotSupportedException e) {
			return -1;
		}
		// The full quantity is kept because the source quantity is reduced before the price and
		// discount are divided.
		double fullQty = sellDetailSource.qty;
		// The new row takes the number after the highest in use, so it stays unique whatever the
		// numbering.
		int maxRowNo = sellDetailList.size();
		for(BeanSellDetail sellDetail:sellDetailList){
			maxRowNo = Math.max(maxRowNo, sellDetail.row_no);
		}
		sellDetailNew.row_no = maxRowNo+1;
		sellDetailNew.row_no_original = sellDetailSource.row_no_original;
		sellDetailNew.qty = newRowQty;
		sellDetailSource.qty = DoubleArith.sub(fullQty, newRowQty);
		//总售价的拆分
		sellDetailNew.total_price = DoubleArith.mul(DoubleArith.div(sellDetailSource.total_price, fullQty, 2), sellDetailNew.qty, 2);
		sellDetailSource.total_price = DoubleArith.sub(sellDetailSource.total_price, sellDetailNew.total_price);
		//优惠的拆分
		double total_discount_new = 0;
		// Pairs executed records by index, so the clone must carry as many records as the source.
		// Each discount is divided per unit the same way as the price.
		for(int i = 0;i < sellDetailSource.onSaleExecuted.size();i++){
			BeanSellDetailExecuted onSaleExecutedSource = sellDetailSource.onSaleExecuted.get(i);
			BeanSellDetailExecuted onSaleExecutedNew = sellDetailNew.onSaleExecuted.get(i);
			onSaleExecutedNew.discount = DoubleArith.mul(DoubleArith.div(onSaleExecutedSource.discount, fullQty, 2), sellDetailNew.qty, 2);
			onSaleExecutedSource.discount = DoubleArith.sub(onSaleExecutedSource.discount, onSaleExecutedNew.discount);
			total_discount_new = DoubleArith.add(total_discount_new, onSaleExecutedNew.discount);
		}
		sellDetailNew.total_discount = total_discount_new;
		sellDetailSource.total_discount = DoubleArith.sub(sellDetailSource.total_discount, total_discount_new);
		//成交金额的拆分
		sellDetailNew.amount = DoubleArith.sub(sellDetailNew.total_price, sellDetailNew.total_discount);
		sellDetailSource.amount = DoubleArith.sub(sellDetailSource.total_price, sellDetailSource.total_discount);
		//加入列表
		sellDetailList.add(sellDetailNew);
		// The new row inherits the promotion sheets recorded for its source row; if the source has
		// none, nothing is stored.
		putAllOnSaleSheetListToMap(sellDetailNew.row_no, getOnSaleSheetListByDetailRowNo(sellDetailSource.row_no));
		return sellDetailNew.row_no;
	}
	//根据小票明细行号拆分行
	protected int splitSellDetailByRowNo(List<BeanSellDetail> sellDetailList,int row_no,double newRowQty){
		// Splits the first row with that number; returns -1 if no row has it.
		for(int i = 0;i < sellDetailList.size();i++){
			BeanSellDetail sellDetail = sellDetailList.get(i);
			if(sellDetail.row_no == row_no){
				return splitSellDetailByIndex(sellDetailList, i, newRowQty);
			}
		}
		return -1;
	}
	/*
	 * 根据参与状态与数量信息相结合，将销售明细中某一类进行拆分，需要考虑拆分失败的逆向问题
	 * splitType：1-按数量拆分 2-按成交金额拆分
	 * splitValue:参与匹配的数量或金额
	 * 返回值是拆分出来的参与行的集合，为null拆分失败
	 */
	protected List<Integer> splitSellDetailByJoinStatus(List<BeanSellDetail> sellDetailList,double splitValue,long splitType){
		// Only type 1 (quantity) and type 2 (amount) are accepted, and the split value must be
		// positive.
		if(splitType != 1&&splitType != 2){
			return null;
		}
		if(DoubleArith.compare(splitValue, 0) <=0){
			return null;
		}
		//先检验是否够比较匹配
		double joinValue = 0;
		for(BeanSellDetail sellDetail:sellDetailList){
			if(sellDetail.getJoinStatus() == false){
				continue;
			}
			if(splitType == 1){
				joinValue = DoubleArith.add(joinValue, sellDetail.qty);
			}else{
				joinValue = DoubleArith.add(joinValue, sellDetail.amount);
			}
		}
		// Fails before changing any row if the joined rows together hold less than the split
		// value.
		if(DoubleArith.compare(joinValue, splitValue) < 0){
			return null;
		}
		joinValue = splitValue;
		//再执行拆分
		List<Integer> joinRowNoList = new ArrayList<Integer>();
		// Rows are taken in list order until the split value is used up. A row holding more than
		// is still needed has its excess split off into a new row at the end of the list, so the
		// row itself keeps only what is needed.
		for(int i = 0;i < sellDetailList.size();i++){
			BeanSellDetail sellDetail = sellDetailList.get(i);
			if(DoubleArith.compare(joinValue, 0) <=0){
				break;
			}
			if(sellDetail.getJoinStatus() == true){
				if(splitType == 1){
					if(DoubleArith.compare(sellDetail.qty, joinValue) > 0){
						//先拆分后加入
						double splitNewQty = DoubleArith.sub(sellDetail.qty, joinValue);
						if(DoubleArith.compare(splitNewQty, 0) > 0){
							if(splitSellDetailByRowNo(sellDetailList, sellDetail.row_no, splitNewQty) < 0){
								//需要补充作逆向处理
								return null;
							}
						}
					}
					// After a split the row's own qty has already been reduced in place. For
					// example, joined rows of qty 2 and 5 with value 4: row 1 leaves 2 still
					// needed, row 2 splits off 3 and keeps 2, and rows [1, 2] are returned.
					joinValue = DoubleArith.sub(joinValue, sellDetail.qty);
					joinRowNoList.add(sellDetail.row_no);
				}else{
					if(DoubleArith.compare(sellDetail.amount, joinValue) > 0){
						double newRowQty = 0;
						// The row's amount is turned into the number of units that covers what is
						// still needed, then split. Amount 100 for qty 4 is 25 per unit, so 60
						// needed is 2.4 units, made whole by round_up; if that gives 3, one unit
						// is split off.
						if(DoubleArith.compare(sellDetail.qty, 1) > 0){
							//如果是拆分成交金额，需要在上次单位成交金额的基础上再拆分为一个数值
							newRowQty = DoubleArith.div(joinValue, DoubleArith.div(sellDetail.amount, sellDetail.qty));
							newRowQty = DoubleArith.round_up(newRowQty, 0);
						}
						// With qty 1 or less, or when the unit count is not between 0 and qty, the
						// whole row joins and the needed value can go below zero.
						if(DoubleArith.compare(sellDetail.qty, newRowQty) == 1&&
								DoubleArith.compare(newRowQty, 0) == 1){
							//先拆分后加入
							double splitNewQty = DoubleArith.sub(sellDetail.qty, newRowQty);
							int newRow_no = splitSellDetailByRowNo(sellDetailList, sellDetail.row_no, splitNewQty);
							if(newRow_no < 0){
								//需要补充作逆向处理
								return null;
							}
						}
					}
					joinValue = DoubleArith.sub(joinValue, sellDetail.amount);
					joinRowNoList.add(sellDetail.row_no);
				}
			}
		}
		// A positive remainder means the joined rows did not cover the split value, so the result
		// is null.
		if(DoubleArith.compare(joinValue, 0) == 1){
			return null;
		}
		return joinRowNoList;
	}
}
