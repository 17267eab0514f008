package com.ralsarex.component.util;

import com.ralsarex.appframework.common.Common;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.component.AppContext;
import com.ralsarex.component.AppPage;
import com.ralsarex.component.PageData;
import com.ralsarex.component.bean.adm.UtilBean;
import com.ralsarex.dbframework.bean.CommonBean;
import com.ralsarex.webframework.tapestry.util.BaseUtil;

import org.apache.tapestry.form.IPropertySelectionModel;

/**
 * Page-level helpers. Most methods only unwrap page.getPageData() and delegate to BaseUtil. The
 * table selection methods query through CommonBean and build a selection model with getSelection.
 */
public class Utility extends BaseUtil
{

	/**
	 * 静态方法，取得静态数据<br>
	 * @param page AppPage(页面)
	 * @param type_id String(数据类型)
	 * @return IData
	 * @throws Exception
	 */
	public static IData getStaticData(AppPage page, String type_id) throws Exception
	{
		return BaseUtil.getStaticData(page.getPageData(), type_id);
	}

	/**
	 * 静态方法，取得静态数据<br>
	 * @param page AppPage(页面)
	 * @param type_id String(数据类型)
	 * @param data_id String(数据标识)
	 * @return String 数据值
	 * @throws Exception
	 */
	public static String getStaticValue(AppPage page, String type_id, String data_id) throws Exception
	{
		return BaseUtil.getStaticValue(page.getPageData(), type_id, data_id);
	}

	/**
	 * 静态方法，取得表数据值<br>
	 * @param page AppPage(页面)
	 * @param table_name String 表名
	 * @param key String 标识字段
	 * @param name String 名称字段
	 * @param value String 标识值
	 * @return String 名称值
	 * @throws Exception
	 */
	public static String getStaticValue(AppPage page, String table_name, String key, String name, String value) throws Exception
	{
		return BaseUtil.getStaticValue(page.getPageData(), table_name, key, name, value);
	}

	/**
	 * 静态方法，取得表数据值<br>
	 * @param page AppPage(页面)
	 * @param table_name String 表名
	 * @param keys String[] 标识字段
	 * @param name String 名称字段
	 * @param values String[] 标识值
	 * @return String 名称值
	 * @throws Exception
	 */
	public static String getStaticValue(AppPage page, String table_name, String[] keys, String name, String[] values) throws Exception
	{
		return BaseUtil.getStaticValue(page.getPageData(), table_name, keys, name, values);
	}

	/**
	 * 静态方法，取得表数据列表<br>
	 * @param page AppPage(页面)
	 * @param table_name String 表名
	 * @param key String 标识字段
	 * @param name String 名称字段
	 * @return IPropertySelectionModel
	 * @throws Exception
	 */
	public static IPropertySelectionModel getStaticSelection(AppPage page, String table_name, String key, String name) throws Exception
	{
        // isfull defaults to false; the other short overloads follow the same rule.
        return getStaticSelection(page, table_name, key, name, false);
	}

    /**
	 * 静态方法，取得表数据列表<br>
	 * @param page AppPage(页面)
	 * @param table_name String 表名
	 * @param key String 标识字段
	 * @param name String 名称字段
	 * @param isfull boolean 是否包含全部项
	 * @return IPropertySelectionModel
	 * @throws Exception
	 */
	public static IPropertySelectionModel getStaticSelection(AppPage page, String table_name, String key, String name, boolean isfull)
            throws Exception
	{
        CommonBean bean = new CommonBean();
        IDataset dataset = bean.queryListByTable(page.getPageData(), table_name, key, name);
        // The same key and name columns are passed both to the query and to getSelection.
        return getSelection(dataset, key, name, isfull);
	}

	/**
	 * 静态方法，取得表数据列表<br>
	 * @param page AppPage(页面)
	 * @param table_name String 表名
	 * @param key String 标识字段
	 * @param name String 名称字段
	 * @param column String 过滤字段
	 * @param value String 过滤字段值
	 * @return IPropertySelectionModel
	 * @throws Exception
	 */
	public static IPropertySelectionModel getStaticSelection(AppPage page, String table_name, String key, String name, String column, String value)
            throws Exception
    {
		return getStaticSelection(page, table_name, key, name, column, value, false);
	}

	/**
	 * 静态方法，取得表数据列表<br>
	 * @param page AppPage(页面)
	 * @param table_name String 表名
	 * @param key String 标识字段
	 * @param name String 名称字段
	 * @param column String 过滤字段
	 * @param value String 过滤字段值
	 * @param isfull boolean 是否包含全部项
	 * @return IPropertySelectionModel
	 * @throws Exception
	 */
	public static IPropertySelectionModel getStaticSelection(AppPage page, String table_name, String key, String name, String column, String value, boolean isfull)
            throws Exception
	{
        // A single filter column and value are wrapped in one-element arrays, so both forms share
        // the multi-column query.
        return getStaticSelection(page, table_name, key, name, new String[]{column}, new String[]{value}, isfull);
	}

