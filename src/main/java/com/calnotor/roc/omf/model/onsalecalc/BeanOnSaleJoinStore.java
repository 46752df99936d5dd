/*
 * A shop row of a promotion sheet, with its date range, weekday list and daily time window.
 */
package com.calnotor.roc.omf.model.onsalecalc;

import java.util.Date;

public class BeanOnSaleJoinStore implements Cloneable {

	public String sheet_id;
	public long sheet_serial;

	public String shopid;
	public Date onsale_date_start;
	public Date onsale_date_end;
	public String onsale_weeklist;
	public String onsale_time_start;	
	public String onsale_time_end;

	@Override
	public Object clone() throws CloneNotSupportedException {
		// Object.clone copies references, so the copy and the original share the same Date objects
		// for the start and end dates.
		return super.clone();
	}
}
