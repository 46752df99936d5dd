/*
 * One grade of an optional promotion: the grade threshold, the gift item with its quantity and
 * value, a times cap, and price and quantity figures.
 */
package com.calnotor.roc.omf.model.onsalecalc;

public class BeanCalcChooseDetail implements Cloneable {
		public String sheet_id;
		public long grade_serial;
		public double grade_condition_value;// o_onsale_condition_detail/o_onsale_except_customer_detail
		public String gift_goods_id;// o_onsale_condition_detail/o_onsale_except_customer_detail
		public String gift_goods_name;// o_onsale_condition_detail/o_onsale_except_customer_detail
		public double gift_qty;// o_onsale_condition_detail/o_onsale_except_customer_detail[换购时为实际可换购数量,去除排除商品后]
		public double gift_value;// o_onsale_condition_detail/o_onsale_except_customer_detail[赠品价格]
		public double onsale_execute_times;// o_onsale_condition_detail/o_onsale_except_customer_detail[选择最高倍数,无则为0]
		public double price;// o_onsale_condition_detail/o_onsale_except_customer_detail[换购时为实际换购金额]
		public int qty;// o_onsale_condition_detail/o_onsale_except_customer_detail[换购时为实际换购数量,去除排除商品后]

		@Override
		public Object clone() throws CloneNotSupportedException {
			// Every field is a primitive or a String, so Object.clone alone gives a copy that can
			// be changed without touching the original.
			return super.clone();
		}
}
