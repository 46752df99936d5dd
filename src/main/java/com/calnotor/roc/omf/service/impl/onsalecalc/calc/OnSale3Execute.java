/*
 * Applies promotion sheets to a sales receipt by splitting receipt lines and spreading each
 * discount onto them. onSaleExecute checks a sheet's conditions and picks the one rule row or
 * group that applies. It then routes by condition source (single goods, one group, several
 * groups), by condition rule and by calculation function to a routine that does the work. Those
 * routines share mutable state on the order: each line's join flag, its amount and total_discount,
 * the line list itself (split and re-sorted in place), and onSaleSkipRules, which lists rules
 * already capped by an execution limit. onSaleExecuteOneSheet repeats onSaleExecute until a pass
 * matches nothing, and the inherited calcNode decides whether one success ends the loop.
 */
package com.calnotor.roc.omf.service.impl.onsalecalc.calc;

import com.calnotor.roc.omf.model.onsalecalc.BeanCalcChoose;
import com.calnotor.roc.omf.model.onsalecalc.BeanCalcResult;
import com.calnotor.roc.omf.model.onsalecalc.BeanOnSaleJoinGoods;
import com.calnotor.roc.omf.model.onsalecalc.BeanOnSaleJoinGrade;
import com.calnotor.roc.omf.model.onsalecalc.BeanOnSaleJoinGroup;
import com.calnotor.roc.omf.model.onsalecalc.BeanOnSaleSheet;
import com.calnotor.roc.omf.model.onsalecalc.BeanSellDetail;
import com.calnotor.roc.omf.model.onsalecalc.BeanSellOrder;
import com.calnotor.roc.omf.model.onsalecalc.EnumOnSaleNode;
import com.calnotor.roc.omf.service.impl.onsalecalc.calcutil.DoubleArith;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/***
 * 订单促销计算【订单被促销规则消耗】----【计算引擎层】3<br>
 * 对象名称：计算引擎<br>
 */
public class OnSale3Execute extends OnSale2ExecuteGift {

    /**
     * 执行最优价无规则
     * 
     * @param sellOrder 小票主单
     * @return BeanCalcResult
     */
    protected BeanCalcResult onSaleExecuteGoodsNoRuleOptimalPrice(BeanSellOrder sellOrder) {
        // Handles plain single-goods sheets, which have no condition, no rule and no grade ladder.
        // For each non-gift line it prices every join row of every sheet the line belongs to and
        // keeps only the largest discount, so competing sheets never stack on one line. Example: a
        // line with amount 100 and qty 2, a specify-price row of 40 (100 - 2*40 = 20) and a rate
        // row of 0.7 (100 - 70 = 30); the rate row wins and the amount becomes 70.
        BeanCalcResult result = new BeanCalcResult();

        // Counts lines that actually received a discount; when it stays 0 the method returns code
        // 0 and leaves the order head untouched.
        int execRows = 0;
        for (int i = 0; i < sellOrder.sellDetail.size(); i++) {
            BeanSellDetail sellDetail = sellOrder.sellDetail.get(i);

            // 跳过赠品
            if (sellDetail.is_gif == 1) {
                continue;
            }

            // 获取商品商品参与的促销单以及单头规则
            List<BeanOnSaleSheet> onSaleSheetList =
                    getOnSaleSheetListByDetailRowNo(sellDetail.row_no);
            if (onSaleSheetList == null || onSaleSheetList.size() == 0) {
                continue;
            }

            // Best discount so far for this line, starting at zero, so only a strictly positive
            // discount can be chosen; on equal discounts the first sheet and join row met are kept
            // because the comparison below is strict.
            double optDiscValueRow = 0d;
            BeanOnSaleSheet optOnSaleSheet = null;
            BeanOnSaleJoinGoods optJoinGoods = null;
            for (BeanOnSaleSheet onSaleSheet : onSaleSheetList) {
                // 非单品促销、非无规则、非特定价、特定折扣、特定金额、非无阶梯
                if (onSaleSheet.onsale_condition_source != 1
                        || onSaleSheet.onsale_condition_type != 0
                        || onSaleSheet.onsale_condition_rule != 0
                        || !(onSaleSheet.onsale_calculate_function == EnumOnSaleFunction.PriceSpecify
                                .getId()
                                || onSaleSheet.onsale_calculate_function == EnumOnSaleFunction.PriceRate
                                        .getId()
                                || onSaleSheet.onsale_calculate_function == EnumOnSaleFunction.PriceCut
                                        .getId())
                        || !onSaleSheet.onsale_grade_rule.equals("N")) {
                    // Only single-goods sheets are considered here, and only those with no
                    // condition type or rule, no grade ladder, and a specify-price, rate or cut
                    // function.
                    continue;
                }

                // 遍历所有参加行
                for (BeanOnSaleJoinGoods joinGoods : onSaleSheet.joinGoods) {
                    // 检查参加单据的跳过规则
                    String onSaleSkipRule =
                            getOnSaleSkipRule(onSaleSheet, joinGoods, sellDetail.goods_id);
                    // A skip rule is added by a capped execution elsewhere in this class, keyed by
                    // getOnSaleSkipRule on the same sheet, join row and goods, so a combination
                    // whose execution limit was used up is not priced again.
                    if (sellOrder.onSaleSkipRules != null
                            && sellOrder.onSaleSkipRules.contains(onSaleSkipRule)) {
                        continue;
                    }

                    // 检查参加行规则
                    if (!onSaleCheckJoinGoodsRule(sellDetail, onSaleSheet, joinGoods,
                            sellOrder.market)) {
                        continue;
                    }

                    // 获取折扣金额
                    double discValueRow = 0d;

                    // 处理另类多件的情程序
                    if (onSaleSheet.onsale_type == 4 || onSaleSheet.onsale_type == 5) {
                        // Types 4 and 5 go through getDiscValueBase1, which for specify-price
                        // treats the join value as a price per sqty units instead of per unit.
                        discValueRow = getDiscValueBase1(sellDetail,
                                onSaleSheet.onsale_calculate_function, joinGoods.onsale_value);
                    } else {
                        discValueRow = getDiscValueBase(sellDetail,
                                onSaleSheet.onsale_calculate_function, joinGoods.onsale_value);
                    }
                    // The candidate must be positive and must beat the current best; a clamped
                    // discount of 0 (for example a specify price above the current price)
                    // therefore never replaces anything.
                    if (DoubleArith.compare(discValueRow, 0) == 1
                            && DoubleArith.compare(discValueRow, optDiscValueRow) == 1) {
                        optDiscValueRow = discValueRow;
                        optOnSaleSheet = onSaleSheet;
                        optJoinGoods = joinGoods;
                    }
                }
            }

            if (DoubleArith.compare(optDiscValueRow, 0) == 1) {
                // Takes the discount from the current amount, not from total_price, so earlier
                // promotions on this line are kept; total_discount is then rebuilt as the total
                // gap. Example: total_price 100, amount 90 from an earlier sheet, best discount
                // 30, so amount 60 and total_discount 40.
                sellDetail.amount = DoubleArith.sub(sellDetail.amount, optDiscValueRow);
                sellDetail.total_discount = DoubleArith.sub(sellDetail.total_price, sellDetail.amount);
                // The amount is already reduced when recording fails, and lines handled earlier in
                // this loop keep their changes; only the result code reports the failure.
                if (this.addonSaleExecuted(sellDetail, optOnSaleSheet, optJoinGoods, null,
                        optDiscValueRow) == false) {
                    result.result_code = -1;
                    result.result_msg = "记录折扣信息失败";
                    return result;
                }
                execRows++;
            }
        }

        // Code 0 means nothing matched, which callers treat as "stop" rather than as an error.
        if (execRows == 0) {
            result.result_code = 0;
            result.result_msg = "无满足条件的促销";
            return result;
        }

        // 重新计算小票头
        OnSaleCalcUtil.calcSellOrderHeadValue(sellOrder);

        result.result_code = 1;
        result.result_msg = new StringBuilder("已执行[").append(execRows).append("]行商品促销计算")
                .toString();
        return result;

    }

    /**
     * 执行单个促销<br>
     * 循环执行，直到无满足促销参与条件
     * 
     * @param sellOrder 小票母单
     * @param onSaleSheet 促销单
     * @return BeanCalcResult
     */
    protected BeanCalcResult onSaleExecuteOneSheet(BeanSellOrder sellOrder,
            BeanOnSaleSheet onSaleSheet) {
        // Runs one sheet repeatedly until a pass reports that its conditions no longer hold,
        // counting the successful passes. A negative code is returned at once. Code 1 on the KEY
        // node returns after the first pass, code 1 elsewhere adds a pass, and any code above 1 is
        // turned into -1.
        int execTimes = 0;
        BeanCalcResult result = null;
        // execTimes only grows from 0, so this loop ends only through the break on code 0 or
        // through one of the returns.
        while (execTimes >= 0) {
            result = onSaleExecute(sellOrder, onSaleSheet, null);

            // 返回 -1 表示计算错误
            if (result.result_code < 0) {
                return result;
            }

            // 返回 0 表示条件检查失败，不能继续计算
            if (result.result_code == 0) {
                // On the first pass this leaves the code-0 result from onSaleExecute to be
                // returned unchanged; after earlier passes the code is rewritten to 1 below.
                break;
            }

            // 返回 1 且是成功挑选折扣商品，则结束优惠
            if (result.result_code == 1 && calcNode == EnumOnSaleNode.KEY) {
                // On the KEY node a single successful pass is the answer, so the loop is not
                // repeated.
                return result;
            }

            // 返回 1 且是成功促销，累加次数
            if (result.result_code == 1 && calcNode != EnumOnSaleNode.KEY) {
                execTimes++;
            } else if (result.result_code > 1) {
                // 其他返回结果，为错误信息
                result.result_code = -1;
                result.result_msg = new StringBuilder("执行促销单[").append(onSaleSheet.sheet_id)
                        .append("]内部错误").toString();
                return result;
            }

            // 执行次数过多，说明出现意外
            if (execTimes >= 100) {
                result.result_code = -1;
                result.result_msg = new StringBuilder("执行促销单[").append(onSaleSheet.sheet_id)
                        .append("]达到").append(execTimes).append("次，系统跳过计算").toString();
                return result;
            }
        }

        // 根据最终计算结果，返回数据
        if (execTimes > 0) {
            result.result_code = 1;
            result.result_msg = new StringBuilder("促销单[").append(onSaleSheet.sheet_id)
                    .append("]已执行成功，共执行[").append(execTimes).append("]次").toString();
        }
        return result;

    }

    /**
     * 执行单个促销<br>
     * 只执行一次
     *
     * @param sellOrder 小票母单
     * @param onSaleSheet 促销单
     * @param checkSellDetail 指定条件商品，若无，请设为 null
     * @return BeanCalcResult
     */
    protected BeanCalcResult onSaleExecute(BeanSellOrder sellOrder, BeanOnSaleSheet onSaleSheet,
            BeanSellDetail checkSellDetail) {
        // Runs exactly one pass of a sheet: condition source 1 goes to the single-goods routine, 2
        // to the single-group routine and 3 to the multi-group routine. checkSellDetail is handed
        // on unchanged to the condition check.
        BeanCalcResult result = null;

        // 根据条件来源执行计算
        if (onSaleSheet.onsale_condition_source == 1) {
            result = onSaleExecuteByGoods(sellOrder, onSaleSheet, checkSellDetail);
        } else if (onSaleSheet.onsale_condition_source == 2) {
            result = onSaleExecuteByGroupSingle(sellOrder, onSaleSheet, checkSellDetail);
        } else if (onSaleSheet.onsale_condition_source == 3) {
            result = onSaleExecuteByGroupMulti(sellOrder, onSaleSheet, checkSellDetail);
        }

        // 只要有执行，就需要重新计算小票头
        if (result.result_code == 1) {
            OnSaleCalcUtil.calcSellOrderHeadValue(sellOrder);
        }
        return result;
    }