	/**
	 * 静态方法，取得表数据列表<br>
	 * @param page AppPage(页面)
	 * @param table_name String 表名
	 * @param key String 标识字段
	 * @param name String 名称字段
	 * @param columns String[] 过滤字段
	 * @param values String[] 过滤字段值
	 * @return IPropertySelectionModel
	 * @throws Exception
	 */
	public static IPropertySelectionModel getStaticSelection(AppPage page, String table_name, String key, String name, String[] columns, String[] values)
            throws Exception
    {
		return getStaticSelection(page, table_name, key, name, columns, values, false);
	}

	/**
	 * 静态方法，取得表数据列表<br>
	 * @param page AppPage(页面)
	 * @param table_name String 表名
	 * @param key String 标识字段
	 * @param name String 名称字段
	 * @param columns String[] 过滤字段
	 * @param values String[] 过滤字段值
	 * @param isfull boolean 是否包含全部项
	 * @return IPropertySelectionModel
	 * @throws Exception
	 */
	public static IPropertySelectionModel getStaticSelection(AppPage page, String table_name, String key, String name, String[] columns, String[] values, boolean isfull)
            throws Exception
	{
        CommonBean bean = new CommonBean();
        IDataset dataset = bean.queryListByTable(page.getPageData(), table_name, key, name, columns, values);
        return getSelection(dataset, key, name, isfull);
	}

	/**
     * 静态方法，取得所有静态数据列表<br>
	 * @param page AppPage(页面)
	 * @param type_id String 数据类型
	 * @return IDataset
	 * @throws Exception
	 */
	public static IDataset getStaticList(AppPage page, String type_id) throws Exception
	{
		return BaseUtil.getStaticList(page.getPageData(), type_id);
	}

	/**
     * 静态方法，取得指定静态数据列表<br>
	 * @param page AppPage(页面)
	 * @param type_id String 数据类型
	 * @param data_id String 数据标识
	 * @return IDataset
	 * @throws Exception
	 */
	public static IDataset getStaticList(AppPage page, String type_id, String data_id) throws Exception
	{
		return BaseUtil.getStaticList(page.getPageData(), type_id, data_id);
	}

	/**
     * 静态方法，取得所有指定父节点静态数据列表<br>
	 * @param page AppPage(页面)
	 * @param type_id String 数据类型
	 * @param pdata_id String 父数据标识
	 * @return IDataset
	 * @throws Exception
	 */
	public static IDataset getStaticListByParent(AppPage page, String type_id, String pdata_id) throws Exception
	{
		return BaseUtil.getStaticListByParent(page.getPageData(), type_id, pdata_id);
	}

    /**
     * 静态方法，取得所有指定静态数据列表<br>
	 * @param page AppPage(页面)
	 * @param type_id String 数据类型
	 * @return IPropertySelectionModel
	 * @throws Exception
     */
    public static IPropertySelectionModel getStaticSelection(AppPage page, String type_id) throws Exception
    {
        return getStaticSelection(page, type_id, false);
    }

    /**
     * 静态方法，取得所有指定静态数据列表<br>
	 * @param page AppPage(页面)
	 * @param type_id String 数据类型
	 * @param isfull boolean 是否包含全部项
	 * @return IPropertySelectionModel
	 * @throws Exception
     */
    public static IPropertySelectionModel getStaticSelection(AppPage page, String type_id, boolean isfull) throws Exception
    {
        IDataset items = getStaticList(page, type_id);
        // Static-data lists are read with the fixed columns "KEY" and "VALUE", not with
        // caller-chosen ones.
        return getSelection(items, "KEY", "VALUE", isfull);
    }

	/**
     * 静态方法，取得所有指定静态数据列表<br>
	 * @param page AppPage(页面)
	 * @param type_id String 数据类型
	 * @param data_id String 数据标识
	 * @return IPropertySelectionModel
	 * @throws Exception
	 */
	public static IPropertySelectionModel getStaticSelection(AppPage page, String type_id, String data_id) throws Exception
    {
		return getStaticSelection(page, type_id, data_id, false);
	}

	/**
     * 静态方法，取得所有指定静态数据列表<br>
	 * @param page AppPage(页面)
	 * @param type_id String 数据类型
	 * @param data_id String 数据标识
	 * @param isfull boolean 是否包含全部项
	 * @return IPropertySelectionModel
	 * @throws Exception
	 */
	public static IPropertySelectionModel getStaticSelection(AppPage page, String type_id, String data_id, boolean isfull) throws Exception
	{
		IDataset items = getStaticList(page, type_id, data_id);
		return getSelection(items, "KEY", "VALUE", isfull);
	}

	/**
     * 静态方法，取得所有指定父节点静态数据列表<br>
	 * @param page AppPage(页面)
	 * @param type_id String 数据类型
	 * @param pdata_id String 父数据标识
	 * @return IPropertySelectionModel
	 * @throws Exception
	 */
	public static IPropertySelectionModel getStaticSelectionByParent(AppPage page, String type_id, String pdata_id) throws Exception
    {
		return getStaticSelectionByParent(page, type_id, pdata_id, false);
	}

