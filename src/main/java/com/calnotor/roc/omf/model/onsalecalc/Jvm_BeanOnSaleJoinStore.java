/*
 * Shop row that holds its dates as strings rather than Date, so the plain field copy in clone
 * shares nothing mutable.
 */
package com.calnotor.roc.omf.model.onsalecalc;

public class Jvm_BeanOnSaleJoinStore implements Cloneable {

	public String sheet_id;
	public long sheet_serial;

	public String shopid;
	public String onsale_date_starts;
	public String onsale_date_ends;
	public String onsale_weeklist;
	public String onsale_time_start;
	public String onsale_time_end;

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