    /**
     * 获取分摊金额
     *
     * @param sellDetail 小票行
     * @param onsale_calculate_function 计算方式
     * @param onSale_Value 促销金额
     * @return 商品分摊金额
     */
    protected double getDiscValueBase(BeanSellDetail sellDetail, long onsale_calculate_function,
            double onSale_Value) {
        // Computes the whole-line discount for one line from its current amount. Specify price:
        // amount - qty*value, e.g. amount 30, qty 3, value 8 gives 6. Rate: amount - amount*value,
        // e.g. 50 at 0.8 gives 10. Cut: qty*value, e.g. 2*5 gives 10. Gift and any other function
        // give 0.
        double allDiscValue = 0d;
        if (onsale_calculate_function == EnumOnSaleFunction.PriceSpecify.getId()
                || onsale_calculate_function == EnumOnSaleFunction.LowPriceSpecify.getId()) {
            // 特定价
            allDiscValue =
                    DoubleArith.sub(sellDetail.amount, DoubleArith.mul(sellDetail.qty, onSale_Value, 2));
        } else if (onsale_calculate_function == EnumOnSaleFunction.PriceRate.getId()
                || onsale_calculate_function == EnumOnSaleFunction.LowPriceRate.getId()) {
            // 特定折
            allDiscValue = DoubleArith.sub(sellDetail.amount, DoubleArith.mul(sellDetail.amount, onSale_Value, 2));
        } else if (onsale_calculate_function == EnumOnSaleFunction.PriceCut.getId()) {
            // 特定金折
            allDiscValue = DoubleArith.mul(sellDetail.qty, onSale_Value, 2);
        } else if (onsale_calculate_function == EnumOnSaleFunction.Gift.getId()) {
            // 赠品
            allDiscValue = 0;
        }

        // The result is clamped into the range from 0 to the current amount, so a specify price
        // above the current price yields 0 and a cut larger than the amount yields the whole
        // amount.
        if (DoubleArith.compare(allDiscValue, 0) < 0) {
            allDiscValue = 0d;
        }
        if (DoubleArith.compare(allDiscValue, sellDetail.amount) > 0) {
            allDiscValue = sellDetail.amount;
        }
        return allDiscValue;
    }

    /**
     * 获取分摊金额
     *
     * @param sellDetail 小票行
     * @param onsale_calculate_function 计算方式
     * @param onSale_Value 促销金额
     * @return 商品分摊金额
     */
    protected double getDiscValueBase1(BeanSellDetail sellDetail, long onsale_calculate_function,
            double onSale_Value) {
        // Same as getDiscValueBase except for specify price, where qty is first divided by sqty
        // and rounded to two places, making the value a price per sqty units. Example: qty 6, sqty
        // 3, value 10, amount 36 gives 36 - 2*10 = 16; qty 1 and sqty 3 give a factor of 0.33.
        double allDiscValue = 0d;
        if (onsale_calculate_function == EnumOnSaleFunction.PriceSpecify.getId()
                || onsale_calculate_function == EnumOnSaleFunction.LowPriceSpecify.getId()) {
            // 特定价，按数量与 sqty 之比计算
            allDiscValue = DoubleArith.sub(sellDetail.amount, DoubleArith.mul(
                    DoubleArith.div(sellDetail.qty, sellDetail.sqty, 2), onSale_Value, 2));
        } else if (onsale_calculate_function == EnumOnSaleFunction.PriceRate.getId()
                || onsale_calculate_function == EnumOnSaleFunction.LowPriceRate.getId()) {
            // 特定折
            allDiscValue = DoubleArith.sub(sellDetail.amount, DoubleArith.mul(sellDetail.amount, onSale_Value, 2));
        } else if (onsale_calculate_function == EnumOnSaleFunction.PriceCut.getId()) {
            // 特定金折
            allDiscValue = DoubleArith.mul(sellDetail.qty, onSale_Value, 2);
        } else if (onsale_calculate_function == EnumOnSaleFunction.Gift.getId()) {
            // 赠品
            allDiscValue = 0;
        }

        // The same clamp into the range from 0 to the current amount as in getDiscValueBase.
        if (DoubleArith.compare(allDiscValue, 0) < 0) {
            allDiscValue = 0d;
        }
        if (DoubleArith.compare(allDiscValue, sellDetail.amount) > 0) {
            allDiscValue = sellDetail.amount;
        }
        return allDiscValue;

    }

    /**
     * 重新计算剩余参与数或金额
     * 
     * @param joinValue 参与总数或总金额
     * @param sellDetailList 小票行
     * @param joinRowNoList 参加小票行
     * @param calcType 处理方式，1-挑选数量类; 2-挑选金额类
     * @return 剩余参与数或金额
     */
    protected double reCalcJoinValue(double joinValue, List<BeanSellDetail> sellDetailList,
            List<Integer> joinRowNoList, int calcType) {
        // Subtracts from joinValue what the listed rows have consumed: with calcType 1 their qty,
        // with 2 their amount; any other calcType returns joinValue unchanged. Every line whose
        // row_no is listed is subtracted, once per time its number appears. Example: joinValue 10
        // and rows with qty 3 and 4 give 3. Callers pass the sheet's onsale_condition_type as
        // calcType.
        for (int row_no : joinRowNoList) {
            for (BeanSellDetail sellDetail : sellDetailList) {
                if (sellDetail.row_no != row_no) {
                    continue;
                }

                // 处理数量的情况
                if (calcType == 1) {
                    joinValue = DoubleArith.sub(joinValue, sellDetail.qty);
                }

                // 处理金额的情况
                else if (calcType == 2) {
                    joinValue = DoubleArith.sub(joinValue, sellDetail.amount);
                }
            }
        }
        return joinValue;
    }

    /**
     * 单品促销无规则计算
     * 
     * @param sellOrder 小票主单
     * @param onSaleSheet 促销单
     * @param joinGoods 参与行
     * @param goods_id 指定商品
     */
    protected BeanCalcResult onSaleExecuteByGoodsNoRule(BeanSellOrder sellOrder,
            BeanOnSaleSheet onSaleSheet, BeanOnSaleJoinGoods joinGoods, String goods_id) {
        // Applies one join row's discount to every line of the given goods that passes the
        // join-row check; no quantity or amount threshold is involved. A per-row execution limit
        // caps the quantity that can be discounted, but it is honoured only on the KEY node.
        // Matching lines that get no discount are still recorded with a zero discount.
        BeanCalcResult result = new BeanCalcResult();

        // 行信息
        boolean isDetailExecuteTimes = DoubleArith.compare(joinGoods.onsale_execute_times, 0) > 0;
        // The limit is a quantity of goods, kept in a TreeMap by goods id; since every line
        // reaching the map matches goods_id, the map holds at most one entry and its remaining
        // quantity carries from line to line.
        double detailTimes = joinGoods.onsale_execute_times;

        // Off the KEY node the limit is dropped and every matching line is discounted in full.
        if (this.calcNode != EnumOnSaleNode.KEY) {
            isDetailExecuteTimes = false; // 仅在 KEY 节点按执行次数拆分
        }

        // 商品执行次数累积
        Map<String, Double> executeTimesMap = new TreeMap<>();

        // 循环所有商品
        for (int i = 0; i < sellOrder.sellDetail.size(); i++) {
            BeanSellDetail sellDetail = sellOrder.sellDetail.get(i);

            // 非本单品，直接跳过
            if (sellDetail.goods_id.equals(goods_id) == false) {
                continue;
            }

            // 检查参加行规则
            if (!onSaleCheckJoinGoodsRule(sellDetail, onSaleSheet, joinGoods, sellOrder.market)) {
                continue;
            }

            // 获取折扣金额
            double discValueRow;

            // 处理另类多件的情程序
            if (onSaleSheet.onsale_type == 4 || onSaleSheet.onsale_type == 5) {
                // The discount is priced on the whole line first; when a limit applies, it is
                // priced again after the line has been cut down to the limited quantity.
                discValueRow = getDiscValueBase1(sellDetail, onSaleSheet.onsale_calculate_function,
                        joinGoods.onsale_value);
            } else {
                discValueRow = getDiscValueBase(sellDetail, onSaleSheet.onsale_calculate_function,
                        joinGoods.onsale_value);
            }

            // 指定了执行次数，与其他逻辑不同，需要在这里先拆分行
            if (isDetailExecuteTimes) {

                // Seeds the remaining quantity with the join row's limit the first time this goods
                // is met.
                if (!executeTimesMap.containsKey(sellDetail.goods_id)) {
                    executeTimesMap.put(sellDetail.goods_id, detailTimes);
                }
                double MaxExecQty = executeTimesMap.get(sellDetail.goods_id);

                // 没有次数数量了，跳出
                if (DoubleArith.compare(MaxExecQty, 0) == 0) {
                    // Once the limit is used up, later lines of this goods are skipped entirely:
                    // they get no discount and no record.
                    continue;
                }

                // Example: limit 5 and two lines with qty 3 and 4. The first line takes 3 and
                // leaves 2. The second line takes 2, and 4 - 2 = 2 is split off by
                // splitSellDetailByRowNo so that only the limited part stays on this line.
                double execQty = DoubleArith.min(MaxExecQty, sellDetail.qty);

                // 计算本次商品总共参与数
                MaxExecQty = DoubleArith.sub(MaxExecQty, execQty);
                executeTimesMap.put(sellDetail.goods_id, MaxExecQty);

                // 更新参加数量
                if (DoubleArith.compare(sellDetail.qty, execQty) == 1) {
                    double newRowQty = DoubleArith.sub(sellDetail.qty, execQty);
                    this.splitSellDetailByRowNo(sellOrder.sellDetail, sellDetail.row_no,
                            newRowQty);
                }

                // 根据拆分后行，重新计算折扣金额
                if (onSaleSheet.onsale_type == 4 || onSaleSheet.onsale_type == 5) {
                    // Priced again because the split changes this line's quantity and amount, and
                    // the first figure was for the whole line.
                    discValueRow = getDiscValueBase1(sellDetail,
                            onSaleSheet.onsale_calculate_function, joinGoods.onsale_value);
                } else {
                    discValueRow = getDiscValueBase(sellDetail,
                            onSaleSheet.onsale_calculate_function, joinGoods.onsale_value);
                }
            }

            // 判断最大折数金额
            if (DoubleArith.compare(discValueRow, sellDetail.amount) > 0) {
                // A second clamp against the amount, needed because the repriced path and the
                // clamp inside the helpers both rely on the line as it now stands.
                discValueRow = sellDetail.amount;
            }

            // 记录本单折扣金额，折扣为0时也记录
            sellDetail.amount = DoubleArith.sub(sellDetail.amount, discValueRow);
            // total_discount is rebuilt from total_price each time, so it stays the full gap
            // between list total and current amount after several promotions.
            sellDetail.total_discount = DoubleArith.sub(sellDetail.total_price, sellDetail.amount);

            // 记录折扣信息
            if (this.addonSaleExecuted(sellDetail, onSaleSheet, joinGoods, null,
                    discValueRow) == false) {
                result.result_code = -1;
                result.result_msg = "记录折扣信息失败";
                return result;
            }
        }

        // Code 1 is returned even when no line matched the goods, so the caller reports success
        // for an empty pass.
        result.result_code = 1;
        result.result_msg = new StringBuilder("[单品]促销单[").append(onSaleSheet.sheet_id)
                .append("]规则行号").append(joinGoods.serial_id).append("执行完成").toString();

        return result;

    }

