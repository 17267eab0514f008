/*
 * Manages to-do messages stored as one TF_F_INFO header row plus one TF_F_INFO_INSTANCE row per
 * receiving staff member, opening every WorkInfoDAO on the "sdcen1" connection. Writers enter
 * through updateWorkInfo(pd, data). An undo status creates a message through getWorkInfoCount and
 * addWorkInfo only when none is pending for that INFO_SIGN. Any other status is written onto the
 * header rows with that sign. Readers use queryWorkInfo, which builds staff filters and paging,
 * calls queryWorkInfos for the joined rows with staff names, then adds link and count fields to
 * each row.
 */
package com.ralsarex.component.bean.info;

import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.DatasetList;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.component.PageData;
import com.ralsarex.component.util.Utility;
import com.ralsarex.dbframework.util.Pagination;

public class WorkInfoBean extends InfoBean
{

    /**
     * 查询待办消息列表
     * @return
     * @throws Exception
     */
    public IDataset queryWorkInfos(PageData pd, IData param, Pagination pagination) throws Exception
    {
        WorkInfoDAO dao=new WorkInfoDAO(pd,"sdcen1");
        IDataset dataset=dao.queryWorkInfos(param,pagination);
        // Each staff ID in INFO_AUTH or RECE_OBJ is paired with the STAFF_NAME looked up in
        // TD_M_STAFF, and the rows are changed in place. A blank ID gets an empty name without any
        // lookup.
        for(int i=0;i<dataset.size();i++)
        {
            IData data=dataset.getData(i);
            String info_auth=data.getString("INFO_AUTH","");
            String rece_obj=data.getString("RECE_OBJ","");
            if(!"".equals(info_auth))
            {
                data.put("INFO_AUTH_NAME",Utility.getStaticValue(pd, "TD_M_STAFF", "STAFF_ID", "STAFF_NAME", info_auth));
            }else
            {
                data.put("INFO_AUTH_NAME","");
            }
            
            if(!"".equals(rece_obj))
            {
                data.put("RECE_OBJ_NAME",Utility.getStaticValue(pd, "TD_M_STAFF", "STAFF_ID", "STAFF_NAME", rece_obj));
            }else
            {
                data.put("RECE_OBJ_NAME","");
            }
        }
        return dataset;
    }
    
    
    /**
     * 根据消息ID检测面单状态
     * @param pd
     * @param info_id 
     * @return true 面单没做完 false 面单已经做完
     * @throws Exception
     */
    public boolean checkWorkInfoStatus(PageData pd,String info_id) throws Exception
    {
        // The result is false without touching the database when info_id is null or empty.
        // Otherwise it is true only if the message with this ID still has the undo status "1", so
        // a missing ID and a finished message both give false.
        boolean r=false;
        if(info_id!=null&&!"".equals(info_id))
        {
            WorkInfoDAO dao=new WorkInfoDAO(pd,"sdcen1");
            IData param= new DataMap();
            param.put("INFO_ID",info_id);
            param.put("INFO_STATUS",WorkInfoFactory.WORKINFO_STATUS_UNDO);
            int count=dao.getWorkInfoCount(param);
            if(count>0)
                r=true;
        }
        return r;
    }
    
    
    /**
     * 根据任务ID查询业务面单状态
     * @param pd
     * @param info_sign
     * @return
     * @throws Exception
     */
    public int getWorkInfoCount(PageData pd,String info_sign,String info_status) throws Exception
    {
        // Both sign and status are required. If either is null or empty, the count is 0 and no
        // query runs.
        int count=0;
        if(info_sign!=null&&!"".equals(info_sign)&&info_status!=null&&!"".equals(info_status))
        {
            WorkInfoDAO dao=new WorkInfoDAO(pd,"sdcen1");
            IData param= new DataMap();
            param.put("INFO_SIGN",info_sign);
            param.put("INFO_STATUS",info_status);
            count=dao.getWorkInfoCount(param);
        }
        return count;
    }
    
