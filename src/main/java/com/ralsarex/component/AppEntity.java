package com.ralsarex.component;

import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.component.util.ExcelFileInfo;
import com.ralsarex.dbframework.BaseEntity;
import com.ralsarex.dbframework.jdbc.DaoHelper;
import com.ralsarex.dbframework.util.Pagination;

/**
 * BOSS应用实体Bean。
 * <p>应用的复合实体类(complex entity)。
 */
public class AppEntity extends BaseEntity {
	
	protected PageData pd;
	
	/**
	 * 构造函数
	 * @param ppdata 页面数据对象
	 * @throws Exception
	 */
	public AppEntity(PageData ppdata) throws Exception {
		super(ppdata);
		pd = ppdata;
	}
	
	/**
	 * 构造函数
	 * @param ppdata 页面数据对象
	 * @param connName 连接池名称
	 * @throws Exception
	 */
	public AppEntity(PageData ppdata, String connName) throws Exception {
		super(ppdata, connName);
		pd = ppdata;
	}
	
	/**
	 * 构造函数
	 * @param ppdata 页面数据对象
	 * @param connNames 连接池名数组
	 * @throws Exception
	 */
	public AppEntity(PageData ppdata, String[] connNames) throws Exception {
		super(ppdata, connNames);
		pd = ppdata;
	}
	
	/**
	 * 构造函数
	 * @param ppdata 页面数据对象
	 * @param connName 连接池名称
	 * @param connType 连接类型
	 * @throws Exception
	 */
	public AppEntity(PageData ppdata, String connName, String connType) throws Exception {
		super(ppdata, connName, connType);
		pd = ppdata;
	}
	
	/**
	 * 构造函数
	 * @param ppdata 页面数据对象
	 * @param names 连接池名数组
	 * @param mode 模式
	 * @throws Exception
	 */
	public AppEntity(PageData ppdata, String[] names, String mode) throws Exception {
		super(ppdata, names, mode);
		pd = ppdata;
	}
	
	/**
	 * 构造函数
	 * @param ppdata 页面数据对象
	 * @param names 连接池名数组
	 * @param mode 模式
	 * @param connColl 连接集合
	 * @throws Exception
	 */
	public AppEntity(PageData ppdata, String[] names, String mode, String connColl) throws Exception {
		super(ppdata, names, mode, connColl);
		pd = ppdata;
	}
	
	
	/**
	 * 返回页面数据对象
	 * @return 页面数据对象
	 * @throws Exception
	 */
	public PageData getPageData() throws Exception {
		return (PageData)getBaseData();
	}
	
	/**
	 * 分批导出excel,每批3000条
	 * @param sql SQL语句
	 * @param param 参数(map)
	 * @param pagination 分页参数
	 * @return 最后一批的数据
	 * @throws Exception
	 */
	public IDataset exportList(String sql, IData param, Pagination pagination) throws Exception {
		boolean isrange = pagination != null && pagination.isRange();
		int count = isrange ? (pagination.isNeedCount() ? getCount(sql, param) : pagination.getCount()) : 0;
		
		boolean isbatch = pagination != null && pagination.isBatch();
		if (isbatch){
			return exportTotalDataset(sql, param,count,3000);
		} else {
			throw new RuntimeException("this methond is only for export, Pagination's isbatch must be true");
		}
	}
	
	private IDataset exportTotalDataset(String sql, IData param, int rowCount,int maxPageSize) throws Exception
	{
		int pageCount = (int) Math.ceil ((double) rowCount / maxPageSize);
		
		ExcelFileInfo excelFile =new ExcelFileInfo(pd,param);
		IDataset dataset = null;
		for(int i = 0; i < pageCount; i++)
		{
			IData subparam = new DataMap();
			subparam.putAll(param);
			String subsql = DaoHelper.getPagingSql(sql, subparam, i*maxPageSize, i*maxPageSize + maxPageSize);
			dataset = queryList(subsql, subparam);
			excelFile.export(dataset);
		}
		excelFile.flush();

		return dataset;
	}
	
}
