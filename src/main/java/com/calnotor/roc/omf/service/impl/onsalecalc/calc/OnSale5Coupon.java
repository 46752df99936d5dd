/*
 * Runs the coupon-return step of the promotion engine on top of OnSale4Calc, and refuses to run
 * until OnSaleGlobalVar.init has completed. onSaleCalc validates the call, requires the coupon
 * node and loads the promotion sheets that apply to the order's rows. It then either returns a
 * preview of those sheets or hands off to onSaleCalcCoupon. That method alternates the inherited
 * base calculation with generateCouponChoose and onSaleCalcByChoose while the base result reports
 * a pending choice (code 2 or 3). generateCouponChoose turns the first pending choice into
 * per-tier coupon quantities and stores it on sellOrder.customerChoose.
 */
package com.calnotor.roc.omf.service.impl.onsalecalc.calc;

import com.calnotor.roc.omf.model.onsalecalc.BeanCalcChoose;
import com.calnotor.roc.omf.model.onsalecalc.BeanCalcChooseDetail;
import com.calnotor.roc.omf.model.onsalecalc.BeanCalcResult;
import com.calnotor.roc.omf.model.onsalecalc.BeanSellDetail;
import com.calnotor.roc.omf.model.onsalecalc.BeanSellOrder;
import com.calnotor.roc.omf.model.onsalecalc.EnumOnSaleNode;
import com.calnotor.roc.omf.service.impl.onsalecalc.calcutil.DoubleArith;
import com.calnotor.roc.omf.service.impl.onsalecalc.calcutil.TypeUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 返券执行规则-规则引擎
 * <p>1.通过 {@link OnSaleGlobalVar#init(java.util.Map)} 初始化</p> 
 * <p>2.调用 {@link OnSale5Coupon#onSaleCalc(String, BeanSellOrder, List)} 执行返券规则</p>
 * 
 * @see com.calnotor.roc.omf.service.impl.onsalecalc.calc.OnSaleGlobalVar
 */
public class OnSale5Coupon extends OnSale4Calc {

	public OnSale5Coupon() {
		// nothing to do
	}

	/**
	 * 返券计算入口
	 */
	@Override
	public BeanCalcResult onSaleCalc(String calcNodeName, BeanSellOrder sellOrder, List<String> calcParameter) {
		// Every early exit returns this result with code -1 and a message; a run that gets further
		// replaces it with the loader's or the coupon calculation's result.
		BeanCalcResult result = new BeanCalcResult();

		if(OnSaleGlobalVar.init == false) {//判断是否初始化完成，未完成不执行
			result.result_code = -1;
			result.result_msg = "\u4fc3\u9500\u7cfb\u7edf\u672a\u521d\u59cb\u5316\u5b8c\u6210";
			return result;
		}

		//检查所有输入参数
		String info = checkSellOrder(calcNodeName, sellOrder, calcParameter);
		if(info != null) {
			result.result_code = -1;
			result.result_msg = info;
			return result;
		}
		//返券计算节点
		if(calcNode != EnumOnSaleNode.COUPON) {
			// Only the coupon node is accepted; calcNode is the inherited field compared after the
			// input check, and any other node is rejected with the given node name in the message.
			result.result_code = -1;
			result.result_msg = new StringBuilder("\u4fc3\u9500\u8282\u70b9[").append(calcNodeName).append("]\u9519\u8bef\uff0c\u4ec5\u53ef\u6267\u884c\u8fd4\u5238\u8ba1\u7b97").toString();
			return result;
		}

		//导入所有已参与商品的所有促销活动
		result = loadOnSaleSheetMapBySellOrder(sellOrder);
		// The loader's result is passed straight back when it is negative (load error) or zero (no
		// sheet matched any row); only a positive code goes on to the calculation.
		if(result.result_code < 0) {return result;}//导入发生错误
		if(result.result_code == 0) {return result;}//未发现[已参与商品-满足活动条件商品转换]，不执行
		//<-------------------------------------------------此处获取所有活动完成,下面进行活动计算

		//判断是否为活动信息获取
		if(checkCalcParameter("getOnSalePreview") == true) {
			// Preview mode gives each sell detail row one entry per applicable sheet in a fresh
			// list, and returns code 1 without computing any coupon.
			result.customerChoose = new ArrayList<BeanCalcChoose>();
			//循环所有商品，将满足活动的信息添加到 BeanSellDetail 的可参加促销信息中
			for(BeanSellDetail sellDetail : sellOrder.sellDetail) {
				OnSaleCalcUtil.addOnSaleSheetToPreview(result.customerChoose, sellDetail, 
						getOnSaleSheetListByDetailRowNo(sellDetail.row_no));
			}
			result.result_code = 1;
			result.result_msg = "\u83b7\u53d6\u4fc3\u9500\u4fe1\u606f\u6210\u529f";
			return result;
		}

		//进行返券规则处理
		result = onSaleCalcCoupon(sellOrder);

		return result;
	}

	/**
	 * 返券计算
	 * 
	 * @return 返回执行结果1为成功，0为完成执行，负数为错误，如果是负数 result_msg为错误信息
	 */
	protected BeanCalcResult onSaleCalcCoupon(BeanSellOrder sellOrder) {
		//首先执行基本计算
		BeanCalcResult result = onSaleCalc(sellOrder);
		// Codes 2 and 3 mean the base rules still wait for a choice; each pass feeds the generated
		// coupon choice back in and recalculates, and a negative code from either helper ends the
		// loop without attaching sellOrder to the result.
		while(result.result_code == 2 || result.result_code == 3) {//基础规则需要选择赠送商品或优惠商品
			//生成返券配置转换(匹配满足条件的最大规则或者循环任务时的规则)
			result = generateCouponChoose(sellOrder, result.customerChoose);
			if(result.result_code < 0) {return result;}//生成返券规则时发生错误，返回错误
			//根据之前选择的商品 计算赠送商品
			result = onSaleCalcByChoose(sellOrder);
			if(result.result_code < 0) {return result;}//选择商品时发生错误，退出
			//继续执行计算
			result = onSaleCalc(sellOrder);
		}
		//返回计算
		result.sellOrder = sellOrder;

		return result;
	}

	/**
	 * 生成返券转换
	 */
	protected BeanCalcResult generateCouponChoose(BeanSellOrder sellOrder, List<BeanCalcChoose> customerChoose) {
		// 需要判断是否已经存在返券活动，如果不存在报错，如果存在获取匹配规则，并将匹配的规则作为商品传入，后面使用折扣算法折算商品
		BeanCalcResult result = new BeanCalcResult();
		// A null or empty choice list fails with -1. Only the first entry is ever used, and it
		// must carry tier details (is_choose_detail), which entries built by
		// OnSaleCalcUtil.addOnSaleSheetToPreview do not.
		if(customerChoose == null || customerChoose.size() == 0) {//未获取到已设定的满足商品
			result.result_code = -1;
			result.result_msg = "\u672a\u627e\u5230\u8fd4\u5238\u89c4\u5219";
			return result;
		}
		//只允许第一个满足商品作为返券依据
		BeanCalcChoose couponChoose = customerChoose.get(0);
		if(couponChoose.is_choose_detail == false) {//没有设定返券规则
			result.result_code = -1;
			result.result_msg = new StringBuilder("\u8fd4\u5238\u5355[").append(couponChoose.sheet_id).append("]\u5b9a\u4e49\u9519\u8bef\uff0c\u65e0\u8fd4\u5238\u660e\u7ec6").toString();
			return result;
		}

		//克隆一份防止修改
		BeanCalcChoose execChoose;
		try {
			// A CloneNotSupportedException becomes a -1 result with the exception message
			// appended.
			execChoose = (BeanCalcChoose) couponChoose.clone();
		} catch (CloneNotSupportedException e) {
			result.result_code = -1;
			result.result_msg = new StringBuilder("\u8fd4\u5238\u8ba1\u7b97\u9519\u8bef:").append(e.getMessage()).toString();
			return result;
		}

		//循环依次计算返券
		double totalValue = execChoose.grade_condition_total;
		// totalValue is the condition amount still unspent and totalTimes the remaining overall
		// execution limit; both shrink as tiers are filled, so the last detail in the list gets
		// first claim on them.
		double totalTimes = execChoose.onsale_execute_times;
		for(int i = execChoose.customerChooseDetail.size() - 1; i >= 0; i--) {//从后往前处理，删除明细不影响未处理的下标
			BeanCalcChooseDetail oneCoupon = execChoose.customerChooseDetail.get(i);			

			//校验返券对象
			if(DoubleArith.compare(oneCoupon.gift_value, 0d) == 1) {//不允许定义换购价
				// A tier may not define a positive gift value and must define a non-zero gift
				// quantity; either violation fails the whole choice, naming sheet, row and tier.
				result.result_code = -1;
				result.result_msg = new StringBuilder("\u8fd4\u5238\u5355[").append(execChoose.sheet_id)
						.append("]\u7b2c[").append(execChoose.serial_id)
						.append("]\u884c\uff0c\u9636\u68af[").append(oneCoupon.grade_serial)
						.append("]\u5b9a\u4e49\u9519\u8bef,\u4e0d\u53ef\u5b9a\u4e49[\u6362\u8d2d\u4ef7]").toString();
				return result;
			}
			if(DoubleArith.compare(oneCoupon.gift_qty, 0d) == 0) {//换购数量必须定义
				result.result_code = -1;
				result.result_msg = new StringBuilder("\u8fd4\u5238\u5355[").append(execChoose.sheet_id)
						.append("]\u7b2c[").append(execChoose.serial_id)
						.append("]\u884c\uff0c\u9636\u68af[").append(oneCoupon.grade_serial)
						.append("]\u5b9a\u4e49\u9519\u8bef,\u5fc5\u987b\u5b9a\u4e49[\u6362\u8d2d\u6570\u91cf]").toString();
				return result;
			}
			//计算返券份数 = 总计/阶梯单次满足值
			double couponQty = DoubleArith.round_down(DoubleArith.div(totalValue, oneCoupon.grade_condition_value), 0);
			//取整
			couponQty = DoubleArith.round_down(couponQty, 0);
			//与单次返券数量比较
			if(DoubleArith.compare(oneCoupon.onsale_execute_times, 0d) == 1) {
				// The count per tier is the whole number of times its condition value fits in what
				// is left, capped by the tier's own limit when positive. Example with no limits:
				// total 250, last tier 100 gives 2 coupons and leaves 50; the next tier 30 gives 1
				// and leaves 20; a tier of 50 then gives 0 and is removed.
				couponQty = DoubleArith.min(couponQty, oneCoupon.onsale_execute_times);
			}
			//与总次数比较
			if(DoubleArith.compare(execChoose.onsale_execute_times, 0d) == 1) {
				// The remaining overall limit also caps the count when the choice defines one:
				// with a limit of 3, a first tier yielding 2 leaves 1, so the next tier gets at
				// most 1.
				couponQty = DoubleArith.min(couponQty, totalTimes);
				totalTimes = DoubleArith.sub(totalTimes, couponQty);//扣减总次数
			}
			if(DoubleArith.compare(couponQty, 0d) == 0) {//为0不返券,删除该明细
				execChoose.customerChooseDetail.remove(i);
			}else {//进行计算
				try {
					oneCoupon.qty = TypeUtils.castToInt(couponQty);//返券数量
				} catch (Exception e) {
					e.printStackTrace();
				}//转换返券数量
				// Coupons are issued at price 0, and the spent amount is qty times the tier's
				// condition value, taken off the running total before the next tier.
				oneCoupon.price = 0d;//换购价为0
				//扣减总额
				double value = DoubleArith.mul(oneCoupon.qty, oneCoupon.grade_condition_value);
				totalValue = DoubleArith.sub(totalValue, value);
			}
		}
		// Success needs at least one tier with a non-zero count; the trimmed copy is then stored
		// on sellOrder.customerChoose before onSaleCalcCoupon calls onSaleCalcByChoose(sellOrder).
		if(execChoose.customerChooseDetail.size() > 0) {//如果明细已经删空了，活动不满足了
			//将执行结果放到总单返券结果中
			sellOrder.customerChoose = execChoose;
			result.result_code = 1;
			result.result_msg = "\u6dfb\u52a0\u8fd4\u5238\u89c4\u5219\u6210\u529f";
		}else {
			result.result_code = -1;
			result.result_msg = "\u6dfb\u52a0\u8fd4\u5238\u89c4\u5219\u5931\u8d25\uff0c\u8d60\u9001\u89c4\u5219\u65e0\u6cd5\u6ee1\u8db3";
		}

		return result;
	}


}