    /**
     * 单品促销1A
     * 
     * @param sellOrder 小票主单
     * @param onSaleSheet 促销单
     * @param joinGoods 参与行
     * @param joinGrades 参与阶梯
     * @param goods_id 指定商品
     */
    protected BeanCalcResult onSaleExecuteByGoodsRule1A(BeanSellOrder sellOrder,
            BeanOnSaleSheet onSaleSheet, BeanOnSaleJoinGoods joinGoods,
            List<BeanOnSaleJoinGrade> joinGrades, String goods_id) {
        // Threshold promotion for one goods with a specify-price, rate or cut function. It counts
        // how many whole thresholds the goods' total quantity or amount covers, limits that count,
        // splits off lines worth exactly that many thresholds, and spreads the scaled discount
        // over them. With a grade ladder this repeats down the grades, each grade using what the
        // previous grades left.
        BeanCalcResult result = new BeanCalcResult();

        // Join flags are cleared first because getOnSaleJoinValueByGoods sets them and
        // splitSellDetailByJoinStatus reads them below; stale flags from another sheet would pull
        // in wrong lines.
        for (BeanSellDetail sellDetail : sellOrder.sellDetail) {
            sellDetail.setJoinStatus(false);
        }

        // 行信息
        boolean isDetailExecuteTimes = DoubleArith.compare(joinGoods.onsale_execute_times, 0) > 0;
        // A budget shared by all grades: each grade's count is taken out of it, so a row limit of
        // 2 used once by a higher grade leaves 1 for lower grades.
        double detailTimes = joinGoods.onsale_execute_times;

        // 跳过标记
        boolean isExecuteTimes = false;

        // 获取参加金额或数量
        // 当最后分摊成功后，会将行参加标记重置
        // 若重复进入本方法，则本次参与数需要减去已分摊部分
        double joinValue = getOnSaleJoinValueByGoods(sellOrder, onSaleSheet, joinGoods, goods_id,
                onSaleSheet.onsale_condition_type);

        // Grades are visited from the end of the list backwards. Example: total 250 with grades of
        // 100 and 200 listed in that order; the 200 grade runs once and leaves 50, which then
        // fails the 100 grade.
        if (onSaleSheet.onsale_grade_rule.equals("Y")) {
            BeanOnSaleJoinGrade joinGrade = null;

            // 遍历阶梯
            for (int i = joinGrades.size() - 1; i >= 0; i--) {
                // Only grades marked isJoin are considered; the others are passed over without
                // touching the total.
                if (joinGrades.get(i).isJoin) {
                    joinGrade = joinGrades.get(i);
                } else {
                    continue;
                }

                // 跳过未达到条件的阶梯
                if (DoubleArith.compare(joinValue, joinGrade.grade_condition_value) == -1) {
                    continue;
                }

                // 单阶梯内执行次数
                double executeTimes = DoubleArith.round_down(
                        DoubleArith.div(joinValue, joinGrade.grade_condition_value), 0);

                // 阶梯是否指定了执行次数
                boolean isGradeExecuteTimes =
                        DoubleArith.compare(joinGrade.onsale_execute_times, 0) > 0;
                double gradeTimes = joinGrade.onsale_execute_times;

                // executeTimes above is the floor of total over threshold, e.g. 350 over 100 gives
                // 3; a grade limit of 2 would cut it to 2, and either limit also marks this sheet
                // for a skip rule.
                if (isGradeExecuteTimes) {
                    executeTimes = DoubleArith.min(executeTimes, gradeTimes);
                    isExecuteTimes = true;
                }

                if (isDetailExecuteTimes) {
                    executeTimes = DoubleArith.min(executeTimes, detailTimes);
                    // Takes this grade's count out of the shared row budget.
                    detailTimes = DoubleArith.sub(detailTimes, executeTimes);
                    isExecuteTimes = true;
                }

                // 拆分小票行
                double gradeValue =
                        DoubleArith.mul(executeTimes, joinGrade.grade_condition_value, 2);
                // Splits lines so that exactly executeTimes thresholds' worth of quantity or
                // amount is taken, and uses the row numbers it returns as the lines that get this
                // grade's discount.
                List<Integer> joinRowNoList = splitSellDetailByJoinStatus(sellOrder.sellDetail,
                        gradeValue, onSaleSheet.onsale_condition_type);

                // 重新计算参与金额
                joinValue = reCalcJoinValue(joinValue, sellOrder.sellDetail, joinRowNoList,
                        onSaleSheet.onsale_condition_type);

                // 阶梯金额
                double onsale_value;
                // Specify price and cut give a value per execution, so it is multiplied by the
                // count, e.g. a cut of 10 run 3 times gives 30; a rate is a ratio and is used as
                // is.
                if (onSaleSheet.onsale_calculate_function == EnumOnSaleFunction.PriceSpecify.getId()
                        || onSaleSheet.onsale_calculate_function == EnumOnSaleFunction.PriceCut
                                .getId()) {
                    onsale_value = DoubleArith.mul(executeTimes, joinGrade.onsale_value);
                } else {
                    onsale_value = joinGrade.onsale_value;
                }

                // 记录折扣中间信息
                this.splitDiscountToSellDetail(onSaleSheet, sellOrder.sellDetail, joinRowNoList,
                        onsale_value, joinGoods, joinGrade);

                // 指定了次数且已经完成分摊，则直接跳出
                for (BeanSellDetail sellDetailTmp : sellOrder.sellDetail) {
                    // Lines that have just been discounted lose their join flag so a lower grade
                    // cannot split or discount them again.
                    if (joinRowNoList.contains(sellDetailTmp.row_no)) {
                        sellDetailTmp.setJoinStatus(false); // 分摊成功后，防止重复分摊
                    }
                }
                // Stops going down the grades as soon as the row budget is used up.
                if (isDetailExecuteTimes && DoubleArith.compare(detailTimes, 0) <= 0) {
                    break;
                }

            }
        } else {
            // 判断是否满足促销条件
            double executeTimes = DoubleArith
                    .round_down(DoubleArith.div(joinValue, joinGoods.onsale_condition_value), 0);

            // 指定执行次数
            if (isDetailExecuteTimes) {
                // Without a ladder, only the row limit can reduce the count of whole thresholds.
                executeTimes = DoubleArith.min(executeTimes, detailTimes);
                isExecuteTimes = true;
            }

            // 小票行拆份
            double execValue = DoubleArith.mul(executeTimes, joinGoods.onsale_condition_value, 2);
            // Splits lines worth execValue, the counted thresholds times the row's condition
            // value, and discounts the rows it returns.
            List<Integer> joinRowNoList = splitSellDetailByJoinStatus(sellOrder.sellDetail,
                    execValue, onSaleSheet.onsale_condition_type);

            // 阶梯金额
            double onsale_value;
            if (onSaleSheet.onsale_calculate_function == EnumOnSaleFunction.PriceSpecify.getId()
                    || onSaleSheet.onsale_calculate_function == EnumOnSaleFunction.PriceCut
                            .getId()) {
                onsale_value = DoubleArith.mul(executeTimes, joinGoods.onsale_value);
            } else {
                onsale_value = joinGoods.onsale_value;
            }

            // 记录折扣信息
            this.splitDiscountToSellDetail(onSaleSheet, sellOrder.sellDetail, joinRowNoList,
                    onsale_value, joinGoods, null);

        }

        // 按需修改单头
        if (isExecuteTimes) {
            // Recording the rule key lets the optimal-price routine and later passes skip this
            // sheet, join row and goods once its limited executions have run.
            if (sellOrder.onSaleSkipRules == null) {
                sellOrder.onSaleSkipRules = new ArrayList<String>();
            }
            sellOrder.onSaleSkipRules.add(getOnSaleSkipRule(onSaleSheet, joinGoods, goods_id));
        }

        // Reported as success whether or not any grade ran.
        result.result_code = 1;
        result.result_msg = new StringBuilder("[单品]促销单[").append(onSaleSheet.sheet_id)
                .append("]规则行号").append(joinGoods.serial_id).append("执行完成").toString();

        return result;

    }

