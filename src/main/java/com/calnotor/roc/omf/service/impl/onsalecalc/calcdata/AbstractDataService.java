package com.calnotor.roc.omf.service.impl.onsalecalc.calcdata;

import com.calnotor.roc.omf.model.onsalecalc.BeanOnSaleSheet;
import com.calnotor.roc.omf.model.onsalecalc.BeanSellOrder;
import com.calnotor.roc.omf.service.impl.onsalecalc.calc.OnSaleGlobalVar;
import com.calnotor.roc.omf.service.impl.onsalecalc.calc.OnSaleRule;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Title: AbstractDataService</p>
 *
 */
public abstract class AbstractDataService {
    
  

    /**
     * 检查参数是否正确
     */
    public String checkParameters() {
        return null;
    }

    /**
     * 用来获取该销售单的所有可用的促销单
     * @param nodeId 节点的id
     * @param sellOrder 销售单
     */
    public abstract List<BeanOnSaleSheet> getOnSaleSheetListByAll(String nodeId, BeanSellOrder sellOrder);
    
    
    /**
     * 获得某个节点的符合条件的所有的促销单
     * 
     * @param nodeId 节点的id
     * @param sellOrder 销售单
     * @param itemNo 第几条明细
     * @return
     */
    public abstract List<BeanOnSaleSheet> getOnSaleSheetListByAllNoRule(String nodeId, BeanSellOrder sellOrder, int itemNo);
    
    /*
     * 获取某节点可用的促销单 
     * @param nodeId
     * @return 可用的促销单列表, 没有可用的分组时返回空列表
     */
    public List<BeanOnSaleSheet> getOnSaleSheetListByNode(String nodeId, BeanSellOrder sellOrder, int itemNo) {
    	// 获取某个节点下的规则, 以及规则内容
    	
    	OnSaleRule calcRule = OnSaleGlobalVar.calcRule;
    	
    	// 按节点id获取此节点正在使用的所有分组列表
    	List<Integer> onSaleGroups = calcRule.getGroupIdListByNode(nodeId);
    	
    	List<BeanOnSaleSheet> onSaleSheetList = new ArrayList<BeanOnSaleSheet>();  	
    	
    	// Returns an empty list, not null, when the node has no groups.
    	if (onSaleGroups == null || onSaleGroups.size() <= 0) {  		
            return onSaleSheetList;
    	}
    	
    	// Groups come in ascending id order from the rule tree, which fixes the order of the
    	// returned sheets.
    	for (int group : onSaleGroups) {
    		
    		// Group 99 contributes every matching sheet; every other group contributes at most
    		// one, its strongest sheet.
    		if (group == 99) {
    			// The subclass must return a list here, not null, because size() is called on the
    			// result.
    			List<BeanOnSaleSheet> onSaleSheetList99 = getOnSaleSheetByGroup99(nodeId, group, sellOrder, itemNo);
    			if (onSaleSheetList99.size() > 0) {
    				for (BeanOnSaleSheet onSaleSheet : onSaleSheetList99) {
    					onSaleSheetList.add(onSaleSheet);
    				}
    			}
    		} else {
    			BeanOnSaleSheet oneGroup = getOnSaleSheetByGroup(nodeId, group, sellOrder, itemNo);
    			// A group with no matching sheet is skipped.
    			if (oneGroup != null) {
    				onSaleSheetList.add(oneGroup);
    			}
    		}
    	}

    	return onSaleSheetList;
    }
    
    /*
     * 根据分组号获取一个分组的促销单
     * 
     * @param nodeId 节点id
     * @param group 分组号
     * @param sellOrder 销售单
     * @param itemNo 第几条明细, 在没有用到此参数的情况下可以传0进来
     * 
     * @return 某一分组的约束最强促销单
    */
    protected abstract BeanOnSaleSheet getOnSaleSheetByGroup(String nodeId, Integer group, BeanSellOrder sellOrder, int itemNo);
    
    /*
     * 根据销售单信息, 获取分组中99中的所有可用促销单
     * 
     * @param nodeId 节点id
     * @param group 分组号
     * @param sellOrder 销售单
     * @param itemNo 第几条明细, 在没有用到此参数的情况下可以传0进来
     * 
     * @return 分组99中的所有可用促销单
    */
    protected abstract List<BeanOnSaleSheet> getOnSaleSheetByGroup99(String nodeId, Integer group, BeanSellOrder sellOrder, int itemNo);
    

    /*
     * 根据促销单ID号返回促销单
     */
    public abstract BeanOnSaleSheet getOnSaleSheetBySheetId(String sheetType, int sheetClass, String sheetId);

    
    

}
