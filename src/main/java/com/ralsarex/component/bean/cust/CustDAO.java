/*
 * Finds customers by group, by VIP, by group member or by person, and also looks up a batch of
 * user ids. Each search builds its SQL and runs it through queryList with optional pagination. The
 * CustFactory made in the constructor reads the context's version and province and supplies column
 * names that differ between schemas. Aliases keep the returned keys stable whichever physical
 * column was read. When the factory returns null for a column, the select list and the matching
 * filter both leave that column out.
 */
package com.ralsarex.component.bean.cust;

import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.component.AppEntity;
import com.ralsarex.component.PageData;
import com.ralsarex.dbframework.jdbc.SQLParser;
import com.ralsarex.dbframework.util.Pagination;

public class CustDAO extends AppEntity
{
	/**
	 * Holds the column-name choices for this page's context and is set once in the constructor.
	 */
	private CustFactory factory = null;
	
	public CustDAO(PageData pd) throws Exception
	{
		super(pd);
		factory = new CustFactory(pd);
	}

	public IDataset queryCustsByGroup(IData param, Pagination pagination) throws Exception
	{
		StringBuffer columns = new StringBuffer();
		columns.append("grp.CUST_ID, grp.CUST_NAME, grp.GROUP_ID, grp.GROUP_CONTACT_PHONE, grp.GROUP_ATTR");
		// The alias gives the manager column the key CUST_MANAGER_ID, so under BOSS15 this reads
		// "grp.MANAGER_STAFF_ID CUST_MANAGER_ID".
		columns.append(", grp.").append(factory.getManagerIdByGroup()).append(" CUST_MANAGER_ID ");
		columns.append(", grp.").append(factory.getGroupStatusByGroup()).append(" GROUP_STATUS");
		if(factory.getGroupTypeByGroup() != null)
		{
			columns.append(", grp.GROUP_TYPE");
		}
		SQLParser parser = new SQLParser(param);
		parser.addSQL("select " + columns + " from TF_F_CUST_GROUP grp");
		parser.addSQL(" where grp.REMOVE_TAG = '0'");
		parser.addSQL(" and grp." + factory.getManagerIdByGroup() + " = :CUST_MANAGER_ID");
		// Matches the name as a substring by joining the wildcards to the bound value with Oracle
		// string concatenation.
		parser.addSQL(" and grp.CUST_NAME like '%' || :CUST_NAME || '%'");
		parser.addSQL(" and grp.GROUP_ID = :GROUP_ID");
		parser.addSQL(" and grp.GROUP_CONTACT_PHONE = :GROUP_CONTACT_PHONE");
		parser.addSQL(" and grp.GROUP_ATTR = :GROUP_ATTR");
		parser.addSQL(" and grp." + factory.getGroupStatusByGroup() + " = :GROUP_STATUS");
		if(factory.getGroupTypeByGroup() != null)
		{
			parser.addSQL(" and grp.GROUP_TYPE = :GROUP_TYPE");
		}
		// Groups with no manager are excluded.
		parser.addSQL(" and grp." + factory.getManagerIdByGroup() + " is not null");
		return queryList(parser, pagination);
	}

	public IDataset queryCustsByVip(IData param, Pagination pagination) throws Exception
	{
		StringBuffer columns = new StringBuffer();
		columns.append("vip.USER_ID, vip.USECUST_ID, vip.VIP_ID, vip.SERIAL_NUMBER, vip.CUST_MANAGER_ID");
		// Under BOSS15 in TJIN or SHXI the name is read from CUST_NAME but still comes back as
		// USECUST_NAME.
		columns.append(", vip.").append(factory.getUsecustNameByVip()).append(" USECUST_NAME");
		// Under BOSS15 outside TJIN the factory returns null, so the id column and its filter are
		// both left out.
		if(factory.getUsepsptIdByVip() != null)
		{
			columns.append(", vip.").append(factory.getUsepsptIdByVip()).append(" USEPSPT_ID");
		}
		SQLParser parser = new SQLParser(param);
		parser.addSQL("select " + columns + " from TF_F_CUST_VIP vip");
		parser.addSQL(" where vip.REMOVE_TAG = '0'");
		parser.addSQL(" and vip.CUST_MANAGER_ID = :CUST_MANAGER_ID");
		parser.addSQL(" and vip." + factory.getUsecustNameByVip() + " like '%' || :USECUST_NAME || '%'");
		parser.addSQL(" and vip.SERIAL_NUMBER = :SERIAL_NUMBER");
		if(factory.getUsepsptIdByVip() != null)
		{
			parser.addSQL(" and vip." + factory.getUsepsptIdByVip() + " = :USEPSPT_ID");
		}
		parser.addSQL(" and vip.CUST_MANAGER_ID is not null");
		return queryList(parser, pagination);
	}
	
