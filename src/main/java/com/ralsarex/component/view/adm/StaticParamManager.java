/*
 * Builds a lazily expanded tree of static parameter types and their values, one tree level per
 * request. Without parent_id only the root node is built; a parent_id of "root_id" lists every
 * type; any other parent lists parameter rows, chosen by the NODE_TYPE the client sends back. Each
 * branch transfers NODE_TYPE and often TYPE_VALUE for the next expansion, and builds the query
 * string of a redirectTo call that opens StaticParamManagerList.queryParams for a clicked node.
 */
package com.ralsarex.component.view.adm;

import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.component.AppSafePage;
import com.ralsarex.component.PageData;
import com.ralsarex.component.bean.adm.UtilBean;
import com.ralsarex.component.util.Utility;
import com.ralsarex.webframework.tapestry.components.loadtree.TreeParam;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.tapestry.IRequestCycle;

/**
 * 静态数据维护
 */
public abstract class StaticParamManager extends AppSafePage
{
    public abstract IData getRoot();

    public abstract void setRoot(IData root);

    public abstract IDataset getNodes();

    public abstract void setNodes(IDataset nodes);

    public abstract TreeParam getParam();

    public abstract void setParam(TreeParam param);

    /**
     * 加载树
     * 
     * @param cycle
     * @throws Exception
     */
    public void loadTree(IRequestCycle cycle) throws Exception
    {
        PageData pd = getPageData();
        UtilBean bean = new UtilBean();
        String parent_id = pd.getParameter("parent_id");
        StringBuffer params = new StringBuffer();
        TreeParam param = new TreeParam();
        // Each node's id and label are read from the TYPE_ID and TYPE_DESC columns of its row.
        param.setTreeId("TYPE_ID");
        param.setTreeName("TYPE_DESC");
        IData root = new DataMap();

        // 初始化根节点
        if (parent_id == null)
        {
            String root_id = pd.getParameter("root_id");
            if (root_id == null)
            {
                // The literal "root_id" becomes the root's id, and is what the branch further down
                // matches when this root is expanded.
                root.put("TYPE_ID", "root_id");
                root.put("TYPE_DESC", "静态参数类型");
                root.put("NODE_COUNT", "1");
            }
            else
            {
                root.put("TYPE_ID", root_id);
                // 根节点描述取自静态参数
                root.put("TYPE_DESC", Utility.getStaticValue(this, "TD_S_STATIC_TYPE", "TYPE_ID",
                        "TYPE_DESC", root_id));
                // The node count is the number of types found under this root id.
                root.put("NODE_COUNT", String.valueOf(bean.queryStaticTypes(pd, root_id).size()));
                // Marks the root's children as NODE_TYPE 1 so the next expansion takes that branch
                // with this type id.
                pd.setTransfer("NODE_TYPE", "1");
                pd.setTransfer("TYPE_VALUE", root_id);

            }
        }
        else if ("root_id".equals(parent_id))
        {
            setNodes(bean.queryStaticTypes(pd, null));
            pd.setTransfer("NODE_TYPE", "3");
            // Each type node opens its own type (TYPE_VALUE is never set on this level).
            params.append("&TYPE_ID=$(TYPE_ID)").append(
                    "&DATA_TYPE=$(DATA_TYPE)");
        }
        else
        {
            if ("1".equals(pd.getParameter("NODE_TYPE")))
            {
                setNodes(bean.queryStaticParamsTreeByParent(pd, pd.getParameter("TYPE_VALUE"), null));
                pd.setTransfer("TYPE_VALUE", parent_id);
                // Ids are URL-encoded because they are inserted into a query string inside a
                // quoted script string; a value like A&B becomes A%26B and a single quote becomes
                // %27. The $(...) placeholders are left unexpanded here.
                params.append("&TYPE_ID=").append(encodeParam(parent_id)).append("&DATA_ID=$(TYPE_ID)").append(
                        "&DATA_TYPE=$(DATA_TYPE)");
            }
            else if ("2".equals(pd.getParameter("NODE_TYPE")))
            {
                // NODE_TYPE 2 lists rows under a data item: the type comes from TYPE_VALUE,
                // parent_id is the parent data id, and links also carry it as PDATA_ID.
                setNodes(bean.queryStaticParamsTreeByParent(pd, pd.getParameter("TYPE_VALUE"), parent_id));
                params.append("&TYPE_ID=").append(encodeParam(pd.getParameter("TYPE_VALUE"))).append(
                        "&DATA_ID=$(TYPE_ID)").append("&PDATA_ID=").append(encodeParam(parent_id)).append(
                        "&DATA_TYPE=$(DATA_TYPE)");
            }
            else
            {
                // With no recognized NODE_TYPE, parent_id itself is treated as the type id.
                setNodes(bean.queryStaticParamsTreeByParent(pd, parent_id, null));
                pd.setTransfer("TYPE_VALUE", parent_id);
                params.append("&TYPE_ID=").append(encodeParam(parent_id)).append("&DATA_ID=$(TYPE_ID)").append(
                        "&DATA_TYPE=$(DATA_TYPE)");
            }
            // Every expansion below the types level marks its children as NODE_TYPE 2, so deeper
            // expansions use the parent-data branch.
            pd.setTransfer("NODE_TYPE", "2");
        }

        // On first load params is empty, so the action passes an empty parameter string.
        param.setTextAction(new StringBuffer().append(
                "redirectTo('component.adm.StaticParamManagerList', 'queryParams', '").append(
                params.toString()).append("', 'params');").toString());
        setRoot(root);
        setParam(param);

    }

    private static String encodeParam(String value) throws UnsupportedEncodingException
    {
        // A null value stays null, and StringBuffer.append then writes the text "null" into the
        // query string.
        return value == null ? null : URLEncoder.encode(value, "UTF-8");
    }
}
