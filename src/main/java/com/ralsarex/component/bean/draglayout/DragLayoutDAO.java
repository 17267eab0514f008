/*
 * Reads and writes the layout designer's tables: layout types, pages, page columns, the items
 * placed in columns, and the roles linked to items, plus a read of operator kinds. Most queries
 * build SQL with SQLParser over the caller's param map, adding each optional filter as its own
 * line with a named bind such as :TYPE_ID. They run it through the inherited queryList, with or
 * without a Pagination. Single-row lookups return the first row or null, and item writes go
 * through the inherited insert and save on TD_M_PLY_ITEM. The private bindInList turns a
 * comma-separated RELATIONTYPE value into named binds and stores them back into the same param map
 * that the parser was built from.
 */
package com.ralsarex.component.bean.draglayout;

import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.component.AppEntity;
import com.ralsarex.component.PageData;
import com.ralsarex.dbframework.jdbc.SQLParser;
import com.ralsarex.dbframework.util.Pagination;

public class DragLayoutDAO extends AppEntity{
    /**
     * Fixes the connection name handed to AppEntity; the two-argument constructor below lets a
     * caller pick another one.
     */
    public DragLayoutDAO(PageData pd) throws Exception {
        super(pd, "sdcen1");
    }
   
    public DragLayoutDAO(PageData pd,String connName) throws Exception {
        super(pd,connName);
    }
    
    public IDataset getOperatorKinds() throws Exception{
        // Runs the query on a second DAO built from the same PageData, so it uses the one-argument
        // constructor's connection rather than any connName given to this instance.
        DragLayoutDAO idao = new DragLayoutDAO(this.pd);        
        String sql = "select * from TD_M_OPERATOR_KIND";
        return idao.queryList(sql);
    }
    /**
     * 获得布局设计器布局类型
     */ 
    public IDataset getPageTypes(IData param) throws Exception {
        SQLParser parser = new SQLParser(param);
        // The constant 1=1 lets every following filter begin with and, whichever of them end up in
        // the statement.
        parser.addSQL("select type.* from TD_M_PLY_TYPE type Where 1=1" );        
        parser.addSQL(" and type.TYPE_ID = :TYPE_ID ");
        parser.addSQL(" and type.TYPE_CODE= :TYPE_CODE");
        parser.addSQL(" Order By type.Type_ID Asc");
        return this.queryList(parser);
    }    
    /**
     * 根据page_id查询页面
     */
    public IData getPageInfoByPageID(IData param) throws Exception {
        IData data = null;
         SQLParser parser = new SQLParser(param);  
         // Joins to the type table so a page can be matched by TYPE_CODE as well as by TYPE_ID.
         parser.addSQL("select p.* from TD_M_PLY_PAGE p inner join TD_M_PLY_TYPE t");
         parser.addSQL(" on t.TYPE_ID=p.TYPE_ID where 1 = 1");
         parser.addSQL(" and t.TYPE_CODE= :TYPE_CODE");
         parser.addSQL(" and t.TYPE_ID = :TYPE_ID ");
         parser.addSQL(" and p.RELATIONTYPE = :RELATIONTYPE ");
         parser.addSQL(" and p.PAGE_ID = :PAGE_ID ");   
         IDataset ds = this.queryList(parser);
         // Only the first row is kept; a null or empty result leaves data null, which is returned.
         if(ds!=null&&ds.size()>0){
             data = ds.getData(0);
         }     
         ds=null;        
        return data;
    }    
    /**
     * 根据模板ID获得布局页面
     */
    public IDataset getPagesByTypeID(IData param) throws Exception {
       SQLParser parser = new SQLParser(param);
       parser.addSQL("select page.* from TD_M_PLY_PAGE page" );        
       parser.addSQL(" where 1=1");
       parser.addSQL(" and page.TYPE_ID = :TYPE_ID ");
       parser.addSQL(" and page.IN_STAFF_ID = :IN_STAFF_ID ");
       parser.addSQL(" and page.RELATIONTYPE = :RELATIONTYPE ");               
       parser.addSQL(" Order By page.Page_ID Asc");
       return this.queryList(parser);
    } 

