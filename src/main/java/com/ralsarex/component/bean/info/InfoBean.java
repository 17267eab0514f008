/*
 * Records internal messages and bulletins, sends SMS, manages address groups of staff, and gathers
 * notifications driven by configuration. Most public methods build their own InfoDAO from the
 * PageData and hand the row inserts, deletes and queries to it, so nothing is kept between calls
 * except what the DAO and the page context hold. The staff-directed SMS methods first map staff
 * ids to serial numbers through the DAO. They drop staff that have no number and pass the filtered
 * parallel arrays to a sendSms overload. Notification gathering overwrites the context's city id,
 * then for each configured name either invokes a configured bean or calls an HTTP service, and
 * decorates every returned row with display fields.
 */
package com.ralsarex.component.bean.info;

import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.DatasetList;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.component.AppBean;
import com.ralsarex.component.PageData;
import com.ralsarex.component.bean.adm.SecurityBean;
import com.ralsarex.component.util.HttpHelper;
import com.ralsarex.component.util.Utility;
import com.ralsarex.dbframework.util.Pagination;
import com.ralsarex.webframework.tapestry.components.loadtree.TreeFactory;
import com.ralsarex.webframework.tapestry.components.util.UtilFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Declares no fields; the common helper (time, config, bean calls) and log used below come from
 * the inherited members.
 */
public class InfoBean extends AppBean
{
    /**
     * 发送信息，发给员工
     * @param pd
     * @param reces
     * @param topic
     * @param content
     * @throws Exception
     */
    public void sendInfo(PageData pd,String[] reces,String topic,String content) throws Exception
    {
        // Creates one TF_F_INFO row shared by all receivers plus one instance per receiver, with
        // info type "1" and receiver type "2", which releaseInfo's own comment marks as staff
        // receivers.
        createInfo(pd,topic,content,"1","2",reces);
    }
    
    /**
     * 发送信息，发给员工，每人信息内容不同
     * @param pd
     * @param reces
     * @param topics
     * @param contents
     * @throws Exception
     */
    public void sendInfo(PageData pd,String[] reces,String[] topics,String[] contents) throws Exception
    {
        // topics and contents are read at the same index as reces, so each must be at least as
        // long as reces or the loop throws ArrayIndexOutOfBoundsException.
        InfoDAO dao = new InfoDAO(pd,"sdcen1");
        IDataset dataset = new DatasetList();
        for(int i=0;i<reces.length;i++)
        {
            IData data = new DataMap();
            // A fresh INFO_ID per receiver means every receiver gets a separate info row rather
            // than sharing one, unlike createInfo.
            data.put("INFO_ID",dao.getSequence("SEQ_INFO_ID"));
            data.put("INFO_TOPIC",topics[i]);
            data.put("INFO_CONTENT",contents[i]);
            data.put("INFO_TYPE",InfoFactory.INFO_TYPE_MESSAGE);
            // With no context the author, department, city and eparchy columns are simply left out
            // of the row.
            if(pd.getContext()!=null)
            {
                data.put("INFO_AUTH",pd.getContext().getStaffId());
                data.put("DEPART_ID",pd.getContext().getDeptId());
                data.put("CITY_CODE",pd.getContext().getCityId());
                data.put("EPARCHY_CODE",pd.getContext().getEpachyId());
            }
            data.put("INST_ID",dao.getSequence("SEQ_INST_ID"));
            data.put("INST_STATUS","0");
            data.put("RECE_OBJ_TYPE",InfoFactory.RECE_OBJ_TYPE_STAFF);
            data.put("RECE_OBJ",reces[i]);
            data.put("SEND_TIME",common.getSysTime());
            // SEND_MONTH is the system time formatted with the pattern "MM".
            data.put("SEND_MONTH",common.decodeTimestamp("MM",common.getSysTime()));
            dataset.add(data);
        }
        
        // The same maps feed both inserts, so each map carries the info columns and its instance
        // columns together; the info rows are written before the instances.
        dao.insert("TF_F_INFO",dataset);
        dao.insert("TF_F_INFO_INSTANCE",dataset);
    }
    
