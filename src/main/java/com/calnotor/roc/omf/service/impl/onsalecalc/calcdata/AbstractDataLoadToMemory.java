/*
 * Base for a background thread that periodically loads promotion sheets into memory. run polls
 * every 100 ms and calls the subclass's loadOnSaleSheet once at least setTaskDaley seconds have
 * passed since the previous load. Subclasses supply the loading and the error logging, and
 * setOnSaleSheetMap passes a loaded map to OnSaleGlobalVar. setStop ends the loop at its next
 * check.
 */
package com.calnotor.roc.omf.service.impl.onsalecalc.calcdata;

import com.calnotor.roc.omf.model.onsalecalc.BeanOnSaleSheet;
import com.calnotor.roc.omf.service.impl.onsalecalc.calc.OnSaleGlobalVar;

import java.util.List;
import java.util.Map;

/**
 * <p>Title: AbstractDataLoadToMemory</p>
 * <p>Description: 作为抽象类,将来自不同数据源的内容装载到内存，这里使用模版方法</p>
 */
public abstract class AbstractDataLoadToMemory extends Thread {

    
    /**
     * 控制多线程是否再运行. 当前线程将 isRun 设置为 false 后,加载数据线程将不再如前工作.
     */
    protected volatile boolean isRun = true;

    /**
     * 每隔setTaskDaley秒运行一次加载
     */
    protected long setTaskDaley = 0;

    /**
     * 子类的类名
     */
    protected final String module = getClass().getSimpleName();


    public AbstractDataLoadToMemory() {
        setName("DataLoadToMemory");
    }

    /**
     * 停止多线程
     */
    public void setStop() {
    	// isRun is volatile, so the loading thread sees this change without locking.
    	isRun = false;
    }

    /**
     * 设置数据加载的间隔时间
     * 
     * @param second 间隔秒数
     */
    public void setTaskDaley(Long second) {
        this.setTaskDaley = second;
    }

    /**
     * 检查设置的参数.
     * 
     * @return 如果检查正常,返回null;否则返回错误信息
     */
    public String checkParameters() {
        // Null means the parameters are acceptable, so this default accepts everything.
        return null;
    }

    /**
     * 打印错误日志
     * 
     * @param string 
     */
    protected abstract void writeErrorLog(String string);

    /**
     * 加载计算节点规则和节点内容
     * 
     * @param onSaleSheet
     */
    protected void setOnSaleSheetMap(Map<String, Map<Integer,List<BeanOnSaleSheet>>> onSaleSheet) {
        OnSaleGlobalVar.setOnSaleSheetMap(onSaleSheet);
    }

    
    /**
     * 具体的加载逻辑，由子类去实现
     */
    public abstract void loadOnSaleSheet();

    /**
     * 工作线程实现，定时加载促销单
     */
    public void run() {
        // The clock starts when the thread starts, so the first load waits one full interval; with
        // a delay of 0 it comes after the first 100 ms sleep.
        long lastRun = System.currentTimeMillis();
        while (isRun) {
            try {
                Thread.sleep(100);
            }
            catch (InterruptedException e) {
                // An interrupt ends the thread only after setStop; otherwise it is ignored and
                // polling continues.
                if (!isRun) {
                    return;
                }
            }

            long ThisTime = System.currentTimeMillis();
            // Elapsed time is counted in whole seconds: with a delay of 5, 4.9 s elapsed gives 4
            // and waits, while 5.0 s gives 5 and loads.
            if ((ThisTime - lastRun) / 1000 < this.setTaskDaley)
                continue;
            lastRun = ThisTime;

            try {

                loadOnSaleSheet();

            }
            catch (Exception e) {
                // lastRun is already updated, so a failed load is logged and retried after the
                // next full interval instead of stopping the thread.
                writeErrorLog("加载促销单错误" + e.getMessage());
            }

        }

    }

}
