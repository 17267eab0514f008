/*
 * Runs one favourite through create, update of one column, lookup, search and delete, with a
 * logged-in PageData closed in finally. The group is created first, and the test reads GROUP_ID
 * from the same map afterwards to file the favourite under it.
 */
package com.ralsarex.component.bean.favo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.component.PageData;
import com.ralsarex.component.bean.BeanTestSupport;

/** 添加与修改一条收藏的接口: 添加时记下员工、部门与时间; 修改只改给出的列; 查询、删除 */
public class FavoriteBeanTest {

	@Test
	public void addChangeFindDelete() throws Exception {
		PageData pd = BeanTestSupport.login();
		try {
			FavoriteBean bean = new FavoriteBean();
			IData group = new DataMap();
			group.put("GROUP_NAME", "常用");
			bean.createFavoriteGroup(pd, group);
			IData favo = new DataMap();
			favo.put("FAVO_ID", "B17");
			favo.put("GROUP_ID", group.getString("GROUP_ID"));
			favo.put("FAVO_TITLE", "公告");
			bean.createFavorite(pd, favo);
			IData change = new DataMap();
			change.put("FAVO_ID", "B17");
			change.put("FAVO_TITLE", "停机公告");
			// The change map holds only the id and the title; the GROUP_ID check below shows the
			// other columns stay.
			bean.updateFavorite(pd, change);

			IData saved = bean.queryFavorite(pd, "B17");
			assertEquals("停机公告", saved.getString("FAVO_TITLE"));
			assertEquals(group.getString("GROUP_ID"), saved.getString("GROUP_ID"));
			// Staff and department come from the login context, since the favourite map never set
			// them.
			assertEquals("ADMIN01", saved.getString("CREATE_STAFF_ID"));
			assertEquals("07310", saved.getString("DEPART_ID"));
			IData param = new DataMap();
			param.put("FAVO_TITLE", "停机");
			// Searching with part of the title finds the row, with the group name joined in.
			assertEquals("常用", bean.queryFavorites(pd, param, null).getData(0).getString("GROUP_NAME"));

			bean.deleteFavorite(pd, "B17");
			assertNull(bean.queryFavorite(pd, "B17"));
		} finally {
			BeanTestSupport.close(pd);
		}
	}
}
