/*
 * Applies a trade-up or gift promotion sheet to a sales order. onSaleExecuteByGift is the entry
 * point. It re-runs the inherited condition check and matches the customer's choice to a
 * server-side rule row. It then checks the chosen gift lines against that row's caps and
 * overwrites their prices and quantities with server values. Next it appends coupon rows or gift
 * goods rows, depending on the inherited calcNode. Finally it flags which original rows share the
 * discount, shares it, records follow-on skip rules and recalculates the order header. Failures
 * come back as a BeanCalcResult with result_code -1 and a message.
 */
package com.calnotor.roc.omf.service.impl.onsalecalc.calc;

import com.calnotor.roc.omf.model.onsalecalc.AbstractOnSaleJoinDetail;
import com.calnotor.roc.omf.model.onsalecalc.BeanCalcChoose;
import com.calnotor.roc.omf.model.onsalecalc.BeanCalcChooseDetail;
import com.calnotor.roc.omf.model.onsalecalc.BeanCalcResult;
import com.calnotor.roc.omf.model.onsalecalc.BeanOnSaleJoinGoods;
import com.calnotor.roc.omf.model.onsalecalc.BeanOnSaleJoinGrade;
import com.calnotor.roc.omf.model.onsalecalc.BeanOnSaleJoinGroup;
import com.calnotor.roc.omf.model.onsalecalc.BeanOnSaleSheet;
import com.calnotor.roc.omf.model.onsalecalc.BeanSellCoupon;
import com.calnotor.roc.omf.model.onsalecalc.BeanSellDetail;
import com.calnotor.roc.omf.model.onsalecalc.BeanSellOrder;
import com.calnotor.roc.omf.model.onsalecalc.EnumOnSaleNode;
import com.calnotor.roc.omf.service.impl.onsalecalc.calcutil.DoubleArith;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

//换购/赠送执行分摊基类
public class OnSale2ExecuteGift extends OnSale1Condition {

  //根据条件来源（商品或分类），取得参与子表的对应行数据
  protected AbstractOnSaleJoinDetail getJoinDetail(BeanOnSaleSheet onSaleSheet, long serial_id) {
    AbstractOnSaleJoinDetail joinDetail = null;
    // Source 1 searches the goods join list; any other value searches the group list. The loop
    // does not break, so with duplicate serial_id values the last match wins, and null is returned
    // when none match.
    if (onSaleSheet.onsale_condition_source == 1) {
      for (BeanOnSaleJoinGoods joinGoods : onSaleSheet.joinGoods) {
        if (joinGoods.serial_id == serial_id) {
          joinDetail = joinGoods;
        }
      }
    } else {
      for (BeanOnSaleJoinGroup joinGroup : onSaleSheet.joinGroup) {
        if (joinGroup.serial_id == serial_id) {
          joinDetail = joinGroup;
        }
      }
    }
    return joinDetail;
  }

  //取得参与表的参与阶梯值
  protected BeanOnSaleJoinGrade getJoinGrade(BeanOnSaleSheet onSaleSheet, long serial_id,
      Long grade_id) {
    //从参与表参数中，取得对应参与阶梯数据
    AbstractOnSaleJoinDetail onSaleJoinDetail = getJoinDetail(onSaleSheet, serial_id);
    if (onSaleJoinDetail == null) {
      return null;
    }

    // grade_id is unboxed in the comparison, so callers must pass a non-null value whenever the
    // grade list is non-empty.
    for (BeanOnSaleJoinGrade joinGrade : onSaleJoinDetail.joinGrade) {
      if (joinGrade.grade_serial == grade_id.longValue()) {
        return joinGrade;
      }
    }
    return null;
  }

