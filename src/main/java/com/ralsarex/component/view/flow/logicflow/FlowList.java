/*
 * Same flow listing as the view.flow FlowList, in the logicflow package. queryFlows adds the
 * context staff id as IN_STAFF_ID to the cond form data and pages the results through
 * FlowBean.queryFlows. It then sets them, with the cond data, as page properties.
 */
package com.ralsarex.component.view.flow.logicflow;

import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.component.AppPage;
import com.ralsarex.component.PageData;
import com.ralsarex.component.bean.flow.FlowBean;

import org.apache.tapestry.IRequestCycle;

public abstract class FlowList extends AppPage {

	public abstract void setCondition(IData condition);

	public abstract void setInfos(IDataset list);

	public void queryFlows(IRequestCycle cycle) throws Exception {
		PageData data = getPageData();
		FlowBean bean = new FlowBean();
		IData condition = data.getData("cond", true);
		condition.put("IN_STAFF_ID", data.getContext().getStaffId());

		IDataset dataset = bean.queryFlows(data, condition, data.getPagination());
		setInfos(dataset);

		setCondition(data.getData("cond"));
	}

}