    /**
     * 发送短信
     * @param pd
     * @param eparchys
     * @param reces
     * @param contents
     * @throws Exception
     */
    public void sendSms(PageData pd,String[] eparchys,String[] reces,String[] contents) throws Exception
    {
        InfoDAO dao = new InfoDAO(pd);
        // Unlike sendInfo, this dereferences the context without a null check, so pd must carry
        // one.
        if("BOSS15".equals(pd.getContext().getVersion()) 
                || "BOSS20".equals(pd.getContext().getVersion())
                || "BOSS30".equals(pd.getContext().getVersion()))
        {
            // For the three listed version strings the three-array DAO call is used, with reces as
            // the receiver numbers.
            dao.sendSms(eparchys,reces,contents);
        }else{
            // Other versions go through the eight-argument DAO call: reces sits in the
            // serial-number position, and user ids and the trailing fields are passed as null.
            dao.sendSms(eparchys,null,reces,contents,null,null,null,null);
        }
    }
    
    /**
     * 发送短信
     * @param pd
     * @param params
     * @throws Exception
     */
    public void sendSms(PageData pd,IDataset params) throws Exception
    {
        InfoDAO dao = new InfoDAO(pd);
        // The dataset is passed through unchanged; the DAO decides which columns it reads.
        dao.sendSms(params);
    }
    
    /**
     * 发送短信
     * @param pd
     * @param eparchys
     * @param user_ids
     * @param serial_numbers
     * @param contents
     * @param force_objects
     * @param chnl_ids
     * @throws Exception
     */
    public void sendSms(PageData pd,String[] eparchys,String[] user_ids,String[] serial_numbers,
            String[] contents,String[] force_objects,String[] chnl_ids) throws Exception
    {
        InfoDAO dao = new InfoDAO(pd);
        // Thin pass-through; all six arrays are parallel and matched by index.
        dao.sendSms(eparchys,user_ids,serial_numbers,contents,force_objects,chnl_ids);
    }
    
    /**
     * 发送短信
     * @param pd
     * @param eparchys
     * @param user_ids
     * @param serial_numbers
     * @param contents
     * @param force_objects
     * @param chan_ids
     * @param force_start_time
     * @param force_end_time
     * @throws Exception
     */
    public void sendSms(PageData pd,String[] eparchys,String[] user_ids,String[] serial_numbers,
            String[] contents,String[] force_objects,String[] chan_ids,
            String[] force_start_time,String[] force_end_time) throws Exception
    {
        InfoDAO dao = new InfoDAO(pd);
        // Same as the six-array form plus the two time arrays, all parallel by index.
        dao.sendSms(eparchys,user_ids,serial_numbers,contents,force_objects,chan_ids,force_start_time,force_end_time);
    }
    
    /**
     * 发短信给工号
     * @param pd
     * @param eparchys
     * @param staffs
     * @param contents
     * @throws Exception
     */
    public void sendSmsByStaff(PageData pd,String[] eparchys ,String[] staffs,String[] contents) throws Exception
    {
        // This is the same version test as the four-array sendSms; the chosen branch decides which
        // sendSms shape is used.
        if("BOSS15".equals(pd.getContext().getVersion()) 
           || "BOSS20".equals(pd.getContext().getVersion())
           || "BOSS30".equals(pd.getContext().getVersion()))
        {
            InfoDAO dao = new InfoDAO(pd,"sdcen1");
            // numbers maps each staff id to its serial number; staff with no entry get null below.
            IData numbers = dao.getSerialNumbersByStaffs(staffs);
            List neweparchys = new ArrayList();
            List newreces = new ArrayList();
            List newcontents = new ArrayList();
            // Staff without a number are skipped, and all three lists are filled from the same
            // index so they stay aligned. Example: staffs [A,B,C] with numbers only for A and C
            // gives two-element arrays built from eparchys[0] and eparchys[2].
            for(int i=0;i<staffs.length;i++)
            {
                String serial_number = (String)numbers.get(staffs[i]);
                if(serial_number!=null)
                {
                    neweparchys.add(eparchys[i]);
                    newreces.add(serial_number);
                    newcontents.add(contents[i]);
                }
            }
            // Calls back into the four-array sendSms, which repeats the version test and takes its
            // first branch.
            sendSms(pd,(String[])neweparchys.toArray(new String[0]),(String[])newreces.toArray(new String[0]),(String[])newcontents.toArray(new String[0]));
        }else{
            // The other overload takes staffs before eparchys, hence the swapped order here.
            sendSmsByStaff(pd,staffs,eparchys,null,contents,null,null);
        }
    }
    