    /**
     * 增加待办消息
     * @param pd
     * @param info
     * @param reces
     * @throws Exception
     */
    public void addWorkInfo(PageData pd,IData info,IDataset reces) throws Exception
    {
        WorkInfoDAO dao=new WorkInfoDAO(pd,"sdcen1");
       /* INFO_ID,INFO_TOPIC,INFO_CONTENT,INFO_TYPE,INFO_CHILD_TYPE,INFO_AUTH,
        CREATE_TIME,END_TIME,INFO_STATUS,INFO_LEVEL,INFO_SIGN,INFO_URL,SEND_MONTH,REMARK*/
        String info_sign=info.getString("INFO_SIGN");
        
        // The header ID comes from sequence SEQ_INFO_ID and is copied as INFO_ID into every
        // instance row below, linking the receivers to this header.
        String info_id=dao.getSequence("SEQ_INFO_ID");
        IData data= new DataMap();
        data.put("INFO_ID",info_id);
        data.put("INFO_SIGN",info_sign);
        data.put("INFO_STATUS",info.getString("INFO_STATUS"));
        // The caller's INFO_TITLE key is stored in the INFO_TOPIC column, and INFO_TYPE is forced
        // to the work-info type "3" whatever the input holds.
        data.put("INFO_TOPIC",info.getString("INFO_TITLE"));
        data.put("INFO_CONTENT",info.getString("INFO_CONTENT"));
        data.put("INFO_AUTH",info.getString("INFO_AUTH"));
        data.put("INFO_LEVEL",info.getString("INFO_LEVEL"));
        data.put("INFO_URL",info.getString("INFO_URL"));
        data.put("INFO_TYPE",WorkInfoFactory.INFO_TYPE_WORKINFO);
        data.put("INFO_CHILD_TYPE",info.getString("INFO_CHILD_TYPE"));
        // SEND_MONTH holds only the two-digit month of the current system date, taken with the
        // "MM" pattern.
        data.put("SEND_MONTH",common.decodeTimestamp("MM",common.getSysDate()));
        data.put("END_TIME",info.getString("END_TIME"));
        
        dao.insert("TF_F_INFO",data);
        //INST_ID,INFO_ID,RECE_OBJ,RECE_OBJ_TYPE,INST_STATUS,SEND_TIME
        if(reces!=null&&reces.size()>0)
        {
            // Each receiver row in the caller's dataset is modified in place. It gets its own
            // INST_ID from SEQ_INST_ID, the new INFO_ID, the staff receiver type and instance
            // status "0". A supplied SEND_TIME is kept, and an empty one becomes the current
            // system time. With null or empty reces, only the header row is inserted.
            for(int i=0;i<reces.size();i++)
            {
                IData rece=reces.getData(i);
                rece.put("INST_ID",dao.getSequence("SEQ_INST_ID"));
                rece.put("INFO_ID",info_id);
                rece.put("RECE_OBJ_TYPE",InfoFactory.RECE_OBJ_TYPE_STAFF);
                rece.put("INST_STATUS","0");
                if("".equals(rece.getString("SEND_TIME","")))
                {
                    rece.put("SEND_TIME",common.getSysTime());
                }
                
            }
            dao.insert("TF_F_INFO_INSTANCE",reces);
        }
        
    }
    
    /**
     * 更改待办消息状态，主表
     * @param pd
     * @param info_sign
     * @param info_status
     * @throws Exception
     */
    public void updateWorkInfo(PageData pd,String info_sign,String info_status) throws Exception
    {
        // A null or empty sign skips the update. Otherwise every TF_F_INFO row sharing this
        // INFO_SIGN gets info_status, which is passed on unchecked.
        if(info_sign!=null&&!"".equals(info_sign))
        {
            WorkInfoDAO dao=new WorkInfoDAO(pd,"sdcen1");
            IData data= new DataMap();
            data.put("INFO_STATUS",info_status);
            data.put("INFO_SIGN",info_sign);
            dao.updateWorkInfo(data);
        }
    }
    
    /**
     * 完成待办消息
     * @param pd
     * @param info_id
     * @throws Exception
     */
    public void completeWorkInfo(PageData pd,String info_id) throws Exception
    {
        // The DAO sets status '9' by INFO_ID alone. A null or empty ID does nothing.
        if(info_id!=null&&!"".equals(info_id))
        {
            WorkInfoDAO dao=new WorkInfoDAO(pd,"sdcen1");
            IData data= new DataMap();
            data.put("INFO_STATUS",WorkInfoFactory.WORKINFO_STATUS_DONE);
            data.put("INFO_ID",info_id);
            dao.completeWorkInfo(data);
        }
    }
    
