/*
 * Builds and runs the SQL behind the to-do messages, over TF_F_INFO headers and TF_F_INFO_INSTANCE
 * receiver rows. The two read queries bind their :NAME placeholders from the passed IData through
 * SQLParser. The two status updates hand raw SQL text plus the data map to executeUpdate. Status
 * changes target either a whole INFO_SIGN group or a single INFO_ID.
 */
package com.ralsarex.component.bean.info;

import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.component.PageData;
import com.ralsarex.dbframework.jdbc.SQLParser;
import com.ralsarex.dbframework.util.Pagination;

public class WorkInfoDAO extends InfoDAO
{

	public WorkInfoDAO(PageData pd) throws Exception 
	{
		super(pd);
	}
	
	public WorkInfoDAO(PageData pd,String connName) throws Exception 
	{
		super(pd,connName);
	}
	
	/**
	 * Joins each header to its instance rows and returns them newest SEND_TIME first, limited by
	 * pagination or by MAX_NUM.
	 */
	public IDataset queryWorkInfos(IData param, Pagination pagination) throws Exception 
	{
	    String rece_obj_type = (String) param.get("RECE_OBJ_TYPE");
        String maxNum = param.getString("MAX_NUM");
        
        SQLParser parser = new SQLParser(param);
        
        // Oracle assigns ROWNUM before ORDER BY, so the sorted query is wrapped and limited
        // outside: MAX_NUM 10 returns at most 10 rows.
        if (maxNum != null && !maxNum.equals("")) {
            parser.addSQL(" select * from (");
        }
        
        parser.addSQL("select info.*,inst.INST_ID,inst.INST_STATUS,inst.RECE_OBJ_TYPE,inst.RECE_OBJ,inst.SEND_TIME");
        parser.addSQL(" from TF_F_INFO info,TF_F_INFO_INSTANCE inst");
        parser.addSQL(" where info.INFO_ID = inst.INFO_ID");
        parser.addSQL(" and info.INFO_TYPE = :INFO_TYPE");
        parser.addSQL(" and info.INFO_CHILD_TYPE = :INFO_CHILD_TYPE");
        parser.addSQL(" and info.INFO_AUTH = :INFO_AUTH");
        parser.addSQL(" and info.INFO_SIGN = :INFO_SIGN");
        parser.addSQL(" and info.INFO_STATUS = :INFO_STATUS");
        parser.addSQL(" and info.INFO_TOPIC like '%' || :INFO_TOPIC || '%'");
        
        // Adding one day to END_DATE makes the upper bound the following midnight, so the whole
        // END_DATE day is included.
        parser.addSQL(" and inst.SEND_TIME >= to_date(:START_DATE, 'yyyy-mm-dd')");
        parser.addSQL(" and inst.SEND_TIME < to_date(:END_DATE, 'yyyy-mm-dd') + 1");
 
        
        //父对象为员工
        if ("2".equals(rece_obj_type)){
        	parser.addSQL(" and inst.RECE_OBJ = :RECE_OBJ");
        }
        
        // For type "1", RECE_OBJ is an area code. An instance matches when the given area's
        // AREA_FRAME starts with the frame of the instance's own area, so messages sent to that
        // area or to an area above it in the frame are returned.
        if ("1".equals(rece_obj_type)) {
        	//父对象为地市，按地区层级匹配
            parser.addSQL(" and exists (select area.AREA_CODE from TD_M_AREA area"  
            	+ " where area.AREA_CODE = :RECE_OBJ"
            	+ " and area.AREA_FRAME like (select AREA_FRAME from TD_M_AREA"
			    + " where AREA_CODE = inst.RECE_OBJ) || '%')");
        }
        
        parser.addSQL(" and inst.RECE_OBJ_TYPE = :RECE_OBJ_TYPE");
        parser.addSQL(" and inst.INST_STATUS = :INST_STATUS");
        parser.addSQL(" order by ");
        parser.addSQL(" inst.SEND_TIME desc ");
        if (maxNum != null && !maxNum.equals("")) {
            parser.addSQL(") where rownum <= :MAX_NUM");
        }
        
        return queryList(parser, pagination);
	}	
	
	
	//查询业务对应待办消息的条数
	public int getWorkInfoCount(IData data) throws Exception
	{
	    int r=0;
	    SQLParser parser = new SQLParser(data);
	    parser.addSQL(" SELECT COUNT(1) AS COUNT FROM TF_F_INFO ");
	    // WHERE 1=1 lets every following condition start with AND.
	    parser.addSQL(" WHERE 1=1 ");
	    parser.addSQL(" AND INFO_SIGN=:INFO_SIGN");
	    parser.addSQL(" AND INFO_STATUS=:INFO_STATUS");
	    parser.addSQL(" AND INFO_ID=:INFO_ID");
	    IDataset ds = queryList(parser);
	    if(ds!=null&&ds.size()>0)
	    {
	        // The COUNT alias is read from the first row and parsed to an int. No rows leaves 0.
	        r=Integer.parseInt(ds.get(0,"COUNT").toString());
	    }
	    
	    return r;
	}
	
	//根据INFO_SIGN,更新待办消息状态
    public void updateWorkInfo(IData data) throws Exception
    {
        // Changes the status of every header row carrying the given INFO_SIGN. Instance rows are
        // not touched.
        StringBuffer parser = new StringBuffer();
        parser.append(" UPDATE TF_F_INFO ");
        parser.append(" SET INFO_STATUS=:INFO_STATUS");
        parser.append(" WHERE 1=1 ");
        parser.append(" AND INFO_SIGN=:INFO_SIGN");
        executeUpdate(parser.toString(),data);
    }
    
    //根据INFO_ID,完毕待办消息字段
    public void completeWorkInfo(IData data) throws Exception
    {
        StringBuffer parser = new StringBuffer();
        parser.append(" UPDATE TF_F_INFO ");
        // The done status '9' is written literally, equal to WorkInfoFactory.WORKINFO_STATUS_DONE,
        // so only INFO_ID is bound from the data map.
        parser.append(" SET INFO_STATUS='9'");
        parser.append(" WHERE 1=1 ");
        parser.append(" AND INFO_ID=:INFO_ID");
        executeUpdate(parser.toString(),data);
    }
}