    /**
     * 发短信给工号
     * @param pd
     * @param staffs
     * @param eparchys
     * @param user_ids
     * @param contents
     * @param force_objects
     * @param chnl_ids
     * @throws Exception
     */
    public void sendSmsByStaff(PageData pd,String[] staffs ,String[] eparchys ,String[] user_ids,
            String[] contents,
            String[] force_objects,String[] chnl_ids) throws Exception
    {
        InfoDAO dao = new InfoDAO(pd,"sdcen1");
        // Same filtering as above, but over six parallel lists.
        IData numbers = dao.getSerialNumbersByStaffs(staffs);
        List neweparchys = new ArrayList();
        List newuserids = new ArrayList();
        List newsns = new ArrayList();
        List newcontents = new ArrayList();
        List newforceobjs = new ArrayList();
        List newchnlids = new ArrayList();
        for(int i=0;i<staffs.length;i++)
        {
            String serial_number = (String)numbers.get(staffs[i]);
            if(serial_number!=null)
            {
                neweparchys.add(eparchys[i]);
                // A null optional array is replaced by a per-entry default: "" for user ids and
                // force objects, "0000" for chnl_ids.
                newuserids.add(user_ids==null ? "" : user_ids[i]);
                newsns.add(serial_number);
                newcontents.add(contents[i]);
                newforceobjs.add(force_objects==null ? "" : force_objects[i]);
                newchnlids.add(chnl_ids==null ? "0000" : chnl_ids[i]);
            }
        }
        // Ends in the six-array sendSms, which goes straight to the DAO with no version check.
        sendSms(pd,(String[])neweparchys.toArray(new String[0]),
                (String[])newuserids.toArray(new String[0]),
                (String[])newsns.toArray(new String[0]),
                (String[])newcontents.toArray(new String[0]),
                (String[])newforceobjs.toArray(new String[0]),
                (String[])newchnlids.toArray(new String[0]));
    }
    
