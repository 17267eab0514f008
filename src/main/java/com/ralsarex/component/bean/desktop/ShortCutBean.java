/*
 * Serves a staff member's desktop shortcuts: each method opens a fresh ShortCutDAO on the sdcen1
 * connection and forwards its argument to the matching DAO call. No connection or state is kept
 * between calls.
 */
package com.ralsarex.component.bean.desktop;

import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.component.AppBean;
import com.ralsarex.component.PageData;

public class ShortCutBean extends AppBean
{

	/**
	 * param should carry STAFF_ID; MENU_ID is optional and narrows the list to one menu.
	 */
	public IDataset queryShortCust(PageData pd, IData param) throws Exception
	{
		ShortCutDAO dao = new ShortCutDAO(pd, "sdcen1");
		return dao.queryShortCuts(param);
	}

	public void addShortCust(PageData pd, IData data) throws Exception
	{
		ShortCutDAO dao = new ShortCutDAO(pd, "sdcen1");
		dao.addShortCust(data);
	}

	public void updateShortCut(PageData pd, IData data) throws Exception
	{
		ShortCutDAO dao = new ShortCutDAO(pd, "sdcen1");
		dao.updateShortCut(data);
	}

	public void deleteShortCut(PageData pd, IData param) throws Exception
	{
		ShortCutDAO dao = new ShortCutDAO(pd, "sdcen1");
		dao.deleteShortCust(param);
	}
}