    /**
     * 单品促销1B
     * 
     * @param sellOrder 小票主单
     * @param onSaleSheet 促销单
     * @param joinGoods 参与行
     * @param joinGrades 参与阶梯
     * @param goods_id 指定商品
     */
    protected BeanCalcResult onSaleExecuteByGoodsRule1B(BeanSellOrder sellOrder,
            BeanOnSaleSheet onSaleSheet, BeanOnSaleJoinGoods joinGoods,
            List<BeanOnSaleJoinGrade> joinGrades, String goods_id) {
        // Threshold promotion for one goods where the cheapest units get the price or rate. The
        // choice of units is made by the OnSaleLowPriceDiscount calculator from CustomLocalize.
        // For each line it accepts, the calculator gives a quantity that does not take part and a
        // quantity to discount. This routine splits lines to match those quantities, spreads the
        // discount on the discounted part and records the rest at a zero discount.
        BeanCalcResult result = new BeanCalcResult();

        for (BeanSellDetail sellDetail : sellOrder.sellDetail) {
            sellDetail.setJoinStatus(false);
        }

        // 行指定参与次数
        boolean isDetailExecuteTimes = DoubleArith.compare(joinGoods.onsale_execute_times, 0) > 0;
        // As in rule 1A this is a budget shared by all grades, but here it is reduced by the count
        // the calculator reports rather than by a locally computed one.
        double detailTimes = joinGoods.onsale_execute_times;

        // 跳过标记
        boolean isExecuteTimes = false;

        // 获取参加金额或数量
        double joinValue = getOnSaleJoinValueByGoods(sellOrder, onSaleSheet, joinGoods, goods_id,
                onSaleSheet.onsale_condition_type);

        // Grades are read from joinGoods.joinGrade, the same list the dispatcher passes in as
        // joinGrades, and are visited from the end backwards.
        if (onSaleSheet.onsale_grade_rule.equals("Y")) {

            // 遍历所有阶梯
            for (int i = joinGoods.joinGrade.size() - 1; i >= 0; i--) {
                BeanOnSaleJoinGrade joinGrade = joinGoods.joinGrade.get(i);

                // 跳过未合规阶梯
                if (!joinGrade.isJoin) {
                    continue;
                }

                if (DoubleArith.compare(joinValue, joinGrade.grade_condition_value) == -1) {
                    continue;
                }

                // 获取当前执行次数
                double executeTimes = 0d;
                // Unlike rule 1A, the count is not derived from the joined total. Both limits give
                // their minimum, one limit gives itself, and with no limit 0 is handed to the
                // calculator together with the grade's threshold.
                boolean isGradeExecuteTimes =
                        DoubleArith.compare(joinGrade.onsale_execute_times, 0) > 0;
                double gradeTimes = joinGrade.onsale_execute_times;

                if (isDetailExecuteTimes && isGradeExecuteTimes) {
                    executeTimes = DoubleArith.min(detailTimes, gradeTimes);
                    isExecuteTimes = true;
                } else if (isDetailExecuteTimes && !isGradeExecuteTimes) {
                    executeTimes = detailTimes;
                    isExecuteTimes = true;
                } else if (!isDetailExecuteTimes && isGradeExecuteTimes) {
                    executeTimes = gradeTimes;
                    isExecuteTimes = true;
                }

                // 执行最低价分摊
                OnSaleLowPriceDiscount lowPrice;
                // The factory can throw ReflectiveOperationException; it is turned into a code -1
                // result carrying the exception message.
                try {
                    lowPrice = CustomLocalize.getDefaule().getOnSaleLowPrice(sellOrder,
                            onSaleSheet.onsale_condition_type, joinGrade.grade_condition_value,
                            goods_id, executeTimes);
                    lowPrice.executeCalc();
                } catch (ReflectiveOperationException e1) {
                    result.result_code = -1;
                    result.result_msg = new StringBuilder("[单组合/低价折]促销单[")
                            .append(onSaleSheet.sheet_id).append("]执行错误").append(e1.getMessage())
                            .toString();
                    return result;
                }

                // 依据算法分摊金额
                for (int j = 0; j < sellOrder.sellDetail.size(); j++) {
                    // Only lines flagged by getOnSaleJoinValueByGoods and also accepted by the
                    // calculator are handled.
                    BeanSellDetail sellDetail = sellOrder.sellDetail.get(j);

                    // 跳过未参与本次分摊的行
                    if (!sellDetail.getJoinStatus() || !lowPrice.getJoinStatus(sellDetail.row_no)) {
                        continue;
                    }

                    // 获取实际未参与数量
                    double noJoinQty = lowPrice.getNoJoinQty(sellDetail.row_no);
                    // A line the calculator excludes entirely is left alone, with no record for
                    // this sheet.
                    if (DoubleArith.compare(noJoinQty, sellDetail.qty) == 0) {
                        continue;
                    }

                    // 获取继续参与数量或不参与数量
                    if (DoubleArith.compare(noJoinQty, 0) > 0) {
                        // The excluded quantity is split off first so this line holds only
                        // quantity that takes part.
                        this.splitSellDetailByRowNo(sellOrder.sellDetail, sellDetail.row_no,
                                noJoinQty);
                    }

                    // 重新计算参与金额
                    List<Integer> joinRowNoList = new ArrayList<Integer>();
                    joinRowNoList.add(sellDetail.row_no);
                    // Takes this line off the joined total so lower grades are tested against what
                    // remains.
                    joinValue = reCalcJoinValue(joinValue, sellOrder.sellDetail, joinRowNoList,
                            onSaleSheet.onsale_condition_type);

                    double discountQty = lowPrice.getDiscountQty(sellDetail.row_no);
                    // 计算阶梯优惠金额
                    double onsale_value = 0d;
                    // LowPriceSpecify gives a price per unit, so it is multiplied by the
                    // discounted quantity, e.g. 8 times 2 units gives 16; LowPriceRate is a ratio
                    // used as is; any other function leaves 0.
                    if (onSaleSheet.onsale_calculate_function == EnumOnSaleFunction.LowPriceSpecify
                            .getId()) {
                        onsale_value = DoubleArith.mul(joinGrade.onsale_value, discountQty, 2);
                    } else if (onSaleSheet.onsale_calculate_function == EnumOnSaleFunction.LowPriceRate
                            .getId()) {
                        onsale_value = joinGrade.onsale_value;
                    }

                    // 当分摊数量与行数量一致时，表示该行无继续参与数量
                    if (DoubleArith.compare(discountQty, sellDetail.qty) == 0) {
                        // 记录折扣
                        this.splitDiscountToSellDetail(onSaleSheet, sellOrder.sellDetail,
                                joinRowNoList, onsale_value, joinGoods, joinGrade);

                        // 更新标记
                        sellDetail.setJoinStatus(false);
                    }

                    // 新增行，标记为不参加，记录不参加价格
                    else {
                        // Partly discounted line: the quantity not discounted is split into a new
                        // row, recorded at a zero discount and unflagged, and the discount is
                        // spread on this line. Example: after the first split the line holds 4 and
                        // discountQty is 2, so 2 move to the new row.
                        if (DoubleArith.compare(discountQty, 0) > 0) {
                            double noDiscountQty = DoubleArith.sub(sellDetail.qty, discountQty);
                            int noDiscountRowNo = this.splitSellDetailByRowNo(sellOrder.sellDetail,
                                    sellDetail.row_no, noDiscountQty);

                            // 找到不参加的行，记录原价
                            for (BeanSellDetail sellDetailNoDis : sellOrder.sellDetail) {
                                if (sellDetailNoDis.row_no == noDiscountRowNo) {
                                    this.addonSaleExecuted(sellDetailNoDis, onSaleSheet, joinGoods,
                                            null, 0);
                                    sellDetailNoDis.setJoinStatus(false);
                                }
                            }

                            // 更新当前行的标记，分摊后，更新标记
                            this.splitDiscountToSellDetail(onSaleSheet, sellOrder.sellDetail,
                                    joinRowNoList, onsale_value, joinGoods, joinGrade);
                            // With discountQty at 0 the line joined but earned nothing, so it is
                            // only recorded at a zero discount.
                            sellDetail.setJoinStatus(false);
                        } else {
                            // 达到最大满减后，后续的金额都只能记录原价
                            this.addonSaleExecuted(sellDetail, onSaleSheet, joinGoods, null, 0);

                            // 更新标记
                            sellDetail.setJoinStatus(false);
                        }

                    }

                }

                // The count the calculator actually ran replaces the requested one, so the budget
                // shrinks by real executions only.
                executeTimes = lowPrice.getCalcTimes();

                // 修改执行次数
                if (isDetailExecuteTimes) {
                    detailTimes = DoubleArith.sub(detailTimes, executeTimes);
                }

                // 不可再执行，跳出所有循环
                if (isDetailExecuteTimes && DoubleArith.compare(detailTimes, 0) <= 0) {
                    break;
                }
            }


        } else {
            // Without a ladder the row's own threshold and its raw execution limit go straight to
            // the calculator, and a positive limit marks the rule for skipping.
            if (isDetailExecuteTimes) {
                isExecuteTimes = true;
            }

            // 执行最低价分摊
            OnSaleLowPriceDiscount lowPrice;
            try {
                lowPrice = CustomLocalize.getDefaule().getOnSaleLowPrice(sellOrder,
                        onSaleSheet.onsale_condition_type, joinGoods.onsale_condition_value, goods_id,
                        joinGoods.onsale_execute_times);
                lowPrice.executeCalc();
            } catch (ReflectiveOperationException e1) {
                result.result_code = -1;
                result.result_msg = new StringBuilder("[单组合/低价折]促销单[")
                        .append(onSaleSheet.sheet_id).append("]执行错误").append(e1.getMessage())
                        .toString();
                return result;
            }

            // 遍历商品，根据实际不参与数量，拆分不参与行
            for (int i = 0; i < sellOrder.sellDetail.size(); i++) {
                BeanSellDetail sellDetail = sellOrder.sellDetail.get(i);

                // 跳过未参与本次分摊的行
                if (!sellDetail.getJoinStatus() || !lowPrice.getJoinStatus(sellDetail.row_no)) {
                    continue;
                }

                // 获取实际不参与数量
                double noJoinQty = lowPrice.getNoJoinQty(sellDetail.row_no);

                // 大于0时才拆分
                if (DoubleArith.compare(noJoinQty, 0) > 0) {
                    // The quantity that does not take part is split off first, the same step as in
                    // the ladder branch.
                    this.splitSellDetailByRowNo(sellOrder.sellDetail, sellDetail.row_no, noJoinQty);
                }

                // Here the discounted part is split into the new row, the reverse of the ladder
                // branch. The new row returned by splitSellDetailByRowNo gets the discount and
                // this line is recorded at a zero discount.
                double discountQty = lowPrice.getDiscountQty(sellDetail.row_no);

                // 折扣金额
                double onsale_value = 0d;
                if (onSaleSheet.onsale_calculate_function == EnumOnSaleFunction.LowPriceSpecify
                        .getId()) {
                    onsale_value = DoubleArith.mul(joinGoods.onsale_value, discountQty, 2);
                } else if (onSaleSheet.onsale_calculate_function == EnumOnSaleFunction.LowPriceRate
                        .getId()) {
                    onsale_value = joinGoods.onsale_value;
                }

                // 记录中间值
                if (DoubleArith.compare(discountQty, sellDetail.qty) == 0) {
                    // A line discounted in full gets the discount spread on itself alone.
                    List<Integer> joinRowNoList = new ArrayList<Integer>();
                    joinRowNoList.add(sellDetail.row_no);
                    this.splitDiscountToSellDetail(onSaleSheet, sellOrder.sellDetail, joinRowNoList,
                            onsale_value, joinGoods, null);

                }

                // 当还有分摊数量
                else if (DoubleArith.compare(discountQty, 0) > 0) {
                    // 拆出分摊数量的行参与分摊，原行记录原价
                    int discountRowNo = this.splitSellDetailByRowNo(sellOrder.sellDetail,
                            sellDetail.row_no, discountQty);
                    List<Integer> joinRowNoList = new ArrayList<Integer>();
                    joinRowNoList.add(discountRowNo);

                    // 金额拆分处理
                    this.splitDiscountToSellDetail(onSaleSheet, sellOrder.sellDetail, joinRowNoList,
                            onsale_value, joinGoods, null);

                    this.addonSaleExecuted(sellDetail, onSaleSheet, joinGoods, null, 0);
                }

                // 无分摊数量，记录原价
                else {
                    this.addonSaleExecuted(sellDetail, onSaleSheet, joinGoods, null, 0);
                }

            }
        }

        // 按需记录信息
        if (isExecuteTimes) {
            // Same skip-rule bookkeeping as rule 1A, keyed by sheet, join row and goods.
            if (sellOrder.onSaleSkipRules == null) {
                sellOrder.onSaleSkipRules = new ArrayList<String>();
            }
            sellOrder.onSaleSkipRules.add(getOnSaleSkipRule(onSaleSheet, joinGoods, goods_id));
        }

        result.result_code = 1;
        result.result_msg = new StringBuilder("[单品]促销单[").append(onSaleSheet.sheet_id)
                .append("]规则行号").append(joinGoods.serial_id).append("执行完成").toString();

        return result;
    }

