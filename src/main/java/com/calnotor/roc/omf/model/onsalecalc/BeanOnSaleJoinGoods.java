/*
 * A goods-level join row that adds item identity fields to the shared join detail. Its clone
 * delegates upward, where the grade list is deep-copied.
 */
package com.calnotor.roc.omf.model.onsalecalc;

public class BeanOnSaleJoinGoods extends AbstractOnSaleJoinDetail implements Cloneable {

	public String goods_id;
	public String goods_name;
	public String category;
	public long category_level;
	public String brand;

	@SuppressWarnings("unchecked")
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
