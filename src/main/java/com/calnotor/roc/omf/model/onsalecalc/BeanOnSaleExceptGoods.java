/*
 * An item that a promotion sheet excludes. It is keyed by sheet id, sheet serial and row serial,
 * and described by goods id and name, category with its level, and brand.
 */
package com.calnotor.roc.omf.model.onsalecalc;

public class BeanOnSaleExceptGoods implements Cloneable {

	public String sheet_id;
	public long sheet_serial;
	public long serial_id;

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
		// A field copy is enough here, because every field is a primitive or an immutable String.
		return super.clone();
	}
}