    /**
     * 单品促销规则2
     * 
     * @param sellOrder 小票主单
     * @param onSaleSheet 促销单
     * @param joinGoods 参与行
     * @param joinGrades 参与阶梯
     * @param goods_id 指定商品
     */
    protected BeanCalcResult onSaleExecuteByGoodsRule2(BeanSellOrder sellOrder,
            BeanOnSaleSheet onSaleSheet, BeanOnSaleJoinGoods joinGoods,
            List<BeanOnSaleJoinGrade> joinGrades, String goods_id) {
        // Condition rule 2 for one goods: the threshold is met as a whole rather than counted.
        // Specify-price, rate and cut discount all joined lines once with the unscaled value. The
        // low-price functions discount a single unit, taking the first one in ascending execution
        // price order. Any other function returns success without changes.
        BeanCalcResult result = new BeanCalcResult();

        for (BeanSellDetail sellDetail : sellOrder.sellDetail) {
            sellDetail.setJoinStatus(false);
        }

        // getOnSaleJoinValueByGoods both sums the goods' joined quantity or amount and sets the
        // join flags the collection step below reads.
        if (onSaleSheet.onsale_calculate_function == EnumOnSaleFunction.PriceSpecify.getId()
                || onSaleSheet.onsale_calculate_function == EnumOnSaleFunction.PriceRate.getId()
                || onSaleSheet.onsale_calculate_function == EnumOnSaleFunction.PriceCut.getId()) {
            // 获取本商品的参加总数或总金额，且依据 OnSale_Condition_Type 标识了每个行的参加标记和数量\金额
            double joinValue = getOnSaleJoinValueByGoods(sellOrder, onSaleSheet, joinGoods, goods_id,
                    onSaleSheet.onsale_condition_type);

            double conditionValue, onSaleValue;
            BeanOnSaleJoinGrade joinGrade = null;
            if (onSaleSheet.onsale_grade_rule.equals("Y")) {
                // 满足多阶梯，需要获取可满足的最高阶梯
                for (int i = joinGrades.size() - 1; i >= 0; i--) {
                    // The last isJoin grade in the list is taken; its threshold is checked against
                    // the joined total only afterwards.
                    if (joinGrades.get(i).isJoin == true) {
                        joinGrade = joinGrades.get(i);
                        break;
                    }
                }

                if (joinGrade == null) {
                    result.result_code = -1;
                    result.result_msg = new StringBuilder("[单品]促销单[")
                            .append(onSaleSheet.sheet_id).append("]执行错误：没有匹配的满阶梯规则")
                            .toString();
                    return result;
                }
                conditionValue = joinGrade.grade_condition_value;
                onSaleValue = joinGrade.onsale_value;
            } else {
                conditionValue = joinGoods.onsale_condition_value;
                onSaleValue = joinGoods.onsale_value;
            }

            // A total below the threshold is an error here, code -1, since rule 2 is expected to
            // run only when the condition has passed.
            if (DoubleArith.compare(joinValue, conditionValue) == -1) {
                result.result_code = -1;
                result.result_msg = new StringBuilder("[单品]促销单[").append(onSaleSheet.sheet_id)
                        .append("]执行错误：条件值").append(conditionValue).append("未达标").toString();
                return result;
            }

            // Every flagged line takes part, and the value is not multiplied by any count because
            // this rule runs once.
            List<Integer> joinRowNoList = new ArrayList<Integer>();
            for (BeanSellDetail sellDetail : sellOrder.sellDetail) {
                if (sellDetail.getJoinStatus()) {
                    joinRowNoList.add(sellDetail.row_no);
                }
            }

            // 记录折扣信息
            this.splitDiscountToSellDetail(onSaleSheet, sellOrder.sellDetail, joinRowNoList,
                    onSaleValue, joinGoods, joinGrade);

        } else if (onSaleSheet.onsale_calculate_function == EnumOnSaleFunction.LowPriceSpecify
                .getId()
                || onSaleSheet.onsale_calculate_function == EnumOnSaleFunction.LowPriceRate.getId()) {
            // 标记参与行
            getOnSaleJoinValueByGoods(sellOrder, onSaleSheet, joinGoods, goods_id,
                    onSaleSheet.onsale_condition_type);

            // 提前对指定商品进行排序
            // 最低价折的排序顺序为：最终执行价升序
            Comparator<BeanSellDetail> comparator = getSellDetailComparator("execution_price", "asc");
            // The call above was made only to set join flags; the line list is then sorted in
            // place by execution_price ascending, ahead of the one-unit split, and put back in row
            // order at the end.
            Collections.sort(sellOrder.sellDetail, comparator);

            BeanOnSaleJoinGrade joinGrade = null;
            double onSaleValue = 0d;
            if (onSaleSheet.onsale_grade_rule.equals("Y")) {
                // Reads joinGoods.joinGrade directly and takes its last isJoin grade; a missing
                // grade is reported as -1.
                for (int i = joinGoods.joinGrade.size() - 1; i >= 0; i--) {
                    if (joinGoods.joinGrade.get(i).isJoin == true) {
                        joinGrade = joinGoods.joinGrade.get(i);
                        break;
                    }
                }

                if (joinGrade == null) {
                    result.result_code = -1;
                    result.result_msg = new StringBuilder("[单组合]促销单[")
                            .append(onSaleSheet.sheet_id).append("]执行错误：未找到满足条件的阶梯。")
                            .toString();

                    return result;
                }
                onSaleValue = joinGrade.onsale_value;
            } else {
                onSaleValue = joinGoods.onsale_value;
            }

            // 最低价折扣，一次只参与一件
            double joinQty = 1d;
            // Always one unit, and calc type 1L makes the split count quantity whatever the
            // sheet's condition type is.
            List<Integer> joinRowNoList =
                    splitSellDetailByJoinStatus(sellOrder.sellDetail, joinQty, 1L);

            // An empty split result means no flagged unit could be taken, reported as -1.
            if (joinRowNoList == null || joinRowNoList.size() == 0) {
                result.result_code = -1;
                result.result_msg =
                        new StringBuilder("[单品]促销单[").append(onSaleSheet.sheet_id).append("]拆分商品失败")
                                .toString();
                return result;
            }

            this.splitDiscountToSellDetail(onSaleSheet, sellOrder.sellDetail, joinRowNoList,
                    onSaleValue, joinGoods, joinGrade);

            // 对仍在参与但未分摊的行记录原价
            for (BeanSellDetail sellDetail : sellOrder.sellDetail) {
                // Other flagged lines are recorded with a zero discount so they still carry this
                // sheet's grade.
                if (sellDetail.getJoinStatus() && !joinRowNoList.contains(sellDetail.row_no)) {
                    addonSaleExecuted(sellDetail, onSaleSheet, joinGoods, joinGrade, 0d);
                }
            }

            // 最后对货物进行重新排序
            // 最低价折的排序顺序为：促销行号升序
            comparator = getSellDetailComparator("row_no", "asc");
            // Restores row-number order so later code sees the lines as before the price sort.
            Collections.sort(sellOrder.sellDetail, comparator);
        }

        result.result_code = 1;
        result.result_msg = new StringBuilder("[单品]促销单[").append(onSaleSheet.sheet_id)
                .append("]规则行号").append(joinGoods.serial_id).append("执行完成").toString();
        return result;
    }

    /**
     * 执行单品促销
     * 
     * @param sellOrder 小票主单
     * @param onSaleSheet 促销单
     * @param checkSellDetail 指定条件商品，若无，请设为 null
     * @return BeanCalcResult
     */
    protected BeanCalcResult onSaleExecuteByGoods(BeanSellOrder sellOrder,
            BeanOnSaleSheet onSaleSheet, BeanSellDetail checkSellDetail) {
        // Single-goods dispatcher. It runs the condition check, demands exactly one chosen rule,
        // and finds the join row whose serial_id matches it. Sheets with no condition type go to
        // the no-rule routine. Rule 1 goes to 1A for price, rate and cut and to 1B for the
        // low-price functions, and rule 2 goes to rule 2; every other combination is returned as
        // -1.
        String sheet_id = onSaleSheet.sheet_id;

        // 条件检查
        BeanCalcResult result = onSaleConditionCheck(sellOrder, onSaleSheet, checkSellDetail);

        // Codes 0 and below from the condition check pass through unchanged, so "no match" stays
        // code 0 for onSaleExecuteOneSheet.
        if (result.result_code <= 0) {
            return result;
        }

        // 获取挑选的促销规则
        List<BeanCalcChoose> customerChoose = result.customerChoose;
        if (customerChoose == null || customerChoose.size() == 0) {
            result.result_code = -1;
            result.result_msg =
                    new StringBuilder("[单品]促销单[").append(sheet_id).append("]执行错误：参与促销规则判断后，未返回适用规则")
                            .toString();
            return result;
        }

        // 只允许一条适用规则
        if (customerChoose.size() > 1) {
            // More than one chosen rule is an error for single goods, unlike the single-group
            // dispatcher, which goes on with the first one.
            result.result_code = -1;
            result.result_msg =
                    new StringBuilder("[单品]促销单[").append(sheet_id).append("]执行错误：参与促销规则判断后，返回多条适用规则")
                            .toString();
            return result;
        }
        BeanCalcChoose calcChoose = customerChoose.get(0);

        // 获取参加单据规则行
        long joinDetailSerialId = calcChoose.serial_id;

        BeanOnSaleJoinGoods joinGoods = null;
        List<BeanOnSaleJoinGrade> joinGrades = null;

        // The loop does not break, so with duplicate serial ids the last matching join row wins.
        for (BeanOnSaleJoinGoods joinGoodsRow : onSaleSheet.joinGoods) {
            if (joinDetailSerialId == joinGoodsRow.serial_id) {
                joinGoods = joinGoodsRow;
            }
        }
        if (joinGoods == null) {
            result.result_code = -1;
            result.result_msg = new StringBuilder("[单品]促销单[").append(onSaleSheet.sheet_id)
                    .append("]执行错误：没有匹配的促销行规则").toString();
            return result;
        }

        // 有条件且满阶梯时，获取阶梯规则
        if (onSaleSheet.onsale_condition_type != 0 && onSaleSheet.onsale_grade_rule.equals("Y")) {
            // Grades are only fetched for a sheet with a condition and a ladder; otherwise
            // joinGrades stays null and the routines use the row's own values.
            joinGrades = joinGoods.joinGrade;

            if (joinGrades == null) {
                result.result_code = -1;
                result.result_msg = new StringBuilder("[单品]促销单[").append(onSaleSheet.sheet_id)
                        .append("]执行错误：没有匹配的满阶梯规则").toString();
                return result;
            }
        }


        // 无条件不判断金额，数量
        if (onSaleSheet.onsale_condition_type == 0) {
            // The goods id comes from the chosen rule's condition_goods_id, not from
            // checkSellDetail.
            return onSaleExecuteByGoodsNoRule(sellOrder, onSaleSheet, joinGoods,
                    calcChoose.condition_goods_id);
        }

        // 判断规则
        if (onSaleSheet.onsale_condition_rule == 1) {
            if (onSaleSheet.onsale_calculate_function == EnumOnSaleFunction.PriceSpecify.getId()
                    || onSaleSheet.onsale_calculate_function == EnumOnSaleFunction.PriceRate.getId()
                    || onSaleSheet.onsale_calculate_function == EnumOnSaleFunction.PriceCut
                            .getId()) {
                return onSaleExecuteByGoodsRule1A(sellOrder, onSaleSheet, joinGoods, joinGrades,
                        calcChoose.condition_goods_id);
            } else if (onSaleSheet.onsale_calculate_function == EnumOnSaleFunction.LowPriceSpecify
                    .getId()
                    || onSaleSheet.onsale_calculate_function == EnumOnSaleFunction.LowPriceRate
                            .getId()) {
                return onSaleExecuteByGoodsRule1B(sellOrder, onSaleSheet, joinGoods, joinGrades,
                        calcChoose.condition_goods_id);
            }
        } else if (onSaleSheet.onsale_condition_rule == 2) {
            return onSaleExecuteByGoodsRule2(sellOrder, onSaleSheet, joinGoods, joinGrades,
                    calcChoose.condition_goods_id);
        }

        // Reached for rule 1 with a function other than the five handled, or a condition rule
        // other than 1 and 2.
        result.result_code = -1;
        result.result_msg = new StringBuilder("[单品]促销单[").append(onSaleSheet.sheet_id)
                .append("]执行错误：参与促销规则无适用执行方法").toString();
        return result;
    }



