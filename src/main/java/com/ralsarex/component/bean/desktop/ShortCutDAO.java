/*
 * Reads and writes desktop shortcut rows in TD_M_DESKTOP_SHORTCUT through the query, sequence,
 * insert, save and delete helpers inherited from AppEntity. The constructors only pass their
 * arguments to the superclass.
 */
package com.ralsarex.component.bean.desktop;

import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.component.AppEntity;
import com.ralsarex.component.PageData;
import com.ralsarex.component.util.Utility;

public class ShortCutDAO extends AppEntity
{

	public ShortCutDAO(PageData pd) throws Exception
	{
		super(pd);
	}

	public ShortCutDAO(PageData pd, String connName) throws Exception
	{
		super(pd, connName);
	}

	public ShortCutDAO(PageData pd, String[] names, String mode, String connColl) throws Exception
	{
		super(pd, names, mode, connColl);
	}

	/**
	 * The inner joins drop any shortcut whose menu has no row in either joined table. The "where
	 * 1=1" lets the optional MENU_ID filter be appended with "and". The STAFF_ID placeholder is
	 * always present, so param should carry STAFF_ID.
	 */
	public IDataset queryShortCuts(IData param) throws Exception
	{
		StringBuffer sb = new StringBuffer();
		sb.append("select s.*,m.menu_title,mm.mod_name as menu_url from td_m_desktop_shortcut s ");
		sb.append(" inner join td_b_systemguimenu m on s.menu_id=m.menu_id ");
		sb.append(" inner join td_s_modfile mm on s.menu_id= mm.mod_code ");
		sb.append(" where 1=1 ");
		if (param.containsKey("MENU_ID"))
		{
			sb.append(" and s.MENU_ID=:MENU_ID ");
		}
		sb.append(" and s.STAFF_ID=:STAFF_ID ");
		sb.append(" order by s.SHORTCUT_ID ASC");
		return this.queryList(sb.toString(), param);
	}

	public void addShortCust(IData data) throws Exception
	{
		String shortCut_ID = data.getString("SHORTCUT_ID");
		// A null or empty SHORTCUT_ID is filled from SEQ_DESKTOP_ID, and a missing UPDATE_TIME
		// from the system time. Both are written into the caller's map before the insert.
		if ((shortCut_ID == null) || ("".equals(shortCut_ID)))
		{
			data.put("SHORTCUT_ID", this.getSequence("SEQ_DESKTOP_ID"));
		}
		if (!data.containsKey("UPDATE_TIME"))
		{
			data.put("UPDATE_TIME", Utility.getSysTime());
		}
		this.insert("TD_M_DESKTOP_SHORTCUT", data);
	}

	public void updateShortCut(IData data) throws Exception
	{
		if (!data.containsKey("UPDATE_TIME"))
		{

		}
		this.save("TD_M_DESKTOP_SHORTCUT", data);
	}

	public void deleteShortCust(IData param) throws Exception
	{
		this.delete("TD_M_DESKTOP_SHORTCUT", param);
	}
}