    /**
     * 新增公告信息
     * @param pd
     * @param reces
     * @param topic
     * @param content
     * @throws Exception
     */
    public void releaseInfo(PageData pd,String[] reces,String topic,String content) throws Exception
    {
        // If any receiver equals the configured province id, one province-wide instance set is
        // written instead of one per listed area.
        String province_id = common.getProperty("project/province");
        boolean isProvince = false;
        for(int i=0;i<reces.length;i++)
        {
            // Every element of reces must be non-null, since equals is called on it.
            if(reces[i].equals(province_id))
            {
                isProvince = true;
            }
        }
        InfoDAO dao = new InfoDAO(pd,"sdcen1");
        
        String info_id = dao.getSequence("SEQ_INFO_ID");
        String rece_obj_type = "2";//员工接收
       
        String send_month = common.decodeTimestamp("MM",common.getSysTime());
        
        IData data = new DataMap();
        data.put("INFO_ID",info_id);
        data.put("INFO_TOPIC",topic);
        data.put("INFO_CONTENT",content);
        data.put("INFO_TYPE",InfoFactory.INFO_TYPE_BULLETIN);
        // INFO_STATUS starts at "0"; deleteBulletinInfo later sets it to "1".
        data.put("INFO_STATUS", "0");
        data.put("SEND_MONTH",send_month);
        if(pd.getContext()!=null)
        {
            data.put("INFO_AUTH",pd.getContext().getStaffId());
            data.put("DEPART_ID",pd.getContext().getDeptId());
            data.put("CITY_CODE",pd.getContext().getCityId());
            data.put("EPARCHY_CODE",pd.getContext().getEpachyId());
        }

        // The info row is inserted before any instances are made for it.
        dao.insert("TF_F_INFO",data);
        if(isProvince)
        {
            // The same map is reused: INST_EPARCHY_CODE is overwritten before each
            // insertInfoInstByArea call, so each call sees one area code.
            data.put("INST_EPARCHY_CODE", province_id);
            dao.insertInfoInstByArea(data);
        }else{
            for(int i=0;i<reces.length;i++)
            {
                // Empty receiver entries are skipped rather than producing an instance for a blank
                // area.
                if(!"".equals(reces[i]))
                {
                    data.put("INST_EPARCHY_CODE",reces[i]);
                    dao.insertInfoInstByArea(data);
                }
            }
        }

        //查询实例是此人的公告是否存在，如果有，则不再新增
        int count = dao.getCount("SELECT F.* FROM TF_F_INFO F" +
                    " INNER JOIN TF_F_INFO_INSTANCE FI " +
                    " ON F.INFO_ID=FI.INFO_ID " +
                    " AND F.INFO_ID="+info_id+
                    " AND F.INFO_TYPE="+"2"+
                    " AND FI.RECE_OBJ_TYPE="+"2"+
                    " AND FI.RECE_OBJ='"+pd.getContext().getStaffId()+"'");
        // Only when no such instance exists is one added for the sender. This row carries no
        // SEND_MONTH and takes its time from Utility rather than common.
        if(count<=0)
        {
            IData inst_data = new DataMap();
            inst_data.put("INST_ID",dao.getSequence("SEQ_INST_ID"));
            inst_data.put("INFO_ID",info_id);
            inst_data.put("RECE_OBJ",pd.getContext().getStaffId());
            inst_data.put("RECE_OBJ_TYPE",rece_obj_type);
            inst_data.put("INST_STATUS","0");
            inst_data.put("SEND_TIME",Utility.getSysTime());
            
            dao.insert("TF_F_INFO_INSTANCE",inst_data);
        }
    }
    
    /**
     * 新增信息，并保存发送对象的实例信息
     * @param pd
     * @param topic
     * @param content
     * @param info_type
     * @param rece_obj_type
     * @param reces
     * @throws Exception
     */
    public void createInfo(PageData pd,String topic,String content,String info_type,String rece_obj_type,String[] reces) throws Exception
    {
        // Writes one info row and then one instance per receiver, all sharing INFO_ID and
        // SEND_MONTH; an empty reces still writes the info row.
        InfoDAO dao = new InfoDAO(pd,"sdcen1");
        
        String info_id = dao.getSequence("SEQ_INFO_ID");
        String send_month = common.decodeTimestamp("MM",common.getSysTime());
        
        IData data = new DataMap();
        data.put("INFO_ID",info_id);
        data.put("INFO_TOPIC",topic);
        data.put("INFO_CONTENT",content);
        data.put("INFO_TYPE",info_type);
        data.put("SEND_MONTH",send_month);
        if(pd.getContext()!=null)
        {
            data.put("INFO_AUTH",pd.getContext().getStaffId());
            data.put("DEPART_ID",pd.getContext().getDeptId());
            data.put("CITY_CODE",pd.getContext().getCityId());
            data.put("EPARCHY_CODE",pd.getContext().getEpachyId());
        }
        
        dao.insert("TF_F_INFO",data);

        IDataset insts = new DatasetList();
        for(int i=0;i<reces.length;i++)
        {
            IData inst = new DataMap();
            inst.put("INFO_ID",info_id);
            inst.put("INST_ID",dao.getSequence("SEQ_INST_ID"));
            inst.put("INST_STATUS","0");
            inst.put("RECE_OBJ_TYPE",rece_obj_type);
            inst.put("RECE_OBJ",reces[i]);
            inst.put("SEND_TIME",common.getSysTime());
            inst.put("SEND_MONTH",send_month);
            insts.add(inst);
        }
        dao.insert("TF_F_INFO_INSTANCE",insts);
    }
    
