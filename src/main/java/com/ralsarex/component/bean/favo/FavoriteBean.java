/*
 * Works on favorite entries (TF_F_FAVORITE) and the groups that hold them (TF_F_FAVORITE_GROUP).
 * Each method builds a new FavoriteDAO from the caller's PageData and hands the work to it, so no
 * state is kept between calls. The create methods stamp the record with the staff, department,
 * city and eparchy ids from the page context and the system time before inserting. Group creation
 * also takes GROUP_ID from sequence SEQ_GROUP_ID, while createFavorite sets no FAVO_ID itself.
 * Deleting a group also removes the entries that point to it.
 */
package com.ralsarex.component.bean.favo;

import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.DatasetList;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.component.AppBean;
import com.ralsarex.component.PageData;
import com.ralsarex.dbframework.util.Pagination;

/**
 * 提供收藏夹操作的接口，如添加收藏、修改收藏、删除收藏、检索收藏、查询收藏等
 *
 */
public class FavoriteBean extends AppBean {

    public FavoriteBean() {
    }

    /**
     * 
     * 添加一条收藏夹条目
     * 
     * @param pd
     */
    public void createFavorite(PageData pd, IData data) throws Exception {
        FavoriteDAO dao = new FavoriteDAO(pd);
        // The caller's map is filled in place, so after return it also holds these audit fields,
        // and any values the caller put under the same keys are overwritten.
        data.put("CREATE_STAFF_ID", pd.getContext().getStaffId());
        data.put("DEPART_ID", pd.getContext().getDeptId());
        data.put("CITY_CODE", pd.getContext().getCityId());
        data.put("EPARCHY_CODE", pd.getContext().getEpachyId());
        data.put("CREATE_TIME", common.getSysTime());
        dao.insert("TF_F_FAVORITE", data);
    }

    /**
     * 
     * 修改指定条目
     */
    public void updateFavorite(PageData pd, IData data) throws Exception {
        FavoriteDAO dao = new FavoriteDAO(pd);
        // The map goes to save as given; no audit fields are refreshed, so CREATE_* values stay
        // whatever the caller supplies.
        dao.save("TF_F_FAVORITE", data);
    }

    /**
     * 
     * 删除指定条目
     * 
     */
    public void deleteFavorite(PageData pd, String favo_id) throws Exception {
        FavoriteDAO dao = new FavoriteDAO(pd);
        // The key map holds only FAVO_ID, so the delete is matched on that single value.
        IData data = new DataMap();
        data.put("FAVO_ID", favo_id);
        dao.delete("TF_F_FAVORITE", data);
    }

    /**
     * 
     * 删除一个或多个条目
     * 
     * @param favos
     *            条目标识
     */
    public void deleteFavorites(PageData pd, String[] favos) throws Exception {
        FavoriteDAO dao = new FavoriteDAO(pd);
        IDataset dataset = new DatasetList();
        // Builds one key row per id. An empty array gives an empty dataset for the delete, and a
        // null array throws NullPointerException here.
        for (int i = 0; i < favos.length; i++) {
            IData data = new DataMap();
            data.put("FAVO_ID", favos[i]);
            dataset.add(data);
        }
        dao.delete("TF_F_FAVORITE", dataset);
    }

    /**
     * 
     * 移动指定条目群到某一收藏夹目录
     * 
     * @param group_id
     *            收藏夹目录标识
     * @param favos
     *            目标条目群
     */
    public void moveFavorites(PageData pd, String group_id, String[] favos)
            throws Exception {
        FavoriteDAO dao = new FavoriteDAO(pd);
        // The group id is not checked against TF_F_FAVORITE_GROUP here; the DAO only rewrites
        // GROUP_ID on each listed entry.
        dao.moveFavorites(group_id, favos);
    }

    /**
     * 
     * 查看指定条目
     * 
     * @param favo_id
     * @return IData
     */
    public IData queryFavorite(PageData pd, String favo_id) throws Exception {
        FavoriteDAO dao = new FavoriteDAO(pd);
        IData data = new DataMap();
        data.put("FAVO_ID", favo_id);
        // The row is looked up by FAVO_ID through queryByPK.
        return dao.queryByPK("TF_F_FAVORITE", data);
    }

    /**
     * 
     * 查询条目群记录
     * 
     * @param param
     *            查询选项数据，有下列预付的任意合法组合
     *            <ul>
     *            <lh>合法字段</lh>
     *            <li>CREATE_STAFF_ID 可选 收藏夹条目的所有者 </li>
     *            <li>FAVO_TITLE 可选 收藏夹条目标题 </li>
     *            <li>FAVO_KEYWORD 可选 收藏夹条目关键字 </li>
     *            <li>GROUP_ID 可选 收藏夹的目录标识</li>
     *            <li>FAVO_LEVEL 可选 收藏夹条目的级别</li>
     *            </ul>
     * @return IDataset
     */
    public IDataset queryFavorites(PageData pd, IData param, Pagination pagination) throws Exception {
        FavoriteDAO dao = new FavoriteDAO(pd);
        return dao.queryFavorites(param, pagination);
    }

    /**
     * 
     * 添加一个收藏夹分类目录
     * 
     * @param pd
     */
    public void createFavoriteGroup(PageData pd, IData data) throws Exception {
        FavoriteDAO dao = new FavoriteDAO(pd);
        // The sequence value is drawn first and replaces any GROUP_ID the caller passed in.
        data.put("GROUP_ID", dao.getSequence("SEQ_GROUP_ID"));
        data.put("CREATE_STAFF_ID", pd.getContext().getStaffId());
        data.put("DEPART_ID", pd.getContext().getDeptId());
        data.put("CITY_CODE", pd.getContext().getCityId());
        data.put("EPARCHY_CODE", pd.getContext().getEpachyId());
        data.put("CREATE_TIME", common.getSysTime());
        dao.insert("TF_F_FAVORITE_GROUP", data);
    }

    /**
     * 
     * 修改指定的分类目录
     * 
     * @param pd
     */
    public void updateFavoriteGroup(PageData pd, IData data) throws Exception {
        FavoriteDAO dao = new FavoriteDAO(pd);
        dao.save("TF_F_FAVORITE_GROUP", data);
    }

    /**
     * 
     * 删除指定的收藏夹目录
     * 
     * @param pd
     */
    public void deleteFavoriteGroup(PageData pd, String group_id) throws Exception {
        FavoriteDAO dao = new FavoriteDAO(pd);
        IData data = new DataMap();
        data.put("GROUP_ID", group_id);
        // The group row is removed first. The next call passes GROUP_ID as the column to match, so
        // all entries carrying this group id are deleted with it.
        dao.delete("TF_F_FAVORITE_GROUP", data);
        dao.delete("TF_F_FAVORITE", data, new String[] { "GROUP_ID" });
    }

    /**
     * 
     * 查询收藏夹目录记录
     * 
     * @param param
     * @return IDataset
     */
    public IDataset queryFavoriteGroups(PageData pd, IData param, Pagination pagination) throws Exception {
        FavoriteDAO dao = new FavoriteDAO(pd);
        return dao.queryFavoriteGroups(param, pagination);
    }

}
