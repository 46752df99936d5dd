/*
 * Records one promotion run against a sale line. It holds the run order, row number and period,
 * the sheet's keys and descriptive fields, the discount, the share mode and rate taken from the
 * join or grade row, and spare slots.
 */
package com.calnotor.roc.omf.model.onsalecalc;

public class BeanSellDetailExecuted implements Cloneable {
		public int execute_order;
		public int row_no;
		public long period_num;
		public String sheet_id;
		public long sheet_serialid;
		public String onsale_title;// o_onsale_sheet
		public long onsale_weight;// o_onsale_sheet
		public int onsale_type;// o_onsale_sheet
		public String onsale_type_name;// o_onsale_sheet
		public String onsale_customer_range_type;// o_onsale_sheet
		public String onsale_coupon_type;// o_onsale_sheet
		public String onsale_coupon_no;// o_onsale_sheet
		public double discount;
		public int onsale_share_mode;// o_onsale_joingoods/o_onsale_joingroup_detail/o_onsale_consumer_grade
		public double onsale_share_rate;// o_onsale_joingoods/o_onsale_joingroup_detail/o_onsale_consumer_grade
		public double num1;// o_sell_executed
		public double num2;// o_sell_executed
		public double num3;// o_sell_executed
		public double num4;// o_sell_executed
		public double num5;// o_sell_executed
		public String str1;// o_sell_executed
		public String str2;// o_sell_executed
		public String str3;// o_sell_executed
		public String str4;// o_sell_executed
		public String str5;// o_sell_executed

		@Override
		public Object clone() throws CloneNotSupportedException {
			// BeanSellDetail.clone calls this for each record. Every field is a primitive or a
			// String, so the copy is independent.
			return super.clone();
		}

}
