/*
 * Plain row for one coupon type with its quantity, keyed by a send sheet and serial; it has no
 * clone method.
 */
package com.calnotor.roc.omf.model.onsalecalc;

/**
*
*
* 描述：提供可用返券/集合,用于校验促销返券中的发券数量不能超过剩余可用券数量
*/
public class BeanSellCoupon {

		public int row_no;
		public String coupon_type; 
		public String coupon_type_name;
		public double coupon_qty;
		public String sheet_id;// o_ple_coupon_send
		public long sheet_serialid;// o_ple_coupon_send

}
