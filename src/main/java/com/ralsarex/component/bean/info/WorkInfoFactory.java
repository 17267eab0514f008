/*
 * Holds the status and type codes that WorkInfoBean writes into TF_F_INFO rows and uses in its
 * query filters for to-do messages.
 */
package com.ralsarex.component.bean.info;

import com.ralsarex.component.AppFactory;

public class WorkInfoFactory extends AppFactory
{
    //消息主表 INFO_STATUS消息状态
    /**
     * 待办消息列表为待阅状态
     */
    public static final String WORKINFO_STATUS_UNDO="1";
    
    /**
     * 待办消息为完毕状态
     */
    public static final String WORKINFO_STATUS_DONE="9";
    
    
    /**
     * 待办消息类型
     */
    public static final String INFO_TYPE_WORKINFO="3";
}