    /**
     * Removes one instance and also removes its parent info row when that instance was the last
     * one.
     */
    public void deleteInfo(PageData pd,String inst_id) throws Exception
    {
        InfoDAO dao = new InfoDAO(pd,"sdcen1");
        // The lookup is by instance id; a null or empty result makes the call a no-op.
        IData data = dao.queryInfo(inst_id);
        if(data != null && !data.isEmpty())
        {
            // The sibling instances must be read before the delete, because the size test below
            // relies on the count that still includes this instance.
            IDataset dataset = dao.queryInstsByInfo((String)data.get("INFO_ID"));
            dao.delete("TF_F_INFO_INSTANCE",data);
            // Example: an info with three instances keeps its TF_F_INFO row until the third
            // deletion, when the size read beforehand is 1.
            if(dataset.size()==1)
            {
                dao.delete("TF_F_INFO",data);
            }
        }
    }
    
    /**
     * Soft-deletes a bulletin by marking it, leaving its instances in place.
     */
    public void deleteBulletinInfo(PageData pd,String info_id) throws Exception
    {
        InfoDAO dao = new InfoDAO(pd,"sdcen1");
        // A null or empty id is ignored; otherwise save updates INFO_STATUS to "1" rather than
        // removing the row.
        if(info_id != null && !"".equals(info_id))
        {
            IData param = new DataMap();
            param.put("INFO_ID",info_id);
            param.put("INFO_STATUS", "1");
            dao.save("TF_F_INFO",param);
        }
    }
    
    /**
     * Thin pass-through to the DAO's instance status update.
     */
    public void modifyInststanceStatus(PageData pd, String inst_id, String inst_status) throws Exception{
    	
    	 InfoDAO dao = new InfoDAO(pd,"sdcen1");
         dao.modifyInststanceStatus(inst_id ,inst_status);
    	
    }
    
    /**
     * Each id goes through deleteInfo on its own with a new DAO, so the last-instance rule is
     * applied per id in array order.
     */
    public void deleteInfos(PageData pd,String[] insts) throws Exception
    {
        for(int i=0;i<insts.length;i++)
        {
            deleteInfo(pd,insts[i]);
        }
    }
    
    /**
     * Returns the DAO's result for one instance id; deleteInfo treats null or empty as not found.
     */
    public IData queryInfo(PageData pd,String inst_id) throws Exception
    {
        InfoDAO dao = new InfoDAO(pd,"sdcen1");
        return dao.queryInfo(inst_id);
    }
    
    /**
     * Paged query handed directly to the DAO.
     */
    public IDataset queryInfos(PageData pd,IData param,Pagination pagination) throws Exception
    {
        InfoDAO dao = new InfoDAO(pd,"sdcen1");
        return dao.queryInfos(param,pagination);
    }
    
    /**
     * Adds the generated GROUP_ID, creator and location columns to the caller's own map before
     * inserting it, so the caller sees those keys afterwards; the context must be non-null.
     */
    public void createAddressGroup(PageData pd,IData data) throws Exception
    {
        InfoDAO dao = new InfoDAO(pd,"sdcen1");
        
        data.put("GROUP_ID", dao.getSequence("SEQ_GROUP_ID"));
        data.put("CREATE_STAFF_ID", pd.getContext().getStaffId());
        data.put("DEPART_ID", pd.getContext().getDeptId());
        data.put("CITY_CODE", pd.getContext().getCityId());
        data.put("EPARCHY_CODE", pd.getContext().getEpachyId());
        data.put("CREATE_TIME", common.getSysTime());
        
        dao.insert("TF_F_ADDRESS_GROUP",data);
    }
    
    /**
     * Saves the caller's map as is, so it must already hold the keys the DAO needs to match the
     * group.
     */
    public void updateAddressGroup(PageData pd,IData data) throws Exception
    {
        InfoDAO dao = new InfoDAO(pd,"sdcen1");
        dao.save("TF_F_ADDRESS_GROUP",data);
    }
    
    /**
     * Deletes the group row and then every address row with that GROUP_ID, named as the key column
     * in the second delete.
     */
    public void deleteAddressGroup(PageData pd,String group_id) throws Exception
    {
        InfoDAO dao = new InfoDAO(pd,"sdcen1");
        IData data = new DataMap();
        data.put("GROUP_ID",group_id);
        
        dao.delete("TF_F_ADDRESS_GROUP",data);
        dao.delete("TF_F_ADDRESS",data,new String[]{"GROUP_ID"});
    }
    
