/*
 * One line of a sale: item identity, original and sold price, quantities, totals, gift flag, the
 * promotions applied to it, its original row number, and a private flag for whether it has joined
 * a promotion.
 */
package com.calnotor.roc.omf.model.onsalecalc;

import java.util.ArrayList;
import java.util.List;

public class BeanSellDetail implements Cloneable {

		public int row_no;
		public String goods_id;
		public String barcode;
		public String category;
		public String brand;
		public double price;// 原价
		public double sprice;// 成交价
		public double qty = 0;// 购买数量
		public double sqty = 1;
		public double total_price;// 商品金额
		public double total_discount;// 折扣金额
		public double amount;// 成交金额
		public int is_gif = 0;// 是否赠品

		// 促销执行信息
		public List<BeanSellDetailExecuted> onSaleExecuted = new ArrayList<BeanSellDetailExecuted>();

		/**
		 * 可根据row_no_original获取原始行内容
		 */
		public int row_no_original;
		/**
		 * 【中间件程序内部使用】用于判断当前商品是否已经成功销售
		 */
		private boolean isJoinOnSale = false;

		/**
		 * The join flag is reachable only through this setter and getJoinStatus; clone copies its
		 * value with the other fields.
		 */
		public void setJoinStatus(boolean join) {
			this.isJoinOnSale = join;
		}

		public boolean getJoinStatus() {
			return this.isJoinOnSale;
		}
		
	  @SuppressWarnings("unchecked")
		@Override
		public Object clone() throws CloneNotSupportedException {
			BeanSellDetail object = (BeanSellDetail) super.clone();
			// onSaleExecuted starts as an empty list, so this loop runs unless a caller has set
			// the field to null. Each executed record gets its own copy.
			object.onSaleExecuted = new ArrayList<BeanSellDetailExecuted>();
			for (int i = 0; i < onSaleExecuted.size(); i++)
				object.onSaleExecuted.add((BeanSellDetailExecuted) onSaleExecuted.get(i).clone());

			return object;
		}
}
