/*
 * Shows one flow's steps and its chart. queryFlowSteps loads the step rows for FLOW_ID and sizes
 * the chart from the flow file, while getFlowChart draws the chart. Both pass FLOW_FILE through
 * checkFlowFile before FlowGraphic uses it.
 */
package com.ralsarex.component.view.flow;

import java.io.File;
import java.io.IOException;

import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.appframework.flow.FlowGraphic;
import com.ralsarex.component.AppPage;
import com.ralsarex.component.PageData;
import com.ralsarex.component.bean.flow.FlowBean;

import org.apache.tapestry.IRequestCycle;

public abstract class StepList extends AppPage {

	public abstract void setInfos(IDataset list);

	public abstract void setChartWidth(int chartWidth);

	public abstract void setChartHeight(int chartHeight);

	public void queryFlowSteps(IRequestCycle cycle) throws Exception {
		PageData data = this.getPageData();
		String flow_id = data.getParameter("FLOW_ID");
		String flow_file = checkFlowFile(data.getParameter("FLOW_FILE"));

		FlowBean bean = new FlowBean();
		IDataset dataset = bean.queryFlowSteps(data, flow_id);
		this.setInfos(dataset);

		FlowGraphic graphic = new FlowGraphic(data, flow_file);
		this.setChartWidth(graphic.getChartWidth());
		this.setChartHeight(graphic.getChartHeight());
	}

	public void getFlowChart(IRequestCycle cycle) throws Exception {
		PageData data = this.getPageData();
		String flow_file = checkFlowFile(data.getParameter("FLOW_FILE"));

		FlowGraphic graphic = new FlowGraphic(data, flow_file);
		graphic.graphicFlow();
	}

	/**
	 * Returns a null name unchanged. Otherwise it throws IllegalArgumentException if the name is
	 * absolute or its canonical path falls outside the working directory; with working directory
	 * /app, for example, "../etc/x" resolves to /etc/x and is rejected.
	 */
	private static String checkFlowFile(String name) throws IOException {
		if (name != null) {
			String base = new File("").getCanonicalPath();
			// Appending the separator keeps a sibling directory such as /app2 from passing the
			// prefix test for /app.
			if (!base.endsWith(File.separator)) {
				base = base + File.separator;
			}
			File file = new File(name);
			if (file.isAbsolute() || !file.getCanonicalPath().startsWith(base)) {
				throw new IllegalArgumentException("Invalid flow file: " + name);
			}
		}
		return name;
	}

}
