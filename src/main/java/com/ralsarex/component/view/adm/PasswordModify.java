/*
 * Changes the current staff member's password by passing the old and new values to PasswordBean,
 * then reports either failure or success to the user.
 */
package com.ralsarex.component.view.adm;

import com.ralsarex.component.AppPage;
import com.ralsarex.component.PageData;
import com.ralsarex.component.bean.adm.PasswordBean;

import org.apache.tapestry.IRequestCycle;

/**
 * 密码修改页面 
 */


public abstract class PasswordModify extends AppPage
{
	/**
	 * 修改密码
	 * @param cycle
	 * @throws Exception
	 */
	public void changePassword(IRequestCycle cycle) throws Exception
	{
		PageData pd = getPageData();
		String oldPw = pd.getParameter("OLD_PASSWORD");
		String newPw = pd.getParameter("NEW_PASSWORD");
		PasswordBean bean = new PasswordBean();
		if(!bean.changePassword(pd, pd.getContext().getStaffId(), oldPw,
				newPw))
		{
			setAlertInfo("原密码不正确，密码修改失败，请确认后重新输入！");
			// On a false result the alert is set before redirecting back to this same page, so the
			// user can enter the values again.
			redirectTo(getPageName(), null);
			return;
		}
		redirectToMsg("密码修改成功");
	}
}