    /**
     * Reads the message from the INFO_DATA sub-map, which needs a non-empty INFO_SIGN and
     * INFO_STATUS; a null map or a missing value makes the call do nothing.
     */
    public void updateWorkInfo(PageData pd, IData data) throws Exception
    {
        if(data!=null){
            IData infoData=data.getData("INFO_DATA");
            if(infoData!=null){
                String info_sign=infoData.getString("INFO_SIGN");
                String info_status=infoData.getString("INFO_STATUS");
                if(info_sign!=null&&!"".equals(info_sign)&&info_status!=null&&!"".equals(info_status)
                ){
                    // For the undo status, an already pending message with the same sign blocks a
                    // duplicate: a count of 1 or more skips creation. With a count of 0, the
                    // message is added only when INFO_INST_DATASET holds at least one receiver
                    // row. Any other status, such as "9", updates all existing rows with that sign
                    // instead.
                    if(WorkInfoFactory.WORKINFO_STATUS_UNDO.equals(info_status))
                    {
                        int w_c=this.getWorkInfoCount(pd,info_sign,info_status);
                        if(w_c<=0)
                        {
                            IDataset ds=infoData.getDataset("INFO_INST_DATASET");
                            if(ds!=null&&ds.size()>0)
                            {
                                this.addWorkInfo(pd,infoData,ds);
                            }
                        }   
                    }else
                    {
                        this.updateWorkInfo(pd,info_sign,info_status);
                    }
                }
            }
        }
    }
    
    public IDataset queryWorkInfo(PageData pd, IData data) throws Exception {
        IDataset ds = new DatasetList();
        if(data!=null){
            String staff_id=data.getString("STAFF_ID");
            // INFO_STATUS defaults to undo "1", so without it only the staff member's pending
            // messages are listed. Without STAFF_ID, the empty dataset created above is returned.
            String info_status=data.getString("INFO_STATUS",WorkInfoFactory.WORKINFO_STATUS_UNDO);
            if(staff_id!=null&&!"".equals(staff_id)){
                WorkInfoBean bean= new WorkInfoBean();
                IData param= new DataMap();
                param.put("INFO_TYPE",WorkInfoFactory.INFO_TYPE_WORKINFO);
                param.put("INFO_STATUS",info_status);
                param.put("RECE_OBJ_TYPE",InfoFactory.RECE_OBJ_TYPE_STAFF);
                param.put("RECE_OBJ",staff_id);
                param.put("INFO_CHILD_TYPE",data.getString("INFO_CHILD_TYPE"));
                // 增加分页参数
                Pagination pagination = null;
                // Paging applies only when both COND_X_PAGE_SIZE and the 1-based COND_X_PAGE are
                // positive. The offset is size times (page - 1); for example, size 10 and page 3
                // give setRange(20, 10). Otherwise pagination stays null.
                int p_size = data.getInt("COND_X_PAGE_SIZE", 0);
                int p_page = data.getInt("COND_X_PAGE", 0);
                if (p_size > 0 && p_page > 0)
                {
                    pagination = new Pagination();
                    pagination.setRange((p_size * (p_page - 1)), p_size);
                }
                
                ds=bean.queryWorkInfos(pd, param, pagination);
                if(ds!=null&&ds.size()>0)
                {
                    // The value of ds.count() is written as text into every returned row as
                    // COND_X_PAGE_COUNT.
                    int ct = ds.count();
                    for (int i = 0; i < ds.size(); i++)
                    {
                        IData info = ds.getData(i);
                        
                        String info_url=info.getString("INFO_URL","");
                        String info_sign=info.getString("INFO_SIGN","");
                        // LINK_URL is built only when both INFO_URL and INFO_SIGN are non-empty,
                        // with every '#' in the sign turned into '@'. For example, URL "p?a=1" and
                        // sign "X#1" give "p?a=1&BUSI_SYS_ID=X@1".
                        if(info_url!=null&&!"".equals(info_url)&&info_sign!=null&&!"".equals(info_sign))
                        {
                            info.put("LINK_URL",new StringBuffer("").append(info_url).append("&BUSI_SYS_ID=").append(info_sign.replaceAll("#","@")).toString());
                        }
                        info.put("COND_X_PAGE_COUNT",new StringBuffer("").append(ct).toString());
                    }
                    
                }
            }
            
        }
        return ds;
    }
}