    /**
     * Paged group query handed to the DAO.
     */
    public IDataset queryAddressGroups(PageData pd,IData param,Pagination pagination) throws Exception
    {
        InfoDAO dao = new InfoDAO(pd,"sdcen1");
        return dao.queryAddressGroups(param,pagination);
    }
    
    /**
     * Adds staff to a group, skipping those already stored in it.
     */
    public void createAddresss(PageData pd,String group_id, String[] staffs) throws Exception
    {
        InfoDAO dao = new InfoDAO(pd,"sdcen1");
        IData param = new DataMap();
        param.put("GROUP_ID",group_id);
        // The group's existing rows are collapsed through toData and their STAFF_ID entry is used
        // as a List; a null result means no existing ids are filtered.
        List addrstaffs = (List)queryAddresss(pd,param,null).toData().get("STAFF_ID");
        
        IDataset dataset = new DatasetList();
        for(int i=0;i<staffs.length;i++)
        {
            // The check is only against stored rows, so a staff id repeated within staffs yields
            // repeated rows.
            if(addrstaffs == null || !addrstaffs.contains(staffs[i]))
            {
                IData data = new DataMap();
                data.put("GROUP_ID",group_id);
                data.put("STAFF_ID",staffs[i]);
                data.put("CREATE_STAFF_ID", pd.getContext().getStaffId());
                data.put("DEPART_ID", pd.getContext().getDeptId());
                data.put("CITY_CODE", pd.getContext().getCityId());
                data.put("EPARCHY_CODE", pd.getContext().getEpachyId());
                data.put("CREATE_TIME", common.getSysTime());
                dataset.add(data);
            }
        }
        dao.insert("TF_F_ADDRESS",dataset);
    }
    
    /**
     * Each entry has the form GROUP_ID;STAFF_ID, for example "G1;S9" gives GROUP_ID G1 and
     * STAFF_ID S9; an entry without a semicolon throws ArrayIndexOutOfBoundsException.
     */
    public void deleteAddresss(PageData pd,String[] addrs) throws Exception
    {
        InfoDAO dao = new InfoDAO(pd,"sdcen1");
        IDataset dataset = new DatasetList();
        for(int i=0;i<addrs.length;i++)
        {
            IData data = new DataMap();
            data.put("GROUP_ID",addrs[i].split(";")[0]);
            data.put("STAFF_ID",addrs[i].split(";")[1]);
            dataset.add(data);
        }
        dao.delete("TF_F_ADDRESS",dataset);
    }
    
    /**
     * Moves members between groups: only the staff part of each GROUP_ID;STAFF_ID entry is kept
     * for the new group.
     */
    public void moveAddresss(PageData pd, String group_id, String[] addrs) throws Exception
    {
        String[] staffs = new String[addrs.length];
        for(int i=0;i<staffs.length;i++)
        {
            staffs[i] = addrs[i].split(";")[1];
        }
        // Deleting first means a staff already in the target group is removed and then re-added,
        // instead of being skipped by createAddresss's membership check.
        deleteAddresss(pd,addrs);
        createAddresss(pd,group_id,staffs);
    }
    
    /**
     * Query handed to the DAO; createAddresss calls it with a null pagination.
     */
    public IDataset queryAddresss(PageData pd,IData param,Pagination pagination) throws Exception
    {
        InfoDAO dao = new InfoDAO(pd,"sdcen1");
        return dao.queryAddresss(param,pagination);
    }
    
