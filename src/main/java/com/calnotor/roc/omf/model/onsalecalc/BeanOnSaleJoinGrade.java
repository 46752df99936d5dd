/*
 * One grade step of a join row: threshold, promotion value, share mode and rate, times cap and
 * gift details, plus spare slots and a join flag.
 */
package com.calnotor.roc.omf.model.onsalecalc;

public class BeanOnSaleJoinGrade implements Cloneable {

	public String sheet_id;
	public long sheet_serial;
	public long serial_id;
	public long grade_serial;
	public double grade_condition_value;
	public double onsale_value;
	public int onsale_share_mode;
	public double onsale_share_rate;
	public double onsale_execute_times;
	public String gift_goods_id;
	public String gift_goods_name;
	public double gift_qty;

	public double num1; // 预留字段
	public double num2; // 预留字段
	public double num3; // 预留字段
	public double num4; // 预留字段
	public double num5; // 预留字段

	public String str1; // 预留字段
	public String str2; // 预留字段
	public String str3; // 预留字段
	public String str4; // 预留字段
	public String str5; // 预留字段

	public boolean isJoin;// 0:满足条件方案/是否可选方案

	@Override
	public Object clone() throws CloneNotSupportedException {
		// AbstractOnSaleJoinDetail.clone calls this for each grade. A field copy is enough, since
		// no field is a mutable object.
		return super.clone();
	}
}
