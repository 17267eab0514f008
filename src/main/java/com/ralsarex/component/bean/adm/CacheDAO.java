/*
 * Data-access entity that CacheBean builds on the sdcen1 connection; both constructors only
 * forward to AppEntity.
 */
package com.ralsarex.component.bean.adm;

import com.ralsarex.component.AppEntity;
import com.ralsarex.component.PageData;

public class CacheDAO extends AppEntity
{
	public CacheDAO(PageData pd) throws Exception
	{
		super(pd);
	}

	public CacheDAO(PageData pd, String dbname) throws Exception
	{
		super(pd, dbname);
	}
}