  //从条件命中列表取得对应行的含明细的信息
  protected BeanCalcChoose getOnSaleChoose(BeanSellOrder sellOrder, BeanOnSaleSheet onSaleSheet,
      List<BeanCalcChoose> onSaleChooseList) {
    BeanCalcChoose onSaleChoose = null;
    // A rule matches on sheet_id and serial_id, plus condition_goods_id when the condition source
    // is goods. There is no break, so the last match in the list is returned.
    for (BeanCalcChoose calcChoose : onSaleChooseList) {
      if (!calcChoose.sheet_id.equals(sellOrder.customerChoose.sheet_id)) {
        continue;
      }
      if (calcChoose.serial_id != sellOrder.customerChoose.serial_id) {
        continue;
      }
      //独立条件商品：需要再次确认是否一致
      if (onSaleSheet.onsale_condition_source == 1) {
        if (!calcChoose.condition_goods_id.equals(sellOrder.customerChoose.condition_goods_id)) {
          continue;
        }
      }
      onSaleChoose = calcChoose;
    }
    return onSaleChoose;
  }

  //校验用户选择信息
  protected double checkUserChoose(BeanCalcChoose customerChoose, BeanCalcChoose onSaleChoose,
      BeanCalcResult result) {
    //条件值合计，为商品数量 * 阶梯条件值
    double customerChooseTotalValue = 0.00d;
    //累计的用户商品数量
    double customerChooseTotalQty = 0.00d;

    // Returns the summed condition value on success and 0 on any failure. A valid total can also
    // be 0, for example when every chosen qty is 0, so callers must test result.result_code rather
    // than the return value.
    for (BeanCalcChooseDetail customerChooseDetail : customerChoose.customerChooseDetail) {
      //促销单选择的明细，需要与促销规则的明细一致
      BeanCalcChooseDetail onSaleChooseDetail = null;
      // The first rule detail with the same grade_serial and gift_goods_id is taken.
      for (BeanCalcChooseDetail onSaleChooseDetailCheck : onSaleChoose.customerChooseDetail) {
        if (onSaleChooseDetailCheck.grade_serial != customerChooseDetail.grade_serial) {
          continue;
        }
        if (!onSaleChooseDetailCheck.gift_goods_id.equals(customerChooseDetail.gift_goods_id)) {
          continue;
        }
        onSaleChooseDetail = onSaleChooseDetailCheck;
        break;
      }

      //不存在，则报错
      if (onSaleChooseDetail == null) {
        result.result_code = -1;
        result.result_msg = "[换购/赠送]执行错误：用户选择的促销阶梯商品[" + customerChooseDetail.gift_goods_id + "]和阶梯序号["
            + customerChooseDetail.grade_serial + "]在促销规则阶梯数据中无匹配记录";
        return 0.00d;
      }

      //不限制促销数量=0，存在限制促销数量，则需要检验是否有超出最大数量
      if (DoubleArith.compare(onSaleChooseDetail.onsale_execute_times, 0) != 0) {
        if (DoubleArith.compare(customerChooseDetail.qty, onSaleChooseDetail.onsale_execute_times)
            == 1) {
          result.result_code = -1;
          result.result_msg = "[换购/赠送]执行错误：用户选择的促销阶梯商品[" + onSaleChooseDetail.gift_goods_id
              + "]的[换购/赠送]数量大于规则设定的最大限量";
          return 0.00d;
        }
      }

      //累计条件满足值：用户数量 * 促销阶梯商品条件值
      // Example: qty 2 at condition value 50 adds 100 to the total, which must not exceed
      // grade_condition_total at the end.
      double value = DoubleArith.mul(customerChooseDetail.qty, onSaleChooseDetail.grade_condition_value);
      customerChooseTotalValue = DoubleArith.add(customerChooseTotalValue, value);
      customerChooseTotalQty = DoubleArith.add(customerChooseTotalQty, customerChooseDetail.qty);

      //取得的用户选择的明细，需要使用服务器最后的促销数据
      customerChooseDetail.grade_condition_value = onSaleChooseDetail.grade_condition_value;
      customerChooseDetail.gift_qty = onSaleChooseDetail.gift_qty;
      customerChooseDetail.gift_value = onSaleChooseDetail.gift_value;
    }

    //校验总的换购商品数量，是否有超过限量
    if (DoubleArith.compare(onSaleChoose.onsale_execute_times, 0) != 0) {
      if (DoubleArith.compare(customerChooseTotalQty, onSaleChoose.onsale_execute_times) == 1) {
        result.result_code = -1;
        result.result_msg = "[换购/赠送]执行错误：用户选择的[换购/赠送]商品总数量大于规则设定的最大限量";
        return 0.00d;
      }
    }

    //校验是否超过换购/赠送的条件值合计
    if (DoubleArith.compare(customerChooseTotalValue, onSaleChoose.grade_condition_total) == 1) {
      result.result_code = -1;
      result.result_msg = "[换购/赠送]执行错误：用户选择的商品总[条件]值超出了促销允许的[换购条件合计]值";
      return 0.00d;
    }

    return customerChooseTotalValue;
  }

