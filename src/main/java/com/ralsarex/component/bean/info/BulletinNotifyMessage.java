/*
 * Lists bulletins addressed to the current staff member with status "0", optionally filtered by
 * instance status, queries them through InfoBean, and tags each row "send" or "recv" according to
 * the staff's BULLETIN_EDIT privilege.
 */
package com.ralsarex.component.bean.info;

import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.component.PageData;

public class BulletinNotifyMessage implements INotify {
	public IDataset getNotifys(PageData pd) throws Exception {

        /* 定义筛选条件行 */ 
        IData param = new DataMap();

        /*提取并赋值条件*/ 
        param.put("INFO_TYPE", InfoFactory.INFO_TYPE_BULLETIN);
        param.put("INFO_STATUS", "0");
        param.put("RECE_OBJ_TYPE", InfoFactory.RECE_OBJ_TYPE_STAFF);
        param.put("RECE_OBJ", pd.getContext().getStaffId());

        /* 仅在传入实例状态时按其筛选 */
        String inst_status = pd.getParameter("INST_STATUS", "");
        // The parameter defaults to "" here, so a missing INST_STATUS and an empty one both leave
        // the filter off.
        if(!"".equals(inst_status)){
        	param.put("INST_STATUS", inst_status);
        }

        String query_mode = "recv"; /*默认为接收模式*/ 
        if (pd.getContext().hasPriv("BULLETIN_EDIT")) {
            query_mode = "send"; /*有公告编辑权限则为发送模式*/ 
        }

        InfoBean bean = new InfoBean();
        IDataset ds = bean.queryInfos(pd, param, null);

        /* 为每条数据标记查询模式 */ 
        if (null != ds && ds.size() > 0) {
            for (int i = 0; i < ds.size(); i++) {
                IData d = ds.getData(i);
                d.put("cond_QUERY_MODE", query_mode);  			
            }
        }

        return ds;


    }

}
