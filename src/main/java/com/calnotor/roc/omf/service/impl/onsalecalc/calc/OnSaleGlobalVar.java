/*
 * Holds the promotion engine's process-wide settings and its in-memory sheet store as static
 * fields. init(Map) runs the private init() until one call succeeds. That reads required and
 * optional keys from the parameter map and obtains the data service and, when memory loading is
 * enabled, a loader through CustomLocalize. It then loads the sheets once and may start a periodic
 * reload. The init flag turns true only at the very end, so a failure returns a message, leaves
 * the flag false and lets a later call retry, while fields already read keep their values.
 * setOnSaleSheetMap swaps in a new sheet map with its count and time; getOnSaleSheetMap hands it
 * out.
 */
package com.calnotor.roc.omf.service.impl.onsalecalc.calc;

import com.calnotor.roc.omf.model.onsalecalc.BeanOnSaleSheet;
import com.calnotor.roc.omf.service.impl.onsalecalc.calcdata.AbstractDataLoadToMemory;
import com.calnotor.roc.omf.service.impl.onsalecalc.calcdata.AbstractDataService;
import com.calnotor.roc.omf.service.impl.onsalecalc.calcutil.DoubleArith;
import com.calnotor.roc.omf.service.impl.onsalecalc.calcutil.TypeUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 全局变量
 */
public class OnSaleGlobalVar {

	//初始化完成
	public static volatile boolean init = false;
	//当前节点名称
	public static String nodeId = "";
	//部署实现类标记
	public static String localize = "";
	//本地部署配置类名
	public static String localizePath = "";
	//计算规则分组策略
	public static OnSaleRule calcRule;
	//是否为内部结构执行
	public static boolean isMemory = true;
	//内存存储方案
	public static String memorySource = "JVM";
	//是否需要加载至内存
	public static boolean loadToMemory = true;
	//多线程加载时间间隔
	public static long loadToMemoryInterval = 0L;
	//多组活动参与方式
	public static int onSaleMultiGroupMode = 1;
	//不满足任何规则最优价格
	public static int onSaleNoRuleOptimalPrice = 1;
	//分摊误差
	public static double sellDetailValueMaxDeviation = 0.02;
	
	/**
	 * 初始化系统环境，不允许重复初始化
	 * 
	 * @param parameter 初始化参数
	 * @return 成功返回null，错误返回错误信息
	 */
	public static String init(Map<String, Object> parameter) {
		String info = null;
		// The volatile flag lets callers return null without locking once init has finished; the
		// second check inside initLock stops two threads that both passed the first check from
		// running init() twice. Parameters is stored before init() because init() reads it from
		// there.
		if(init == true) {return info;}//已经初始化成功1
		synchronized(initLock) {//进入锁
			if(init == true) {return info;}//已经初始化成功2
			//设置初始化参数
			Parameters = parameter;
			//初始化程序
			info = init();
		}
		return info;
	}

