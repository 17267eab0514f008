package com.ralsarex.component.bean.flow;

import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.component.AppBean;
import com.ralsarex.component.PageData;
import com.ralsarex.dbframework.util.Pagination;

/**
 * 提供作业运行操作的接口，如查询作业、查看作业步骤、查看作业参数、查看作业日志等
 *
 */
public class FlowBean extends AppBean {

    public FlowBean() {
    }

    /**
     * 
     * 查询作业实例记录
     * @param param 查询选项数据，有下列预付的任意合法组合
     * <ul>
     * <lh>合法字段</lh>
     * <li>FLOW_ID 可选 作业标识 </li>
     * <li>EXEC_STATUS 可选 执行状态<属于字典类型> </li>
     * <li>IN_STAFF_ID 可选 执行用户</li>
     * </ul>
     * @return IDataset
     */
    public IDataset queryFlows(PageData pd, IData param, Pagination pagination) throws Exception {
        FlowDAO dao = new FlowDAO(pd);
        return dao.queryFlows(param, pagination);
    }
    
    /**
     * 
     * 查询作业的步骤列表
     * @param flow_id 作业标识
     * @return IDataset
     */
    public IDataset queryFlowSteps(PageData pd, String flow_id) throws Exception {
        FlowDAO dao = new FlowDAO(pd);
        return dao.queryFlowSteps(flow_id);
    }
}
