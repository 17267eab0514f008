/*
 * Page listeners for the current staff's favorites and favorite groups. Each create, update,
 * delete or move call passes request data to a new FavoriteBean and then re-runs the matching
 * query, so the page properties reflect the change. Group changes refresh only the group list, and
 * favorite changes refresh only the favorites list. init loads both lists. The abstract setters
 * are page properties that the listeners fill for the template to render.
 */
package com.ralsarex.component.view.favo;

import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.component.AppPage;
import com.ralsarex.component.PageData;
import com.ralsarex.component.bean.favo.FavoriteBean;

import org.apache.tapestry.IRequestCycle;

public abstract class FavoriteList extends AppPage {

	public abstract void setCondition(IData condition);

	public abstract void setFavoriteGroups(IDataset groups);

	public abstract void setFavorites(IDataset favorites);

	public void init(IRequestCycle cycle) throws Exception {
		this.queryFavoriteGroups(cycle);
		this.queryFavorites(cycle);
	}

	public void createFavoriteGroup(IRequestCycle cycle) throws Exception {

		PageData pageData = this.getPageData();
		FavoriteBean bean = new FavoriteBean();
		bean.createFavoriteGroup(pageData, pageData.getData());

		this.queryFavoriteGroups(cycle);
	}

	public void updateFavoriteGroup(IRequestCycle cycle) throws Exception {

		PageData pageData = this.getPageData();
		FavoriteBean bean = new FavoriteBean();
		bean.updateFavoriteGroup(pageData, pageData.getData());

		this.queryFavoriteGroups(cycle);
	}

	public void deleteFavoriteGroup(IRequestCycle cycle) throws Exception {

		PageData pageData = this.getPageData();
		FavoriteBean bean = new FavoriteBean();
		// The group to delete is named by the single GROUP_ID request parameter, not by the form
		// data.
		bean.deleteFavoriteGroup(pageData, pageData.getParameter("GROUP_ID"));

		this.queryFavoriteGroups(cycle);
	}

	public void queryFavoriteGroups(IRequestCycle cycle) throws Exception {

		PageData pageData = this.getPageData();

		IData param = new DataMap();
		param.put("CREATE_STAFF_ID", pageData.getContext().getStaffId());

		FavoriteBean bean = new FavoriteBean();
		IDataset groups = bean.queryFavoriteGroups(pageData, param, null);

		setFavoriteGroups(groups);
	}

	public void deleteFavorites(IRequestCycle cycle) throws Exception {

		PageData pageData = this.getPageData();

		FavoriteBean bean = new FavoriteBean();
		// FAVOS holds comma-separated ids, so "3,7" becomes the array {"3","7"}.
		bean.deleteFavorites(pageData, pageData.getParameter("FAVOS").split(","));

		this.queryFavorites(cycle);
	}

	public void moveFavorites(IRequestCycle cycle) throws Exception {

		PageData pageData = this.getPageData();

		FavoriteBean bean = new FavoriteBean();
		// Moves every listed favorite into the group named by TARGET_GROUP_ID, with FAVOS split
		// the same way as in deleteFavorites.
		bean.moveFavorites(pageData, pageData.getParameter("TARGET_GROUP_ID"), pageData.getParameter("FAVOS").split(","));

		this.queryFavorites(cycle);
	}

	public void queryFavorites(IRequestCycle cycle) throws Exception {

		PageData pageData = this.getPageData();

		IData param = pageData.getData("cond", true);
		// The staff id is taken from the request context and added to the submitted cond data
		// before the query runs.
		param.put("CREATE_STAFF_ID", pageData.getContext().getStaffId());

		FavoriteBean bean = new FavoriteBean();
		IDataset favorites = bean.queryFavorites(pageData, param, pageData
				.getPagination(100));

		setFavorites(favorites);
		setCondition(pageData.getData("cond"));
	}
}
