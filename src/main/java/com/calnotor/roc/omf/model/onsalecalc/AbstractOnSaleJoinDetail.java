/*
 * Holds the fields shared by goods-level and group-level promotion join rows: row keys, condition
 * and promotion values, share mode and rate, a times cap, spare slots and a list of grade rows.
 * BeanOnSaleJoinGoods and BeanOnSaleJoinGroup extend it and call this clone first, so every copy
 * of either subclass gets its own grade objects. joinGrade must hold a list, possibly empty,
 * before clone is called.
 */
package com.calnotor.roc.omf.model.onsalecalc;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractOnSaleJoinDetail implements Cloneable {

	public String sheet_id; // o_onsale_joingoods[goods_id行]/o_onsale_joingroup_detail[goods_id行]
	public long sheet_serial; // o_onsale_joingoods[goods_id行]/o_onsale_joingroup_detail[goods_id行]
	public long serial_id; // o_onsale_joingoods[goods_id行]/o_onsale_joingroup_detail[goods_id行]

	public double onsale_condition_value;// o_onsale_joingoods[跟方案一致,无则为0]/o_onsale_joingroup_detail[跟分组一致]
	public double onsale_value;// o_onsale_joingoods[优惠折扣/金额值]/o_onsale_joingroup_detail[跟方案一致,无则为0]
	public int onsale_share_mode;// o_onsale_joingoods[优惠分摊方式,跟方案优惠分摊一致]
	public double onsale_share_rate;// o_onsale_joingoods[优惠分摊比例,无则为0]
	public double onsale_execute_times;// o_onsale_joingoods[执行最高次数,无则为0]/o_onsale_joingroup_detail[跟分组一致]
	/**
	 * Grade steps of this row. Because clone rebuilds the list element by element, editing a
	 * copy's grades leaves the original's untouched.
	 */
	public List<BeanOnSaleJoinGrade> joinGrade;

	public double num1; // o_onsale_joingoods[goods_id行]/o_onsale_joingroup_detail[goods_id行]
	public double num2; // o_onsale_joingoods[goods_id行]/o_onsale_joingroup_detail[goods_id行]
	public double num3; // o_onsale_joingoods[goods_id行]/o_onsale_joingroup_detail[goods_id行]
	public double num4; // o_onsale_joingoods[goods_id行]/o_onsale_joingroup_detail[goods_id行]
	public double num5; // o_onsale_joingoods[goods_id行]/o_onsale_joingroup_detail[goods_id行]

	public String str1; // o_onsale_joingoods[goods_id行]/o_onsale_joingroup_detail[goods_id行]
	public String str2; // o_onsale_joingoods[goods_id行]/o_onsale_joingroup_detail[goods_id行]
	public String str3; // o_onsale_joingoods[goods_id行]/o_onsale_joingroup_detail[goods_id行]
	public String str4; // o_onsale_joingoods[goods_id行]/o_onsale_joingroup_detail[goods_id行]
	public String str5; // o_onsale_joingoods[goods_id行]/o_onsale_joingroup_detail[goods_id行]

	@SuppressWarnings("unchecked")
	@Override
	public Object clone() throws CloneNotSupportedException {
		// Object.clone builds an instance of the runtime subclass, so this cast holds for both
		// subclasses. The list reference is still shared at this point.
		AbstractOnSaleJoinDetail object = (AbstractOnSaleJoinDetail) super.clone();
		// Swaps the shared list reference for a fresh list. A null joinGrade makes the loop's
		// size() call throw.
		object.joinGrade = new ArrayList<BeanOnSaleJoinGrade>();
		for (int i = 0 ; i<joinGrade.size(); i++)
			object.joinGrade.add((BeanOnSaleJoinGrade)joinGrade.get(i).clone());
		return object;
	}
}
