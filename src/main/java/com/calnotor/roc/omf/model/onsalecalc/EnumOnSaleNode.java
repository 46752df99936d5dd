/*
 * Lists the calculation points at which promotions run, each carrying a fixed display label that
 * getChsName returns.
 */
package com.calnotor.roc.omf.model.onsalecalc;

public enum EnumOnSaleNode {

	SCAN("扫描促销"), KEY("快捷键[券]促销"), PAY("付款前促销"), PAY1("付款前促销-数量促销"), PAY2("付款前促销-金额促销"), COUPON("付款后返券计算"), ALL(
			"整单促销计算");

	private String chsName;

	private EnumOnSaleNode(String chsName) {
		this.chsName = chsName;
	}

	public String getChsName() {
		return chsName;
	}
}
