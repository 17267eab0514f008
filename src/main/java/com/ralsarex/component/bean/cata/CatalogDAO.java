/*
 * Reads catalog rows through the AppEntity base, bound to the connection pool named at
 * construction, or "sdcen1" when none is given; queryCatalogsByParent returns the active children
 * of one catalog in display order.
 */
package com.ralsarex.component.bean.cata;

import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.component.AppEntity;
import com.ralsarex.component.PageData;

public class CatalogDAO extends AppEntity
{
    /**
     * 使用连接 sdcen1
     */
    public CatalogDAO(PageData pd) throws Exception
    {
        super(pd, "sdcen1");
    }

    /**
     * 使用指定的连接池
     * 
     * @param connName
     *            连接池名
     */
    public CatalogDAO(PageData pd, String connName) throws Exception
    {
        super(pd, connName);
    }

    public IDataset queryCatalogsByParent(String cata_id) throws Exception
    {
        StringBuffer sql = new StringBuffer();

        // Each row also gets NODE_COUNT, the number of catalogs whose parent is this one; decode
        // turns the null count of a leaf into 0.
        sql.append("select cata.*, decode(childs.NODE_COUNT, null, 0, childs.NODE_COUNT) NODE_COUNT from TD_M_CATALOG cata");
        sql.append(", (select PARENT_CATA_ID, count(CATA_ID) node_count from TD_M_CATALOG group by PARENT_CATA_ID) childs");
        // The (+) outer join keeps catalogs that have no row in childs, for example a leaf with no
        // children, instead of dropping them.
        sql.append(" where cata.CATA_ID = childs.PARENT_CATA_ID(+)");
        // Only status '1' rows are returned, but the childs subquery counts children of every
        // status.
        sql.append(" and cata.CATA_STATUS = '1'");
        sql.append(" and cata.PARENT_CATA_ID = ?");
        sql.append(" order by cata.CATA_IDX");

        return queryList(sql.toString(), new Object[]
        { cata_id });
    }
}
