/*
 * Chooses column names that depend on the context's version and province, both read once in the
 * constructor. It also builds the script that opens a customer's 360 view. Each getter returns an
 * alternative name for "BOSS15" and the default otherwise. It returns null where that version and
 * province have no such column.
 */
package com.ralsarex.component.bean.cust;

import com.ralsarex.component.AppFactory;
import com.ralsarex.component.PageData;

public class CustFactory extends AppFactory
{
    /**
     * These are the customer type codes, and the DAO's batch lookup writes "2", "3" or "4" into
     * CUST_TYPE.
     */
    public static final String  CUST_TYPE_GROUP    = "1";
    public static final String  CUST_TYPE_VIP      = "2";
    public static final String  CUST_TYPE_MEMBER   = "3";
    public static final String  CUST_TYPE_PERSON   = "4";
    
	
    private String version = "";
    private String province = "";
    public CustFactory(PageData pd) throws Exception
    {
    	version = pd.getContext().getVersion();
    	province = pd.getContext().getProvinceId();
    }


	public String getManagerIdByGroup() throws Exception
	{
		if("BOSS15".equals(version))
		{
			return "MANAGER_STAFF_ID";
		}
		return "CUST_MANAGER_ID";
	}

	public String getGroupStatusByGroup() throws Exception
	{
		if("BOSS15".equals(version))
		{
			return "CLIENT_STATUS";
		}
		return "GROUP_STATUS";
	}

	public String getGroupTypeByGroup() throws Exception
	{
		// Only BOSS15 in TJIN has no GROUP_TYPE column.
		if("BOSS15".equals(version) && "TJIN".equals(province))
		{
			return null;
		}
		return "GROUP_TYPE";
	}


	public String getUsecustNameByVip() throws Exception
	{
		if("BOSS15".equals(version))
    	{
			if("TJIN".equals(province) || "SHXI".equals(province))
			{
				return "CUST_NAME";
			}
    	}
		return "USECUST_NAME";
	}
	
	
	public String getUsepsptIdByVip() throws Exception
	{
		// Under BOSS15 only TJIN has an id column, named PSPT_ID.
		if("BOSS15".equals(version))
    	{
			if("TJIN".equals(province))
			{
				return "PSPT_ID";
			}
			return null;
    	}
		return "USEPSPT_ID";
	}

	public String getUsecustIdByMember() throws Exception
	{
		if("BOSS15".equals(version))
    	{
			return "CUST_ID";
    	}
		return "USECUST_ID"; 
	}

	public String getUsecustNameByMember() throws Exception
	{
		if("BOSS15".equals(version))
    	{
			return "CUST_NAME";
    	}
		return "USECUST_NAME";
	}
	
	/**
	 * Returns a redirectTo call that opens a 360 view in the content frame. The group, member and
	 * person views take cust_id, and the VIP views take user_id.
	 */
	@SuppressWarnings("static-access")
	public static String getCustView(PageData pd, String cust_type ,String user_id, String cust_id )
	{
		// The version check runs first, so BOSS15 gives "" even for a null cust_type. In other
		// versions a null type gives null and an unknown type gives "".
		if("BOSS15".equals(pd.getContext().getVersion()))
		{
			return "";
		}
		if(cust_type == null)
		{
			return null;
		}
		if(CUST_TYPE_GROUP.equals(cust_type))
		{
			return "redirectTo('custgroupview.Group360View', 'queryInfos', '&con_CUST_ID="+cust_id+"', 'contentframe');";
		}
		else if(CUST_TYPE_VIP.equals(cust_type))
		{
			// For VIPs, HBEI opens the user 360 view instead of the VIP view.
			if("HBEI".equals(pd.getContext().getProvinceId())){
				return "redirectTo('userview.User360View', 'queryInfos', '&USER_ID="+user_id+"', 'contentframe');";
			}else{
				return "redirectTo('custvipview.Vip360View', 'queryInfo2', '&USER_ID="+user_id+"', 'contentframe');";
			}
		}
		else if(CUST_TYPE_MEMBER.equals(cust_type))
		{
			return "redirectTo('custview.Cust360View', 'queryInfos', '&CUST_ID="+cust_id+"', 'contentframe');";
		}
		else if(CUST_TYPE_PERSON.equals(cust_type))
		{
			return "redirectTo('custview.Cust360View', 'queryInfos', '&CUST_ID="+cust_id+"', 'contentframe');";
		}
		return "";
	}
	
}
