/*
 * Applies a lowest-price discount to the joined lines of a sell order, or only to the lines of one
 * goods id when one is given. Each line is split into unit rows, the rows are sorted from highest
 * to lowest unit price, and they are grouped in that order until each group meets the condition.
 * The last row of each group is marked as the discounted one. executeCalc must run first, because
 * it resets the counter and rebuilds calcTable, which getDiscountQty, getNoJoinQty and
 * getJoinStatus then read by sell-detail row number. calcTimes counts the groups that qualified
 * and is capped by executeTimes when that is positive.
 */
package com.calnotor.roc.omf.service.impl.onsalecalc.calc;

import com.calnotor.roc.omf.model.onsalecalc.BeanSellDetail;
import com.calnotor.roc.omf.model.onsalecalc.BeanSellOrder;
import com.calnotor.roc.omf.service.impl.onsalecalc.calcutil.DoubleArith;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/*
 * 最低价折扣算法
 */
public class OnSaleLowPriceDiscount {

    /**
     * One unit slice of a sell-detail line; isJoin marks it as part of a group that met the
     * condition, and isDiscount marks the row that closed that group.
     */
    private class BeanCalcRow{
        private final int row_no;
        private final double qty;
        private final double price;

        public boolean isJoin;
        public boolean isDiscount;

        public BeanCalcRow(int row_no, double qty, double price) {
            this.row_no = row_no;
            this.qty = qty;
            this.price = price;
            this.isJoin = false;
            this.isDiscount = false;
        }
    }

    /**
     * Rebuilt by each executeCalc and null until the first one, so the row queries need
     * executeCalc to have run.
     */
    private List<BeanCalcRow> calcTable;
    private BeanSellOrder sellOrder;
    private final String goods_id;
    private final boolean isGoods;
    /**
     * 1 means the condition counts quantity; any other value means it sums unit prices.
     */
    private final long condition_type;
    private final double condition_value;

    /**
     * Limit on the number of qualifying groups; zero or a negative value means no limit.
     */
    private final double executeTimes;
    private double calcTimes;

    public OnSaleLowPriceDiscount(BeanSellOrder sellOrder, long condition_type, double condition_value, String goods_id, double executeTimes){
        this.sellOrder = sellOrder;
        this.condition_type = condition_type;
        this.condition_value = condition_value;
        this.goods_id = goods_id;
        // A null or empty goods id lets every joined line take part; otherwise only lines with
        // that goods id take part.
        if(goods_id==null || goods_id.equals("")){
            this.isGoods = false;
        }else {
            this.isGoods = true;
        }
        this.executeTimes = executeTimes;
        this.calcTimes = 0.0;
    }

    /*
    * 以拆分商品的方式，生成折扣表
    * */
    public void executeCalc(){
        // Reset here so that a repeated call does not keep counting from an earlier run.
        this.calcTimes = 0.0;
        generateCalcTable();

        calc();
    }

    private void generateCalcTable(){
        this.calcTable = new ArrayList<BeanCalcRow>();

        for (BeanSellDetail sellDetail : this.sellOrder.sellDetail) {
            if(! sellDetail.getJoinStatus()){
                continue;
            }
            if(this.isGoods){
                if(!sellDetail.goods_id.equals(goods_id)){
                    continue;
                }
            }
            // Whole units become separate rows and the fractional remainder is added to the first
            // row, e.g. qty 3.5 gives rows of 1.5, 1.0 and 1.0; a line under one unit has no whole
            // part, gets no rows and so never joins.
            int qty_int = (int) DoubleArith.round_down(DoubleArith.div(sellDetail.qty, 1.0), 0);  //取整
            double qty_dec = DoubleArith.mod(sellDetail.qty, 1.0);  //取数量余额
            // Every row of a line carries the same unit price, which is the line amount over its
            // quantity to two decimals.
            double price = DoubleArith.div((sellDetail.amount), sellDetail.qty, 2);

            for(int i=0; i<qty_int; i++){
                BeanCalcRow row = null;
                if(i==0){
                    qty_dec = DoubleArith.add(qty_dec, 1.0);
                    row = new BeanCalcRow(sellDetail.row_no, qty_dec, price);
                }else {
                    row = new BeanCalcRow(sellDetail.row_no, 1.0, price);
                }
                this.calcTable.add(row);
            }
        }
    }

