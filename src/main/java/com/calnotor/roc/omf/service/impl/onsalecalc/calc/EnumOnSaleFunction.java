/*
 * Lists the on-sale discount methods, each with a numeric id and a Chinese display name read
 * through getId and getChsName. The ids run 1 to 4, then 6 and 7, with no constant for 5.
 */
package com.calnotor.roc.omf.service.impl.onsalecalc.calc;

/**
 * 
 * 功能描述 : 特价活动 优惠方式 枚举类
 */
public enum EnumOnSaleFunction {

    PriceSpecify(1, "降价"),

    PriceRate(2, "折扣"),

    PriceCut(3, "折让"),

    Gift(4, "换购"),

    LowPriceSpecify(6, "低价降"),

    LowPriceRate(7, "低价折");

    // 成员变量
    private int functionId;
    private String chsName;


    // 普通方法,不提供set
    public int getId()
    {
        return functionId;
    }
    
    public String getChsName()
    {
    	return chsName;
    }

    // 构造函数
    private EnumOnSaleFunction(int functionId, String chsName)
    {
        this.functionId = functionId;
        this.chsName = chsName;
    }

}
