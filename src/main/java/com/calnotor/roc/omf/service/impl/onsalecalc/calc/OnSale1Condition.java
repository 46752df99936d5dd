/*
 * Decides whether a promotion sheet applies to a sale order, and builds the choices that say how
 * it applies. onSaleConditionCheck first checks the sheet's own settings, then hands off to a
 * per-goods path or a per-group path. Each path marks sale rows through their join flag while
 * summing the quantity or amount of the rows that qualify, then compares that sum with a threshold
 * or with grade levels. The join flags on the rows and the isJoin flags on the grades are shared,
 * mutable state, and later steps read what earlier calls wrote. Results carry code -1 for a rule
 * error, 0 when the sheet does not apply, 1 when it applies, and 2 when the user must choose.
 */
package com.calnotor.roc.omf.service.impl.onsalecalc.calc;

import com.calnotor.roc.omf.model.onsalecalc.BeanCalcChoose;
import com.calnotor.roc.omf.model.onsalecalc.BeanCalcResult;
import com.calnotor.roc.omf.model.onsalecalc.BeanOnSaleExceptGoods;
import com.calnotor.roc.omf.model.onsalecalc.BeanOnSaleJoinGoods;
import com.calnotor.roc.omf.model.onsalecalc.BeanOnSaleJoinGrade;
import com.calnotor.roc.omf.model.onsalecalc.BeanOnSaleJoinGroup;
import com.calnotor.roc.omf.model.onsalecalc.BeanOnSaleJoinGroupDetail;
import com.calnotor.roc.omf.model.onsalecalc.BeanOnSaleSheet;
import com.calnotor.roc.omf.model.onsalecalc.BeanSellDetail;
import com.calnotor.roc.omf.model.onsalecalc.BeanSellDetailExecuted;
import com.calnotor.roc.omf.model.onsalecalc.BeanSellOrder;
import com.calnotor.roc.omf.service.impl.onsalecalc.calcutil.DoubleArith;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Helpers called here without a receiver and not declared in this class, such as
 * getOnSaleSheetListByDetailRowNo, getOnSaleSkipRule and createCalcChoose, are inherited from
 * OnSale0Base or one of its supertypes.
 */
public class OnSale1Condition extends OnSale0Base {

