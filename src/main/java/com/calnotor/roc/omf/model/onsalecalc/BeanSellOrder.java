/*
 * Holds the sale header, its lines, coupons, customer tags, skip rules and chosen optional
 * promotion. clone gives a copy whose lines, tags and chosen promotion are new objects.
 */
package com.calnotor.roc.omf.model.onsalecalc;

import java.util.ArrayList;
import java.util.List;

/**
*
*
* 描述：顾客当次购买小票
*/
public class BeanSellOrder implements Cloneable {
		public String billid;
		public String channel;
		public String market;
		public String term_no;
		public long invoice_no;
		public String sale_date;
		public String consumer_id;
		public List<BeanSellCustomerTypes> consumer_type;//标签方式,取代旧的方式
		public double total_price;// 总价（此处实际为执行了优惠后最新的原价）
		public double total_discount;// 优惠
		public double amount;// 应付 =total_price-total_discount
		public String onsale_coupon_type;// 已发券类型,逗号分割,用于判断方案是否可执行
		public String coupon_no;// 使用的券号
		public List<BeanSellDetail> sellDetail;
		public List<BeanSellCoupon> sellCoupon;
		public BeanCalcChoose customerChoose;
		public List<String> onSaleSkipRules;
		
		@SuppressWarnings("unchecked")
		@Override
		public Object clone() throws CloneNotSupportedException {

			// sellCoupon keeps pointing at the original list and is never replaced, so both orders
			// share it.
			BeanSellOrder object = (BeanSellOrder) super.clone();

			// sellDetail must be non-null here. The two lists below, by contrast, become empty
			// lists when null.
			object.sellDetail = new ArrayList<BeanSellDetail>();
			 for (int i = 0 ; i<sellDetail.size(); i++) 
				 object.sellDetail.add((BeanSellDetail)sellDetail.get(i).clone());

			 object.onSaleSkipRules = new ArrayList<String>();
			 // The rule strings are immutable, so copying their references into a new list is
			 // enough.
			 for (int i = 0 ; onSaleSkipRules != null && i<onSaleSkipRules.size(); i++) 
				 object.onSaleSkipRules.add(onSaleSkipRules.get(i));
	
			 object.consumer_type = new ArrayList<BeanSellCustomerTypes>();
			 for (int i = 0 ; consumer_type != null && i<consumer_type.size(); i++) 
				 object.consumer_type.add((BeanSellCustomerTypes)consumer_type.get(i).clone());
			 
			 // Reads the copy's field, which still holds the original's reference, and replaces it
			 // with a deep clone when one is present.
			 if (object.customerChoose != null)
				 object.customerChoose = (BeanCalcChoose)object.customerChoose.clone();
			 
			return object;
		}

}
