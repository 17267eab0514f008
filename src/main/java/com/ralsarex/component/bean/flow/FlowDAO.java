/*
 * Queries the flow table TF_F_FLOW with optional filters and paging, and lists the steps of one
 * flow from TF_F_FLOW_STEP. queryFlows builds its SQL with SQLParser from the caller's param map,
 * one named bind per filter, while queryFlowSteps uses a single positional bind.
 */
package com.ralsarex.component.bean.flow;

import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.component.AppEntity;
import com.ralsarex.component.PageData;
import com.ralsarex.dbframework.jdbc.DaoHelper;
import com.ralsarex.dbframework.jdbc.SQLParser;
import com.ralsarex.dbframework.util.Pagination;

public class FlowDAO extends AppEntity{

    public FlowDAO(PageData pd) throws Exception {
        super(pd, "sdcen1");
    }
    
    public FlowDAO(PageData pd, String connName) throws Exception {
        super(pd,connName);
    }
    
    public IDataset queryFlows(IData param, Pagination pagination) throws Exception{
        SQLParser parser = new SQLParser(param);
        parser.addSQL("select flow.* from TF_F_FLOW flow where 1 = 1");
        
        parser.addSQL(" and flow.IN_STAFF_ID = :IN_STAFF_ID");
        parser.addSQL(" and flow.FLOW_TYPE = :FLOW_TYPE");
        parser.addSQL(" and flow.EXEC_MODE = :EXEC_MODE");
        parser.addSQL(" and flow.EXEC_STATUS = :EXEC_STATUS");
        parser.addSQL(" and flow.EXEC_RESULT = :EXEC_RESULT");
        
        // START_DATE is inclusive from midnight; the end bound applies DaoHelper.oper_date with 1
        // and DAY to END_DATE under a strict less-than.
        parser.addSQL(" and flow.EXEC_TIME >= to_date(:START_DATE, 'yyyy-mm-dd')");
        parser.addSQL(" and flow.EXEC_TIME < " + DaoHelper.oper_date("to_date(:END_DATE, 'yyyy-mm-dd')", 1, "DAY"));
        
        parser.addSQL(" and flow.NEED_NOTIFY = :NEED_NOTIFY");
        parser.addSQL(" and flow.NOTIFY_MODE = :NOTIFY_MODE");
        
        parser.addSQL(" and flow.FLOW_ID = :FLOW_ID");
        // Nested concat wraps FLOW_NAME in % on both sides for a substring match.
        parser.addSQL(" and flow.FLOW_NAME like concat(concat('%', :FLOW_NAME), '%')");
        // Newest flows first by IN_TIME.
        parser.addSQL(" order by flow.IN_TIME desc");
        return this.queryList(parser, pagination);
    }
    
    public IDataset queryFlowSteps(String flow_id) throws Exception{
        String sql = "select * from TF_F_FLOW_STEP where FLOW_ID = ?";
        return this.queryList(sql, new Object[]{flow_id});
    }
}
