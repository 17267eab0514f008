/*
 * Self-registration page: registerUser passes the whole submitted form to the bean's userRegister
 * and then redirects to Home with a success message.
 */
package com.ralsarex.component.view.sys;

import com.ralsarex.appframework.data.IData;
import com.ralsarex.component.AppSysSafePage;
import com.ralsarex.component.PageData;
import com.ralsarex.component.bean.sys.UserManagentBean;

import org.apache.tapestry.IRequestCycle;

public abstract class UserRegister extends AppSysSafePage
{

    /**
     * 用户注册
     * 
     * @param cycle
     * @throws Exception
     */
    public void registerUser(IRequestCycle cycle) throws Exception
    {
        PageData pd = getPageData();
        IData data = pd.getData();
        UserManagentBean bean = new UserManagentBean();
        bean.userRegister(pd, data);
        // Any exception from userRegister propagates before this redirect, so no success message
        // is shown.
        redirectToMsg("恭喜您注册成功，请到登陆页面登陆！", "Home");
    }
}
