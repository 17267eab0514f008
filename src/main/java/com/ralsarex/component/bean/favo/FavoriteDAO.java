/*
 * SQL access for the favorite bean, bound through AppEntity to the datasource named "sdcen1".
 * Moving entries runs one parameterized update as a batch. The two list queries are built with
 * SQLParser from the caller's parameter map using named placeholders, and are paged by queryList.
 */
package com.ralsarex.component.bean.favo;

import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.component.AppEntity;
import com.ralsarex.component.PageData;
import com.ralsarex.dbframework.jdbc.SQLParser;
import com.ralsarex.dbframework.util.Pagination;
import com.ralsarex.dbframework.util.Parameter;

public class FavoriteDAO extends AppEntity {

    public FavoriteDAO(PageData pd) throws Exception {
        super(pd, "sdcen1");
    }

    public void moveFavorites(String group_id, String[] favos) throws Exception {
        String sql = "update TF_F_FAVORITE set GROUP_ID = ? where FAVO_ID = ?";
        // One Parameter per entry, with values added in placeholder order: group_id, then the
        // entry id. An empty array gives an empty batch.
        Parameter[] params = new Parameter[favos.length];
        for (int i = 0; i < params.length; i++) {
            params[i] = new Parameter();
            params[i].add(group_id);
            params[i].add(favos[i]);
        }
        this.executeBatch(sql, params);
    }

    public IDataset queryFavorites(IData param, Pagination pagination) throws Exception {
        SQLParser parser = new SQLParser(param);
        // Inner join on GROUP_ID, so entries whose group row does not exist are not returned.
        parser.addSQL("select favo.*, grp.GROUP_NAME from TF_F_FAVORITE favo, TF_F_FAVORITE_GROUP grp");
        parser.addSQL(" where favo.GROUP_ID = grp.GROUP_ID");
        parser.addSQL(" and favo.GROUP_ID = :GROUP_ID");
        parser.addSQL(" and favo.FAVO_LEVEL = :FAVO_LEVEL");
        parser.addSQL(" and favo.CREATE_STAFF_ID = :CREATE_STAFF_ID");
        // Title and keyword are substring matches built with the || concatenation operator.
        parser.addSQL(" and favo.FAVO_TITLE like '%' || :FAVO_TITLE || '%'");
        parser.addSQL(" and favo.FAVO_KEYWORD like '%' || :FAVO_KEYWORD || '%'");
        // Newest entries first.
        parser.addSQL(" order by favo.CREATE_TIME desc");
        return this.queryList(parser, pagination);
    }

    public IDataset queryFavoriteGroups(IData param, Pagination pagination) throws Exception {
        SQLParser parser = new SQLParser(param);
        // decode turns a missing count into 0. A group with 3 entries gets NODE_COUNT 3, and an
        // empty group has no childs row, so it gets null and then 0.
        parser.addSQL("select grp.*, decode(childs.NODE_COUNT, null, 0, childs.NODE_COUNT) NODE_COUNT from TF_F_FAVORITE_GROUP grp");
        parser.addSQL(", (select GROUP_ID, count(FAVO_ID) node_count from TF_F_FAVORITE group by GROUP_ID) childs");
        // The (+) outer join keeps groups that have no entries.
        parser.addSQL(" where grp.GROUP_ID = childs.GROUP_ID(+)");
        parser.addSQL(" and grp.CREATE_STAFF_ID = :CREATE_STAFF_ID");
        // Oldest groups first.
        parser.addSQL(" order by grp.CREATE_TIME");
        return this.queryList(parser, pagination);
    }
}
