/*
 * Lists, filters and removes the current user's information records. Search conditions come from
 * the cond group of request data. When SOURCE_TYPE is 1, queryInfos picks bulletins, news or
 * reminds through IMInfoBean by INFO_CLASS. Otherwise it falls back to queryInfosByStaff, which
 * queries all of the staff member's records page by page. deleteInfos sets each selected record's
 * status to zero and then reruns queryInfos, so the list is refreshed after the change.
 * queryInfoTypeByClass reloads the sub-types for a class without running the search.
 */
package com.ralsarex.component.view.im;

import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.DatasetList;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.component.AppPage;
import com.ralsarex.component.PageData;
import com.ralsarex.component.bean.im.IMInfoBean;

import org.apache.tapestry.IRequestCycle;

public abstract class InfoList extends AppPage
{
    /**
     * Inject VALUE Method
     */
    public abstract void setInfos(IDataset infos);

    public abstract void setCondition(IData condition);

    public abstract void setInfoTypes(IDataset infoTypes);

    // 初始查询条件
    public void initInfoList(IRequestCycle cycle) throws Exception
    {
        PageData pd = getPageData();
        // Only echoes the submitted conditions back to the form; no query runs on first display.
        setCondition(pd.getData("cond",true));
    }

    /**
     * 获取自己的消息(按消息类别分类查询)
     * 
     * @param cycle
     * @throws Exception
     */
    public void queryInfosByStaff(IRequestCycle cycle) throws Exception
    {
        PageData pd = getPageData();
        IData condition = pd.getData("cond",true);
        // The logged-in staff id fills both INFO_AUTH and STAFF_ID, and the eparchy comes from the
        // context. These overwrite any same-named conditions sent in the request.
        condition.put("INFO_AUTH", pd.getContext().getStaffId());
        condition.put("STAFF_ID", pd.getContext().getStaffId());
        condition.put("EPARCHY_CODE", pd.getContext().getEpachyId());

        IMInfoBean bean = new IMInfoBean();
        // Unlike the local-system branch of queryInfos, this path applies the request's
        // pagination.
        setInfos(bean.queryAllInfosByStaffId(pd, condition, pd.getPagination()));
        setCondition(pd.getData("cond",true));
    }

    // 查询(公告与消息)
    public void queryInfos(IRequestCycle cycle) throws Exception
    {
        PageData pd = getPageData();
        //page参数用cond取代
        IData condition = pd.getData("cond",true);

        String info_class = condition.getString("INFO_CLASS", "");
        // A missing SOURCE_TYPE counts as "1", the local-system path.
        String source_type = condition.getString("SOURCE_TYPE", "1");

        IDataset infos = new DatasetList();
        IMInfoBean bean = new IMInfoBean();

        // 查询本系统的消息(按消息类别分类查询)
        if ("1".equals(source_type))
        {

            // 根据消息类别查询
            if (info_class.equals("100"))
            {
                // A null pagination is passed to each of the three queries, so the local list is
                // not paged.
                IDataset binfos = bean.queryBulletins(pd, condition, null);
                infos.addAll(binfos);
            } else if (info_class.equals("200"))
            {
                IDataset ninfos = bean.queryNews(pd, condition, null);
                infos.addAll(ninfos);
            } else if (info_class.equals("300"))
            {
                IDataset rinfos = bean.queryReminds(pd, condition, null);
                infos.addAll(rinfos);
            } else
            {
                // 获取自己收到的公告
                IDataset binfos = bean.queryBulletins(pd, condition, null);
                // 获取此用户的消息
                IDataset ninfos = bean.queryNews(pd, condition, null);
                // 获取此用户的提醒
                IDataset rinfos = bean.queryReminds(pd, condition, null);

                // An empty or unknown class merges all three lists in the order bulletins, news,
                // reminds.
                infos.addAll(binfos);
                infos.addAll(ninfos);
                infos.addAll(rinfos);
            }

            // 设置类别信息
            setInfoTypes(bean.queryStaticListByParent(pd, "IM_INFO_INFOTYPE", info_class));
            setInfos(infos);
            setCondition(condition);
        } else
        {
            // 其它系统的消息
            queryInfosByStaff(cycle);
        }
    }

    /**
     * 删除消息
     * 
     * @param cycle
     * @throws Exception
     */
    public void deleteInfos(IRequestCycle cycle) throws Exception
    {
        PageData pd = getPageData();

        String[] infos = pd.getParameters("infos");
        // With nothing selected, the list is simply queried again.
        if (infos == null)
        {
            queryInfos(cycle);
            return;
        }
        for (int i = 0; i < infos.length; i++)
        {
            //  id_class_itemid,将info进行拆分
            String[] info = infos[i].split("_");
            IData param = new DataMap();
            // Each value must hold three underscore-separated parts. For example, "12_200_7" gives
            // INFO_ID 12, INFO_CLASS 200, ITEM_ID 7. Fewer parts make info[2] throw
            // ArrayIndexOutOfBoundsException, and an id containing an underscore shifts the
            // fields.
            param.put("INFO_ID",info[0]);
            param.put("INFO_CLASS",info[1]);
            param.put("ITEM_ID",info[2]);
            // Removal is an update: both status flags go to "0" through updateInfo, with one bean
            // call per selected record.
            param.put("INFO_STATUS","0");//消息状态
            param.put("REMIND_STATUS","0");//提醒状态
            IMInfoBean bean = new IMInfoBean();
            bean.updateInfo(pd, param);
        }

        // Rerunning queryInfos rebuilds the list from the same cond conditions after the updates.
        queryInfos(cycle);
    }

    //根据父类型获得子类型（AJAX调用页面刷新）
    public void queryInfoTypeByClass(IRequestCycle cycle) throws Exception
    {
        PageData pd = getPageData();
        String info_class = pd.getParameter("INFO_CLASS", "");
        IMInfoBean bean = new IMInfoBean();

        setInfoTypes(bean.queryStaticListByParent(pd, "IM_INFO_INFOTYPE", info_class));
        // The conditions are set again so the search form keeps its values after the AJAX refresh.
        setCondition(pd.getData("cond",true));
    }
}
