/*
 * Checks the registration verification code against the one stored in the context. The stored code
 * is removed before the comparison, so each code can be tried only once; any mismatch or missing
 * value goes to common.error.
 */
package com.ralsarex.component.bean.sys;

import com.ralsarex.appframework.data.IData;
import com.ralsarex.component.AppBean;
import com.ralsarex.component.PageData;

public class UserRegisterManagentBean extends AppBean{
	
	public void userRegister(PageData pd,IData data) throws Exception {
		String verify_code = pd.getParameter("VERIFY_CODE");
        String verify_code_session = (String)pd.getContext().getAttribute("VERIFY_CODE");
        if (verify_code_session != null) {
            pd.getContext().removeAttribute("VERIFY_CODE");
        }
        if (verify_code_session == null || "".equals(verify_code_session)
                || verify_code == null || "".equals(verify_code)
                || !verify_code.equals(verify_code_session) ) {
        	common.error("附加码不正确");
        }
	}
}