    private void calc(){
        // Sorting from the highest price makes each group end on its cheapest row, which is the
        // one discounted; equal prices put the larger quantity first.
        Comparator<BeanCalcRow> tableComparator = getCalcTableComparator("price", "desc");
        Collections.sort(calcTable, tableComparator);  //按单价降序排列

        boolean isExecuteTimes = DoubleArith.compare(this.executeTimes, 0.0)==1 ? true : false;

        //逐行处理
        double joinValue = 0.0;
        double joinQty = 0.0;
        List<Integer> joinSerialList = new ArrayList<>();
        for(int i=0; i<calcTable.size(); i++){
            BeanCalcRow row = calcTable.get(i);
            // Example for quantity with condition 3, using four rows of qty 1 priced 30, 20, 10
            // and 5: after the third row joinValue is 3, so the 10 row is discounted and the first
            // three rows join, while the 5 row stays unjoined because nothing follows it to
            // complete a group.
            if(this.condition_type==1){   //按量
                joinValue = DoubleArith.add(joinValue, row.qty);
                joinQty = DoubleArith.add(joinQty, row.qty);
            } else {   //按价
                joinValue = DoubleArith.add(joinValue, row.price);
                joinQty = DoubleArith.add(joinQty, row.qty);
            }
            joinSerialList.add(i);

            // The second test needs at least two units, and no row holds two or more, so a single
            // row can never form a group by itself.
            if(DoubleArith.compare(joinValue, this.condition_value)>=0 && DoubleArith.compare(joinQty, 2.0)>=0){  //本次累加参与数量/金额到达条件，本行享受折扣
                row.isDiscount= true;

                //将参与行标记为参与
                for(int joinSerial : joinSerialList){
                    calcTable.get(joinSerial).isJoin = true;
                }
                // A fresh list starts the next group; rows left in an incomplete last group keep
                // isJoin false.
                joinSerialList = new ArrayList<>();

                this.calcTimes = DoubleArith.add(this.calcTimes, 1.0);

                //参与计算清零，重新计算
                joinValue = 0.0;
                joinQty = 0.0;

                //存在执行次数，判断执行次数已经到达，退出计算
                if(isExecuteTimes){
                    if(DoubleArith.compare(this.calcTimes, this.executeTimes)>=0){
                        break;
                    }
                }
            }
        }

    }


    /**
     * 排序计算<br>
     * @param sortFieldName 排序字段
     * @param asc 排序方法
     * @return Comparator
     */
    protected Comparator<BeanCalcRow> getCalcTableComparator(String sortFieldName, String asc){
        // If either argument is null, no comparator is returned.
        if(sortFieldName == null || asc == null){
            return null;
        }
        class sortRow implements Comparator<BeanCalcRow> {

            public int compare(BeanCalcRow b1, BeanCalcRow b2){
                int flag = 0;

                // Any order other than desc, with case ignored, sorts ascending; flag reverses the
                // sign of each comparison.
                if(asc.equalsIgnoreCase("desc"))
                    flag=-1;
                else
                    flag=1;

                if(sortFieldName.equalsIgnoreCase("price")){   //排序字段，商品单价
                    if(DoubleArith.compare(b1.price, b2.price)==0)  //相同单价，按数量排序
                        return DoubleArith.compare(b1.qty, b2.qty)*flag;
                    else
                        return DoubleArith.compare(b1.price, b2.price)*flag;
                }
                // A field name other than price or row_no compares as equal.
                if(sortFieldName.equalsIgnoreCase("row_no")){   //排序字段，商品rowno
                    if(b1.row_no>b2.row_no) return 1*flag;
                    if(b1.row_no<b2.row_no) return -1*flag;
                }
                return 0;
            }
        }


        return new sortRow();
    }

    public double getCalcTimes() {
        return calcTimes;
    }

    /*
     * 返回该商品折扣数量（参与）
     */
    public double getDiscountQty(int row_no){
        // Sums the discounted rows of the line, which are the cheapest row of each qualifying
        // group it contributed to.
        double qty = 0.0;

        for (BeanCalcRow calcRow : calcTable) {
            if(calcRow.row_no==row_no){
                if(calcRow.isJoin && calcRow.isDiscount)
                    qty = DoubleArith.add(qty, calcRow.qty);
            }
        }

        return qty;
    }

    /*
     * 返回该商品剩余数量（没有参与折扣）
     *
     * @param row_no sellDetail的行号
     * @return 没有参与折扣的商品数量
     */
    public double getNoJoinQty(int row_no){
        double qty = 0.0;

        for(BeanCalcRow calcRow : this.calcTable){
            if(calcRow.row_no==row_no){
                // Rows in an incomplete trailing group, or after the executeTimes cap stopped the
                // loop, count here.
                if(!calcRow.isJoin) {
                    qty = DoubleArith.add(qty, calcRow.qty);
                }
            }
        }

        return qty;
    }

    /**
     * True when at least one unit of the line joined a qualifying group; a line that produced no
     * rows gives false.
     */
    public boolean getJoinStatus(int row_no){
        for (BeanCalcRow calcRow : calcTable) {
            if(calcRow.row_no == row_no){
                if(calcRow.isJoin)
                    return true;
            }
        }
        return false;
    }
}
