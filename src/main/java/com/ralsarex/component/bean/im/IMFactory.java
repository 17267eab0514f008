/*
 * Holds code values for information classes, types, status and read flags, and static helpers used
 * when building information queries. addCommonSqlByTabName appends the shared filters for the info
 * table and one detail table given by its alias. getColsSqlByInfoClass returns the matching select
 * columns for bulletins or news. matchRule decides whether a schedule rule of five two-character
 * fields fires within the next interval seconds after a timestamp.
 */
package com.ralsarex.component.bean.im;

import com.ralsarex.component.AppFactory;
import com.ralsarex.dbframework.jdbc.SQLParser;

import java.util.Calendar;

public class IMFactory extends AppFactory {
	/** 公告 */
	public static final String INFOCLASS_BULLETIN = "100";
	/** 新闻 */
	public static final String INFOCLASS_NEWS = "200";
	/** 备忘录 */
	public static final String INFOCLASS_REMIND = "300";

	/** 公告系统公告 */
	public static final String INFOTYPE_BULLETIN_SYS = "101";
	/** 业务公告 */
	public static final String INFOTYPE_BULLETIN_BUS = "102";

	/** 新闻 - 系统信息 */
	public static final String INFOTYPE_NEWS_SYS = "201";
	/** 新闻 - 业务信息 */
	public static final String INFOTYPE_NEWS_BUS = "202";
	/** 新闻 - 员工个人信息 */
	public static final String INFOTYPE_NEWS_PER = "203";

	/** 备忘录 - 系统提醒 */
	public static final String INFOTYPE_REMIND_SYS = "301";
	/** 备忘录 - 员工个人备忘录 */
	public static final String INFOTYPE_REMIND_PER = "302";

	/** 信息状态未生效 */
	public static final String INFO_INFOSTATUS_NO = "0";
	/** 信息状态已生效 */
	public static final String INFO_INFOSTATUS_YES = "1";

	/** 信件未读 */
	public static final String NEWS_READTAG_NO = "0";
	/** 信件已读 */
	public static final String NEWS_READTAG_YES = "1";
	
	/**
     * IM服务器推送方式
	 */
	public static final int IMSERVER_PUSHCODE = 4;
	
	/**
	 * 根据分类类型构造过滤条件
	 */
	public static void addCommonSqlByTabName(SQLParser parser, String name)
			throws Exception {
		// name is pasted into the SQL text as a table alias, so it must already be an alias in the
		// FROM clause; this line joins it to info on INFO_ID.
		parser.addSQL(" and info.INFO_ID = " + name + ".INFO_ID");

		parser.addSQL(" and info.INFO_ID = :INFO_ID");
		parser.addSQL(" and info.INFO_CLASS = :INFO_CLASS");
		parser.addSQL(" and info.INFO_TYPE = :INFO_TYPE");
		parser.addSQL(" and info.INFO_STATUS = :INFO_STATUS");
		parser.addSQL(" and info.INFO_AUTH = :INFO_AUTH");
		parser.addSQL(" and info.INFO_TOPIC like '%' || :INFO_TOPIC || '%'");

		parser.addSQL(" and " + name + ".CREATE_MONTH = :CREATE_MONTH");
		parser.addSQL(" and " + name + ".CREATE_STAFF_ID = :CREATE_STAFF_ID");
		parser.addSQL(" and " + name
				+ ".CREATE_TIME >= to_date(:START_DATE, 'yyyy-mm-dd')");
		// The param keys are START_DATE and END_TIME; adding 1 to the end date keeps the whole end
		// day while the bound stays strict.
		parser.addSQL(" and " + name
				+ ".CREATE_TIME < to_date(:END_TIME, 'yyyy-mm-dd') + 1");

		parser.addSQL(" and " + name + ".DEPART_ID = :DEPART_ID");
		parser.addSQL(" and " + name + ".CITY_CODE = :CITY_CODE");
	}