  //因为券分摊，增加赠送券到销售单券信息
  protected BeanCalcResult addGiftCouponToSellDetail(BeanSellOrder sellOrder,
      BeanOnSaleSheet onSaleSheet) {
    BeanCalcResult result = new BeanCalcResult();
    List<BeanCalcChooseDetail> userChooseDetail = sellOrder.customerChoose.customerChooseDetail;

    // 券明细为空时先初始化
    if (sellOrder.sellCoupon == null) {
      sellOrder.sellCoupon = new ArrayList<BeanSellCoupon>();
    }

    for (BeanCalcChooseDetail chooseDetail : userChooseDetail) {
      //根据客户选择的券，增加到销售单中券明细中，数量为0的跳过
      if (DoubleArith.compare(chooseDetail.qty, 0) == 0) {
        continue;
      }
      BeanSellCoupon giftSellCoupon = new BeanSellCoupon();
      // Row numbers continue 1-based from the current coupon count, so existing coupon rows keep
      // their numbers.
      giftSellCoupon.row_no = sellOrder.sellCoupon.size() + 1;
      giftSellCoupon.coupon_type = chooseDetail.gift_goods_id;
      giftSellCoupon.coupon_type_name = chooseDetail.gift_goods_name;
      // Each chosen unit yields gift_qty coupons, so qty 2 with gift_qty 3 gives 6.
      giftSellCoupon.coupon_qty = DoubleArith.mul(chooseDetail.qty, chooseDetail.gift_qty, 2);
      giftSellCoupon.sheet_id = onSaleSheet.sheet_id;
      giftSellCoupon.sheet_serialid = onSaleSheet.sheet_serial;
      sellOrder.sellCoupon.add(giftSellCoupon);
    }
    // This step has no failure path; the result code is always 1.
    result.result_code = 1;
    result.result_msg = "[换购/赠送]增加选择商品到券明细成功";
    return result;

  }

  //将选择的赠送商品，增加到销售明细，并完成参与分摊
  protected BeanCalcResult addGiftGoodsToSellDetail(BeanSellOrder sellOrder,
      BeanOnSaleSheet onSaleSheet) {
    BeanCalcResult result = new BeanCalcResult();
    List<BeanCalcChooseDetail> userChooseDetail = sellOrder.customerChoose.customerChooseDetail;

    for (BeanCalcChooseDetail chooseDetail : userChooseDetail) {
      //根据客户选择的商品，增加到销售单中销售明细中（原行记录序号为0，基于0可以看出哪些为原生）
      if (DoubleArith.compare(chooseDetail.qty, 0) == 0) {
        continue;
      }
      //创建一个明细并赋值
      BeanSellDetail giftSellDetail = new BeanSellDetail();
      // row_no is taken before the add, so gift rows get consecutive numbers after the existing
      // detail rows.
      giftSellDetail.row_no = sellOrder.sellDetail.size() + 1;
      giftSellDetail.goods_id = chooseDetail.gift_goods_id;
      giftSellDetail.price = chooseDetail.price;
      // Example: chosen qty 2, gift_qty 1, price 30 and gift_value 10 give qty 2, total_price 60,
      // amount 20 and total_discount 40. That 40 is the sum shared below.
      giftSellDetail.qty = DoubleArith.mul(chooseDetail.qty, chooseDetail.gift_qty, 2);
      giftSellDetail.total_price = DoubleArith.mul(chooseDetail.price, giftSellDetail.qty, 2);
      giftSellDetail.amount = DoubleArith.mul(chooseDetail.gift_value, chooseDetail.qty, 2);
      giftSellDetail.total_discount = DoubleArith.sub(giftSellDetail.total_price, giftSellDetail.amount);
      // The gift flag keeps these rows out of the join marking in step 4 of onSaleExecuteByGift.
      giftSellDetail.is_gif = 1;
      // 赠品行无原行记录序号
      giftSellDetail.row_no_original = 0;
      //取得参与表的同行同阶梯序号的对应数据，主要赋值折扣额的承担方
      AbstractOnSaleJoinDetail joinDetail =
          getJoinDetail(onSaleSheet, sellOrder.customerChoose.serial_id);
      BeanOnSaleJoinGrade joinGrade =
          getJoinGrade(onSaleSheet, sellOrder.customerChoose.serial_id, chooseDetail.grade_serial);
      // Returning here leaves any gift rows added in earlier iterations in sellDetail.
      if (joinGrade == null) {
        result.result_code = -1;
        result.result_msg = "[换购/赠送]执行错误：小票行记录促销分摊促销时，无法获取对应赠送阶梯规则的数据";
        return result;
      }
      //执行分摊
      if (!addonSaleExecuted(giftSellDetail, onSaleSheet, joinDetail, joinGrade,
          giftSellDetail.total_discount)) {
        result.result_code = -1;
        result.result_msg = "[换购/赠送]执行错误：小票行记录促销分摊促销失败";
        return result;
      }
      //把给销售单当中增加一个客户选择的商品
      sellOrder.sellDetail.add(giftSellDetail);
    }
    result.result_code = 1;
    result.result_msg = "[换购/赠送]增加选择商品到小票明细成功";
    return result;
  }