    /**
     * 根据布局页面ID查询布局页面列信息
     */
    public IDataset getPageColumnsByPageID(IData param) throws Exception{
        StringBuffer sql = new StringBuffer();        
        sql.append("select col.* from TD_M_PLY_COLUMN col");
        sql.append(" where 1 = 1");
        sql.append(" and col.PAGE_ID = ?");
        // Plain positional bind: PAGE_ID is read from param and passed as the only argument.
        return this.queryList(sql.toString(), new Object[]{param.getString("PAGE_ID")});        
    }
    /**
     * 根据列ID获取布局页面列的项集
     */
    public IDataset getPageItemsByColumnID(IData param) throws Exception{
        SQLParser parser = new SQLParser(param);
        // The link table supplies each item's column and position, and rows come back in Item_IDX
        // order, so callers get the column's items as laid out.
        parser.addSQL("select item.*,lk.Column_ID,lk.Item_IDX from TD_M_PLY_ITEM item ");
        parser.addSQL(" inner join TD_M_PLY_COLUMN_ITEM lk on item.ITEM_ID=lk.ITEM_ID Where 1=1 ");
        parser.addSQL(" and lk.COLUMN_ID = :COLUMN_ID Order By lk.Item_IDX");        
        return this.queryList(parser);
    }    
    
    /**
     * 获得布局页面项集
     */
    public IDataset queryPageItems(IData param) throws Exception{
        SQLParser parser = new SQLParser(param);
        parser.addSQL("select item.* from TD_M_PLY_ITEM item where 1=1 ");
        String rt = param.getString("RELATIONTYPE");
        // The IN clause is added only for a non-empty RELATIONTYPE; bindInList puts the generated
        // keys into param, the same object given to the SQLParser above.
        if(rt!=null&&!rt.equals("")){
            parser.addSQL(new StringBuffer().append(" and item.RELATIONTYPE in (").append(bindInList(param, "RELATIONTYPE", rt)).append(") ").toString());
        }
        // Both filters use || concatenation to match ITEM_ID and ITEM_TITLE as substrings.
        parser.addSQL(" and  item.ITEM_ID like '%' || :ITEM_ID || '%' ");
        parser.addSQL(" and item.ITEM_TITLE like '%' || :ITEM_TITLE || '%'");
        return this.queryList(parser);
    }
    
    /**
     * Returns the first row for ITEM_ID, or null when the query finds nothing.
     */
    public IData getPageItemByID(IData param) throws Exception{
        SQLParser parser = new SQLParser(param);
        parser.addSQL("select item.* from TD_M_PLY_ITEM item where 1=1 ");      
        parser.addSQL(" and  item.ITEM_ID = :ITEM_ID ");        
        IDataset ds = this.queryList(parser);
        if(ds!=null&&ds.size()>0){
            return ds.getData(0);
        }else return null;
    }    
    
    public IDataset queryOPRoles(IData param, Pagination pagin) throws Exception{
        SQLParser parser = new SQLParser(param);           
        String item_id = param.getString("ITEM_ID");      
        // trim removes surrounding spaces from the role code and name in the returned rows.
        parser.addSQL(" select trim(r.OP_ROLE_CODE) as OP_ROLE_CODE,trim(r.OP_ROLE_NAME) as OP_ROLE_NAME");
        parser.addSQL(" ,r.Validflag,r.remark,r.update_time,r.update_staff_id,r.update_depart_id");
        parser.addSQL(" from TD_M_OP_ROLE r ");
        // The join and the i.ITEM_ID filter share the same non-empty ITEM_ID test, so alias i is
        // referenced only when it is joined; without ITEM_ID every role row is listed.
        if(item_id!=null&&!"".equals(item_id)){
            parser.addSQL(" inner join TD_M_PLY_ROLE_ITEM i on r.OP_ROLE_CODE=i.ROLE_CODE");
        }
        parser.addSQL(" where 1 = 1");
        if(item_id!=null&&!"".equals(item_id)){
            parser.addSQL(" And i.ITEM_ID=:ITEM_ID ");
        }
        return this.queryList(parser,pagin);
    }    

    public IDataset queryPages(IData param, Pagination pagin) throws Exception {
       SQLParser parser = new SQLParser(param);       
       // Same filters as getPageInfoByPageID, but returns every matching page with its type_name,
       // one Pagination page at a time.
       parser.addSQL("select p.*,t.type_name from td_m_ply_page p inner join td_m_ply_type t on p.type_id=t.type_id where 1 = 1");       
       parser.addSQL(" and t.TYPE_CODE= :TYPE_CODE");
       parser.addSQL(" and t.TYPE_ID = :TYPE_ID ");
       parser.addSQL(" and p.RELATIONTYPE = :RELATIONTYPE ");
       parser.addSQL(" and p.PAGE_ID = :PAGE_ID "); 
       return this.queryList(parser,pagin);
    }

