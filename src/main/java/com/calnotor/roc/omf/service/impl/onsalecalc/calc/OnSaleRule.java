/*
 * Holds the promotion calculation rules as a three-level tree: calculation node, then group within
 * the node, then the list of calculation types within the group. TreeMaps keep the nodes and the
 * groups in sorted key order. addOneRuleGroup is the only method that adds entries, and besides
 * the tree it records two reverse maps from each type to its group and to its node. The lookup
 * methods read either the tree or the reverse maps, and they return null rather than an empty
 * result when nothing is known.
 */
package com.calnotor.roc.omf.service.impl.onsalecalc.calc;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * <p>Title: OnSaleRule</p>
 *
 * <p>Description: 计算规则作为全局对象,构建按计算节点/计算组/计算方式三层结构的TreeMap.
 */

public class OnSaleRule {

    /**
     * 计算规则,树型按计算节点/计算组/计算方式划分
     */
    private Map<String, Map<Integer, List<Integer>>> Rule;
    
    
    /**
     * Reverse index from calculation type to group, written on every add; a type added under more
     * than one group keeps only the last group.
     */
    private Map<Integer,Integer> onSaleTypeParentGroup;
    
    /**
     * Reverse index from calculation type to node, with the same last-add-wins rule.
     */
    private Map<Integer, String> onSaleTypeParentNode;

    

    /**
     * Returns the map itself, so a caller's changes alter these rules; it is null before the first
     * add.
     */
    public Map<String, Map<Integer, List<Integer>>> getRule() {
    	return Rule;
    }

    /**
     * 
     * 向规则里面加入一组计算规则
     * 
     * 
     * @param onSaleNode 计算节点
     * @param onSaleGroup 计算组
     * @param onSaleType 计算方式
     * @return 是否成功
     */
    public boolean addOneRuleGroup(String onSaleNode, Integer onSaleGroup, Integer onSaleType) {
        
    	// An empty node id or a null group or type is rejected with false and leaves the rules
    	// unchanged.
    	if (onSaleNode == null || onSaleNode.equals("")) {
    		return false;
    	}

        if (onSaleGroup == null || onSaleType == null) {
            return false;
        }
        
        // 初始化用于保存计算规则的TreeMap
        if (Rule == null) {
        	Rule = new TreeMap<String, Map<Integer,List<Integer>>>();
        }
        
        Map<Integer, List<Integer>> oneSaleNode = null;
        
        // Missing node and group levels are created on demand.
        if (Rule.containsKey(onSaleNode)) {
        	oneSaleNode = Rule.get(onSaleNode);
        } else {
        	oneSaleNode = new TreeMap<Integer, List<Integer>>();
        	Rule.put(onSaleNode, oneSaleNode);
        }
        
        
        List<Integer> oneGroup = null;
        if (oneSaleNode.containsKey(onSaleGroup)) {
        	oneGroup = oneSaleNode.get(onSaleGroup);
        } else {
        	oneGroup = new ArrayList<Integer>();
        	oneSaleNode.put(onSaleGroup, oneGroup);
        }
        
        // A type is listed only once per group; adding it again still returns true and refreshes
        // both reverse maps.
        if (oneGroup.indexOf(onSaleType) < 0) {
        	oneGroup.add(onSaleType);
        }
        
        if (onSaleTypeParentGroup == null) {
        	onSaleTypeParentGroup = new TreeMap<Integer, Integer>();
        }
        onSaleTypeParentGroup.put(onSaleType, onSaleGroup);
        
        if (onSaleTypeParentNode == null) {
        	onSaleTypeParentNode = new TreeMap<Integer, String>();
        }
        onSaleTypeParentNode.put(onSaleType, onSaleNode);
        
                
        return true;
        
    }
    
    /**
     * 获取某一节点的规则
     * 
     * @param nodeId 节点的id
     * @return 节点的规则, 不存在时返回null
     */
    public Map<Integer, List<Integer>> getOneNode(String nodeId) {
    	
    	if (nodeId == null || Rule == null) {
    		return null;
    	}
    	
    	if (Rule.containsKey(nodeId)) {
    		return Rule.get(nodeId);
    	} else {
    		return null;
    	}

    }
   
    /**
     * 
     * 获取某一个计算组内的计算方式 
     * 
     * @param nodeId 节点的id
     * @param onSaleGroup 计算组的id
     * @return 计算方式列表, 不存在时返回null
     */
    public List<Integer> getOnSaleTypeListByGroup(String nodeId, Integer onSaleGroup) {

        if (nodeId == null || onSaleGroup == null) {
        	return null;
        }
        
        Map<Integer, List<Integer>> oneNode = getOneNode(nodeId);
        
        // Returns the stored list itself, not a copy.
        if (oneNode != null && oneNode.containsKey(onSaleGroup)) {
        	return oneNode.get(onSaleGroup);
        } else {
        	return null;
        }

    }
    
    /**
     * 根据计算方式, 获得所在的Group
     * 
     * @param onSaleType 计算方式
     * @return 所在的group
     */
    public Integer getGroupIdByOnSaleType(int onSaleType){
    	
    	// The reverse map is created by the first successful add, so this lookup needs at least
    	// one rule added beforehand.
    	if (!onSaleTypeParentGroup.containsKey(onSaleType)) {
    		return null;
    	}
    	
    	return onSaleTypeParentGroup.get(onSaleType);
    }
    
    
    /**
     * 获取本节点正在使用的分组id列表
     * 
     * @param nodeId 节点id
     * @return 分组id列表
     */
    public List<Integer> getGroupIdListByNode(String nodeId) {
        
    	Map<Integer, List<Integer>> oneCalc = getOneNode(nodeId);
    	
    	if (oneCalc == null) {
    		return null;
    	}

    	// Copies the group ids in ascending order, as the node's TreeMap keeps them; an unknown
    	// node gives null, not an empty list.
    	List<Integer> groups = new ArrayList<Integer>();
    	
        Set<Integer> keySet = oneCalc.keySet();
        
        for (Integer key : keySet) {
            groups.add(key);
        }
        
        return groups;
        
    }
    
    /**
     * 
     * 获取计算方式所属哪个节点
     * 
     * @param onSaleType 计算方式
     * @return 所属节点的id
     */
    public String getNodeByOnSaleType(int onSaleType) {
    	
    	if (!onSaleTypeParentNode.containsKey(onSaleType)) {
    		return null;
    	}
    	
    	return onSaleTypeParentNode.get(onSaleType);
    	
    }

    /**
     * 获取所有计算节点
     * 
     * @return 所有节点的id, 没有规则时返回null
     */
    public List<String> getNodeList () {
        
    	if (Rule == null) {
    		return null;
    	}
    	
    	// Node ids come back in the TreeMap's string order.
    	List<String> allNode = new ArrayList<String>();
    	
    	Set<String> keySet = Rule.keySet();
    	
    	for (String nodeId : keySet) {
    		allNode.add(nodeId);
    	}
    	
    	return allNode;
    	
        
    }
    
}