  //执行换购和赠送
  protected BeanCalcResult onSaleExecuteByGift(BeanSellOrder sellOrder, BeanOnSaleSheet onSaleSheet) {
    String sheet_id = onSaleSheet.sheet_id;

    // 1. 重新判断是否符合条件
    BeanCalcResult result = onSaleConditionCheck(sellOrder, onSaleSheet, null);

    // Negative codes from the condition check are passed through unchanged, while code 0 (not met)
    // is turned into an error below.
    if (result.result_code < 0) {
      return result;
    }
    

    // 促销单条件不满足
    if (result.result_code == 0) {
      result.result_code = -1;
      result.result_msg = "[换购/赠送]促销单[" + sheet_id + "]执行错误：促销单条件无法满足";
      return result;
    }
	  
    // 2. 再次判断用户选择的条件商品或者条件分类与服务端是否一致，以及选择的数量是否在规则内
    List<BeanCalcChoose> onSaleChooseList = result.customerChoose;
    if (onSaleChooseList == null || onSaleChooseList.size() == 0) {
      result.result_code = -1;
      result.result_msg = "[换购/赠送]促销单[" + sheet_id + "]执行错误：参与促销规则判断后，未返回适用规则";
      return result;
    }

    // 用户选择的明细不能为空
    if (sellOrder.customerChoose.customerChooseDetail == null
        || sellOrder.customerChoose.customerChooseDetail.size() == 0) {
      result.result_code = -1;
      result.result_msg = "[换购/赠送]促销单[" + sheet_id + "]执行错误：用户选择的[换购/赠送]为空";
      return result;
    }

    // 指定商品条件时，客户选择的条件商品不能为空
    if (onSaleSheet.onsale_condition_source == 1 && sellOrder.customerChoose.condition_goods_id == null) {
      result.result_code = -1;
      result.result_msg = "[换购/赠送]促销单[" + sheet_id + "]执行错误：用户选择信息不全，缺少[条件商品]";
      return result;
    }

    // 取得对应商品单号和行号的命中信息
    BeanCalcChoose onSaleChooseRule = getOnSaleChoose(sellOrder, onSaleSheet, onSaleChooseList);
    if (onSaleChooseRule == null) {
      result.result_code = -1;
      result.result_msg = "[换购/赠送]执行错误：用户选择的促销单号和行号在促销规则数据中无匹配记录";
      return result;
    }

    // 用户选择的商品组合是否在规则允许范围内
    double customerChooseTotalValue = checkUserChoose(sellOrder.customerChoose, onSaleChooseRule, result);
    // checkUserChoose reports failure only through result, so its return value is not used for
    // this test.
    if (result.result_code == -1) {
      return result;
    }
    // 3. 增加选择的商品到销售单明细当中
    if (calcNode == EnumOnSaleNode.COUPON) {
      // 赠送券
      result = addGiftCouponToSellDetail(sellOrder, onSaleSheet);
    } else {
      // 赠送商品
      result = addGiftGoodsToSellDetail(sellOrder, onSaleSheet);
    }
    // The add step returns a fresh result object that replaces the one from the checks.
    if (result.result_code == -1) {
      return result;
    }

    // 4. 根据条件商品/条件分类来重新确定参与促销的商品明细行
    for (BeanSellDetail sellDetail : sellOrder.sellDetail) {
      sellDetail.setJoinStatus(false);
      if (sellDetail.is_gif == 1) {
        continue;
      } // 增加的赠送商品不用参与判断是否能参与分摊

      if (onSaleSheet.onsale_condition_source == 1) {
        // 指定商品判断是否有参与商品分摊
        if (!sellDetail.goods_id.equals(onSaleChooseRule.condition_goods_id)) {
          continue;
        }
        if (!onSaleCheckJoinGoodsRule(sellDetail, onSaleSheet, onSaleChooseRule.serial_id, sellOrder.market)) {
          continue;
        }
      } else if (onSaleSheet.onsale_condition_source == 2) {
        // 指定分类判断是否有参与分类分摊
        if (!onSaleCheckJoinGroupRule(sellDetail, onSaleSheet, onSaleChooseRule.serial_id, sellOrder.market)) {
          continue;
        }
      }
      sellDetail.setJoinStatus(true);
    }
    // 5. 取得参与分摊子表的对应规则数据
    AbstractOnSaleJoinDetail joinDetail = getJoinDetail(onSaleSheet, onSaleChooseRule.serial_id);

    // 按照独立或者均摊条件执行分摊
    if (onSaleSheet.onsale_condition_rule == 1) {
      // 独立条件，按条件值拆分参与行后执行分摊
      List<Integer> joinRowNoList =
          splitSellDetailByJoinStatus(sellOrder.sellDetail, customerChooseTotalValue, onSaleSheet.onsale_condition_type);
      // Under independent conditions, only rows whose numbers come back from the split take part.
      // The split is driven by customerChooseTotalValue and the sheet's condition type.
      if (joinRowNoList == null) {
        result.result_code = -1;
        result.result_msg = "[换购/赠送]促销单[" + sheet_id + "]执行错误：拆分商品失败";
        return result;
      }
      for (BeanSellDetail sellDetail : sellOrder.sellDetail) {
        if (!joinRowNoList.contains(sellDetail.row_no)) {
          continue;
        }
        addonSaleExecuted(sellDetail, onSaleSheet, joinDetail, null, 0.0D);
      }
    } else if (onSaleSheet.onsale_condition_rule == 2) {
      // 均摊条件，直接每行参与后的参与分摊标志，逐个执行分摊
      for (BeanSellDetail sellDetail : sellOrder.sellDetail) {
        // Under averaged conditions, every flagged row shares. With a condition rule other than 1
        // or 2, no original row shares at all.
        if (sellDetail.getJoinStatus() == false) {
          continue;
        }
        addonSaleExecuted(sellDetail, onSaleSheet, joinDetail, null, 0.0D);
      }
    }

    // 6. 增加后续优惠和促销单的关系
    if (sellOrder.onSaleSkipRules == null) {
      // The list is created lazily. Each executed sheet appends its matched rule's skip rules as
      // one entry.
      sellOrder.onSaleSkipRules = new ArrayList<>();
    }
    // 增加后续促销规则
    sellOrder.onSaleSkipRules.add(onSaleChooseRule.onSaleSkipRules);

    // 7. 小票应收/小票折扣，行记录总折扣，行记录折后：进行表头重新计算
    OnSaleCalcUtil.calcSellOrderHeadValue(sellOrder);

    result.result_code = 1;
    result.result_msg = "[换购/赠送]促销单[" + sheet_id + "]执行成功";
    return result;
  }
}