    /**
     * 组合促销规则1，在执行优惠后，部分按需修改 参与规则中的 参与值
     * 
     * @param sellOrder 小票主单
     * @param onSaleSheet 促销单
     * @return BeanCalcResult
     */
    protected BeanCalcResult onSaleExecuteByGroupMultiRule1(BeanSellOrder sellOrder,
            BeanOnSaleSheet onSaleSheet) {
        // 重置参加标记
        for (BeanSellDetail sellDetail : sellOrder.sellDetail) {
            // Condition rule 1 over several groups: one execution needs every group's threshold at
            // once. The count is the smallest count of whole thresholds over all groups, further
            // limited by the sheet's own execution limit. Each group then splits lines worth count
            // times its threshold and spreads its scaled value.
            sellDetail.setJoinStatus(false);
        }
        BeanCalcResult result = new BeanCalcResult();

        // 第一步，获取本单可执行次数
        // 从所有规则行的参加总值，计算本单可参加的次数，取各规则行次数的最小值
        double executeTimes = 0;
        // Example: group A has total 7 against threshold 2 (count 3) and group B total 2 against
        // threshold 1 (count 2), so the sheet runs 2 times.
        for (BeanOnSaleJoinGroup joinGroup : onSaleSheet.joinGroup) {
            // 判断是否满足促销条件
            double joinValue = getOnSaleJoinValueByGroup(sellOrder, onSaleSheet, joinGroup,
                    onSaleSheet.onsale_condition_type);

            double executeTimesByGroup =
                    DoubleArith.div(joinValue, joinGroup.onsale_condition_value);
            executeTimesByGroup = DoubleArith.round_down(executeTimesByGroup, 0);

            if (DoubleArith.compare(executeTimes, 0) == 0) {
                executeTimes = executeTimesByGroup;
            } else {
                executeTimes = DoubleArith.min(executeTimes, executeTimesByGroup);
            }
        }

        // 按需对本次可参加的次数进行限制
        boolean isSheetExecuteTimes = DoubleArith.compare(onSaleSheet.onsale_execute_times, 0) > 0;
        // Only a sheet-level limit exists here; group limits are not consulted.
        double sheetTimes = onSaleSheet.onsale_execute_times;
        if (isSheetExecuteTimes) {
            executeTimes = DoubleArith.min(executeTimes, sheetTimes);
        }

        // 记录已参加的行，避免在同一单中重复参加其他的组合规则
        List<Integer> executedRowNoListBySheet = new ArrayList<Integer>();
        // ================ 一套完整的分摊逻辑 ======================
        for (BeanOnSaleJoinGroup joinGroup : onSaleSheet.joinGroup) {
            // 第一步，获取参加行和参加金额
            // getOnSaleJoinValueByGroup执行中间，会将所有行的标记都修改了
            for (BeanSellDetail sellDetail : sellOrder.sellDetail) {
                // Flags are cleared before each group because getOnSaleJoinValueByGroup sets them
                // for that group only.
                sellDetail.setJoinStatus(false);
            }
            getOnSaleJoinValueByGroup(sellOrder, onSaleSheet, joinGroup,
                    onSaleSheet.onsale_condition_type);

            // 第二步，标识已参加规则行，不参与下次规则参与
            for (BeanSellDetail sellDetail : sellOrder.sellDetail) {
                // 参加标记为true，且已经参加过了
                if (sellDetail.getJoinStatus()
                        && executedRowNoListBySheet.contains(sellDetail.row_no)) {
                    // A line already counted for an earlier group is unflagged so it cannot be
                    // split or discounted twice under one sheet; a new one is added to the list.
                    sellDetail.setJoinStatus(false);
                }
                // 参加标记为true，且还未参加
                else if (sellDetail.getJoinStatus()
                        && !executedRowNoListBySheet.contains(sellDetail.row_no)) {
                    executedRowNoListBySheet.add(sellDetail.row_no);
                }
            }


            // 第三步，计算拆分行的具体数量和金额
            double executeValue =
                    DoubleArith.mul(executeTimes, joinGroup.onsale_condition_value, 2);
            // Each group takes count times its own threshold; with count 2, group A splits
            // quantity 4 and group B quantity 2.
            List<Integer> joinRowNoList = splitSellDetailByJoinStatus(sellOrder.sellDetail,
                    executeValue, onSaleSheet.onsale_condition_type);

            // 统一所有的分摊规则模式
            double onsale_value;
            // Specify price and cut scale by the shared count, as in the single-goods routines; a
            // rate stays a ratio.
            if (onSaleSheet.onsale_calculate_function == EnumOnSaleFunction.PriceSpecify.getId()
                    || onSaleSheet.onsale_calculate_function == EnumOnSaleFunction.PriceCut
                            .getId()) {
                onsale_value = DoubleArith.mul(executeTimes, joinGroup.onsale_value);
            } else {
                onsale_value = joinGroup.onsale_value;
            }

            // 记录中间值
            this.splitDiscountToSellDetail(onSaleSheet, sellOrder.sellDetail, joinRowNoList,
                    onsale_value, joinGroup, null);
        }

        // 按需记录信息
        if (isSheetExecuteTimes) {
            // With no join row and no goods, getOnSaleSkipRule is keyed by the sheet alone.
            if (sellOrder.onSaleSkipRules == null) {
                sellOrder.onSaleSkipRules = new ArrayList<String>();
            }
            sellOrder.onSaleSkipRules.add(getOnSaleSkipRule(onSaleSheet, null, null));
        }

        result.result_code = 1;
        result.result_msg = new StringBuilder("[多组合]促销单[").append(onSaleSheet.sheet_id)
                .append("]执行成功").toString();
        return result;
    }

    /**
     * 组合促销规则2，在执行优惠后，部分按需修改 参与规则中的 参与值
     * 
     * @param sellOrder 小票主单
     * @param onSaleSheet 促销单
     * @return BeanCalcResult
     */
    protected BeanCalcResult onSaleExecuteByGroupMultiRule2(BeanSellOrder sellOrder,
            BeanOnSaleSheet onSaleSheet) {
        // 重置参加标记
        for (BeanSellDetail sellDetail : sellOrder.sellDetail) {
            // Condition rule 2 over several groups: no counting and no threshold test. Each
            // group's flagged lines get that group's value spread once, and the flags are cleared
            // straight after collection.
            sellDetail.setJoinStatus(false);
        }

        BeanCalcResult result = new BeanCalcResult();

        for (BeanOnSaleJoinGroup joinGroup : onSaleSheet.joinGroup) {
            // 标记全部参与行
            getOnSaleJoinValueByGroup(sellOrder, onSaleSheet, joinGroup,
                    onSaleSheet.onsale_condition_type);

            List<Integer> joinRowNoListByGroup = new ArrayList<Integer>();

            for (BeanSellDetail sellDetail : sellOrder.sellDetail) {
                if (sellDetail.getJoinStatus()) {
                    // Unflagging right after collection keeps this group's lines from being picked
                    // up by the next group's collection step.
                    joinRowNoListByGroup.add(sellDetail.row_no);
                    // 防止下次规则继续参与，影响本规则的分摊
                    sellDetail.setJoinStatus(false);
                }
            }

            // 分摊规则
            this.splitDiscountToSellDetail(onSaleSheet, sellOrder.sellDetail, joinRowNoListByGroup,
                    joinGroup.onsale_value, joinGroup, null);

        }

        result.result_code = 1;
        result.result_msg = new StringBuilder("[多组合]促销单[").append(onSaleSheet.sheet_id)
                .append("]执行成功").toString();
        return result;
    }

    /**
     * 多组合促销
     * 
     * @param sellOrder 小票主单
     * @param onSaleSheet 促销单
     * @param checkSellDetail 指定条件商品，若无，请设为 null
     * @return BeanCalcResult
     */
    protected BeanCalcResult onSaleExecuteByGroupMulti(BeanSellOrder sellOrder,
            BeanOnSaleSheet onSaleSheet, BeanSellDetail checkSellDetail) {
        // Multi-group dispatcher: after the condition check it refuses grade ladders and sheets
        // with no condition type. Rule 1 goes to the counting routine; any other condition rule
        // goes to rule 2.
        String sheet_id = onSaleSheet.sheet_id;

        // 条件检查
        BeanCalcResult result = onSaleConditionCheck(sellOrder, onSaleSheet, checkSellDetail);

        if (result.result_code <= 0) {
            return result;
        }

        if (result.result_code == 0) {
            result.result_code = -1;
            result.result_msg = new StringBuilder("[多组合]促销单[").append(sheet_id)
                    .append("]执行错误：促销单条件无法满足").toString();
            return result;
        }

        // 多组合不支持满阶梯
        if (onSaleSheet.onsale_grade_rule.equals("Y")) {
            result.result_code = -1;
            result.result_msg = new StringBuilder("[多组合]促销单[").append(sheet_id)
                    .append("]执行错误：参与促销规则无适用执行方法").toString();
            return result;
        }

        // 不包含无条件
        if (onSaleSheet.onsale_condition_type == 0) {
            result.result_code = -1;
            result.result_msg = new StringBuilder("[多组合]促销单[").append(onSaleSheet.sheet_id)
                    .append("]执行错误：参与促销规则无适用执行方法").toString();
            return result;
        }

        else {
            if (onSaleSheet.onsale_condition_rule == 1) {
                result = onSaleExecuteByGroupMultiRule1(sellOrder, onSaleSheet);
            } else {
                result = onSaleExecuteByGroupMultiRule2(sellOrder, onSaleSheet);
            }
        }
        return result;
    }

    /**
     * 单组合规则1A
     * 
     * @param sellOrder 小票主单
     * @param onSaleSheet 促销单
     * @param joinGroup 参与组
     */
    protected BeanCalcResult onSaleExecuteByGroupSingleRule1A(BeanSellOrder sellOrder,
            BeanOnSaleSheet onSaleSheet, BeanOnSaleJoinGroup joinGroup) {
        // 跳过标记
        boolean isExecuteTimes = false;

        // Single-group version of goods rule 1A: the group's joined total is divided into whole
        // thresholds, limited, split off and discounted, walking the grades from the end when a
        // ladder is set.
        boolean isDetailExecuteTimes = DoubleArith.compare(joinGroup.onsale_execute_times, 0) > 0;
        double detailTimes = joinGroup.onsale_execute_times;

        // Cleared before getOnSaleJoinValueByGroup sets the flags that the splits below read.
        for (BeanSellDetail sellDetail : sellOrder.sellDetail) {
            sellDetail.setJoinStatus(false);
        }

        BeanCalcResult result = new BeanCalcResult();
        double joinValue = getOnSaleJoinValueByGroup(sellOrder, onSaleSheet, joinGroup,
                onSaleSheet.onsale_condition_type);

        if (onSaleSheet.onsale_grade_rule.equals("Y")) {

            // 遍历所有阶梯
            for (int i = joinGroup.joinGrade.size() - 1; i >= 0; i--) {
                BeanOnSaleJoinGrade joinGrade = joinGroup.joinGrade.get(i);

                // 跳过未合规阶梯
                if (!joinGrade.isJoin) {
                    continue;
                }

                // 跳过不执行阶梯
                if (DoubleArith.compare(joinValue, joinGrade.grade_condition_value) == -1) {
                    continue;
                }

                // 获取当前执行次数
                double executeTimes = DoubleArith.round_down(
                        DoubleArith.div(joinValue, joinGrade.grade_condition_value), 0);

                // executeTimes above is floor(total over grade threshold); a grade limit caps it
                // and the group limit both caps it and is spent, as in goods rule 1A.
                boolean isGradeExecuteTimes =
                        DoubleArith.compare(joinGrade.onsale_execute_times, 0) > 0;
                double gradeTimes = joinGrade.onsale_execute_times;

                if (isGradeExecuteTimes) {
                    executeTimes = DoubleArith.min(executeTimes, gradeTimes);
                    isExecuteTimes = true;
                }

                if (isDetailExecuteTimes) {
                    executeTimes = DoubleArith.min(executeTimes, detailTimes);
                    detailTimes = DoubleArith.sub(detailTimes, executeTimes);
                    isExecuteTimes = true;
                }

                // 计算本次执行金额，与次数
                double executeValue =
                        DoubleArith.mul(executeTimes, joinGrade.grade_condition_value, 2);

                // 拆分小票行
                List<Integer> joinRowNoList = splitSellDetailByJoinStatus(sellOrder.sellDetail,
                        executeValue, onSaleSheet.onsale_condition_type);

                // 重新计算参与金额
                joinValue = reCalcJoinValue(joinValue, sellOrder.sellDetail, joinRowNoList,
                        onSaleSheet.onsale_condition_type);

                // 计算分摊金额
                double onsale_value = 0d;
                // Specify price and cut are scaled by the count; a rate is used as is.
                if (onSaleSheet.onsale_calculate_function == EnumOnSaleFunction.PriceSpecify.getId()
                        || onSaleSheet.onsale_calculate_function == EnumOnSaleFunction.PriceCut
                                .getId()) {
                    onsale_value = DoubleArith.mul(executeTimes, joinGrade.onsale_value);
                } else {
                    onsale_value = joinGrade.onsale_value;
                }

                // 记录中间值
                this.splitDiscountToSellDetail(onSaleSheet, sellOrder.sellDetail, joinRowNoList,
                        onsale_value, joinGroup, joinGrade);

                // 记录分摊结果
                for (BeanSellDetail sellDetail : sellOrder.sellDetail) {
                    // Discounted lines are unflagged so later grades only split what is left.
                    if (joinRowNoList.contains(sellDetail.row_no)) {
                        sellDetail.setJoinStatus(false); // 分摊成功后，防止重复分摊
                    }
                }

                // 执行最高阶梯策略，若执行次数到了，跳出循环
                if (isDetailExecuteTimes && DoubleArith.compare(detailTimes, 0) <= 0) {
                    // The walk stops once the group's budget is spent.
                    break;
                }

            }
        } else {
            // 判断是否满足促销条件
            double executeTimes = DoubleArith
                    .round_down(DoubleArith.div(joinValue, joinGroup.onsale_condition_value), 0);

            // 指定执行次数
            if (isDetailExecuteTimes && DoubleArith.compare(executeTimes, 1) > 0) {
                // Without a ladder the group limit applies only when more than one execution is
                // possible; with a count of 0 or 1 the count stands and no skip rule is recorded.
                executeTimes = DoubleArith.min(executeTimes, detailTimes);
                isExecuteTimes = true;
            }

            // 计算拆分金额，和参加行
            double executeValue =
                    DoubleArith.mul(executeTimes, joinGroup.onsale_condition_value, 2);
            // Splits lines worth count times the group's threshold and discounts the rows
            // returned.
            List<Integer> joinRowNoList = splitSellDetailByJoinStatus(sellOrder.sellDetail,
                    executeValue, onSaleSheet.onsale_condition_type);

            double onsale_value = 0d;
            if (onSaleSheet.onsale_calculate_function == EnumOnSaleFunction.PriceSpecify.getId()
                    || onSaleSheet.onsale_calculate_function == EnumOnSaleFunction.PriceCut
                            .getId()) {
                onsale_value = DoubleArith.mul(executeTimes, joinGroup.onsale_value);
            } else {
                onsale_value = joinGroup.onsale_value;
            }

            // 记录折扣中间信息
            splitDiscountToSellDetail(onSaleSheet, sellOrder.sellDetail, joinRowNoList, onsale_value,
                    joinGroup, null);

        }

        // 按需记录信息
        if (isExecuteTimes) {
            // Keyed by sheet and group, with no goods id.
            if (sellOrder.onSaleSkipRules == null) {
                sellOrder.onSaleSkipRules = new ArrayList<String>();
            }
            sellOrder.onSaleSkipRules.add(getOnSaleSkipRule(onSaleSheet, joinGroup, null));
        }

        result.result_code = 1;
        result.result_msg = new StringBuilder("[单组合]促销单[").append(onSaleSheet.sheet_id)
                .append("]执行成功").toString();

        return result;
    }