	public IDataset queryCustsByMember(IData param, Pagination pagination) throws Exception
	{
		StringBuffer columns = new StringBuffer();
		columns.append("member.USER_ID, member.GROUP_ID, member.SERIAL_NUMBER, member.CUST_MANAGER_ID");
		// Under BOSS15 member ids and names come from CUST_ID and CUST_NAME under the USECUST
		// aliases.
		columns.append(", member." + factory.getUsecustIdByMember() + " USECUST_ID");
		columns.append(", member." + factory.getUsecustNameByMember() + " USECUST_NAME");

		SQLParser parser = new SQLParser(param);
		parser.addSQL("select " + columns + " from TF_F_CUST_GROUPMEMBER member");
		parser.addSQL(" where member.REMOVE_TAG = '0'");
		parser.addSQL(" and member.CUST_MANAGER_ID = :CUST_MANAGER_ID");
		parser.addSQL(" and member." + factory.getUsecustNameByMember() + " like '%' || :USECUST_NAME || '%'");
		parser.addSQL(" and member.SERIAL_NUMBER = :SERIAL_NUMBER");
		parser.addSQL(" and member.GROUP_ID = :GROUP_ID");
		parser.addSQL(" and member.CUST_MANAGER_ID is not null");
		return queryList(parser, pagination);
	}
	
	public IDataset queryCustsByPerson(IData param, Pagination pagination) throws Exception
	{
		SQLParser parser = new SQLParser(param);
		// The column names are fixed here, and the join links each user to the person record that
		// owns it through USECUST_ID.
		parser.addSQL("select usr.USER_ID, usr.USECUST_ID, usr.SERIAL_NUMBER, person.CUST_NAME, person.PSPT_ID");
		parser.addSQL(" from TF_F_USER usr, TF_F_CUST_PERSON person");
		parser.addSQL(" where usr.USECUST_ID = person.CUST_ID");
		parser.addSQL(" and usr.REMOVE_TAG = '0'");
		parser.addSQL(" and usr.SERIAL_NUMBER = :SERIAL_NUMBER");
		parser.addSQL(" and person.CUST_NAME = :CUST_NAME");
		parser.addSQL(" and person.PSPT_ID = :PSPT_ID");
		return queryList(parser, pagination);
	}
	
	/**
	 * Looks up each given user id and works out its customer type, name and manager, with the ids
	 * bound by position, one per placeholder.
	 */
	public IDataset queryCusts(String[] users, Pagination pagination) throws Exception
	{
		// one bind placeholder per user id
		StringBuffer varstr = new StringBuffer();
		for (int i = 0; i < users.length; i++)
		{
			// For three ids this gives "?,?,?", with no comma after the last one.
			varstr.append("?" + (i != users.length - 1 ? "," : ""));
		}
		StringBuffer sql = new StringBuffer();
		sql.append("select usr.USER_ID USER_ID, usr.USECUST_ID CUST_ID, usr.SERIAL_NUMBER CUST_CODE, ");
		// A group-member record takes priority, then a VIP record, and otherwise the customer is a
		// person, so CUST_TYPE comes out as "3", "2" or "4".
		sql.append("decode(memcust.CUST_ID, null, decode(vipcust.CUST_ID, null, '" + CustFactory.CUST_TYPE_PERSON + "', '" + CustFactory.CUST_TYPE_VIP + "'), '" + CustFactory.CUST_TYPE_MEMBER + "') CUST_TYPE, ");
		sql.append("decode(memcust.CUST_ID, null, decode(vipcust.CUST_ID, null, percust.CUST_NAME, vipcust.CUST_NAME), memcust.CUST_NAME) cust_name, ");
		// Person customers carry no manager, so cust_manager_id is null for them.
		sql.append("decode(memcust.CUST_ID, null, decode(vipcust.CUST_ID, null, null, vipcust.CUST_MANAGER_ID), memcust.CUST_MANAGER_ID) cust_manager_id");
		sql.append(" from TF_F_USER usr,");
		sql.append(" (select CUST_ID, CUST_NAME, CUST_MANAGER_ID from TF_F_CUST_GROUPMEMBER) memcust,");
		sql.append(" (select CUST_ID, CUST_NAME, CUST_MANAGER_ID from TF_F_CUST_VIP) vipcust,");
		sql.append(" (select CUST_ID, CUST_NAME from TF_F_CUST_PERSON) percust");
		// The Oracle (+) outer joins keep a user whose customer is missing from any of the three
		// tables, and the missing columns are null so the decodes fall through to the next case.
		sql.append(" where usr.USECUST_ID = memcust.CUST_ID(+)");
		sql.append(" and usr.USECUST_ID = vipcust.CUST_ID(+)");
		sql.append(" and usr.USECUST_ID = percust.CUST_ID(+)");
		sql.append(" and usr.USER_ID in (" + varstr + ")");

		return queryList(sql.toString(), users, pagination);
	}
	
}