	/**
	 * 初始化系统环境（不允许重复初始化），初始化前需设置初始化参数Parameters
	 * <p>1.节点名称 - OnSale Key:OnSale_NodeId(可选)。</p>
	 * <p>2.本地执行实现 - OnSale Key:OnSale_Localize(必填)。</p>
	 * <p>3.本地执行参数 - OnSale Key:OnSale_LocalizePath(必填)</p>
	 * <p>4.规则解析器参数 - Key:payCalcRule(必填)</p>
	 * <p>5.是否使用内部结构执行 - OnSale Key:OnSale_IsMemory(true or false 默认：true)。</p>
	 * <p>6.是否自动载入内存  - 默认：true</p>
	 * <p>7.内存存储方案 - Redis/JVM 默认：JVM</p>	
	 * <p>8.多线程后台加载间隔 - 默认：0</p>
	 * <p>9.多组活动参与方式 - 默认 1 </p>
	 * <p>10.不满足任何规则的最优价格 -默认：1 </p>
	 * <p>11.分摊误差 - 默认：0.02</p>
	 * @return 成功返回null，错误返回错误信息
	 */
	private static String init() {
		String info = "";
		Map<String, Object> parameters = Parameters;
		// A null map fails immediately.
		if(parameters == null) {
			return "\u521d\u59cb\u5316\u5931\u8d25-\u521d\u59cb\u5316\u53c2\u6570\u4e3a\u7a7a";
		}

		//必须参数检查
		if(parameters.containsKey("OnSale_NodeId") == true) {
			// The node id is optional and only read when the key exists.
			nodeId = (String) parameters.get("OnSale_NodeId");
		}
		// OnSale_Localize and OnSale_LocalizePath must be present and be Strings, with separate
		// messages for missing and wrong type.
		if(parameters.containsKey("OnSale_Localize") == false) {//算法加载本地化实现方法  枚举：CustomLocalize
			return "\u521d\u59cb\u5316\u5931\u8d25-\u53c2\u6570[OnSale_Localize\u8fd0\u884c\u53c2\u6570]\u7f3a\u5931";
		}else if(!(parameters.get("OnSale_Localize") instanceof String)) {
			return "\u521d\u59cb\u5316\u5931\u8d25-\u53c2\u6570[OnSale_Localize\u8fd0\u884c\u53c2\u6570]\u7c7b\u578b\u9519\u8bef";
		}else {
			localize = (String) parameters.get("OnSale_Localize");
		}
		if(parameters.containsKey("OnSale_LocalizePath") == false) {
			return "\u521d\u59cb\u5316\u5931\u8d25-\u53c2\u6570[OnSale_LocalizePath\u8fd0\u884c\u53c2\u6570]\u7f3a\u5931";
		}else if(!(parameters.get("OnSale_LocalizePath") instanceof String)) {
			return "\u521d\u59cb\u5316\u5931\u8d25-\u53c2\u6570[OnSale_LocalizePath\u8fd0\u884c\u53c2\u6570]\u7c7b\u578b\u9519\u8bef";
		}else {//扩展配置类名信息，如CustomLocalize的实现类
			localizePath = (String) parameters.get("OnSale_LocalizePath");
		}
		//规则配置数组  组信息
		if(parameters.containsKey("payCalcRule") == false) {
			return "\u521d\u59cb\u5316\u5931\u8d25-\u53c2\u6570[\u4ed8\u6b3e\u8ba1\u7b97\u5206\u7ec4\u7b56\u7565]\u7f3a\u5931";
		}else if(!(parameters.get("payCalcRule") instanceof OnSaleRule)) {
			return "\u521d\u59cb\u5316\u5931\u8d25-\u53c2\u6570[\u4ed8\u6b3e\u8ba1\u7b97\u5206\u7ec4\u7b56\u7565]\u53c2\u6570\u9519\u8bef";
		}else {
			calcRule = (OnSaleRule) parameters.get("payCalcRule");
			// payCalcRule must be an OnSaleRule whose getRule() list is non-empty.
			if(calcRule == null || calcRule.getRule() == null || calcRule.getRule().size() == 0) {//不能为空
				return "\u521d\u59cb\u5316\u5931\u8d25-\u53c2\u6570[\u4ed8\u6b3e\u8ba1\u7b97\u5206\u7ec4\u7b56\u7565]\u53c2\u6570\u4e3a\u7a7a";
			}
		}

		//可选参数检查
		if(parameters.containsKey("OnSale_IsMemory") == true) {
			// Optional settings keep their defaults when absent, and a value that fails conversion
			// falls back to the default (true, JVM, 0 or 1).
			try {
				isMemory = TypeUtils.castToBoolean(parameters.get("OnSale_IsMemory"));
			} catch (Exception e) {isMemory = true;}
		}
		if(parameters.containsKey("OnSale_LoadToMemory") == true) {
			try {
				loadToMemory = TypeUtils.castToBoolean(parameters.get("OnSale_LoadToMemory"));
			} catch (Exception e) {loadToMemory = true;}
		}
		if(parameters.containsKey("OnSale_MemorySource") == true) {//默认JVM
			try {
				memorySource = TypeUtils.castToString(parameters.get("OnSale_MemorySource"));
				// The text "null" in any case is treated as JVM.
				if(memorySource.equalsIgnoreCase("null"))memorySource = "JVM";
			} catch (Exception e) {memorySource = "JVM";}
		}
		// This check runs even when the key is absent; only Redis or JVM, ignoring case, pass.
		if(memorySource.equalsIgnoreCase("Redis") == false && memorySource.equalsIgnoreCase("JVM") == false) {
			return "\u521d\u59cb\u5316\u5931\u8d25-\u53c2\u6570[\u5185\u5b58\u5b58\u50a8\u4f7f\u7528\u65b9\u6848(REDIS/JVM)]\u53c2\u6570\u9519\u8bef";
		}
		if(parameters.containsKey("OnSale_LoadToMemoryInterval") == true) {
			try {
				loadToMemoryInterval = TypeUtils.castToLong(parameters.get("OnSale_LoadToMemoryInterval"));
			} catch (Exception e) {loadToMemoryInterval = 0L;}
		}
		if(parameters.containsKey("OnSale_MultiGroupMode") == true) {
			try {
				onSaleMultiGroupMode = TypeUtils.castToInt(parameters.get("OnSale_MultiGroupMode"));
			} catch (Exception e) {onSaleMultiGroupMode = 1;}
		}
		if(parameters.containsKey("OnSale_noRuleOptimalPrice") == true) {
			try {
				onSaleNoRuleOptimalPrice = TypeUtils.castToInt(parameters.get("OnSale_noRuleOptimalPrice"));
			} catch (Exception e) {onSaleNoRuleOptimalPrice = 1;}
		}
		if(parameters.containsKey("OnSale_SellDetailValueMaxDeviation") == true) {
			// A failed conversion keeps the current value (0.02 by default). The clamp runs only
			// when the key is present: 0.005 becomes 0.01, 0.5 becomes 0.1, and 0.05 is kept.
			try {
				sellDetailValueMaxDeviation = TypeUtils.castToDouble(parameters.get("OnSale_SellDetailValueMaxDeviation"));
			} catch (Exception e) {
				
			}
			
			//保证在[0.01-0.1]
			if(DoubleArith.compare(sellDetailValueMaxDeviation, 0.01) < 0) {sellDetailValueMaxDeviation = 0.01;}
			else if(DoubleArith.compare(sellDetailValueMaxDeviation, 0.1) > 0) {sellDetailValueMaxDeviation = 0.1;}
		}

		//一、检查数据交互环境
		AbstractDataService dataService = null;
		try {
			// Reflection errors while building the data service are turned into a message rather
			// than thrown.
			dataService = CustomLocalize.getDefaule().getDataService();
		} catch (ReflectiveOperationException e) {
			return new StringBuilder("\u521d\u59cb\u5316[DataService]\u9519\u8bef:").append(e.getMessage()).toString();
		}
		if(dataService == null) {
			return "\u672a\u5b9a\u4e49[DataService]";
		}
		// checkParameters reports success with null or an empty string; any other text aborts init
		// with it.
		info = dataService.checkParameters();
		if(info != null && info.equals("") == false) {
			return new StringBuilder("\u521d\u59cb\u5316[DataService]\u53c2\u6570\u9519\u8bef:").append(info).toString();
		}

		//二、检查内存存储环境	--isMemory loadToMemory 
		if(isMemory == true && loadToMemory == true) {
			// This step runs only when both isMemory and loadToMemory are true; the sheets are
			// loaded once here, synchronously, and any exception aborts init.
			try {
				LoadToMemoryThread = CustomLocalize.getDefaule().getDataLoadToMemory();
			} catch (ReflectiveOperationException e) {
				LoadToMemoryThread = null;
				return new StringBuilder("\u521d\u59cb\u5316[DataLoadToMemory]\u9519\u8bef :").append(e.getMessage()).toString();
			}
			info = LoadToMemoryThread.checkParameters();
			if(info != null && info.equals("") == false) {
				return new StringBuilder("\u521d\u59cb\u5316[DataLoadToMemory]\u53c2\u6570\u9519\u8bef:").append(info).toString();
			}
			try {//启动时加载到缓存
				LoadToMemoryThread.loadOnSaleSheet();
			}catch(Exception e) {
				return new StringBuilder("\u542f\u52a8\u65f6\u52a0\u8f7d\u81f3\u5185\u5b58\u5931\u8d25:").append(e.getMessage()).toString();
			}
			// A positive interval below 600 is raised to 600 (120 becomes 600) before start() is
			// called on the loader; 0 or less starts nothing.
			if(loadToMemoryInterval > 0L) {//设置了间隔加载时间 --启动后台线程  最小600
				if(loadToMemoryInterval < 600L) {loadToMemoryInterval = 600L;}
				LoadToMemoryThread.setTaskDaley(loadToMemoryInterval);//设置时间间隔
				LoadToMemoryThread.start();
			}
		}

		//设置初始化完成
		init = true;

		// null here signals success to init(Map).
		return null;
	}
	
