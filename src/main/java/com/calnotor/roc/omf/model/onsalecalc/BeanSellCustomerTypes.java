/*
 * A customer's range type and id tag. BeanSellOrder.clone copies each tag through this plain field
 * copy.
 */
package com.calnotor.roc.omf.model.onsalecalc;

public class BeanSellCustomerTypes implements Cloneable {

		public String customer_range_type;
		public String customer_range_id;

		@Override
		public Object clone() throws CloneNotSupportedException {
			return super.clone();
		}
}
