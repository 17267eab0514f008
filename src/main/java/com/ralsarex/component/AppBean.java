package com.ralsarex.component;

import com.ralsarex.dbframework.BaseBean;

public class AppBean extends BaseBean {
	
}
