package com.calnotor.roc.omf.service.impl.promotion.impl.roc;

import com.calnotor.roc.omf.service.impl.onsalecalc.calc.CustomLocalize;
import com.calnotor.roc.omf.service.impl.onsalecalc.calcdata.AbstractDataLoadToMemory;

/**
 * "Roc" localize, found by OnSale_Localize "Roc" under OnSale_LocalizePath
 * "com.calnotor.roc.omf.service.impl.promotion.impl". It keeps the base calc and coupon classes
 * and the base data service, and loads the sheets with Roc_DataLoadToMemory.
 */
public class Roc_CustomLocalize extends CustomLocalize {

	@Override
	public AbstractDataLoadToMemory getDataLoadToMemory() {
		return new Roc_DataLoadToMemory();
	}
}
