/*
 * Mirrors BeanOnSaleSheet, but with string start and end dates and an extra list of optional
 * choices. clone copies the sheet, then rebuilds the joined goods, joined groups, excluded goods,
 * shops and customer ranges element by element. The element clones cascade into grades and group
 * members.
 */
package com.calnotor.roc.omf.model.onsalecalc;

import java.util.ArrayList;
import java.util.List;

public class Jvm_BeanOnSaleSheet implements Cloneable {

	public long period_num; // 预算周期编号,用来跟其他表做关联
	public String period_title;// 预算周期

	public String sheet_id;
	public long sheet_serial;

	public String onsale_channel;// 促销生效渠道/各渠道之间使用逗号分割
	public String onsale_title;// 方案名称
	public long onsale_weight;// 方案执行权重
	public int onsale_type;// 方案类型
	public String onsale_type_name;// 方案类型名称
	public String onsale_date_starts;
	public String onsale_date_ends;
	public String onsale_weeklist;
	public String onsale_time_start;
	public String onsale_time_end;
	public String onsale_customer_range_type;// 可参与优惠的客户数据范围级别
	public int onsale_condition_source;// 促销条件来源
	public int onsale_condition_type;// 方案条件类型
	public int onsale_condition_rule;// 方案条件规则
	public int onsale_calculate_function;// 计算方法
	public String onsale_coupon_type;// 排斥返券方案类型/可用返券方案类型，已发券类型,逗号分割,用于判断方案是否可执行
	public String onsale_coupon_no;// 排斥指定返券编号/使用的券号
	public String onsale_grade_rule;// 分级阶梯执行规则
	public double onsale_execute_times;// 可执行最高次数
	public String onsale_is_multiple;// 是否循环执行
	public String onsale_is_exclusion;// 是否排斥赠品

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
	
	public List<BeanOnSaleJoinGoods> joinGoods;

	public List<BeanOnSaleJoinGroup> joinGroup;

	public List<BeanOnSaleExceptGoods> exceptGoods;

	/**
	 * Holds BeanOnSaleJoinStore rows, whose dates are Date objects, not the string-dated
	 * Jvm_BeanOnSaleJoinStore.
	 */
	public List<BeanOnSaleJoinStore> joinStore;

	public List<BeanOnSaleJoinCustomer> joinCustomer;

	/**
	 * clone does not rebuild this list, so a copy shares the same list and choice objects with the
	 * original.
	 */
	public List<BeanCalcChoose>  customerChoose;
	// 内部引用标记/信息内容
	public int ref_code;
	public String ref_info;

	@SuppressWarnings("unchecked")
	@Override
	public Object clone() throws CloneNotSupportedException {

		// Scalars and the string date fields are shared as is; strings are immutable, so the copy
		// still sees the same text.
		Jvm_BeanOnSaleSheet object = (Jvm_BeanOnSaleSheet) super.clone();

		// Each of the five lists must be non-null, since every loop calls size() directly; an
		// empty list yields an empty copy.
		object.joinGoods = new ArrayList<BeanOnSaleJoinGoods>();
		for (int i = 0; i < joinGoods.size(); i++)
			object.joinGoods.add((BeanOnSaleJoinGoods) joinGoods.get(i).clone());

		object.joinGroup = new ArrayList<BeanOnSaleJoinGroup>();
		for (int i = 0; i < joinGroup.size(); i++)
			object.joinGroup.add((BeanOnSaleJoinGroup) joinGroup.get(i).clone());

		object.exceptGoods = new ArrayList<BeanOnSaleExceptGoods>();
		for (int i = 0; i < exceptGoods.size(); i++)
			object.exceptGoods.add((BeanOnSaleExceptGoods) exceptGoods.get(i).clone());

		object.joinStore = new ArrayList<BeanOnSaleJoinStore>();
		for (int i = 0; i < joinStore.size(); i++)
			object.joinStore.add((BeanOnSaleJoinStore) joinStore.get(i).clone());

		object.joinCustomer = new ArrayList<BeanOnSaleJoinCustomer>();
		for (int i = 0; i < joinCustomer.size(); i++)
			object.joinCustomer.add((BeanOnSaleJoinCustomer) joinCustomer.get(i).clone());

		return object;
	}
}