    /**
     * 方法说明：验证指定行是否可参与指定满赠单
     */
    protected boolean checkGoodsJoinOnSale(int sellDetailRowNo, String onSaleSheetId) {
        // A null list means the row can join no sheet. A non-null list matches only by an exact,
        // case-sensitive sheet_id.
        List<BeanOnSaleSheet> goodsJoinOnSaleSheetList = getOnSaleSheetListByDetailRowNo(sellDetailRowNo);
        if (goodsJoinOnSaleSheetList == null) {
            return false;
        }
        for (BeanOnSaleSheet onSaleSheet : goodsJoinOnSaleSheetList) {
            if (onSaleSheet.sheet_id.equals(onSaleSheetId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 方法说明：按单品参与取参与值 入参：sellOrder-整单 onSaleSheet-满赠单 joinGoods-满赠单参加单品 goods_id-商品ID
     * conditionType-参与方式 1-数量 其他-金额
     */
    protected double getOnSaleJoinValueByGoods(BeanSellOrder sellOrder, BeanOnSaleSheet onSaleSheet,
                                               BeanOnSaleJoinGoods joinGoods, String goods_id, int conditionType) {
        // Every row's join flag is rewritten, so after the call the flags mark exactly the rows
        // counted in the total. For example, two rows of goods A with qty 2 and 3 that both pass
        // the rule give 5 when conditionType is 1, and a row of goods B is flagged false.
        double joinValue = 0;
        for (BeanSellDetail sellDetail : sellOrder.sellDetail) {
            // 商品ID不同则不参与
            if (!sellDetail.goods_id.equals(goods_id)) {
                sellDetail.setJoinStatus(false);
                continue;
            }
            if (!onSaleCheckJoinGoodsRule(sellDetail, onSaleSheet, joinGoods, sellOrder.market)) {
                sellDetail.setJoinStatus(false);
                continue;
            }
            sellDetail.setJoinStatus(true);
            if (conditionType == 1) {
                // A conditionType of 1 sums qty. Any other value, including 2, sums amount.
                joinValue = DoubleArith.add(joinValue, sellDetail.qty);
            } else {
                joinValue = DoubleArith.add(joinValue, sellDetail.amount);
            }
        }
        return joinValue;
    }

    /**
     * 方法说明：按组合参与取参与值 入参：sellOrder-整单 onSaleSheet-满赠单 joinGroup-满赠单参加组合 conditionType-参与方式 1-数量 其他-金额
     */
    protected double getOnSaleJoinValueByGroup(BeanSellOrder sellOrder, BeanOnSaleSheet onSaleSheet,
                                               BeanOnSaleJoinGroup joinGroup, int conditionType) {
        // Unlike the per-goods sum, flags are not rewritten for every row. Under multi-group
        // (source 3), rows already flagged by an earlier group are skipped and keep their flag, so
        // each row counts toward at most one group. If group G1 claims rows 1 and 2, group G2 can
        // only see row 3. This relies on the caller clearing all flags before the first group.
        double joinValue = 0;
        for (BeanSellDetail sellDetail : sellOrder.sellDetail) {
            // 多组合时已参与其他组合的行跳过
            if (onSaleSheet.onsale_condition_source == 3 && sellDetail.getJoinStatus()) {
                continue;
            }
            if (!onSaleCheckJoinGroupRule(sellDetail, onSaleSheet, joinGroup, sellOrder.market)) {
                // Only single-group (source 2) resets failing rows. Under multi-group, a row that
                // fails here was never flagged, so leaving it is enough.
                if (onSaleSheet.onsale_condition_source == 2) {
                    sellDetail.setJoinStatus(false);
                }
                continue;
            }
            sellDetail.setJoinStatus(true);
            if (conditionType == 1) {
                joinValue = DoubleArith.add(joinValue, sellDetail.qty);
            } else {
                joinValue = DoubleArith.add(joinValue, sellDetail.amount);
            }
        }
        return joinValue;
    }

    /**
     * 根据条件判断商品属性 实现商品验证
     *
     * @param sellDetail
     * @param onSaleSheet
     * @param joinGoods
     * @param sellOrderShop
     * @return boolean 是否符合验证
     */
    protected boolean onSaleCheckJoinGoodsRule(BeanSellDetail sellDetail, BeanOnSaleSheet onSaleSheet,
                                               BeanOnSaleJoinGoods joinGoods, String sellOrderShop) {
        // The filters run in order, and the first failure returns false. Gift rows, rows that
        // cannot join this sheet, and rows already handled are refused before any goods matching.
        String sheet_id = onSaleSheet.sheet_id;
        // 判断是否为赠品
        if (sellDetail.is_gif == 1) {
            return false;
        }
        // 验证该单品是否可参加满赠
        if (checkGoodsJoinOnSale(sellDetail.row_no, sheet_id) == false) {
            return false;
        }
        // 判断是不是计算后的单品，单品参加满赠活动次数为1，且匹配同一单则跳过
        if ((sellDetail.onSaleExecuted != null && sellDetail.onSaleExecuted.size() > 0)
                && onSaleSheet.onsale_is_multiple.equals("N")) {
            return false;
        }
        // Even when repeats are allowed, a row already executed by this same sheet is refused.
        boolean executed = false;
        for (BeanSellDetailExecuted onSaleExecuted : sellDetail.onSaleExecuted) {
            if (onSaleExecuted.sheet_id.equals(sheet_id)) {
                executed = true;
                break;
            }
        }
        if (executed) {
            return false;
        }

        // 判断参加商品与单品id
        if (onSaleSheet.onsale_type == 4 || onSaleSheet.onsale_type == 5) {
            // 类型4/5按条码比对
            if (!joinGoods.goods_id.equals("0")) {
                if (!sellDetail.barcode.equals(joinGoods.goods_id)) {
                    return false;
                }
            }
        } else {
            if (!joinGoods.goods_id.equals("0")) {
                if (!joinGoods.goods_id.equals(sellDetail.goods_id)) {
                    return false;
                }
            }
        }
        // Category is checked only when goods_id is the wildcard, and it matches by prefix. For
        // example, join category "01" accepts row category "0102".
        if (joinGoods.goods_id.equals("0")) {
            if (!joinGoods.category.equals("0")) {
                if (!this.checkCategoryPrefix(sellDetail.category, joinGoods.category)) {
                    return false;
                }
            }
        }
        // Brand is checked only when both goods_id and category are wildcards, so the most
        // specific non-"0" field alone decides the match.
        if (joinGoods.goods_id.equals("0") && joinGoods.category.equals("0")) {
            if (!joinGoods.brand.equals("0")) {
                if (!joinGoods.brand.equals(sellDetail.brand)) {
                    return false;
                }
            }
        }

        // Any single matching exclusion entry refuses the row. A non-empty str1 is a "|"-separated
        // list of shop codes, and the entry applies only when the order's market is in that list.
        // With "S1|S2", market "S2" applies the entry and "S3" skips it. A null or empty str1
        // applies the entry to every shop.
        boolean isExcept = false;
        for (BeanOnSaleExceptGoods exceptGoods : onSaleSheet.exceptGoods) {
            if (exceptGoods.str1 != null && !"".equals(exceptGoods.str1)) {
                StringTokenizer st = new StringTokenizer(exceptGoods.str1, "|");
                boolean conFlag = true;
                while (st.hasMoreTokens()) {
                    if (st.nextToken().equals(sellOrderShop)) {
                        conFlag = false;
                        break;
                    }
                }
                if (conFlag) {
                    continue;
                }
            }
            // An entry excludes the row when its most specific non-"0" field matches: goods_id if
            // set, else category prefix, else brand. An entry whose three fields are all "0" skips
            // none of these tests, so it excludes every row.
            if ((!exceptGoods.goods_id.equals("0") && !exceptGoods.goods_id.equals(sellDetail.goods_id))
                    || (exceptGoods.goods_id.equals("0") && !exceptGoods.category.equals("0")
                    && !this.checkCategoryPrefix(sellDetail.category, exceptGoods.category))
                    || (exceptGoods.goods_id.equals("0") && exceptGoods.category.equals("0")
                    && !exceptGoods.brand.equals("0") && !exceptGoods.brand.equals(sellDetail.brand))) {
                continue;
            }
            isExcept = true;
        }
        if (isExcept) {
            return false;
        }

        return true;
    }

    /**
     * 根据条件判断商品属性 实现商品验证
     *
     * @param sellDetail
     * @param onSaleSheet
     * @param joinGoodsSerialid
     * @param sellOrderShop
     * @return boolean 是否符合验证
     */
    protected boolean onSaleCheckJoinGoodsRule(BeanSellDetail sellDetail, BeanOnSaleSheet onSaleSheet,
                                               long joinGoodsSerialid, String sellOrderShop) {
        // 获取单品参与规则
        for (BeanOnSaleJoinGoods joinGoods : onSaleSheet.joinGoods) {
            if (joinGoods.serial_id == joinGoodsSerialid) {
                return onSaleCheckJoinGoodsRule(sellDetail, onSaleSheet, joinGoods, sellOrderShop);
            }
        }
        return false;
    }

    /**
     * 根据条件判断商品属性 实现商品验证
     *
     * @param sellDetail
     * @param onSaleSheet
     * @param joinGroup
     * @return boolean 是否符合验证
     */
    protected boolean onSaleCheckJoinGroupRule(BeanSellDetail sellDetail, BeanOnSaleSheet onSaleSheet,
                                               BeanOnSaleJoinGroup joinGroup, String sellOrderShop) {
        // Runs the same gift, sheet-membership and executed checks as the per-goods rule. Goods
        // matching and exclusion work differently: every field set on an entry must match.
        String sheet_id = onSaleSheet.sheet_id;
        // 判断是否为赠品
        if (sellDetail.is_gif == 1) {
            return false;
        }
        // 验证该单品是否可参加满赠
        if (checkGoodsJoinOnSale(sellDetail.row_no, sheet_id) == false) {
            return false;
        }
        // 判断是不是计算后的单品，单品参加满赠次数为1且匹配同一单则跳过
        if ((sellDetail.onSaleExecuted != null && sellDetail.onSaleExecuted.size() > 0)
                && (onSaleSheet.onsale_is_multiple.equals("N"))) {
            return false;
        }
        boolean executed = false;
        for (BeanSellDetailExecuted onSaleExecuted : sellDetail.onSaleExecuted) {
            if (onSaleExecuted.sheet_id.equals(sheet_id)) {
                executed = true;
                break;
            }
        }
        if (executed) {
            return false;
        }
        boolean isJoin = false;
        // A row joins the group if any detail matches all of its non-"0" fields together. For
        // example, a detail with category "01" and brand "B1" rejects a row with category "0105"
        // and brand "B2". The per-goods rule would look only at the category.
        for (BeanOnSaleJoinGroupDetail joinGroupDetail : joinGroup.groupDetail) {
            if ((joinGroupDetail.goods_id.equals("0") || joinGroupDetail.goods_id.equals(sellDetail.goods_id))
                    && (joinGroupDetail.category.equals("0")
                    || this.checkCategoryPrefix(sellDetail.category, joinGroupDetail.category))
                    && (joinGroupDetail.brand.equals("0") || joinGroupDetail.brand.equals(sellDetail.brand))) {
                isJoin = true;
                break;
            }
        }
        if (!isJoin) {
            return false;
        }

        boolean isExcept = false;
        // The shop filter on str1 works as in the per-goods rule. An entry excludes the row only
        // when every non-"0" field matches. With goods X and brand B set, a row of goods X with
        // another brand is not excluded.
        for (BeanOnSaleExceptGoods exceptGoods : onSaleSheet.exceptGoods) {
            if (exceptGoods.str1 != null && !"".equals(exceptGoods.str1)) {
                StringTokenizer st = new StringTokenizer(exceptGoods.str1, "|");
                boolean conFlag = true;
                while (st.hasMoreTokens()) {
                    if (st.nextToken().equals(sellOrderShop)) {
                        conFlag = false;
                        break;
                    }
                }
                if (conFlag) {
                    continue;
                }
            }
            if ((exceptGoods.goods_id.equals("0") || exceptGoods.goods_id.equals(sellDetail.goods_id))
                    && (exceptGoods.category.equals("0")
                    || this.checkCategoryPrefix(sellDetail.category, exceptGoods.category))
                    && (exceptGoods.brand.equals("0") || exceptGoods.brand.equals(sellDetail.brand))) {
                isExcept = true;
            }
        }
        if (isExcept) {
            return false;
        }

        return true;
    }

    /**
     * 根据条件判断商品属性 实现商品验证
     *
     * @param sellDetail
     * @param onSaleSheet
     * @param joinSerialid
     * @return boolean 是否符合验证
     */
    protected boolean onSaleCheckJoinGroupRule(BeanSellDetail sellDetail, BeanOnSaleSheet onSaleSheet,
                                               long joinSerialid, String sellOrderShop) {
        // 获取组合参与规则
        for (BeanOnSaleJoinGroup joinGroup : onSaleSheet.joinGroup) {
            // Uses the first group with the given serial_id. No match yields false.
            if (joinGroup.serial_id == joinSerialid) {
                return onSaleCheckJoinGroupRule(sellDetail, onSaleSheet, joinGroup, sellOrderShop);
            }
        }
        return false;
    }

    /**
     * 方法说明：验证输入满赠参数是否合法
     */
    protected BeanCalcResult onSaleConditionCheck(BeanSellOrder sellOrder, BeanOnSaleSheet onSaleSheet,
                                                  BeanSellDetail checkSellDetail) {
        // The sheet-level checks run in a fixed order, and the first failure returns -1 with a
        // message. Source 1 is single goods, 2 is single group and 3 is multi-group. Condition
        // type 0 is none, 1 is quantity and 2 is amount.
        BeanCalcResult result = new BeanCalcResult();
        String sheet_id = onSaleSheet.sheet_id;
        // 参与来源 单品/单组合/多组合
        if (onSaleSheet.onsale_condition_source != 1 && onSaleSheet.onsale_condition_source != 2
                && onSaleSheet.onsale_condition_source != 3) {
            result.result_code = -1;
            result.result_msg = "促销单[" + sheet_id + "]规则错误:[参与来源类型]参数错误，必须为[单品/单组合/多组合]。";
            return result;
        }
        // 参与条件 无/数量/金额
        if (!(onSaleSheet.onsale_condition_type == 0 || onSaleSheet.onsale_condition_type == 1
                || onSaleSheet.onsale_condition_type == 2)) {
            result.result_code = -1;
            result.result_msg = "促销单[" + sheet_id + "]规则错误:[参与条件类型]参数错误，必须为[无/数量/金额]控制。";
            return result;
        }
        // 参与规则 无/每买/购满 (0-无 1-每买 2-购满)
        if (!(onSaleSheet.onsale_condition_rule == 0 || onSaleSheet.onsale_condition_rule == 1
                || onSaleSheet.onsale_condition_rule == 2)) {
            result.result_code = -1;
            result.result_msg = "促销单[" + sheet_id + "]规则错误:[参与条件规则]参数错误，必须按[无/每买/购满]控制。";
            return result;
        }

        // 计算方法
        boolean chk = false;
        // The calculation function is valid only if it equals the id of some EnumOnSaleFunction
        // constant.
        for (EnumOnSaleFunction one : EnumOnSaleFunction.values()) {
            if (onSaleSheet.onsale_calculate_function == one.getId()) {
                chk = true;
                break;
            }
        }
        if (!chk) {
            result.result_code = -1;
            result.result_msg = "促销单[" + sheet_id + "]规则错误:[促销方法]参数错误。";
            return result;
        }
        // 是否阶梯 Y-有 N-无
        if (!(onSaleSheet.onsale_grade_rule.equals("Y") || onSaleSheet.onsale_grade_rule.equals("N"))) {
            result.result_code = -1;
            result.result_msg = "促销单[" + sheet_id + "]规则错误:[是否阶梯]参数错误，必须为[有/无]。";
            return result;
        }

        // Certain setting combinations are refused per source. Single goods may not be graded
        // without a condition. Single group needs a condition. Multi-group also refuses grading
        // and the two low-price functions.
        if (onSaleSheet.onsale_condition_source == 1) { // 单品满赠
            // 无条件 且 阶梯
            if (onSaleSheet.onsale_condition_type == 0 && onSaleSheet.onsale_grade_rule.equals("Y")) {
                result.result_code = -1;
                result.result_msg = "促销单[" + sheet_id + "]规则错误：[促销来源]为[单品促销]、且[无条件规则]时，不可包含[阶梯执行规则]。";
                return result;
            }
        } else if (onSaleSheet.onsale_condition_source == 2) { // 单组合
            // 不可无条件
            if (onSaleSheet.onsale_condition_type == 0) {
                result.result_code = -1;
                result.result_msg = "促销单[" + sheet_id + "]规则错误：[促销来源]为[单组合促销]时，不可为[无条件规则]控制。";
                return result;
            }
        } else if (onSaleSheet.onsale_condition_source == 3) { // 多组合
            // 不可阶梯、不可无条件、不可低价减/低价折
            if (onSaleSheet.onsale_grade_rule.equals("Y")) {
                result.result_code = -1;
                result.result_msg = "促销单[" + sheet_id + "]规则错误：[促销来源]为[多组合促销]时，不可包含[阶梯执行规则]。";
                return result;
            }
            if (onSaleSheet.onsale_condition_type == 0) {
                result.result_code = -1;
                result.result_msg = "促销单[" + sheet_id + "]规则错误：[促销来源]为[多组合促销]时，不可为[无条件规则]控制。";
                return result;
            }
            if (onSaleSheet.onsale_calculate_function == EnumOnSaleFunction.LowPriceSpecify.getId()
                    || onSaleSheet.onsale_calculate_function == EnumOnSaleFunction.LowPriceRate.getId()) {
                result.result_code = -1;
                result.result_msg = "促销单[" + sheet_id + "]规则错误：[促销来源]为[多组合促销]时，不可为[低价减/低价折]。";
                return result;
            }
        }

        // The whole-order execute count must be non-negative and whole. For 2.5, mod 1 leaves 0.5,
        // which compares greater than 0 and is refused.
        if (DoubleArith.compare(onSaleSheet.onsale_execute_times, 0) == -1) {
            result.result_code = -1;
            result.result_msg = "促销单[" + sheet_id + "]规则错误：[整单执行次数]不可小于0。";
            return result;
        }

        if (DoubleArith.compare(DoubleArith.mod(onSaleSheet.onsale_execute_times, 1), 0) == 1) {
            result.result_code = -1;
            result.result_msg = "促销单[" + sheet_id + "]规则错误：[整单执行次数]必须为整数。";
            return result;
        }

        // The source was limited to 1, 2 or 3 above, so one of these branches always replaces the
        // default result. A non-null checkSellDetail narrows the check to that row's goods.
        if (onSaleSheet.onsale_condition_source == 1) {
            result = onSaleConditionCheckByGoods(sellOrder, onSaleSheet, checkSellDetail);
        } else if (onSaleSheet.onsale_condition_source == 2 || onSaleSheet.onsale_condition_source == 3) {
            result = onSaleConditionCheckByGroup(sellOrder, onSaleSheet, checkSellDetail);
        }
        return result;
    }

    /**
     * 方法说明：验证按参与单品满赠单是否可计算。
     */
    protected BeanCalcResult onSaleConditionCheckByGoods(BeanSellOrder sellOrder, BeanOnSaleSheet onSaleSheet,
                                                         BeanSellDetail checkSellDetail) {
        BeanCalcResult result = new BeanCalcResult();
        String sheet_id = onSaleSheet.sheet_id;

        // 单品规则验证
        if (onSaleSheet.joinGoods == null || onSaleSheet.joinGoods.size() == 0) {
            result.result_code = -1;
            result.result_msg = "[单品]促销单[" + sheet_id + "]规则错误：不存在[促销单明细]方式。";
            return result;
        }
        // 单品规则验证
        for (int i = 0; onSaleSheet.joinGoods != null && i < onSaleSheet.joinGoods.size(); i++) {
            double times = onSaleSheet.joinGoods.get(i).onsale_execute_times;
            // 验证参加满赠单明细执行次数必须为非负整数
            if (DoubleArith.compare(DoubleArith.mod(times, 1), 0) != 0 || DoubleArith.compare(times, 0) < 0) {
                result.result_code = -1;
                result.result_msg = "[单品]促销单[" + sheet_id + "]规则错误：第["
                        + onSaleSheet.joinGoods.get(i).serial_id + "]行明细执行次数必须为非负整数";
                return result;
            }
            if (onSaleSheet.onsale_grade_rule.equals("Y")) {
                if (onSaleSheet.joinGoods.get(i).joinGrade == null
                        || onSaleSheet.joinGoods.get(i).joinGrade.size() == 0) {
                    result.result_code = -1;
                    result.result_msg = "[单品]促销单[" + sheet_id + "]规则错误：第["
                            + onSaleSheet.joinGoods.get(i).serial_id + "]行明细无阶梯规则";
                    return result;
                }
                // 阶梯规则验证
                for (int j = 0; j < onSaleSheet.joinGoods.get(i).joinGrade.size(); j++) {
                    times = onSaleSheet.joinGoods.get(i).joinGrade.get(j).onsale_execute_times;
                    // 验证满赠单明细内阶梯单执行次数必须为非负整数
                    if (DoubleArith.compare(DoubleArith.mod(times, 1), 0) != 0 || DoubleArith.compare(times, 0) < 0) {
                        result.result_code = -1;
                        result.result_msg = "[单品]促销单[" + sheet_id + "]规则错误：第["
                                + onSaleSheet.joinGoods.get(i).serial_id + "]行明细内，阶梯第["
                                + onSaleSheet.joinGoods.get(i).joinGrade.get(j).serial_id
                                + "]行执行次数必须为非负整数";
                        return result;
                    }
                }
            }
        }

        // 单品明细
        for (BeanSellDetail sellDetail : sellOrder.sellDetail) {
            sellDetail.setJoinStatus(false);
        }
        List<BeanCalcChoose> calcChooses = new ArrayList<BeanCalcChoose>();
        // Each pairing of join goods and row is tried in order. The first pairing that qualifies
        // returns at once, except for graded Gift sheets, which gather one choice per skip-rule
        // key and decide after both loops.
        for (BeanOnSaleJoinGoods joinGoods : onSaleSheet.joinGoods) {
            // With a check row given, join goods that row fails are dropped, and the inner loop
            // considers only rows with the same goods_id.
            if (checkSellDetail != null) {
                if (!onSaleCheckJoinGoodsRule(checkSellDetail, onSaleSheet, joinGoods, sellOrder.market)) {
                    continue;
                }
            }
            for (BeanSellDetail sellDetail : sellOrder.sellDetail) {
                if (checkSellDetail != null) {
                    if (!checkSellDetail.goods_id.equals(sellDetail.goods_id)) {
                        continue;
                    }
                }
                // 用户已选择跳过的规则则跳过
                String onSaleSkipRule = getOnSaleSkipRule(onSaleSheet, joinGoods, sellDetail.goods_id);
                if (sellOrder.onSaleSkipRules != null && sellOrder.onSaleSkipRules.contains(onSaleSkipRule)) {
                    continue;
                }
                if (!onSaleCheckJoinGoodsRule(sellDetail, onSaleSheet, joinGoods, sellOrder.market)) {
                    continue;
                }
                // With no condition, the first row that passes the rule gives code 1 with one
                // choice and no total.
                if (onSaleSheet.onsale_condition_type == 0) {
                    BeanCalcChoose oneChoose = createCalcChoose(onSaleSheet, joinGoods, onSaleSkipRule);
                    oneChoose.condition_goods_id = sellDetail.goods_id;
                    calcChooses.add(oneChoose);
                    result.customerChoose = calcChooses;
                    result.result_code = 1;
                    result.result_msg = "[单品]促销单[" + sheet_id + "]满足执行条件";
                    return result;
                }
                // 参与值
                double joinValue = getOnSaleJoinValueByGoods(sellOrder, onSaleSheet, joinGoods,
                        sellDetail.goods_id, onSaleSheet.onsale_condition_type);

                // The low-price functions need at least 2 units among the rows flagged by the call
                // just above. A qualifying qty of 1.5 skips this pairing.
                if (onSaleSheet.onsale_calculate_function == EnumOnSaleFunction.LowPriceRate.getId()
                        || onSaleSheet.onsale_calculate_function == EnumOnSaleFunction.LowPriceSpecify.getId()) {

                    double joinQty = 0;
                    for (BeanSellDetail sellDetailRow : sellOrder.sellDetail) {
                        if (sellDetailRow.getJoinStatus()) {
                            joinQty = DoubleArith.add(joinQty, sellDetailRow.qty);
                        }
                    }
                    if (DoubleArith.compare(joinQty, 2) == -1) {
                        continue;
                    }
                }

                if (onSaleSheet.onsale_grade_rule.equals("N")) {// 非阶梯
                    // Without grading, the total must reach the join goods' condition value. With
                    // a value of 3, a total of 5 returns code 1 and records 5 as
                    // grade_condition_total.
                    if (DoubleArith.compare(joinValue, joinGoods.onsale_condition_value) >= 0) {
                        result.result_code = 1;
                        result.result_msg = "[单品]促销单[" + sheet_id + "]满足促销规则";
                        BeanCalcChoose oneChoose = createCalcChoose(onSaleSheet, joinGoods, onSaleSkipRule);
                        oneChoose.condition_goods_id = sellDetail.goods_id;
                        oneChoose.grade_condition_total = joinValue;
                        calcChooses.add(oneChoose);
                        result.customerChoose = calcChooses;
                        return result;
                    }
                } else { // 阶梯
                    // Each grade's isJoin records whether the total reaches it. With grades 2, 5
                    // and 10 and a total of 6, the flags become true, true, false. These flags
                    // stay on the sheet objects and are overwritten on each pass.
                    for (BeanOnSaleJoinGrade joinGrade : joinGoods.joinGrade) {
                        if (DoubleArith.compare(joinValue, joinGrade.grade_condition_value) >= 0) {
                            joinGrade.isJoin = true;
                        } else {
                            joinGrade.isJoin = false;
                        }
                    }

                    // Only the first grade is tested. A value that reaches a later grade but not
                    // the first one produces no choice, so the first grade has to be the entry
                    // threshold. get(0) relies on the non-empty grade list checked above.
                    if (joinGoods.joinGrade.get(0).isJoin) {
                        // For Gift, a choice is added once per skip key. The same join goods and
                        // goods_id can recur across several rows, and the earliest row's total is
                        // kept.
                        if (onSaleSheet.onsale_calculate_function == EnumOnSaleFunction.Gift.getId()) {
                            boolean isExistChoose = false;
                            for (BeanCalcChoose choose : calcChooses) {
                                if (onSaleSkipRule.equals(choose.onSaleSkipRules)) {
                                    isExistChoose = true;
                                    break;
                                }
                            }
                            if (isExistChoose == false) {
                                BeanCalcChoose oneChoose = createCalcChoose(onSaleSheet, joinGoods, onSaleSkipRule);
                                oneChoose.condition_goods_id = sellDetail.goods_id;
                                oneChoose.grade_condition_total = joinValue;
                                calcChooses.add(oneChoose);
                            }
                        } else {
                            // Other graded functions return code 1 at the first pairing that
                            // reaches the first grade.
                            result.result_code = 1;
                            result.result_msg = "[单品]促销单[" + sheet_id + "]满足执行条件";
                            BeanCalcChoose oneChoose = createCalcChoose(onSaleSheet, joinGoods, onSaleSkipRule);
                            oneChoose.condition_goods_id = sellDetail.goods_id;
                            oneChoose.grade_condition_total = joinValue;
                            calcChooses.add(oneChoose);
                            result.customerChoose = calcChooses;
                            return result;
                        }
                    }
                }
            }
        }
        // Reaching here means nothing returned early. No-condition and non-graded sheets do not
        // apply.
        if (onSaleSheet.onsale_condition_type == 0) {// 无条件
            result.result_code = 0;
            result.result_msg = "[单品]促销单[" + sheet_id + "]不满足执行条件";
            return result;
        }

        if (onSaleSheet.onsale_grade_rule.equals("N")) {// 非阶梯
            result.result_code = 0;
            result.result_msg = "[单品]促销单[" + sheet_id + "]不满足执行条件";
            return result;
        }

        // Graded Gift choices are returned with code 2 so the user can pick which to execute or
        // skip. With no choices, the sheet does not apply.
        if (onSaleSheet.onsale_calculate_function == EnumOnSaleFunction.Gift.getId()) {// 赠品
            if (calcChooses != null && calcChooses.size() > 0) {
                result.customerChoose = calcChooses;
                result.result_code = 2;
                result.result_msg = "[单品]促销单[" + sheet_id + "]满足条件：需用户进行选择执行、跳过";
                return result;
            } else {
                result.result_code = 0;
                result.result_msg = "[单品]促销单[" + sheet_id + "]不满足执行条件";
                return result;
            }
        }

        // Graded sheets with functions other than Gift that reach here found no qualifying
        // pairing.
        result.result_code = 0;
        result.result_msg = "[单品]促销单[" + sheet_id + "]不满足执行条件";
        return result;
    }

    /**
     * 方法说明：验证按参与组合满赠单是否可计算。
     */
    protected BeanCalcResult onSaleConditionCheckByGroup(BeanSellOrder sellOrder, BeanOnSaleSheet onSaleSheet,
                                                         BeanSellDetail checkSellDetail) {
        BeanCalcResult result = new BeanCalcResult();
        String sheet_id = onSaleSheet.sheet_id;
        // 组合验证
        if (onSaleSheet.joinGroup == null || onSaleSheet.joinGroup.size() == 0) {
            result.result_code = -1;
            result.result_msg = "[组合]促销单[" + sheet_id + "]规则错误：不存在[促销单明细]方式。";
            return result;
        }
        if (onSaleSheet.onsale_condition_type == 0) {
            result.result_code = -1;
            result.result_msg = "[组合]促销单[" + sheet_id + "]规则错误：条件必须为按[数量/金额]控制。";
            return result;
        }

        // 组合规则验证
        for (int i = 0; onSaleSheet.joinGroup != null && i < onSaleSheet.joinGroup.size(); i++) {
            double times = onSaleSheet.joinGroup.get(i).onsale_execute_times;
            // 验证参加满赠单明细执行次数必须为非负整数
            if (DoubleArith.compare(DoubleArith.mod(times, 1), 0) != 0 || DoubleArith.compare(times, 0) < 0) {
                result.result_code = -1;
                result.result_msg = "[组合]促销单[" + sheet_id + "]规则错误：第["
                        + onSaleSheet.joinGroup.get(i).serial_id + "]行明细执行次数必须为非负整数";
                return result;
            }
            if (onSaleSheet.onsale_grade_rule.equals("Y")) {
                if (onSaleSheet.joinGroup.get(i).joinGrade == null
                        || onSaleSheet.joinGroup.get(i).joinGrade.size() == 0) {
                    result.result_code = -1;
                    result.result_msg = "[组合]促销单[" + sheet_id + "]规则错误：第["
                            + onSaleSheet.joinGroup.get(i).serial_id + "]行明细无阶梯规则";
                    return result;
                }
                // 阶梯规则验证
                for (int j = 0; j < onSaleSheet.joinGroup.get(i).joinGrade.size(); j++) {
                    times = onSaleSheet.joinGroup.get(i).joinGrade.get(j).onsale_execute_times;
                    // 验证满赠单明细内阶梯单执行次数必须为非负整数
                    if (DoubleArith.compare(DoubleArith.mod(times, 1), 0) != 0 || DoubleArith.compare(times, 0) < 0) {
                        result.result_code = -1;
                        result.result_msg = "[组合]促销单[" + sheet_id + "]规则错误：第["
                                + onSaleSheet.joinGroup.get(i).serial_id + "]行明细内，阶梯第["
                                + onSaleSheet.joinGroup.get(i).joinGrade.get(j).serial_id
                                + "]行执行次数必须为非负整数";
                        return result;
                    }
                }
            }
        }
        // 多组合验证
        if (onSaleSheet.onsale_condition_source == 3) {
            // Multi-group needs at least two groups. Fewer gives -1 with the actual count in the
            // message.
            if (onSaleSheet.joinGroup.size() < 2) {
                result.result_code = -1;
                result.result_msg = "[多组合]促销单[" + sheet_id + "]规则错误：分组数量至少为2个，分组数量["
                        + onSaleSheet.joinGroup.size() + "]";
                return result;
            }
        }

        String onSaleSkipRuleMulti = null;
        // 多组合 判断整单是否已被用户跳过
        if (onSaleSheet.onsale_condition_source == 3) {
            // Multi-group is skipped as a whole. Its key is built with no group and no goods, and
            // a matching entry ends the check with code 0.
            onSaleSkipRuleMulti = getOnSaleSkipRule(onSaleSheet, null, null);
            if (sellOrder.onSaleSkipRules != null && sellOrder.onSaleSkipRules.contains(onSaleSkipRuleMulti)) {
                result.result_code = 0;
                result.result_msg = "[组合]促销单[" + sheet_id + "]已被用户跳过。";
                return result;
            }
        }

        // 单品明细
        for (BeanSellDetail sellDetail : sellOrder.sellDetail) {
            // This reset is required for multi-group. The group sum skips rows that are already
            // flagged, so stale true flags would hide rows from the first group.
            sellDetail.setJoinStatus(false);
        }
        List<BeanCalcChoose> calcChooses = new ArrayList<BeanCalcChoose>();
        for (BeanOnSaleJoinGroup joinGroup : onSaleSheet.joinGroup) {
            // Only single-group narrows to the check row's groups. Multi-group ignores
            // checkSellDetail and must test every group.
            if (onSaleSheet.onsale_condition_source == 2 && checkSellDetail != null
                    && !onSaleCheckJoinGroupRule(checkSellDetail, onSaleSheet, joinGroup, sellOrder.market)) {
                continue;
            }
            // 用户已选择跳过的规则则跳过
            String onSaleSkipRuleSingle = getOnSaleSkipRule(onSaleSheet, joinGroup, null);
            // Per-group skip keys apply only to single group. Multi-group was checked by its
            // whole-sheet key above.
            if (onSaleSheet.onsale_condition_source == 2 && sellOrder.onSaleSkipRules != null
                    && sellOrder.onSaleSkipRules.contains(onSaleSkipRuleSingle)) {
                continue;
            }
            // 参与值
            double joinValue = getOnSaleJoinValueByGroup(sellOrder, onSaleSheet, joinGroup,
                    onSaleSheet.onsale_condition_type);

            if (onSaleSheet.onsale_condition_source == 3) { // 多组合
                // Every group must reach its own condition value using rows not claimed by earlier
                // groups, so list order decides which group gets a row that fits both. The first
                // group that falls short ends the check with code 0.
                if (DoubleArith.compare(joinValue, joinGroup.onsale_condition_value) >= 0) {
                    continue;
                } else {
                    result.result_code = 0;
                    result.result_msg = "[多组合]促销单[" + sheet_id + "]不满足促销规则";
                    return result;
                }
            } else { // 单组合
                // The low-price functions are refused for multi-group, so this count only concerns
                // single group. It sums qty over the rows flagged for the current group and needs
                // at least 2.
                if (onSaleSheet.onsale_calculate_function == EnumOnSaleFunction.LowPriceRate.getId()
                        || onSaleSheet.onsale_calculate_function == EnumOnSaleFunction.LowPriceSpecify.getId()) {
                    double joinQty = 0;
                    for (BeanSellDetail sellDetail : sellOrder.sellDetail) {
                        if (sellDetail.getJoinStatus()) {
                            joinQty = DoubleArith.add(joinQty, sellDetail.qty);
                        }
                    }
                    if (DoubleArith.compare(joinQty, 2) == -1) {
                        continue;
                    }
                }
                if (onSaleSheet.onsale_condition_source == 2 && onSaleSheet.onsale_grade_rule.equals("N")) {// 非阶梯
                    // Without grading, the first group whose total reaches its condition value
                    // returns code 1 with that total.
                    if (DoubleArith.compare(joinValue, joinGroup.onsale_condition_value) >= 0) {
                        result.result_code = 1;
                        result.result_msg = "[单组合]促销单[" + sheet_id + "]满足促销规则";
                        BeanCalcChoose oneChoose = createCalcChoose(onSaleSheet, joinGroup, onSaleSkipRuleSingle);
                        oneChoose.grade_condition_total = joinValue;
                        calcChooses.add(oneChoose);
                        result.customerChoose = calcChooses;
                        return result;
                    }
                } else { // 阶梯
                    // Each grade's isJoin is set from the group's total, as in the per-goods path.
                    // With grades 100 and 200 and an amount of 150, the flags become true, false.
                    for (BeanOnSaleJoinGrade joinGrade : joinGroup.joinGrade) {
                        if (DoubleArith.compare(joinValue, joinGrade.grade_condition_value) >= 0) {
                            joinGrade.isJoin = true;
                        } else {
                            joinGrade.isJoin = false;
                        }
                    }

                    // Only the first grade is tested, as in the single-goods path. get(0) relies
                    // on the non-empty grade list checked above.
                    if (joinGroup.joinGrade.get(0).isJoin) {
                        // Gift choices are deduplicated by the group's skip key and held until
                        // after the loop. Other functions return at the first group that reaches
                        // the first grade.
                        if (onSaleSheet.onsale_calculate_function == EnumOnSaleFunction.Gift.getId()) {
                            boolean isExistChoose = false;
                            for (BeanCalcChoose choose : calcChooses) {
                                if (onSaleSkipRuleSingle.equals(choose.onSaleSkipRules)) {
                                    isExistChoose = true;
                                    break;
                                }
                            }
                            if (isExistChoose == false) {
                                BeanCalcChoose oneChoose = createCalcChoose(onSaleSheet, joinGroup,
                                        onSaleSkipRuleSingle);
                                oneChoose.grade_condition_total = joinValue;
                                calcChooses.add(oneChoose);
                            }
                        } else {
                            result.result_code = 1;
                            result.result_msg = "[单组合]促销单[" + sheet_id + "]找到促销规则";
                            BeanCalcChoose oneChoose = createCalcChoose(onSaleSheet, joinGroup, onSaleSkipRuleSingle);
                            oneChoose.grade_condition_total = joinValue;
                            calcChooses.add(oneChoose);
                            result.customerChoose = calcChooses;
                            return result;
                        }
                    }
                }
            }
        }

        // Multi-group reaches here only if every group met its value. The result is a single
        // choice under the whole-sheet skip key, with no group and a total of 0.
        if (onSaleSheet.onsale_condition_source == 3) {// 多组合
            result.result_code = 1;
            result.result_msg = "[多组合]促销单[" + sheet_id + "]满足促销条件";
            BeanCalcChoose oneChoose = createCalcChoose(onSaleSheet, null, onSaleSkipRuleMulti);
            oneChoose.grade_condition_total = 0;
            calcChooses.add(oneChoose);
            result.customerChoose = calcChooses;
            return result;
        } else { // 单组合
            // Single-group fallthrough matches the per-goods ending. Non-graded sheets and
            // non-Gift functions do not apply, and graded Gift returns code 2 only when choices
            // were gathered.
            if (onSaleSheet.onsale_grade_rule.equals("N")) {// 非阶梯
                result.result_code = 0;
                result.result_msg = "[单组合]促销单[" + sheet_id + "]不满足促销条件";
                return result;
            }
            if (onSaleSheet.onsale_calculate_function == EnumOnSaleFunction.Gift.getId()) {// 赠品
                if (calcChooses != null && calcChooses.size() > 0) {
                    result.customerChoose = calcChooses;
                    result.result_code = 2;
                    result.result_msg = "[单组合]促销单[" + sheet_id + "]满足促销条件,需用户进行选择执行、跳过";
                    return result;
                } else {
                    result.result_code = 0;
                    result.result_msg = "[单组合]促销单[" + sheet_id + "]不满足促销条件";
                    return result;
                }
            } else { // 非赠品
                result.result_code = 0;
                result.result_msg = "[单组合]促销单[" + sheet_id + "]不满足促销条件";
                return result;
            }
        }
    }

    /**
     * Returns true when category begins with category2. "0102" against "01" gives true, and a row
     * category shorter than category2 gives false. The boxed Boolean is unboxed at each caller's
     * negation.
     */
    private Boolean checkCategoryPrefix(String category, String category2) {
        boolean bool = false;
        if (category.length() >= category2.length()) {
            String subCategory = category.substring(0, category2.length());
            if (subCategory.equals(category2)) {
                bool = true;
            }
        }
        return bool;
    }
}
