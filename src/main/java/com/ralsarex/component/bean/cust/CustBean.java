package com.ralsarex.component.bean.cust;

import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.component.AppBean;
import com.ralsarex.component.PageData;
import com.ralsarex.dbframework.util.Pagination;

public class CustBean extends AppBean
{
    /**
     * Each method here creates a new CustDAO from the page data and hands the filter parameters
     * and pagination over unchanged, returning the DAO's dataset as is, so no DAO or query state
     * is kept between calls.
     */
    public IDataset queryCustsByGroup(PageData pd, IData param, Pagination pagination) throws Exception
    {
        CustDAO dao = new CustDAO(pd);
        return dao.queryCustsByGroup(param, pagination);
    }

    public IDataset queryCustsByVip(PageData pd, IData param, Pagination pagination) throws Exception
    {
        CustDAO dao = new CustDAO(pd);
        return dao.queryCustsByVip(param, pagination);
    }

    public IDataset queryCustsByMember(PageData pd, IData param, Pagination pagination) throws Exception
    {
        CustDAO dao = new CustDAO(pd);
        return dao.queryCustsByMember(param, pagination);
    }

    public IDataset queryCustsByPerson(PageData pd, IData param, Pagination pagination) throws Exception
    {
        CustDAO dao = new CustDAO(pd);
        return dao.queryCustsByPerson(param, pagination);
    }

    /**
     * Unlike the other queries, this one takes an array of user values rather than an IData filter
     * and passes it to CustDAO.queryCusts.
     */
    public IDataset queryCusts(PageData pd, String[] users, Pagination pagination) throws Exception
    {
        CustDAO dao = new CustDAO(pd);
        return dao.queryCusts(users, pagination);
    }
}
