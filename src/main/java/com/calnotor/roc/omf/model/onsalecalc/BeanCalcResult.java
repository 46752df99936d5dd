/*
 * Carries the outcome of a promotion calculation: a code and message, the resulting order and the
 * optional choices on offer.
 */
package com.calnotor.roc.omf.model.onsalecalc;

import java.util.List;

public class BeanCalcResult {

		public int result_code;
		public String result_msg;
		public BeanSellOrder sellOrder;
		public List<BeanCalcChoose>  customerChoose;
}