    /**
     * 单组合规则1B
     * 
     * @param sellOrder 小票主单
     * @param onSaleSheet 促销单
     * @param joinGroup 参与组
     */
    protected BeanCalcResult onSaleExecuteByGroupSingleRule1B(BeanSellOrder sellOrder,
            BeanOnSaleSheet onSaleSheet, BeanOnSaleJoinGroup joinGroup) {
        // 跳过标记
        boolean isExecuteTimes = false;

        // 组指定执行次数
        boolean isDetailExecuteTimes = DoubleArith.compare(joinGroup.onsale_execute_times, 0) > 0;
        // Single-group version of goods rule 1B: the low-price calculator is built with a null
        // goods id and the group's or grade's threshold and limit. Lines are split by the
        // quantities it reports, discounted in part or in full, and the rest recorded at a zero
        // discount.
        double detailTimes = joinGroup.onsale_execute_times;

        for (BeanSellDetail sellDetail : sellOrder.sellDetail) {
            sellDetail.setJoinStatus(false);
        }

        BeanCalcResult result = new BeanCalcResult();
        double joinValue = getOnSaleJoinValueByGroup(sellOrder, onSaleSheet, joinGroup,
                onSaleSheet.onsale_condition_type);

        if (onSaleSheet.onsale_grade_rule.equals("Y")) {

            // 遍历所有阶梯
            for (int i = joinGroup.joinGrade.size() - 1; i >= 0; i--) {
                BeanOnSaleJoinGrade joinGrade = joinGroup.joinGrade.get(i);

                // 跳过未达标
                if (!joinGrade.isJoin) {
                    continue;
                }

                // 跳过未达到条件的阶梯
                if (DoubleArith.compare(joinValue, joinGrade.grade_condition_value) == -1) {
                    continue;
                }

                // 阶梯参与次数
                boolean isGradeExecuteTimes =
                        DoubleArith.compare(joinGrade.onsale_execute_times, 0) > 0;
                double gradeTimes = joinGrade.onsale_execute_times;

                // 计算当前可执行的总次数
                double executeTimes = 0d;

                // Both limits give the smaller one, one limit gives itself, and with none 0 is
                // passed to the calculator.
                if (isDetailExecuteTimes && isGradeExecuteTimes) {
                    executeTimes = DoubleArith.min(detailTimes, gradeTimes);
                    isExecuteTimes = true;
                } else if (isDetailExecuteTimes && !isGradeExecuteTimes) {
                    executeTimes = detailTimes;
                    isExecuteTimes = true;
                } else if (!isDetailExecuteTimes && isGradeExecuteTimes) {
                    executeTimes = gradeTimes;
                    isExecuteTimes = true;
                }

                // 执行最低价分摊
                OnSaleLowPriceDiscount lowPrice;
                // The reflective factory's failure is reported as code -1 with the exception
                // message.
                try {
                    lowPrice = CustomLocalize.getDefaule().getOnSaleLowPrice(sellOrder,
                            onSaleSheet.onsale_condition_type, joinGrade.grade_condition_value, null,
                            executeTimes);
                    lowPrice.executeCalc();
                } catch (ReflectiveOperationException e1) {
                    result.result_code = -1;
                    result.result_msg = new StringBuilder("[单组合/低价折]促销单[")
                            .append(onSaleSheet.sheet_id).append("]执行错误").append(e1.getMessage())
                            .toString();
                    return result;
                }

                // 依据算法分摊金额
                for (int j = 0; j < sellOrder.sellDetail.size(); j++) {
                    BeanSellDetail sellDetail = sellOrder.sellDetail.get(j);

                    // Only lines flagged for the group and accepted by the calculator take part.
                    if (!sellDetail.getJoinStatus() || !lowPrice.getJoinStatus(sellDetail.row_no)) {
                        continue;
                    }

                    // A line whose whole quantity is excluded is skipped with no record.
                    double noJoinQty = lowPrice.getNoJoinQty(sellDetail.row_no);

                    // 不参与数量等于行数量，跳过本行
                    if (DoubleArith.compare(noJoinQty, sellDetail.qty) == 0) {
                        continue;
                    }

                    // 分割不参与数量的行，其余数量为继续参与的行
                    if (DoubleArith.compare(noJoinQty, 0) > 0) {
                        this.splitSellDetailByRowNo(sellOrder.sellDetail, sellDetail.row_no,
                                noJoinQty);
                    }

                    // 重新计算参与金额
                    List<Integer> joinRowNoList = new ArrayList<Integer>();
                    joinRowNoList.add(sellDetail.row_no);
                    // Takes this line off the group total so lower grades test what is left.
                    joinValue = reCalcJoinValue(joinValue, sellOrder.sellDetail, joinRowNoList,
                            onSaleSheet.onsale_condition_type);

                    // 本行的可分摊数量
                    double discountQty = lowPrice.getDiscountQty(sellDetail.row_no);
                    // 计算阶梯优惠金额
                    double onsale_value = 0d;
                    // LowPriceSpecify is a per-unit price times the discounted quantity;
                    // LowPriceRate is a ratio used as is.
                    if (onSaleSheet.onsale_calculate_function == EnumOnSaleFunction.LowPriceSpecify
                            .getId()) {
                        onsale_value = DoubleArith.mul(joinGrade.onsale_value, discountQty, 2);
                    } else if (onSaleSheet.onsale_calculate_function == EnumOnSaleFunction.LowPriceRate
                            .getId()) {
                        onsale_value = joinGrade.onsale_value;
                    }

                    // 当分摊数量与行数量一致时，表示本行全部都参与
                    if (DoubleArith.compare(discountQty, sellDetail.qty) == 0) {
                        // 记录折扣
                        this.splitDiscountToSellDetail(onSaleSheet, sellOrder.sellDetail,
                                joinRowNoList, onsale_value, joinGroup, joinGrade);

                        // 更新标记
                        sellDetail.setJoinStatus(false);
                    }

                    else {
                        // 从不参与行继续拆分连续优惠与不连续优惠
                        if (DoubleArith.compare(discountQty, 0) > 0) {
                            // 获取不连续优惠数量
                            double noDiscountQty = DoubleArith.sub(sellDetail.qty, discountQty);
                            // 将当前参与行拆分成参与行与不参与行
                            int noDiscountRowNo = this.splitSellDetailByRowNo(sellOrder.sellDetail,
                                    sellDetail.row_no, noDiscountQty);

                            // 找到不参与行，记录原价，并打上标记，不记录规则
                            for (BeanSellDetail sellDetailNoDis : sellOrder.sellDetail) {
                                // The part not discounted went to the new row; it is recorded at a
                                // zero discount with no grade and unflagged so no later grade
                                // picks it up.
                                if (sellDetailNoDis.row_no == noDiscountRowNo) {
                                    this.addonSaleExecuted(sellDetailNoDis, onSaleSheet, joinGroup,
                                            null, 0);
                                    sellDetailNoDis.setJoinStatus(false);
                                }
                            }

                            // 记录不连续优惠，计算分摊金额
                            this.splitDiscountToSellDetail(onSaleSheet, sellOrder.sellDetail,
                                    joinRowNoList, onsale_value, joinGroup, joinGrade);

                            // 更新标记
                            sellDetail.setJoinStatus(false);
                        }
                        // 都无法满足，记录原价
                        else {
                            // A joined line with nothing to discount is recorded at a zero
                            // discount.
                            this.addonSaleExecuted(sellDetail, onSaleSheet, joinGroup, null, 0);

                            // 更新标记
                            sellDetail.setJoinStatus(false);
                        }
                    }
                }

                // 修改执行次数
                executeTimes = lowPrice.getCalcTimes();

                // 修改执行次数
                if (isDetailExecuteTimes) {
                    // The budget is reduced by the count the calculator reports, not by the
                    // requested count.
                    detailTimes = DoubleArith.sub(detailTimes, executeTimes);
                }

                // 不可再执行，跳出所有循环
                if (isDetailExecuteTimes && DoubleArith.compare(detailTimes, 0) <= 0) {
                    break;
                }
            }

        } else {
            // Without a ladder the group's threshold and raw limit go straight to the calculator.
            if (isDetailExecuteTimes) {
                isExecuteTimes = true;
            }

            // 执行最低价分摊
            OnSaleLowPriceDiscount lowPrice;
            try {
                lowPrice = CustomLocalize.getDefaule().getOnSaleLowPrice(sellOrder,
                        onSaleSheet.onsale_condition_type, joinGroup.onsale_condition_value, null,
                        joinGroup.onsale_execute_times);
                lowPrice.executeCalc();
            } catch (ReflectiveOperationException e1) {
                result.result_code = -1;
                result.result_msg = new StringBuilder("[单组合/低价折]促销单[")
                        .append(onSaleSheet.sheet_id).append("]执行错误").append(e1.getMessage())
                        .toString();
                return result;
            }

            // 遍历商品，根据实际不参与数量，拆分不参与行
            for (int i = 0; i < sellOrder.sellDetail.size(); i++) {
                BeanSellDetail sellDetail = sellOrder.sellDetail.get(i);

                // 跳过无需参与的商品
                if (!sellDetail.getJoinStatus() || !lowPrice.getJoinStatus(sellDetail.row_no)) {
                    continue;
                }

                // 获取实际不参与数量
                double noJoinQty = lowPrice.getNoJoinQty(sellDetail.row_no);
                // The excluded quantity is split off before the discounted quantity is worked out.
                if (DoubleArith.compare(noJoinQty, 0) > 0) {
                    this.splitSellDetailByRowNo(sellOrder.sellDetail, sellDetail.row_no, noJoinQty);
                }


                double discountQty = lowPrice.getDiscountQty(sellDetail.row_no);
                // 折扣金额
                double onsale_value = 0d;
                if (onSaleSheet.onsale_calculate_function == EnumOnSaleFunction.LowPriceSpecify
                        .getId()) {
                    onsale_value = DoubleArith.mul(joinGroup.onsale_value, discountQty, 2);
                } else if (onSaleSheet.onsale_calculate_function == EnumOnSaleFunction.LowPriceRate
                        .getId()) {
                    onsale_value = joinGroup.onsale_value;
                }

                // 全部才继续参与行
                if (DoubleArith.compare(discountQty, sellDetail.qty) == 0) {
                    // A fully discounted line gets the discount spread on itself alone.
                    List<Integer> joinRowNoList = new ArrayList<Integer>();
                    joinRowNoList.add(sellDetail.row_no);

                    this.splitDiscountToSellDetail(onSaleSheet, sellOrder.sellDetail, joinRowNoList,
                            onsale_value, joinGroup, null);
                }


                else {
                    // 剩余部分参与
                    if (DoubleArith.compare(discountQty, 0) > 0) {
                        // Partly discounted line: unlike the goods version, the part not
                        // discounted is split into the new row and the discount stays on this
                        // line.
                        List<Integer> joinRowNoList = new ArrayList<Integer>();
                        joinRowNoList.add(sellDetail.row_no);

                        double noDiscountQty = DoubleArith.sub(sellDetail.qty, discountQty);
                        int noDiscountRowNo = this.splitSellDetailByRowNo(sellOrder.sellDetail,
                                sellDetail.row_no, noDiscountQty);

                        // 金额拆分处理
                        this.splitDiscountToSellDetail(onSaleSheet, sellOrder.sellDetail,
                                joinRowNoList, onsale_value, joinGroup, null);

                        // 将不参与行提前处理
                        for (BeanSellDetail sellDetailNoDis : sellOrder.sellDetail) {
                            if (sellDetailNoDis.row_no == noDiscountRowNo) {
                                // The split-off row is found by its returned number and recorded
                                // at a zero discount.
                                this.addonSaleExecuted(sellDetailNoDis, onSaleSheet, joinGroup, null,
                                        0);
                            }
                        }

                    }
                    // 都无法满足，记录原价
                    else {
                        // No discounted quantity: this line is recorded at a zero discount.
                        this.addonSaleExecuted(sellDetail, onSaleSheet, joinGroup, null, 0);
                    }
                }
            }
        }


        // 按需记录信息
        if (isExecuteTimes) {
            // Same skip-rule bookkeeping as rule 1A, keyed by sheet and group.
            if (sellOrder.onSaleSkipRules == null) {
                sellOrder.onSaleSkipRules = new ArrayList<String>();
            }
            sellOrder.onSaleSkipRules.add(getOnSaleSkipRule(onSaleSheet, joinGroup, null));
        }

        result.result_code = 1;
        result.result_msg = new StringBuilder("[单组合]促销单[").append(onSaleSheet.sheet_id)
                .append("]执行成功").toString();

        return result;

    }

