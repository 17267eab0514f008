/*
 * Backs the page-item editing screen. queryItem loads one item by ITEM_ID together with its
 * operation roles and flattens the roles into comma-joined code and name strings on the item
 * record. updateItem saves the item through DragLayoutBean and deleteItem removes an info entry
 * through InfoBean, and each of these two ends with a message redirect.
 */
package com.ralsarex.component.view.draglayout.adm;

import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.component.AppPage;
import com.ralsarex.component.PageData;
import com.ralsarex.component.bean.draglayout.DragLayoutBean;
import com.ralsarex.component.bean.info.InfoBean;

import org.apache.tapestry.IRequestCycle;

public abstract class PageItemEdit extends AppPage {
    public abstract void setInfo(IData info);
    
    /**
     * 更新组件
     * @param cycle
     * @throws Exception
     */
    public void updateItem(IRequestCycle cycle) throws Exception{
      PageData pd = this.getPageData();
      String item_id = pd.getParameter("ITEM_ID");
      DragLayoutBean bean = new DragLayoutBean();
      bean.updatePageItem(pd, item_id);
      redirectToMsg("保存内容成功！");
    }
    
    
    public void deleteItem(IRequestCycle cycle) throws Exception{
      PageData pd = this.getPageData();
      InfoBean bean = new InfoBean();
      // The entry to delete is chosen by the INST_ID parameter, not by ITEM_ID.
      bean.deleteInfo(pd, pd.getParameter("INST_ID"));
      pd.setTransferData("cond");
      
      redirectToMsg("消息删除成功");
    }
    
    /**
     * 查询组件信息及其操作权限
     * @param cycle
     * @throws Exception
     */
    public void queryItem(IRequestCycle cycle) throws Exception {
        PageData pd = this.getPageData();
        String item_id = pd.getParameter("ITEM_ID");
        
        // Without ITEM_ID the method does nothing and setInfo is not called.
        if (null != item_id) {
            DragLayoutBean bean = new DragLayoutBean();
            IData param = new DataMap();
            param.put("ITEM_ID", item_id);
            IData info = bean.queryPageItem(pd,param);
            // Roles are queried with the same ITEM_ID condition as the item itself.
            IDataset roles = bean.queryOPRoles(pd, param, null);
            if (null == info || info.isEmpty()) {
                common.error("该布局内容已被删除，请重新查询!");
            }
            if(roles != null && roles.size() > 0)
            {
              String OP_ROLE_CODES = "";
              String POP_OP_ROLE_CODES = "";
              for(int i = 0; i < roles.size(); i++)
              {
                IData role = roles.getData(i);
                String tmp = role.getString("OP_ROLE_CODE");
                if(tmp != null && !"".equals(tmp))
                {
                  // A comma goes before each non-empty value except the one at index 0; for
                  // example, codes A and B give "A,B".
                  if(i>0 && i < roles.size())
                  {
                    OP_ROLE_CODES = OP_ROLE_CODES + ",";
                  }
                  OP_ROLE_CODES = OP_ROLE_CODES + tmp;
                }
                tmp = role.getString("OP_ROLE_NAME");
                if(tmp != null && !"".equals(tmp))
                {
                  if(i>0 && i < roles.size())
                  {
                    POP_OP_ROLE_CODES = POP_OP_ROLE_CODES + ",";
                  }
                  POP_OP_ROLE_CODES = POP_OP_ROLE_CODES + tmp;
                }
              }
              // POP_OP_ROLE_CODES carries the role names and OP_ROLE_CODES the codes. Both are
              // added only when at least one role was returned.
              info.put("POP_OP_ROLE_CODES", POP_OP_ROLE_CODES);
              info.put("OP_ROLE_CODES", OP_ROLE_CODES);
            }
            setInfo(info);
        }
    }
}
