/*
 * Holds the code values the info module stores and compares: send modes, info types, read states,
 * receiver types, bulletin states and query modes. Two lookups map a bulletin query mode to a
 * prompt string for list and edit pages. Several constants share the values "1" and "2", so each
 * only has meaning within its own column.
 */
package com.ralsarex.component.bean.info;

import com.ralsarex.component.AppFactory;

public class InfoFactory extends AppFactory
{
	/** 发送方式=系统消息 */
	public final static String SEND_MODE_SYSINFO = "1";
	/** 发送方式=短消息服务 */
	public final static String SEND_MODE_SMS = "2";
	
	/** 信息类型=消息 */
	public final static String INFO_TYPE_MESSAGE = "1";
	/** 信息类型=公告 */
	public final static String INFO_TYPE_BULLETIN = "2";
	
	/** 信息状态=未读、可致 */
	public final static String INFO_STATUS_NOREAD = "0";
	/** 信息状态=已读、不可致 */
	public final static String INFO_STATUS_READED = "1";
	
	/** 信息对象=区域*/
	public final static String RECE_OBJ_TYPE_AREA = "1";
	/** 信息对象=工号 */
	public final static String RECE_OBJ_TYPE_STAFF = "2";
	/** 公告的状态：未删除*/
	public static final String BULLETIN_STATUS_NODELETE = "0";
	/** 公告的状态：已删除*/
	public static final String BULLETIN_STATUS_DELETED = "1";
	/** 公告的查询方式：我发布的*/
	public static final String BULLETIN_QUERYMODE_SEND = "send";
	/** 公告的查询方式：我收到的*/
	public static final String BULLETIN_QUERYMODE_RECV = "recv";
	/** 公告权限定义：公告编辑(发布公告)*/
	public static final String PRIV_BULLETIN_EDIT = "BULLETIN_EDIT";
	
	/**
	 * Returns the list-page prompt for "send" or "recv"; null or any other mode gives null.
	 */
	public static String getAlertInfoByBullList(String mode) {
		if(mode==null)return null;
		if(BULLETIN_QUERYMODE_SEND.equals(mode)){
			return "公告信息管理，管理我发布的所有公告信息~！";
		}else if(BULLETIN_QUERYMODE_RECV.equals(mode)){
			return "我的公告信息，查询我能看到的公告信息列表~！";
		}
		return null;
	}

	/**
	 * Same mode rules as getAlertInfoByBullList, but with the edit and view prompts.
	 */
	public static String getAlertInfoByBullEdit(String mode) {
		if(mode==null)return null;
		if(BULLETIN_QUERYMODE_SEND.equals(mode)){
			return "公告信息编辑，在编辑框可以定制信息格式，上传图片、文件等，选择发布区域发布消息" +
					"，则该区域及所有下级区域下的所有员工都能看到该消息~！";
		}else if(BULLETIN_QUERYMODE_RECV.equals(mode)){
			return "公告信息查看，查看发布在我所在区域及上级区域的公告信息~！";
		}
		return null;
	}

}