    /**
     * 单组合规则2
     * 
     * @param sellOrder 小票主单
     * @param onSaleSheet 促销单
     * @param joinGroup 参与组
     */
    protected BeanCalcResult onSaleExecuteByGroupSingleRule2(BeanSellOrder sellOrder,
            BeanOnSaleSheet onSaleSheet, BeanOnSaleJoinGroup joinGroup) {
        // Condition rule 2 for one group. Lines are flagged with calc type 1 whatever the sheet's
        // condition type, and no threshold is tested here. Specify-price, rate and cut spread the
        // value once over all flagged lines, using the last isJoin grade when a ladder is set. The
        // low-price functions discount a single unit, taking the first one in ascending execution
        // price order, and record the other flagged lines at a zero discount.
        for (BeanSellDetail sellDetail : sellOrder.sellDetail) {
            sellDetail.setJoinStatus(false);
        }

        BeanCalcResult result = new BeanCalcResult();

        // 将所有参与行设置为true
        getOnSaleJoinValueByGroup(sellOrder, onSaleSheet, joinGroup, 1);

        // The joined total is not needed here; the call is made only for its flags.
        if (onSaleSheet.onsale_calculate_function == EnumOnSaleFunction.PriceSpecify.getId()
                || onSaleSheet.onsale_calculate_function == EnumOnSaleFunction.PriceRate.getId()
                || onSaleSheet.onsale_calculate_function == EnumOnSaleFunction.PriceCut.getId()) {

            List<Integer> joinRowNoList = new ArrayList<Integer>();

            for (BeanSellDetail sellDetail : sellOrder.sellDetail) {
                if (sellDetail.getJoinStatus()) {
                    joinRowNoList.add(sellDetail.row_no);
                }
            }
            if (onSaleSheet.onsale_grade_rule.equals("Y")) {
                // 满足多阶梯，需要获取可满足的最高阶梯
                BeanOnSaleJoinGrade joinGrade = null;
                // The last isJoin grade in the list is used; none at all is reported as -1.
                for (int i = joinGroup.joinGrade.size() - 1; i >= 0; i--) {
                    if (joinGroup.joinGrade.get(i).isJoin == true) {
                        joinGrade = joinGroup.joinGrade.get(i);
                        break;
                    }
                }
                if (joinGrade == null) {
                    result.result_code = -1;
                    result.result_msg = new StringBuilder("[单组合]促销单[")
                            .append(onSaleSheet.sheet_id).append("]执行错误：未找到满足条件的阶梯。")
                            .toString();

                    return result;
                }

                // 记录折扣中间信息
                this.splitDiscountToSellDetail(onSaleSheet, sellOrder.sellDetail, joinRowNoList,
                        joinGrade.onsale_value, joinGroup, joinGrade);

            } else {
                this.splitDiscountToSellDetail(onSaleSheet, sellOrder.sellDetail, joinRowNoList,
                        joinGroup.onsale_value, joinGroup, null);
            }

        } else if (onSaleSheet.onsale_calculate_function == EnumOnSaleFunction.LowPriceSpecify
                .getId()
                || onSaleSheet.onsale_calculate_function == EnumOnSaleFunction.LowPriceRate
                        .getId()) {

            // 提前对指定商品进行排序
            // 最低价折的排序顺序为：最终执行价升序
            Comparator<BeanSellDetail> comparator = getSellDetailComparator("execution_price", "asc");
            // The line list is sorted in place by execution price ascending ahead of the one-unit
            // split and restored to row order at the end.
            Collections.sort(sellOrder.sellDetail, comparator);

            BeanOnSaleJoinGrade joinGrade = null;
            double onSaleValue = 0d;
            if (onSaleSheet.onsale_grade_rule.equals("Y")) {
                for (int i = joinGroup.joinGrade.size() - 1; i >= 0; i--) {
                    if (joinGroup.joinGrade.get(i).isJoin == true) {
                        joinGrade = joinGroup.joinGrade.get(i);
                        break;
                    }
                }

                if (joinGrade == null) {
                    result.result_code = -1;
                    result.result_msg = new StringBuilder("[单组合]促销单[")
                            .append(onSaleSheet.sheet_id).append("]执行错误：未找到满足条件的阶梯。")
                            .toString();

                    return result;
                }

                onSaleValue = joinGrade.onsale_value;
            } else {
                onSaleValue = joinGroup.onsale_value;
            }


            // 最低价折扣，一次只参与一件
            double joinQty = 1d;
            // Exactly one unit is split, counted as quantity via calc type 1L.
            List<Integer> joinRowNoList =
                    splitSellDetailByJoinStatus(sellOrder.sellDetail, joinQty, 1L);

            // No unit could be split, so the pass fails with -1.
            if (joinRowNoList == null || joinRowNoList.size() == 0) {
                result.result_code = -1;
                result.result_msg =
                        new StringBuilder("[单组合]促销单[").append(onSaleSheet.sheet_id).append("]拆分商品失败")
                                .toString();
                return result;
            }

            this.splitDiscountToSellDetail(onSaleSheet, sellOrder.sellDetail, joinRowNoList,
                    onSaleValue, joinGroup, joinGrade);

            // 对仍在参与但未分摊的行记录原价
            for (BeanSellDetail sellDetail : sellOrder.sellDetail) {
                // Flagged lines that were not the chosen unit are recorded at a zero discount with
                // the grade used.
                if (sellDetail.getJoinStatus() && !joinRowNoList.contains(sellDetail.row_no)) {
                    addonSaleExecuted(sellDetail, onSaleSheet, joinGroup, joinGrade, 0d);
                }
            }

            // 最后对货物进行重新排序
            // 最低价折的排序顺序为：促销行号升序
            comparator = getSellDetailComparator("row_no", "asc");
            // Row-number order is restored for the rest of the calculation.
            Collections.sort(sellOrder.sellDetail, comparator);
        }

        result.result_code = 1;
        result.result_msg = new StringBuilder("[单组合]促销单[").append(onSaleSheet.sheet_id)
                .append("]执行成功").toString();

        return result;

    }

    /**
     * 单组合促销
     * 
     * @param sellOrder 小票主单
     * @param onSaleSheet 促销单
     * @param checkSellDetail 指定条件商品，若无，请设为 null
     * @return BeanCalcResult
     */
    protected BeanCalcResult onSaleExecuteByGroupSingle(BeanSellOrder sellOrder,
            BeanOnSaleSheet onSaleSheet, BeanSellDetail checkSellDetail) {
        // Single-group dispatcher. After the condition check it takes the first chosen rule and
        // finds the group with that serial_id. Sheets with no condition type are refused. Rule 1
        // goes to 1A for price, rate and cut and to 1B for the low-price functions; any other rule
        // goes to rule 2.
        String sheet_id = onSaleSheet.sheet_id;

        // 条件检查
        BeanCalcResult result = onSaleConditionCheck(sellOrder, onSaleSheet, checkSellDetail);

        // Codes 0 and below pass through unchanged, so "no match" still ends
        // onSaleExecuteOneSheet's loop.
        if (result.result_code <= 0) {
            return result;
        }

        if (result.result_code == 0) {
            result.result_code = -1;
            result.result_msg = new StringBuilder("[单组合]促销单[").append(sheet_id)
                    .append("]执行错误：促销单条件无法满足").toString();
            return result;
        }

        // 获取挑选的促销规则
        List<BeanCalcChoose> customerChoose = result.customerChoose;

        if (customerChoose == null || customerChoose.size() == 0) {
            result.result_code = -1;
            result.result_msg = new StringBuilder("[单组合]促销单[").append(sheet_id)
                    .append("]执行错误：参与促销规则判断后，未返回适用规则").toString();
            return result;
        }

        // 返回多条规则时只记录信息，继续使用第一条
        if (customerChoose.size() > 1) {

            // Several chosen rules only change the message; the result code from the condition
            // check is kept and the first rule is used.
            result.result_msg = new StringBuilder("[单组合]促销单[").append(sheet_id)
                    .append("]执行错误：参与促销规则判断后，返回多条适用规则").toString();
        }

        BeanCalcChoose calcChoose = customerChoose.get(0);

        // 获取参加单据组
        long joinDetailSerialId = calcChoose.serial_id;


        // 只处理有条件的促销
        if (onSaleSheet.onsale_condition_type != 0) {

            BeanOnSaleJoinGroup joinGroup = null;

            // The first group with the matching serial_id is taken, unlike the goods dispatcher,
            // which keeps the last match.
            for (BeanOnSaleJoinGroup joinGroups : onSaleSheet.joinGroup) {
                if (joinDetailSerialId == joinGroups.serial_id) {
                    joinGroup = joinGroups;
                    break;
                }
            }

            // 判断规则
            if (onSaleSheet.onsale_condition_rule == 1) {
                if (onSaleSheet.onsale_calculate_function == EnumOnSaleFunction.PriceSpecify
                        .getId()
                        || onSaleSheet.onsale_calculate_function == EnumOnSaleFunction.PriceRate
                                .getId()
                        || onSaleSheet.onsale_calculate_function == EnumOnSaleFunction.PriceCut
                                .getId()) {
                    return onSaleExecuteByGroupSingleRule1A(sellOrder, onSaleSheet, joinGroup);
                }

                else if (onSaleSheet.onsale_calculate_function == EnumOnSaleFunction.LowPriceSpecify
                        .getId()
                        || onSaleSheet.onsale_calculate_function == EnumOnSaleFunction.LowPriceRate
                                .getId()) {
                    return onSaleExecuteByGroupSingleRule1B(sellOrder, onSaleSheet, joinGroup);
                }
            } else {
                return onSaleExecuteByGroupSingleRule2(sellOrder, onSaleSheet, joinGroup);
            }
        }


        // Reached for sheets with no condition type and for rule 1 with a function outside the
        // five handled.
        result.result_code = -1;
        result.result_msg = new StringBuilder("[单组合]促销单[").append(onSaleSheet.sheet_id)
                .append("]执行错误：参与促销规则无适用执行方法").toString();
        return result;
    }
}