	/**
	 * 多线程加载至内存线程
	 */
	public static AbstractDataLoadToMemory LoadToMemoryThread = null;
	/**
	 * 初始化锁对象
	 */
	private static Object initLock = new Object();
	/**
	 * 初始参数
	 */
	public static Map<String, Object> Parameters;
	/**
	 * 内存中的促销单Map信息
	 */
	private static Map<String, Map<Integer, List<BeanOnSaleSheet>>> AllOnSaleMap;
	/**
	 * 当前加载至内存中的数据量
	 */
	public static Integer OnSaleSheetNumber = 0;
	/**
	 * 自动加载至内存的最后的时间 yyyy-MM-dd HH:mm:ss
	 */
	public static String LastLoadDateTime = "";
	
	public static void setOnSaleSheetMap(Map<String, Map<Integer, List<BeanOnSaleSheet>>> allOnSaleMap) {
		// A null map is ignored, and the previous map, count and time stay.
		if(allOnSaleMap == null)return;//nothing to do
		//内存对象替换
		AllOnSaleMap = allOnSaleMap;
		//重新计算数量和时间
		int sheetNum = 0;
		// The count is the sum of all list sizes across both map levels: two outer entries whose
		// inner lists hold 3, 2 and 4 sheets give 9.
		for(Map<Integer, List<BeanOnSaleSheet>> oneNodeSheet : allOnSaleMap.values()) {
			for(List<BeanOnSaleSheet> oneGroupSheet : oneNodeSheet.values()) {
				sheetNum += oneGroupSheet.size();
			}
		}
		OnSaleSheetNumber = sheetNum;
		//时间格式化
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// A new SimpleDateFormat is made per call, so concurrent calls share no formatter; the
		// time is the local system time.
		LastLoadDateTime = df.format(new Date());//new Date()为获取当前系统时间
	}
	
	/**
	 * 获取内存中的促销单Map
	 * 
	 * @return Map<String, Map<Integer, List<BeanOnSaleSheet>>>
	 */
	public static Map<String, Map<Integer, List<BeanOnSaleSheet>>> getOnSaleSheetMap(){
		// Returns the stored reference, which is null until setOnSaleSheetMap first receives a
		// non-null map.
		return AllOnSaleMap;
	}
}