	/**
	 * 根据信息分类构造SQL列
	 */
	public static String getColsSqlByInfoClass(String info_class)
			throws Exception {
		// info_class must be non-null because equals is called on it; both branches alias the
		// detail key as ITEM_ID, and any other class, such as reminders, gets an empty string.
		if (info_class.equals(INFOCLASS_BULLETIN)) {
			return " btn.BULLETIN_ID ITEM_ID, btn.CREATE_MONTH, btn.CREATE_TIME, btn.EPARCHY_CODES, btn.START_TIME,"
					+ " btn.END_TIME, '' RECE_STAFF";
		} else if (info_class.equals(INFOCLASS_NEWS)) {
			return " news.NEWS_ID ITEM_ID, news.CREATE_MONTH, news.CREATE_TIME, news.RECE_STAFF, news.EPARCHY_CODES,"
					+ " news.READ_TAG, news.READ_TIME, info.START_DATE as START_TIME, info.END_DATE as END_TIME";
		}
		return "";
	}
	
	public static boolean matchRule(String rule, String timeStr, int interval)
			throws Exception {
		if (log.isDebugEnabled()) {
			log.debug("match rule : rule=" + rule + ",timeStr=" + timeStr
					+ ",interval=" + interval);
		}
		// A rule holds minute, hour, day, month and week as two-character fields at offsets 0, 3,
		// 6, 9 and 12, so it needs at least 14 characters.
		if (rule.length() < 14) {
			common.error("错误的规则格式:" + rule);
		}
		Calendar c = Calendar.getInstance();
		long time = common.encodeTimestamp(timeStr).getTime();
		c.setTimeInMillis(time);
		int minute = c.get(Calendar.MINUTE);
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int day = c.get(Calendar.DAY_OF_MONTH);
		int month = c.get(Calendar.MONTH) + 1;
		// 周日为0，周六为6
		int week = c.get(Calendar.DAY_OF_WEEK) - 1;

		String sminute = rule.substring(0, 2);
		String shour = rule.substring(3, 5);
		String sday = rule.substring(6, 8);
		String smonth = rule.substring(9, 11);
		String sweek = rule.substring(12, 14);
		// A ** field takes the timestamp's own value, zero-padded to two digits except for week.
		String rminute = "**".equals(sminute) ? (minute <= 9 ? "0" + minute
				: String.valueOf(minute)) : sminute;
		String rhour = "**".equals(shour) ? (hour <= 9 ? "0" + hour : String
				.valueOf(hour)) : shour;
		String rday = "**".equals(sday) ? (day <= 9 ? "0" + day : String
				.valueOf(day)) : sday;
		String rmonth = "**".equals(smonth) ? (month <= 9 ? "0" + month : String
				.valueOf(month)) : smonth;
		String rweek = "**".equals(sweek) ? String.valueOf(week) : sweek;

		// These checks compare strings, not numbers; * sorts before every digit, so ** passes each
		// bound.
		if ("60".compareTo(sminute) <= 0) {
			common.error("错误的规则格式(分钟):" + rule);
		}
		if ("24".compareTo(shour) <= 0) {
			common.error("错误的规则格式(小时):" + rule);
		}
		if ("31".compareTo(sday) < 0) {
			common.error("错误的规则格式(日期):" + rule);
		}
		if ("12".compareTo(smonth) < 0) {
			common.error("错误的规则格式(月份):" + rule);
		}
		if ("08".compareTo(sweek) <= 0) {
			common.error("错误的规则格式(周):" + rule);
		}

		// 匹配周
		if (week != Integer.parseInt(rweek)) {
			if (log.isDebugEnabled()) {
				log.debug("match rule : week not matched");
			}
			return false;
		}

		// The rule time is built in the timestamp's year at second 59. Example: all wildcards at
		// 12:41:46 give 12:41:59, 13 seconds later and within an interval of 1800, so the result
		// is true; a minute field of 30 gives 12:30:59, not after the timestamp, so false.
		String sruletime = String.valueOf(c.get(Calendar.YEAR)) + rmonth
				+ rday + rhour + rminute + "59";
		long ruletime = common.encodeTimestamp("yyyyMMddHHmmss", sruletime)
				.getTime();
		// The window excludes the timestamp itself and includes time plus interval seconds; the L
		// suffix keeps the product in long.
		if (ruletime <= (time + (interval * 1000L)) && ruletime > time) {
			return true;
		} else {
			if (log.isDebugEnabled()) {
				log.debug("match rule : " + sruletime + " not matched");
			}
			return false;
		}
	}
	
	public static void main(String[] args) throws Exception {
		System.out.println(matchRule("** ** ** ** **", "2010-09-09 12:41:46", 1800));
	}
}
