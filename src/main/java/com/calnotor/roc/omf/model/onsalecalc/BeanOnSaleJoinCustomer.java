/*
 * A customer range that a promotion sheet applies to, given by range type, id and name under the
 * sheet and row keys, with spare slots; its clone is a plain field copy.
 */
package com.calnotor.roc.omf.model.onsalecalc;

public class BeanOnSaleJoinCustomer implements Cloneable {

	public String sheet_id;
	public long sheet_serial;
	public long serial_id;

	public String customer_range_type;
	public String customer_range_id;
	public String customer_range_name;

	public double num1; // 预留字段
	public double num2; // 预留字段
	public double num3; // 预留字段

	public String str1; // 预留字段
	public String str2; // 预留字段
	public String str3; // 预留字段

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