    /**
     * Builds the combined notification list for the current staff from the names listed in
     * configuration.
     */
    public IDataset queryNotifys(PageData pd) throws Exception
    {
        SecurityBean bean = new SecurityBean();
        // Overwrites the shared context's city id with the staff's AREA_CODE, which later code and
        // the HTTP path's CITY_CODE both see.
        pd.getContext().setCityId(bean.queryStaff(pd,pd.getContext().getStaffId(),null).getString("AREA_CODE"));
        IDataset dataset = new DatasetList();
        // With no names configured the result is an empty list.
        String notify  = common.getConfig("notify/default","");
        if("".equals(notify))
        {
            return dataset;
        }
        // Example: "a,b" gives two names, each read under notify/<name>/.
        String[] notifys = notify.split(",");
        
        for(int i=0;i<notifys.length;i++)
        {
            String name = notifys[i];
            String type = common.getConfig("notify/"+name+"/type","");
            // notifytype defaults to "nav" and showdesc to "true" when not configured.
            String notifytype = common.getConfig("notify/"+name+"/notifytype","nav");
            String showdesc = common.getConfig("notify/"+name+"/showdesc","true");
            
            // An empty or "bean" type uses a bean and "http" uses the HTTP service; any other type
            // adds nothing.
            if("".equals(type) || type.equals("bean"))
            {
                dataset.addAll(queryNotifysByBean(pd,name,notifytype,showdesc));
            }else if(type.equals("http"))
            {
                dataset.addAll(queryNotifysByHttp(pd,name,notifytype,showdesc));
            }
        }
        return dataset;
        
    }
    
    /**
     * Calls the configured bean class and decorates each returned row for display.
     */
    private IDataset queryNotifysByBean(PageData pd,String name,String notifytype,String showdesc) throws Exception
    {
        String desc = common.getConfig("notify/"+name+"/desc");
        String cls = common.getConfig("notify/"+name+"/class");
        String title = common.getConfig("notify/"+name+"/title");
        String page = common.getConfig("notify/"+name+"/page");
        String listener = common.getConfig("notify/"+name+"/listener");
        String params = common.getConfig("notify/"+name+"/params");
        String subsys = common.getConfig("notify/"+name+"/subsys","");
        // Invokes getNotifys on the configured class through common.callBean, passing pd as the
        // single argument.
        IDataset notifys = (IDataset)common.callBean(cls,"getNotifys",new Object[]{pd},new Class[]{null});
        for(int j=0;notifys!=null && j<notifys.size();j++)
        {
            IData data = (IData)notifys.get(j);
            // IDs are the name plus the row index, for example "a_0" and "a_1", so rows from
            // different names do not share an ID.
            data.put("ID",name+"_"+j);
            data.put("NOTIFYTYPE",notifytype);
            data.put("DESC",desc);
            data.put("SHOWDESC",showdesc);
            // The configured title is a template filled from the row's own values.
            data.put("TITLE",TreeFactory.getStrByReplace(title,data));
            data.put("PAGE",page);
            data.put("LISTENER",listener);
            // A &amp; in the configured params becomes & before row values are substituted into
            // the template.
            data.put("PARAMS",TreeFactory.getStrByReplace(params.replaceAll("&amp;", "&"),data));
            if(!"".equals(subsys))
            {
                data.put("SUBSYS",subsys);
            }
        }
        // A null bean result becomes an empty list so addAll in queryNotifys is not handed null.
        return notifys==null?new DatasetList():notifys;
    }
    
