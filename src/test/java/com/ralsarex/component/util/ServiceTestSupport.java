/*
 * Builds a PageData with no servlet request whose AppContext holds fixed staff, department, city
 * and login eparchy values, so the service helper tests can check which context fields reach the
 * request.
 */
package com.ralsarex.component.util;

import com.ralsarex.component.AppContext;
import com.ralsarex.component.PageData;

/**
 * 服务通道测试的页面数据: 无请求, 上下文为员工 S1(部门 D1, 城市 C1, 登录地州 0731)。
 */
public class ServiceTestSupport
{
	public static PageData pageData() throws Exception
	{
		AppContext context = new AppContext();
		context.setStaffId("S1");
		context.setDeptId("D1");
		context.setCityId("C1");
		context.setLoginEpachyId("0731");
		PageData pd = new PageData();
		pd.setContext(context);
		return pd;
	}
}
