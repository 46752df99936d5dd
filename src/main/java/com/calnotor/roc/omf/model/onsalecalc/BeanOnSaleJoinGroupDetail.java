/*
 * One member of a join group. It carries a period number, group id and serial, and item fields
 * (goods id and name, category with level, and brand), plus spare slots.
 */
package com.calnotor.roc.omf.model.onsalecalc;

public class BeanOnSaleJoinGroupDetail implements Cloneable {

	public long period_num;
	
	public long group_id;
	public long group_serial;
	public String goods_id;
	public String goods_name;
	public String category;
	public long category_level;
	public String brand;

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

	@Override
	public Object clone() throws CloneNotSupportedException {
		// BeanOnSaleJoinGroup.clone calls this for each member. A field copy is enough, since no
		// field is a mutable object.
		return super.clone();
	}
}