    /**
     * Calls a configured HTTP transaction and decorates each returned row; failure results yield
     * an empty list.
     */
    private IDataset queryNotifysByHttp(PageData pd,String name,String notifytype,String showdesc) throws Exception
    {
        String desc = common.getConfig("notify/"+name+"/desc");
        String title = common.getConfig("notify/"+name+"/title");
        String transcode = common.getConfig("notify/"+name+"/transcode");
        String data = common.getConfig("notify/"+name+"/data","");
        String params = common.getConfig("notify/"+name+"/params");
        String page = common.getConfig("notify/"+name+"/page");
        String listener = common.getConfig("notify/"+name+"/listener");
        String subsys = common.getConfig("notify/"+name+"/subsys","");
        
        // The optional data string seeds the input map; the context fields are put afterwards, so
        // they replace any keys of the same name.
        IData inparams = "".equals(data)?new DataMap():UtilFactory.getDataByStr(data);
        inparams.put("STAFF_ID",pd.getContext().getStaffId());
        inparams.put("EPARCHY_CODE",pd.getContext().getEpachyId());
        inparams.put("CITY_CODE",pd.getContext().getCityId());
        inparams.put("DEPART_ID",pd.getContext().getDeptId());
        inparams.put("PROVINCE_ID",pd.getContext().getProvinceId());
        inparams.put("SUBSYS_CODE",pd.getContext().getSubSysCode());
        // The call is made with the page's pagination obtained from getPagination(5).
        IDataset notifys = (IDataset)HttpHelper.callHttpSvc(pd,pd.getPagination(5),transcode,inparams,true);
        if(notifys==null || notifys.isEmpty())
        {
            return new DatasetList();
        }
        // Only the first row's X_RESULTCODE is checked; anything other than "0" is logged with
        // inputs and outputs and yields an empty list.
        if(!"0".equals(notifys.getData(0).getString("X_RESULTCODE")))
        {
            log.error("get notifys by http error! \n"+
                    " x_trans_code:"+transcode+"\n"+
                    " inparams:"+inparams+"\n"+
                    "outparams:"+notifys.getData(0));
            return new DatasetList();
        }
        for(int j=0;j<notifys.size();j++)
        {
            IData temp = (IData)notifys.get(j);
            temp.put("ID",name+"_"+j);
            temp.put("NOTIFYTYPE",notifytype);
            temp.put("DESC",desc);
            temp.put("SHOWDESC",showdesc);
            // Values the service returns for TITLE, PAGE, LISTENER and PARAMS take precedence; the
            // configured ones are used only when a row lacks them.
            temp.put("TITLE",TreeFactory.getStrByReplace(temp.getString("TITLE",title),temp));
            temp.put("PAGE",temp.getString("PAGE",page));
            temp.put("LISTENER",temp.getString("LISTENER",listener));
            // As in the bean path, &amp; becomes & before the row values are substituted.
            temp.put("PARAMS",TreeFactory.getStrByReplace(temp.getString("PARAMS",params).replaceAll("&amp;", "&"),temp));
            if(!"".equals(subsys))
            {
                temp.put("SUBSYS",subsys);
            }
        }
        return notifys==null?new DatasetList():notifys;
    }
    
    /**
     * 按条件查询员工，并给每个员工发送短信
     * @param pd
     * @param param
     * @throws Exception
     */
    public void sendSmsToStaff(PageData pd,IData param) throws Exception
    {
        // Sends one SMS per staff row that querySmsStaffs returns for the given criteria.
        InfoDAO dao = new InfoDAO(pd,"sdcen1");
        
        String user_id = "";
        String content = param.getString("CONTENT","");
        String force_object = "";
        // Every message gets the same fixed channel "WADE" and empty user id, force object and
        // time window.
        String chnl_id = "WADE";
        String force_start_time = "";
        String force_end_time = "";
        
        List eparchys = new ArrayList();
        List user_ids = new ArrayList();
        List serial_numbers = new ArrayList();
        List contents = new ArrayList();
        List force_objects = new ArrayList();
        List chnl_ids = new ArrayList();
        List force_start_times = new ArrayList();
        List force_end_times = new ArrayList();
        IDataset staffs = dao.querySmsStaffs(param);
        for(int i=0;i<staffs.size();i++)
        {
            IData staff = staffs.getData(i);
            eparchys.add(staff.getString("EPARCHY_CODE",""));
            user_ids.add(user_id);
            serial_numbers.add(staff.getString("SERIAL_NUMBER",""));
            // CONTENT is a template filled separately from each staff row, so each staff can get a
            // different text.
            contents.add(TreeFactory.getStrByReplace(content,staff));
            force_objects.add(force_object);
            chnl_ids.add(chnl_id);
            force_start_times.add(force_start_time);
            force_end_times.add(force_end_time);
        }
        // All eight lists grow together in one loop, so the arrays passed to the nine-argument
        // sendSms stay parallel; no staff means empty arrays.
        sendSms(pd,(String[])eparchys.toArray(new String[]{}),(String[])user_ids.toArray(new String[]{}),(String[])serial_numbers.toArray(new String[]{}),(String[])contents.toArray(new String[]{}),(String[])force_objects.toArray(new String[]{}),(String[])chnl_ids.toArray(new String[]{}),(String[])force_start_times.toArray(new String[]{}),(String[])force_end_times.toArray(new String[]{}));
    }
}
