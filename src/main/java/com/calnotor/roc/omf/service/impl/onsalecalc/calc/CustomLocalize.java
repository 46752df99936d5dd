/*
 * Chooses the on-sale calc and coupon implementations from OnSaleGlobalVar.localize. On its first
 * call, getDefaule builds one shared instance: a blank code uses the base OnSale4Calc and
 * OnSale5Coupon, otherwise a subclass named after the code is loaded by reflection and asked for
 * its calc and coupon classes. Those classes and the version text live in static fields that
 * execOnSaleCalc and execOnSaleCoupon read on every instance, so getDefaule must have run before
 * any instance calculates. Each calc call creates a new calc object.
 */
package com.calnotor.roc.omf.service.impl.onsalecalc.calc;

import com.calnotor.roc.omf.model.onsalecalc.BeanCalcResult;
import com.calnotor.roc.omf.model.onsalecalc.BeanSellOrder;
import com.calnotor.roc.omf.service.impl.onsalecalc.calcdata.AbstractDataLoadToMemory;
import com.calnotor.roc.omf.service.impl.onsalecalc.calcdata.AbstractDataService;
import com.calnotor.roc.omf.service.impl.onsalecalc.calcutil.ClassUtil;
import com.calnotor.roc.omf.service.impl.promotion.impl.roc.Roc_DataServiceMemory;

import java.util.List;
import java.util.Map;

public class CustomLocalize {

	/**
	 * Static, so these are shared by all instances; only createCustomLocalize assigns them after
	 * the static block.
	 */
	private static CustomLocalize CurrentCustomLocalize;
	private static Class<? extends OnSale4Calc> OnSaleCalcClass;
	private static Class<? extends OnSale5Coupon> OnSaleCouponClass;
	private static String Version;

	static {
		// 静态初始化
		CurrentCustomLocalize = null;
		OnSaleCalcClass = null;
		OnSaleCouponClass = null;
		Version = "未实例化";
	}

	// 工厂模式
	// 根据配置参数，生成单例对象
	public static CustomLocalize getDefaule() throws ReflectiveOperationException {
		// Built only on the first call; later calls return the same object even if
		// OnSaleGlobalVar.localize has changed since.
		if (CurrentCustomLocalize == null) {
			CurrentCustomLocalize = createCustomLocalize();
		}
		return CurrentCustomLocalize;
	}

	private static CustomLocalize createCustomLocalize() throws ReflectiveOperationException {
		// 校验合法性
		String localizeCode = OnSaleGlobalVar.localize;

		// A blank code returns the base class, with the base calc and coupon classes.
		if (localizeCode == null || localizeCode.trim().equals("")) {
			OnSaleCalcClass = OnSale4Calc.class;
			OnSaleCouponClass = OnSale5Coupon.class;
			Version = new OnSale4Calc().getVersion();
			return new CustomLocalize();
		}

		// 通过反射，生成对象
		String className = localizeCode + "_CustomLocalize";
		String classPath = OnSaleGlobalVar.localizePath;
		// Example: localize "Abc" with localizePath "p" gives "p.abc.Abc_CustomLocalize".
		String classPathName = classPath + "." + localizeCode.toLowerCase() + "." + className;

		CustomLocalize customLocalize = null;
		Class<?> clazz = null;
		try {
			clazz = Class.forName(classPathName);
		} catch (ClassNotFoundException e) {
			throw e;
		}
		try {
			// The loaded class must extend CustomLocalize and have an accessible no-arg
			// constructor; otherwise an InstantiationException or IllegalAccessException is
			// thrown.
			if (ClassUtil.isSuperClass(clazz, CustomLocalize.class)) {
				customLocalize = (CustomLocalize) clazz.newInstance();
			}else{
				throw new InstantiationException("CustomLocalize don't extends CustomLocalize!!!");
			}
		} catch (InstantiationException | IllegalAccessException e) {
			throw e;
		}

		// The calc class has to be set before Version is read, because getOnSaleCalcInstance
		// instantiates OnSaleCalcClass.
		OnSaleCalcClass = customLocalize.getOnSaleCalcClass();
		OnSaleCouponClass = customLocalize.getOnSaleCouponClass();
		Version = customLocalize.getOnSaleCalcInstance().getVersion();
		return customLocalize;
	}

