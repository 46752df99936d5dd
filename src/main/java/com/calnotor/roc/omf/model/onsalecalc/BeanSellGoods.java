/*
 * Plain row for one cart item in promotion matching: goods id, category, brand and amount; no
 * clone method.
 */
package com.calnotor.roc.omf.model.onsalecalc;

/**
*
*
* 描述：散落商品[根据scope计算的购物车所有商品集合,由当次组合计算出来,每次计算/校验后会从中将已经执行的商品剔除]
*/
public class BeanSellGoods {

		public String goods_id;// o_sell_detail
		public String category;// o_sell_detail
		public String brand;// o_sell_detail
		public double amount;// o_sell_detail[购物车商品的execute_amount:参与计算的金额]

}