	/**
     * 静态方法，取得所有指定父节点静态数据列表<br>
	 * @param page AppPage(页面)
	 * @param type_id String 数据类型
	 * @param pdata_id String 父数据标识
	 * @param isfull boolean 是否包含全部项
	 * @return IPropertySelectionModel
	 * @throws Exception
	 */
	public static IPropertySelectionModel getStaticSelectionByParent(AppPage page, String type_id, String pdata_id, boolean isfull)
            throws Exception
	{
		IDataset items = getStaticListByParent(page, type_id, pdata_id);
		return getSelection(items, "KEY", "VALUE", isfull);
	}
    
    /**
     * 获取字段值，获取不到时默认返回空串
     * @param data 数据集
     * @param name 字段名
     * @return
     * @throws Exception
     */
    public static String getDataValue(IData data, String name) throws Exception
    {
        // A null data, a null name or a missing field all yield "" rather than null.
        if (data == null || name == null)
            return "";
        return data.getString(name,"");
    }
    /**
     * 记录操作轨迹
     * @param pd PageData
     * @param data 数据
     */
    public static void createOperLog(PageData pd, IData data) throws Exception{
    	// Operation log: copies the caller info into data and writes it through UtilBean.
    	AppContext ctx = (AppContext)pd.getContext();
    	String provinceId = pd.getContext().getProvinceId();
    	IData calluserinfo = null;
        // For XINJ the caller info comes from the session and OP_RESULTCODE is set to "0" here
        // when no value has been set yet. Other provinces read the caller info from the context
        // attributes.
        if(provinceId.equals("XINJ")){
        	calluserinfo =  (IData)pd.getSession().getAttribute("CALL_USERINFO");
        	if ("".equals(data.getString("OP_RESULTCODE","")))
        		data.put("OP_RESULTCODE","0");
        }else{
        	calluserinfo = (IData)ctx.getAttribute("CALL_USERINFO");
        }
		
        // Without caller info nothing is written and no error is raised.
        if(calluserinfo != null) {
			data.put("CALL_LEVEL", calluserinfo.get("CALL_LEVEL")); 
			data.put("SERIAL_NUMBER",calluserinfo.get("SERIAL_NUMBER"));
			data.put("SERIAL_NUMBER_B",calluserinfo.get("SERIAL_NUMBER_B"));
			// IVRCALLID is stored in RSRV_STR1. The other reserve fields keep their own names.
			data.put("RSRV_STR1",calluserinfo.get("IVRCALLID"));
			data.put("RSRV_STR2",calluserinfo.get("RSRV_STR2"));
			data.put("RSRV_STR3",calluserinfo.get("RSRV_STR3"));
			data.put("RSRV_STR4",calluserinfo.get("RSRV_STR4"));
			UtilBean bean = new UtilBean();  
			bean.createOperLog(pd, data);
        }
    }
    /**
     * 静态方法，调用逻辑类方法,并记录操作轨迹
     * @param pd PageData
     * @param data 数据
     */
	public static Object invokeLogicalAndRcdlog(PageData pd,String className,String methodName,Object[] params,Class[] types,IData data) throws Exception
	{
        // Runs a logic-class method through common.callBean and always attempts an operation log.
        // OP_RESULTCODE is "0" on success, or "1" with the stack trace on failure.
        if (log.isDebugEnabled())
            log.debug("----- invoke logical : " + className + "@" + methodName + " -----");
        
        long useTime = System.currentTimeMillis();
        Object result = null;
        try
        {
            result = common.callBean(className,methodName,params,types);
            data.put("OP_RESULTCODE","0");
        }
        catch (Exception e)
        {
            log.error("invoke logical error: " + className + "@" + methodName);
            data.put("OP_RESULTCODE","1");
            // common.callBean throws the logic class's own exception; it is recorded and rethrown.
            data.put("OP_RESULTINFO",Common.getStackTrace(e));
            throw e;
        }
        finally
        {
            try
            {
                if (log.isDebugEnabled()) log.debug("record operlog...");
                // This runs after both success and failure, so OP_RESULTCODE is already set in
                // data when the log is written.
                createOperLog(pd,data);
            }
            catch (Exception e)
            {
                log.error("record operlog error: " + className + "@" + methodName);
                // A logging failure is logged and handed to common.error.
                common.error(e);
            }
            // Elapsed milliseconds are printed as seconds, for example 1530 ms prints as 1.53s.
            useTime = System.currentTimeMillis() - useTime;
            if (log.isDebugEnabled())
                log.debug("----- invoke logical finish -----, use time: " + (useTime / 1000.0) + "s");
        }
        return result;
	}
    /**
     * 导出操作轨迹
     * @param pd PageData
     * @param exportCode 导出编码
     * @param exportInfo 导出信息
     */
	public static void exportRcdlog(PageData pd,String exportCode, String exportInfo ) throws Exception
	{
        UtilBean bean = new UtilBean();
        
        bean.exportRcdlog(pd,exportCode,exportInfo);
	}
}
