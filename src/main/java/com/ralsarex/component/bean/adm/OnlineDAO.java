/*
 * Reports online statistics from staff login records in TL_M_STAFFLOG, joined through
 * TF_M_STAFFOPROLE to role names in TD_M_OP_ROLE. A session with null out_time counts as still
 * online. A session with both times counts toward duration, which is the day difference multiplied
 * by 1440 to give minutes.
 */
package com.ralsarex.component.bean.adm;

import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.component.AppEntity;
import com.ralsarex.component.PageData;
import com.ralsarex.dbframework.jdbc.SQLParser;
import com.ralsarex.dbframework.util.Pagination;

/**
 * 在线情况统计
 */
public class OnlineDAO extends AppEntity
{
	public OnlineDAO(PageData pd) throws Exception
	{
		super(pd);
	}

	public OnlineDAO(PageData pd, String connName) throws Exception
	{
		super(pd, connName);
	}

	/**
	 * 查询当天总的在线人数
	 */
	public IDataset queryAllOnline(IData param, Pagination pagination)
			throws Exception
	{
		SQLParser parser = new SQLParser(param);
		// Counts distinct staff, so one person with several open sessions today is counted once.
		parser
				.addSQL(" select count(distinct(staff_id)) AllCount from TL_M_STAFFLOG where 1=1 ");
		parser
				.addSQL(" and  IN_TIME>=to_date(to_char(sysdate,'yyyy-mm-dd'),'yyyy-mm-dd') ");
		parser.addSQL(" and out_time is null");
		return queryList(parser, pagination);
	}

	/**
	 * 按群组统计在线情况
	 */
	public IDataset queryGroupOnline(IData param, Pagination pagination)
			throws Exception
	{
		SQLParser parser = new SQLParser(param);
		parser
				.addSQL(" select dor1.op_role_name,tmp.LIVE from TD_M_OP_ROLE dor1 ,( ");
		// A staff member in two roles is counted in both, and a role with no open session gets no
		// row because of the inner join.
		parser
				.addSQL(" select dor.op_role_code,count(distinct(lsl.staff_id)) LIVE from TD_M_OP_ROLE dor,TF_M_STAFFOPROLE fsor, TL_M_STAFFLOG lsl ");
		parser.addSQL(" where 1=1  ");
		parser.addSQL(" and dor.op_role_code = fsor.op_role_code ");
		parser.addSQL(" and lsl.staff_id=fsor.staff_id ");
		parser
				.addSQL(" and lsl.in_time>=to_date(to_char(sysdate,'yyyy-mm-dd'),'yyyy-mm-dd')  ");
		parser.addSQL(" and lsl.out_time is null ");
		parser.addSQL(" group by dor.op_role_code ");
		parser.addSQL(" ) tmp  ");
		parser.addSQL(" where tmp.op_role_code=dor1.op_role_code ");
		return queryList(parser, pagination);
	}

	/**
	 * 群组在线时长统计（按时间段统计）
	 */
	public IDataset queryOnlineTime(IData param, Pagination pagination)
			throws Exception
	{
		SQLParser parser = new SQLParser(param);
		parser
				.addSQL(" select dor1.op_role_name,tmp.logintime,round(tmp.logintime/tmp.loginstaff) loginAVG from TD_M_OP_ROLE dor1  ");
		parser.addSQL("  ,( ");
		// For example, a session from 09:00 to 10:30 is 0.0625 days, and 0.0625 × 1440 gives 90
		// minutes.
		parser
				.addSQL(" select dor.op_role_code,round(sum((to_number(lsl.OUT_TIME-lsl.IN_TIME)*1440))) Logintime ,count(lsl.staff_id) loginStaff from TD_M_OP_ROLE dor,TF_M_STAFFOPROLE fsor, TL_M_STAFFLOG lsl ");
		parser.addSQL(" where 1=1  ");
		parser.addSQL(" and dor.op_role_code = fsor.op_role_code ");
		parser.addSQL(" and lsl.staff_id=fsor.staff_id ");
		parser.addSQL(" and lsl.out_time is not null ");
		// A session counts only if it started on or after START_DATE and ended by END_DATE; one
		// crossing either bound is left out.
		parser
				.addSQL(" and lsl.in_time>=to_date(:START_DATE,'yyyy-mm-dd hh24:mi:ss') ");
		parser
				.addSQL(" and lsl.out_time<=to_date(:END_DATE,'yyyy-mm-dd hh24:mi:ss') ");
		parser.addSQL(" group by dor.op_role_code ");
		parser.addSQL(" ) tmp  ");
		parser
				.addSQL(" where tmp.op_role_code=dor1.op_role_code  order by LOGINTIME ");
		return queryList(parser, pagination);
	}

	/**
	 * 某段时间内每天各群组的零时长记录
	 */
	public IDataset queryZeroTimeBydays(IData param, Pagination pagination)
			throws Exception
	{
		SQLParser parser = new SQLParser(param);
		parser
				.addSQL(" select   to_char(tmp.eachdate,'yyyy-mm-dd')  LOGINDAY,mor.op_role_name,0 SUMTIME from  ");
		parser.addSQL(" ( ");
		parser
				.addSQL(" select TO_DATE(:START_DATE,'yyyy-mm-dd') + level-1 eachDate from ");
		parser.addSQL(" dual  ");
		parser
				.addSQL(" connect by TO_DATE(:START_DATE,'yyyy-mm-dd')+level-1 <= TO_DATE(:END_DATE,'yyyy-mm-dd') ");
		parser.addSQL(" )  tmp ");
		parser.addSQL(" ,TD_M_OP_ROLE mor ");
		return queryList(parser, pagination);
	}

	/**
	 * 群组在线时长统计（按天统计）
	 */
	public IDataset queryOnlineTimeBydays(IData param, Pagination pagination)
			throws Exception
	{
		SQLParser parser = new SQLParser(param);
		parser
				.addSQL(" select tmp.op_role_name,tmp.LOGINDAY,sum(Logintime) SUMTIME from ");
		parser.addSQL(" ( ");
		// The day comes from IN_TIME, so a session running past midnight is credited wholly to the
		// day it started; each session is rounded to minutes before summing.
		parser
				.addSQL(" select dor.op_role_name, to_char(lsl.In_Time,'yyyy-mm-dd') LoginDay,round(((to_number(lsl.OUT_TIME-lsl.IN_TIME)*1440))) Logintime  from TD_M_OP_ROLE dor,TF_M_STAFFOPROLE fsor, TL_M_STAFFLOG lsl ");
		parser.addSQL(" where 1=1  ");
		parser.addSQL(" and dor.op_role_code = fsor.op_role_code ");
		parser.addSQL(" and lsl.staff_id=fsor.staff_id ");
		parser.addSQL(" and lsl.out_time is not null ");
		parser
				.addSQL(" and lsl.in_time>=to_date(:START_DATE,'yyyy-mm-dd hh24:mi:ss') ");
		parser
				.addSQL(" and lsl.out_time<=to_date(:END_DATE,'yyyy-mm-dd hh24:mi:ss') ");
		parser.addSQL(" ) tmp ");
		parser.addSQL(" group by tmp.op_role_name,tmp.LoginDay ");
		return queryList(parser, pagination);
	}
}