	/**
	 * A change this makes to OnSaleGlobalVar.localize affects class choice only if it is made
	 * before the first getDefaule call.
	 */
	public static String initGlobalParameters(Map<String, Object> parameter) {
		return OnSaleGlobalVar.init(parameter);
	}

	public BeanCalcResult execOnSaleCalc(String calcNodeName, BeanSellOrder sellOrder, List<String> calcParameter)
			throws ReflectiveOperationException {
		// A fresh calc object from the statically chosen class on every call.
		OnSale4Calc onSaleCalc = getOnSaleCalcInstance();
		return onSaleCalc.onSaleCalc(calcNodeName, sellOrder, calcParameter);
	}

	public BeanCalcResult execOnSaleCoupon(String calcNodeName, BeanSellOrder sellOrder, List<String> calcParameter)
			throws ReflectiveOperationException {
		OnSale5Coupon onSaleCalc = OnSaleCouponClass.newInstance();
		return onSaleCalc.onSaleCalc(calcNodeName, sellOrder, calcParameter);
	}

	public AbstractDataLoadToMemory getDataLoadToMemory() {
		return null;
	}

	public AbstractDataService getDataService() {
		// Returns the memory-backed data service only when OnSaleGlobalVar.isMemory is set,
		// otherwise null.
		if (OnSaleGlobalVar.isMemory) {
			return new Roc_DataServiceMemory();
		}
		return null;
	}

    public OnSaleLowPriceDiscount getOnSaleLowPrice(BeanSellOrder sellOrder, long condition_type, double condition_value, String goods_id, double executeTimes) {
    	
    	return new OnSaleLowPriceDiscount(sellOrder, condition_type, condition_value, goods_id, executeTimes);
    }
    
	/**
	 * Looks for localize + "_OnSaleCalc" in a fixed package rather than in localizePath. If the
	 * class is missing, it falls back to OnSale4Calc; if the class exists but does not extend
	 * OnSale4Calc, it throws.
	 */
	private Class<? extends OnSale4Calc> getOnSaleCalcClass() throws ReflectiveOperationException {

		// 校验合法性
		String localizeCode = OnSaleGlobalVar.localize;

		if (localizeCode == null || localizeCode.trim().equals("")) {
			return OnSale4Calc.class;
		}

		// 通过反射，查找类
		String className = localizeCode + "_OnSaleCalc";
		String classPath = "com.service.jstore.onsale.localize.calc";
		String classPathName = classPath + "." + className;

		Class<?> clazz = null;
		try {
			clazz = Class.forName(classPathName);
		} catch (ClassNotFoundException e) {
			return OnSale4Calc.class;
		}
		if (ClassUtil.isSuperClass(clazz, OnSale4Calc.class)) {
			return (Class<? extends OnSale4Calc>) clazz;
		}
		throw new InstantiationException("CustomLocalize don't extends OnSale4Calc!!!");
	}

	private OnSale4Calc getOnSaleCalcInstance() throws ReflectiveOperationException {
		OnSale4Calc onSaleCalc = null;
		try {
			onSaleCalc = OnSaleCalcClass.newInstance();
		} catch (InstantiationException | IllegalAccessException e) {
			throw e;
		}
		return onSaleCalc;
	}

	/**
	 * Same lookup as getOnSaleCalcClass with the suffix "_OnSaleCoupon", falling back to
	 * OnSale5Coupon when the class is missing.
	 */
	private Class<? extends OnSale5Coupon> getOnSaleCouponClass() throws ReflectiveOperationException {
		
		// 校验合法性
		String localizeCode = OnSaleGlobalVar.localize;

		if (localizeCode == null || localizeCode.trim().equals("")) {
			return OnSale5Coupon.class;
		}

		// 通过反射，查找类
		String className = localizeCode + "_OnSaleCoupon";
		String classPath = "com.service.jstore.onsale.localize.calc";
		String classPathName = classPath + "." + className;

		Class<?> clazz = null;
		try {
			clazz = Class.forName(classPathName);
		} catch (ClassNotFoundException e) {
			return OnSale5Coupon.class;
		}
		if (ClassUtil.isSuperClass(clazz, OnSale5Coupon.class)) {
			return (Class<? extends OnSale5Coupon>) clazz;
		}
		throw new InstantiationException("CustomLocalize don't extends OnSale4Calc!!!");
	}

	/**
	 * Gives the text set in the static block until createCustomLocalize has run.
	 */
	public String getVersionInfomation() {
		return Version;
	}
}
