/*
 * Static helpers for the promotion calculation: calcSellOrderHeadValue rebuilds the order head
 * totals from its detail rows, and addOnSaleSheetToPreview converts the promotion sheets matched
 * to one row into BeanCalcChoose entries appended to a caller's list, as onSaleCalc does for its
 * preview.
 */
package com.calnotor.roc.omf.service.impl.onsalecalc.calc;

import com.calnotor.roc.omf.model.onsalecalc.BeanCalcChoose;
import com.calnotor.roc.omf.model.onsalecalc.BeanOnSaleSheet;
import com.calnotor.roc.omf.model.onsalecalc.BeanSellDetail;
import com.calnotor.roc.omf.model.onsalecalc.BeanSellOrder;
import com.calnotor.roc.omf.service.impl.onsalecalc.calcutil.DoubleArith;

import java.util.ArrayList;
import java.util.List;

/**
 * 计算过程中的静态方法
 */
public class OnSaleCalcUtil {

	/**
	 * 重新计算订单头中的数值
	 */
	public static void calcSellOrderHeadValue(BeanSellOrder sellOrder) {
		//循环将所有商品中值拷贝到订单中，便于累计各业务总的金额
		double total_price = 0d;				//原始总金额
		double total_discount = 0d;				//总折扣
		double amount = 0d;						//实际总金额
		// The three totals are summed with DoubleArith across every row and overwrite the head
		// values; rows with amounts 10.5 and 4.5 give amount 15.0, and an empty row list sets all
		// three to 0.
		for(BeanSellDetail sellDetail : sellOrder.sellDetail) {			
			total_price = DoubleArith.add(total_price, sellDetail.total_price);
			total_discount = DoubleArith.add(total_discount, sellDetail.total_discount);
			amount = DoubleArith.add(amount, sellDetail.amount);
		}
		sellOrder.total_price = total_price;	//原始总金额
		sellOrder.total_discount = total_discount;//总折扣
		sellOrder.amount = amount;				//实际总金额
	}

	/**
	 * 将已经满足条件的促销单记录在 BeanCalcChoose 中，
	 * 主要用于 BeanSellDetail 是否参与促销属性的清单数组
	 */
	public static void addOnSaleSheetToPreview(List<BeanCalcChoose> onSaleChooseList, 
			BeanSellDetail sellDetail, List<BeanOnSaleSheet> onSaleSheetList) {

		//创建计算配置
		if(onSaleChooseList == null) {onSaleChooseList = new ArrayList<BeanCalcChoose>();}
		// A null or empty sheet list adds nothing.
		if(onSaleSheetList == null || onSaleSheetList.size() == 0) {return;}
		
		//将满足活动转换在 BeanCalcChoose 中
		for(BeanOnSaleSheet onSaleSheet : onSaleSheetList) {
			// Each sheet yields one entry, tied to the row through serial_id. Entries start
			// without chosen details and with a zero condition total, copying only the sheet's
			// identity, type, condition and execution-limit fields.
			BeanCalcChoose calcChoose = new BeanCalcChoose();
			calcChoose.sheet_id = onSaleSheet.sheet_id;					//促销单号
			calcChoose.sheet_serial = onSaleSheet.sheet_serial;			//促销单的活动序号
			calcChoose.serial_id = sellDetail.row_no;					//当前商品的订单行
			calcChoose.onsale_title = onSaleSheet.onsale_title;			//促销标题
			calcChoose.onsale_type = onSaleSheet.onsale_type;			//促销类型
			calcChoose.onsale_type_name = onSaleSheet.onsale_type_name;	//促销类型名称
			calcChoose.condition_goods_id = null;						//条件商品-此处就不填写
			calcChoose.is_choose_detail = false;						//没有进行商品选择
			calcChoose.onsale_condition_type = onSaleSheet.onsale_condition_type;//活动条件
			calcChoose.onsale_condition_rule = onSaleSheet.onsale_condition_rule;//活动条件规则
			calcChoose.grade_condition_total = 0d;						//条件累计数值
			calcChoose.onsale_execute_times = onSaleSheet.onsale_execute_times;//可重复执行次数
			onSaleChooseList.add(calcChoose);
		}
	}

}
