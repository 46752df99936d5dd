/*
 * Describes one optional promotion a customer may pick: its keys, type, condition fields, computed
 * totals and a list of per-grade details. clone gives a copy whose detail objects are separate
 * from the original's.
 */
package com.calnotor.roc.omf.model.onsalecalc;

import java.util.ArrayList;
import java.util.List;

/**
*
*
* 描述：纯粹的可选方案 与customerchoose结构相同
*/
public class BeanCalcChoose implements Cloneable {
		public String sheet_id;// o_onsale_condition/o_onsale_except_customer
		public long sheet_serial;// o_onsale_condition/o_onsale_except_customer
		public long serial_id;// o_onsale_condition/o_onsale_except_customer
		public String onsale_title;// o_onsale_sheet
		public int onsale_type;// o_onsale_condition/o_onsale_except_customer
		public String onsale_type_name;// o_onsale_sheet
		public String condition_goods_id;// o_onsale_condition/o_onsale_except_customer
		public boolean is_choose_detail = false;// o_onsale_condition[存在明细为true/o_onsale_except_customer固定为false]
		public long onsale_condition_type;// o_onsale_condition
		public long onsale_condition_rule;// o_onsale_condition
		public double grade_condition_total;// o_onsale_condition[选择分级:对应梯度的达成数量/金额]/o_onsale_except_customer[可选促销的执行次数,备注:根据条件件数计算，未考虑多档循环的情况]
		public double onsale_execute_times;// o_onsale_condition[该方案可选促销的执行次数,备注:根据条件件数计算，未考虑多档循环的情况]
		public String onSaleSkipRules; // o_onsale_skip_trans
		
		public List<BeanCalcChooseDetail> customerChooseDetail;

		@SuppressWarnings("unchecked")
		@Override
		public Object clone() throws CloneNotSupportedException {
			// Every field other than the detail list is copied as is. The copy therefore shares
			// the same String instances, which cannot change.
			BeanCalcChoose object = (BeanCalcChoose)super.clone();
			// Requires customerChooseDetail to be non-null; an empty list yields an empty copy.
			object.customerChooseDetail = new ArrayList<BeanCalcChooseDetail>();
			for (int i = 0 ; i<customerChooseDetail.size(); i++) 
				object.customerChooseDetail.add((BeanCalcChooseDetail)customerChooseDetail.get(i).clone());

			return object;
		}
}