    /**
     * 获得布局设计器布局类型
     */ 
    public IDataset getPageTypes(IData param,Pagination pagin) throws Exception {
        SQLParser parser = new SQLParser(param);
        parser.addSQL("select type.* from TD_M_PLY_TYPE type Where 1=1" );        
        parser.addSQL(" and type.TYPE_ID = :TYPE_ID ");
        parser.addSQL(" and type.TYPE_CODE= :TYPE_CODE");
        parser.addSQL(" Order By type.Type_ID Asc");
        return this.queryList(parser,pagin);
    }
    
    public void deleteRoleItem(String itemID) throws Exception{
    }

    /**
     * Example: key RELATIONTYPE and list "'A', B" store A as RELATIONTYPE_0 and B as
     * RELATIONTYPE_1 in param and return ":RELATIONTYPE_0,:RELATIONTYPE_1". Each piece is trimmed
     * and loses one pair of surrounding single quotes when it is longer than one character.
     */
    private String bindInList(IData param, String key, String list) {
        String[] values = list.split(",");
        StringBuffer names = new StringBuffer();
        for (int i = 0; i < values.length; i++) {
            String value = values[i].trim();
            if (value.length() > 1 && value.startsWith("'") && value.endsWith("'")) {
                value = value.substring(1, value.length() - 1);
            }
            String name = key + "_" + i;
            param.put(name, value);
            if (i > 0) names.append(",");
            names.append(":").append(name);
        }
        return names.toString();
    }
    /**
     * 新增项
     */
    public void insertPageItem(IData data) throws Exception{
        this.insert("TD_M_PLY_ITEM",data);  
    }
    
    /**
     * 更新项
     */
    public void updatePageItem(IData data) throws Exception{
        this.save("TD_M_PLY_ITEM",data);
    } 
    
    /**
     * 查询布局页面项
     */
    public IData queryPageItem(IData param) throws Exception{
        SQLParser parser = new SQLParser(param);        
        parser.addSQL("select item.* from TD_M_PLY_ITEM item ");             
        parser.addSQL(" where 1=1 ");
        parser.addSQL(" and item.ITEM_ID=:ITEM_ID");
        IDataset ds = this.queryList(parser);
        // Same lookup as getPageItemByID: first row or null.
        return (ds!=null&&ds.size()>0)?ds.getData(0):null;
    }

    /**
     * 查询布局页面项
     */
    public IDataset queryPageItems(IData param, Pagination pagin) throws Exception{
        SQLParser parser = new SQLParser(param);        
        parser.addSQL("select item.* from TD_M_PLY_ITEM item ");  
        String role_code = param.getString("ROLE_CODE");
        if(role_code!=null&&!role_code.equals("")){
            // The role join is added only for a non-empty ROLE_CODE, and the role_item.ROLE_CODE
            // filter below uses the same test, so the alias exists whenever it is referenced.
            parser.addSQL(" inner join TD_M_PLY_ROLE_ITEM role_item on role_item.ITEM_ID=item.ITEM_ID ");
        }        
        parser.addSQL(" where 1=1 ");
        String rt = param.getString("RELATIONTYPE");
        if(rt!=null&&!rt.equals("")){
            parser.addSQL(new StringBuffer().append(" and item.RELATIONTYPE in (").append(bindInList(param, "RELATIONTYPE", rt)).append(") ").toString());
        }
        parser.addSQL(" and item.ITEM_TITLE like '%' || :ITEM_TITLE || '%'");
        if(role_code!=null&&!role_code.equals("")){
            parser.addSQL(" and role_item.ROLE_CODE= :ROLE_CODE ");
        }
        // Newest items first by IN_TIME.
        parser.addSQL(" order by item.IN_TIME DESC ");
        return this.queryList(parser,pagin);
    }    
    /**
     * 按项ID集合查询布局页面项
     */
    public IDataset queryPageItems(String[] ids) throws Exception{
        // Null or empty ids return null rather than an empty dataset, so callers must check for
        // null.
        if(ids!=null&&ids.length>0){
            String str = "";
            for(int i=0;i<ids.length;i++){
                // Builds one ? per id with commas between them; three ids give ?,?,?, matching the
                // array passed as bind values.
                str = new StringBuffer().append(str).append("?").toString();
                if(ids.length>1&&i<ids.length-1) str=new StringBuffer().append(str).append(",").toString();
            }        
            String sql = "select item.* from TD_M_PLY_ITEM item"; 
            sql = new StringBuffer().append(sql).append(" where item.ITEM_ID in(").append(str).append(")").toString(); 
            return this.queryList(sql, ids);
        }else return null;
    }    
}
