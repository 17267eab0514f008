/*
 * Builds a framed page flow from the pageflow/ configuration named by FLOW_FILE. The step set from
 * FlowConfig is filtered to step entries that name a page, and each kept step adds one frame
 * column. The page then receives the column spec, the kept steps, and the request data as transfer
 * data. FLOW_FILE is checked for .. segments before it reaches FlowConfig.
 */
package com.ralsarex.component.view.flow.pageflow;

import com.ralsarex.appframework.data.DatasetList;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.appframework.flow.util.FlowConfig;
import com.ralsarex.component.AppPage;
import com.ralsarex.component.PageData;

import org.apache.tapestry.IRequestCycle;

public abstract class FlowFrame extends AppPage
{
    public abstract void setStepCols(String stepsize);

    public abstract void setSteps(IDataset steps);

    public void init(IRequestCycle cycle) throws Exception
    {
        PageData pd = getPageData();
        // Defaulting to an empty string lets the next check catch a missing parameter without a
        // null test.
        String flow_file = pd.getParameter("FLOW_FILE", "");
        if ("".equals(flow_file))
        {
            common.error("FLOW_FILE parameter not exist!");
        }
        if (hasParentSegment(flow_file))
        {
            common.error("FLOW_FILE parameter invalid!");
            return;
        }

        FlowConfig config = new FlowConfig("pageflow/" + flow_file);
        StringBuffer stepCols = new StringBuffer();
        IDataset steps = new DatasetList();
        IDataset stepset = config.getStepSet();

        // Entries whose tagname is not "step", or that have no page, add neither a column nor a
        // step. This keeps the column count equal to the step count.
        for (int i = 0; i < stepset.size(); i++)
        {
            IData step = (IData) stepset.get(i);
            String tagname = (String) step.get("tagname");
            String steppage = (String) step.get("page");

            // 处理step节点
            if (!"step".equals(tagname) || steppage == null)
                continue;

            // 增加frame的cols
            stepCols.append(stepCols.length() == 0 ? "*" : ",0");
            steps.add(step);
        }

        // Only the first step's frame takes the remaining width. For example, three kept steps
        // give "*,0,0", and no kept steps give an empty string.
        setStepCols(stepCols.toString());
        setSteps(steps);

        // The whole request data is forwarded so every step page receives the parameters the frame
        // was opened with.
        pd.setTransferData(pd.getData());
    }

    /**
     * Segments are split on / or \ and trimmed before the .. comparison; null counts as having no
     * such segment.
     */
    private static boolean hasParentSegment(String name)
    {
        if (name == null)
            return false;
        String[] parts = name.split("[/\\\\]");
        for (int i = 0; i < parts.length; i++)
        {
            if ("..".equals(parts[i].trim()))
                return true;
        }
        return false;
    }
}
