/*
 * Runs the business rules for internal messages of three classes (bulletins, news and reminds) on
 * top of IMInfoDAO, which most methods build afresh from the PageData. Bulletins and news are
 * stored as a parent TD_IM_INFO row plus a class row that reuses the same param map. Reminds are
 * stored as a single TD_IM_REMIND row. The caller's IData is changed in place as ids and defaults
 * are filled in, and createInfo returns it. pushNews creates a business news item through
 * createInfos, then sends the result to a configured server as one length-prefixed socket frame.
 */
package com.ralsarex.component.bean.im;

import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.DatasetList;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.component.AppBean;
import com.ralsarex.component.PageData;
import com.ralsarex.dbframework.util.Pagination;

import java.io.DataOutputStream;
import java.net.Socket;
import java.util.Calendar;

public class IMInfoBean extends AppBean{	
	
	public IMInfoBean(){}
	
	/**
	 * The plain query methods hand param and pagination to the DAO unchanged.
	 */
	public IDataset queryAllInfosByStaffId(PageData pd,IData param,Pagination pagination) throws Exception{
		return new IMInfoDAO(pd).queryAllInfosByStaffId(param,pagination);
	}
	
	public IDataset queryBulletins(PageData pd,IData param,Pagination pagination) throws Exception{
		return new IMInfoDAO(pd).queryBulletins(param,pagination);
	}
	
	public IDataset queryNews(PageData pd,IData param,Pagination pagination) throws Exception{
		return new IMInfoDAO(pd).queryNews(param,pagination);
	}
	
	public IDataset queryReminds(PageData pd,IData param,Pagination pagination) throws Exception{
		return new IMInfoDAO(pd).queryReminds(param,pagination);
	}
	
	/**
	 * Each entry must look like "<id>_<class>". For example, "1001_X" gives id 1001 and class X.
	 * An entry without an underscore throws ArrayIndexOutOfBoundsException, and any part after a
	 * second underscore is ignored.
	 */
	public void deleteInfos(PageData pd,String[] info_ids)throws Exception{
		IMInfoDAO dao = new IMInfoDAO(pd);
		for(int i=0;i<info_ids.length;i++){
			String info_id = info_ids[i].split("_")[0];
			String info_class = info_ids[i].split("_")[1];

			IData info = new DataMap();
			info.put("INFO_ID", info_id);
			info.put("INFO_CLASS", info_class);
			// Deletion is a status change to "0", not a row removal. One map carries both the INFO
			// and REMIND keys, so it can be passed to either table.
			info.put("INFO_STATUS", "0");
			info.put("REMIND_ID", info_id);
			info.put("REMIND_STATUS", "0");
			
			if(info_class.equals(IMFactory.INFOCLASS_BULLETIN) || info_class.equals(IMFactory.INFOCLASS_NEWS)){
				// The condition includes status "1", so rows already at "0" are not touched again.
				// A class that matches none of the three branches is skipped without any error.
				dao.update("TD_IM_INFO", info, new String[]{"INFO_ID","INFO_CLASS","INFO_STATUS"}, new String[]{info_id,info_class,"1"});
			}else if(info_class.equals(IMFactory.INFOCLASS_REMIND)){
				dao.update("TD_IM_REMIND", info, new String[]{"REMIND_ID","REMIND_STATUS"}, new String[]{info_id,"1"});
			}
		}
	}
	
	/**
	 * Uses the same sequence call as insertInfo, and insertInfo keeps a non-empty INFO_ID it is
	 * given. An id obtained here can therefore be passed in as INFO_ID.
	 */
	public String getInfoId(PageData pd)throws Exception{
		return new IMInfoDAO(pd).getSequenceBySysDate(pd.getContext().getEpachyId(), "SEQ_INFO_ID", "yyyyMMddHH24miss", "12", "0");
	}
	
	public IData queryInfo(PageData pd,IData param)throws Exception{
		IMInfoDAO dao = new IMInfoDAO(pd);
		// A missing INFO_CLASS is treated as a bulletin. A class outside the three known ones
		// falls through and returns null.
		String info_class = param.getString("INFO_CLASS", IMFactory.INFOCLASS_BULLETIN);
		String item_id = param.getString("ITEM_ID");
		
		if(info_class.equals(IMFactory.INFOCLASS_BULLETIN)){
			return dao.queryBulletinByPK(item_id);
		}else if(info_class.equals(IMFactory.INFOCLASS_NEWS)){
			return dao.queryNewsByPK(item_id);
		}else if(info_class.equals(IMFactory.INFOCLASS_REMIND)){
			return dao.queryRemindByPK(item_id);
		}
		return null;
	}
	
	public IData createInfo(PageData pd,IData param)throws Exception{
		String info_class = param.getString("INFO_CLASS", IMFactory.INFOCLASS_BULLETIN);
		
		// An empty class returns null before anything is inserted. An unknown class inserts
		// nothing and returns param unchanged.
		if("".equals(info_class)){
			return null;
		}else if(info_class.equals(IMFactory.INFOCLASS_BULLETIN)){
			
			// The page sends START_TIME/END_TIME, but the info row reads START_DATE/END_DATE. The
			// copy must therefore happen before insertInfo runs.
			param.put("START_DATE", param.getString("START_TIME"));
			param.put("END_DATE", param.getString("END_TIME"));
			//一定要先创建INFO
			String info_id = insertInfo(pd,param);
			param.put("INFO_ID", info_id);
			
			// insertBulletin writes into the same map that insertInfo just filled, so the bulletin
			// row carries the new INFO_ID.
			String bulletin_id = insertBulletin(pd,param);
			param.put("BULLETIN_ID", bulletin_id);
			param.put("ITEM_ID", bulletin_id);
		}else if(info_class.equals(IMFactory.INFOCLASS_NEWS)){
			String info_id = insertInfo(pd,param);
			param.put("INFO_ID", info_id);
			
			String news_id = insertNews(pd,param);
			param.put("NEWS_ID", news_id);
			param.put("ITEM_ID", news_id);
		}else if(info_class.equals(IMFactory.INFOCLASS_REMIND)){
			// Reminds get no TD_IM_INFO row. The remind id is also stored as INFO_ID, so callers
			// can read INFO_ID the same way for every class.
			String remind_id = insertRemind(pd,param);
			param.put("REMIND_ID", remind_id);
			param.put("INFO_ID", remind_id);
			// 与公告、消息一致: 返回的 ITEM_ID 为新建实例的编号(页面据此查询新建的提醒)
			param.put("ITEM_ID", remind_id);
		}
		
		return param;
	}
		
	/**
	 * Keeps a caller-supplied INFO_ID and generates one only when it is empty. Status "1" is the
	 * active value that deleteInfos matches before setting "0".
	 */
	public String insertInfo(PageData pd,IData info)throws Exception{
		IMInfoDAO dao = new IMInfoDAO(pd);
		String info_id = info.getString("INFO_ID", "");
		if("".equals(info_id)){
			info_id = dao.getSequenceBySysDate(pd.getContext().getEpachyId(), "SEQ_INFO_ID", "yyyyMMddHH24miss", "12", "0");
		}
		info.put("INFO_ID", info_id);
		info.put("INFO_STATUS", "1");
		
		//INFO_AUTH表示是谁发布的
		info.put("INFO_AUTH", info.getString("INFO_AUTH",pd.getContext().getStaffId()));
		info.put("CREATE_STAFF_ID", info.getString("CREATE_STAFF_ID",pd.getContext().getStaffId()));
		info.put("DEPART_ID", info.getString("DEPART_ID",pd.getContext().getDeptId()));
		info.put("CITY_CODE", info.getString("CITY_CODE",pd.getContext().getCityId()));
		info.put("EPARCHY_CODE", info.getString("EPARCHY_CODE",pd.getContext().getEpachyId()));
		
		dao.insert("TD_IM_INFO", info);
		return info_id;
	}
	
	public String insertBulletin(PageData pd,IData info)throws Exception{
		IMInfoDAO dao = new IMInfoDAO(pd);
		String bulletin_id = info.getString("BULLETIN_ID", "");
		if("".equals(bulletin_id)){
			bulletin_id = dao.getSequenceBySysDate(pd.getContext().getEpachyId(), "SEQ_BULLETIN_ID", "yyyyMMddHH24miss", "12", "0");
		}
		info.put("BULLETIN_ID", bulletin_id);
		// Calendar.MONTH is zero-based, so a March creation gives 2+1 = "3".
		info.put("CREATE_MONTH", String.valueOf(Calendar.getInstance().get(Calendar.MONTH)+1));
		info.put("CREATE_TIME", common.getSysTime());
		// Unlike insertNews, the bulletin always overwrites creator and location with the current
		// context. This holds even when insertInfo has just kept caller-supplied values in the
		// same map.
		info.put("CREATE_STAFF_ID", pd.getContext().getStaffId());
		info.put("DEPART_ID", pd.getContext().getDeptId());
		info.put("CITY_CODE", pd.getContext().getCityId());
		info.put("EPARCHY_CODE", pd.getContext().getEpachyId());
		
		dao.insert("TD_IM_BULLETIN", info);
		return bulletin_id;
	}
		
	public String insertNews(PageData pd,IData info)throws Exception{
		IMInfoDAO dao = new IMInfoDAO(pd);
		String news_id = info.getString("NEWS_ID", "");
		if("".equals(news_id)){
			news_id = dao.getSequenceBySysDate(pd.getContext().getEpachyId(), "SEQ_NEWS_ID", "yyyyMMddHH24miss", "12", "0");
		}
		info.put("NEWS_ID", news_id);
		// A new news row always starts unread, whatever READ_TAG the caller passed.
		info.put("READ_TAG", IMFactory.NEWS_READTAG_NO);
		info.put("CREATE_MONTH", String.valueOf(Calendar.getInstance().get(Calendar.MONTH)+1));
		info.put("CREATE_TIME", common.getSysTime());
		info.put("CREATE_STAFF_ID", info.getString("CREATE_STAFF_ID",pd.getContext().getStaffId()));
		info.put("DEPART_ID", info.getString("DEPART_ID",pd.getContext().getDeptId()));
		info.put("CITY_CODE", info.getString("CITY_CODE",pd.getContext().getCityId()));
		info.put("EPARCHY_CODE", info.getString("EPARCHY_CODE",pd.getContext().getEpachyId()));

		dao.insert("TD_IM_NEWS", info);
		return news_id;
	}
	
	public String insertRemind(PageData pd,IData info)throws Exception{
		IMInfoDAO dao = new IMInfoDAO(pd);
		
		String remind_id = info.getString("REMIND_ID", "");
		if("".equals(remind_id)){
			remind_id = dao.getSequenceBySysDate(pd.getContext().getEpachyId(), "SEQ_REMIND_ID", "yyyyMMddHH24miss", "12", "0");
		}
		info.put("REMIND_ID", remind_id);
		info.put("READ_TAG", "0");
		// Topic and type are copied from the INFO_* keys, so callers fill reminds with the same
		// field names as other classes.
		info.put("REMIND_TOPIC", info.getString("INFO_TOPIC"));
		info.put("REMIND_TYPE", info.getString("INFO_TYPE"));
		info.put("REMIND_STATUS", "1");
		info.put("REMIND_STAFF", pd.getContext().getStaffId());
		
		// START_TIME/END_TIME are overwritten from START_DATE/END_DATE. createInfo does not do the
		// reverse copy for reminds, so callers must supply the *_DATE keys.
		info.put("START_TIME", info.getString("START_DATE"));
		info.put("END_TIME", info.getString("END_DATE"));
		info.put("CREATE_MONTH", String.valueOf(Calendar.getInstance().get(Calendar.MONTH)+1));
		info.put("CREATE_TIME", common.getSysTime());
		info.put("CREATE_STAFF_ID", pd.getContext().getStaffId());
		info.put("DEPART_ID", pd.getContext().getDeptId());
		info.put("CITY_CODE", pd.getContext().getCityId());
		info.put("EPARCHY_CODE", pd.getContext().getEpachyId());
		
		dao.insert("TD_IM_REMIND", info);
		return remind_id;
	}
	
	public IDataset queryBulletinEparchys(PageData pd,IData param,Pagination pagination)throws Exception{
		return new IMInfoDAO(pd).queryBulletinEparchys(param,pagination);
	}
	
	public IDataset queryNewsByReadTag(PageData pd,IData param,Pagination pagination)throws Exception{
		return new IMInfoDAO(pd).queryNewsByReadTag(param,pagination);
	}
	
	public IDataset queryRemindStaffs(PageData pd,IData param,Pagination pagination)throws Exception{
		IMInfoDAO dao = new IMInfoDAO(pd);
		
		// INTERVAL defaults to "1800" and is parsed with Integer.parseInt, so a non-numeric value
		// throws NumberFormatException.
		String inteval = param.getString("INTERVAL", "1800");
		StringBuffer rule_ids = new StringBuffer();
		String time = common.getSysTime();
		IData rule_param = new DataMap();
		rule_param.put("VALID_TAG", "1");
		// Only rules with VALID_TAG "1" are tested. A rule with empty RULE_CONTENT is skipped
		// rather than passed to matchRule.
		IDataset rules = dao.queryRemindRules(rule_param);
		for(int i=0;i<rules.size();i++){
			IData rule = rules.getData(i);
			String rule_content = rule.getString("RULE_CONTENT", "");
			if("".equals(rule_content)) continue;
			if(IMFactory.matchRule(rule_content, time,Integer.parseInt(inteval))){
				// Matching ids are joined with a trailing comma. For example, rules 7 and 9 give
				// "7,9,", which the substring below trims to "7,9".
				rule_ids.append(new StringBuffer().append(rule.getString("RULE_ID", "")).append(",").toString());
			}
		}
		// When no rule matches the current time, an empty dataset is returned and the staff query
		// is never run.
		if("".equals(rule_ids.toString())){
			return new DatasetList();
		}
				
		param.put("RULE_IDS", rule_ids.toString().substring(0,rule_ids.toString().length()-1));
		return dao.queryRemindStaffs(param,pagination);
	}
	
	public IDataset queryBulletinByStaff(PageData pd,IData param,Pagination pagination)throws Exception{
		String staff_id = param.getString("STAFF_ID","");
		if("".equals(staff_id)) return new DatasetList();
		
		IMInfoDAO dao = new IMInfoDAO(pd);
		// An empty STAFF_ID or an unknown staff yields an empty list. Otherwise the staff's
		// RSVALUE2 becomes the EPARCHY filter for the bulletin query.
		IData staff = dao.queryStaffInfo(staff_id);
		if(staff==null || staff.isEmpty()){
			return new DatasetList();
		}
		String eparchy_code = staff.getString("RSVALUE2", "");
		param.put("EPARCHY", eparchy_code);
		return dao.queryBulletinByStaff(param,pagination);
	}
	
	public IDataset queryNewsByStaff(PageData pd,IData param,Pagination pagination)throws Exception{
		String staff_id = param.getString("STAFF_ID","");
		if("".equals(staff_id)) return new DatasetList();
		
		IMInfoDAO dao = new IMInfoDAO(pd);
		// Uses the same staff lookup and EPARCHY filter as queryBulletinByStaff.
		IData staff = dao.queryStaffInfo(staff_id);
		if(staff==null || staff.isEmpty()){
			return new DatasetList();
		}
		String eparchy_code = staff.getString("RSVALUE2", "");
		param.put("EPARCHY", eparchy_code);
		return dao.queryNewsByStaff(param,pagination);
	}
	
	public IDataset queryRemindByStaff(PageData pd,IData param,Pagination pagination)throws Exception{
		String staff_id = param.getString("STAFF_ID","");
		if("".equals(staff_id)) return new DatasetList();
		
		// Reminds are queried by staff alone, with no eparchy lookup.
		IMInfoDAO dao = new IMInfoDAO(pd);
		return dao.queryRemindByStaff(param,pagination);
	}
	
	public void updateInfo(PageData pd,IData param)throws Exception{
		String info_id = param.getString("INFO_ID", "");
		String item_id = param.getString("ITEM_ID","");
		// Only the exact string "TRUE" updates the parent TD_IM_INFO row, and a missing flag
		// defaults to it. The remind branch ignores this flag.
		String update_instance = param.getString("UPDATE_INSTANCE", "TRUE");
		if("".equals(item_id)){
			common.error("修改失败！");
		}
		String info_class = param.getString("INFO_CLASS", IMFactory.INFOCLASS_BULLETIN);
		IMInfoDAO dao = new IMInfoDAO(pd);
		if(info_class.equals(IMFactory.INFOCLASS_BULLETIN)){
			if("TRUE".equals(update_instance)){
				// Here the key value for INFO_ID is taken from param itself. The news branch
				// passes info_id explicitly.
				dao.save("TD_IM_INFO", param,new String[]{"INFO_ID"});
			}
			if(!"".equals(item_id)){
				dao.save("TD_IM_BULLETIN", param,new String[]{"BULLETIN_ID"},new String[]{item_id});
				// After a bulletin is saved, an acceptance row for the current staff is added if
				// none exists yet. Repeated updates by one staff therefore leave one row.
				IData acpt = dao.queryByPK("TD_IM_BULLETIN_ACPT", new String[]{"BULLETIN_ID","STAFF_ID"}, new String[]{item_id,pd.getContext().getStaffId()});
				if(acpt ==null || acpt.isEmpty()){
					IData data = new DataMap();
					data.put("BULLETIN_ID", item_id);
					data.put("STAFF_ID", pd.getContext().getStaffId());
					data.put("EPARCHY_CODE", pd.getContext().getEpachyId());
					data.put("CITY_CODE", pd.getContext().getCityId());
					data.put("DEPART_ID", pd.getContext().getDeptId());
					data.put("ACCEPT_MONTH", String.valueOf(Calendar.getInstance().get(Calendar.MONTH)+1));
					data.put("ACCEPT_TIME", common.getSysTime());
					
				    dao.insert("TD_IM_BULLETIN_ACPT", data);
				}
			}
		}else if(info_class.equals(IMFactory.INFOCLASS_NEWS)){
			if("TRUE".equals(update_instance)){
				dao.save("TD_IM_INFO", param,new String[]{"INFO_ID"},new String[]{info_id});
			}
			if(!"".equals(item_id)){
				// Every news update stamps READ_TIME with the current system time.
				param.put("READ_TIME", common.getSysTime());
				dao.save("TD_IM_NEWS", param,new String[]{"NEWS_ID"},new String[]{item_id});
			}
		}else if(info_class.equals(IMFactory.INFOCLASS_REMIND)){
			dao.save("TD_IM_REMIND", param,new String[]{"REMIND_ID"},new String[]{item_id});
		}
	}
	
	public IDataset queryStaticListByParent(PageData pd,String type_id,String pdata_id)throws Exception{
		IMInfoDAO dao = new IMInfoDAO(pd);
		return dao.queryStaticListByParent(type_id,pdata_id);
	}
	
	public IDataset queryRemindRules(PageData pd,IData param)throws Exception{
		IMInfoDAO dao = new IMInfoDAO(pd);
		return dao.queryRemindRules(param);
	}
	
	public IData replyNews(PageData pd,IData param)throws Exception{
		String item_id = param.getString("ITEM_ID","");
		if("".equals(item_id)){
			common.error("不存在实例对象");
		}
		IData data = new DataMap();
		IMInfoDAO dao = new IMInfoDAO(pd);
		// The original news row serves as the template for the reply. Its ids are cleared before
		// each insert, and its content is replaced by REPLY_CONTENT.
		IData info = dao.queryNewsByPK(item_id);
		info.put("INFO_ID", null);
		info.put("INFO_CONTENT", param.getString("REPLY_CONTENT",""));
		info.put("INFO_CLASS", IMFactory.INFOCLASS_NEWS);
		info.put("INFO_TYPE", IMFactory.INFOTYPE_NEWS_PER);
		info.put("START_DATE", common.getSysDate());
		// The reply stays valid from today until the date common.getLastDay returns for today.
		info.put("END_DATE", common.getLastDay(common.getSysDate()));
		String info_id = insertInfo(pd,info);
		
		info.put("NEWS_ID", null);
		info.put("INFO_ID", info_id);
		// The reply is addressed to the staff named in param INFO_AUTH, who is the original
		// sender.
		info.put("RECE_STAFF", param.getString("INFO_AUTH"));
		info.put("READ_TAG", IMFactory.NEWS_READTAG_NO);
		info.put("EPARCHY_CODES", "");
		String news_id = insertNews(pd,info);
		// INFO_ID in the result holds the news id, not the TD_IM_INFO id. This gives the map the
		// same shape that createInfos builds.
		data.put("INFO_ID", news_id);
		data.put("INFO_CLASS", IMFactory.INFOCLASS_NEWS);
		data.put("INFO_TOPIC", info.getString("INFO_TOPIC",""));
		data.put("STAFFS", param.getString("INFO_AUTH"));
		data.put("EPARCHYS", "");
		return data;
	}
	
	public IDataset createInfos(PageData pd,IData param)throws Exception{
		IDataset dataset = new DatasetList();
		IMInfoBean bean = new IMInfoBean();
		// The item is forced to business news, valid from today until today.
		param.put("INFO_TYPE", IMFactory.INFOTYPE_NEWS_BUS);
		param.put("INFO_CLASS", IMFactory.INFOCLASS_NEWS);
		param.put("START_DATE", common.getSysDate());
		param.put("END_DATE", common.getSysDate());
		String info_id = bean.insertInfo(pd, param);
		param.put("INFO_ID", info_id);
		param.put("EPARCHY_CODES", "");
		String news_id = bean.insertNews(pd, param);
		IData info = new DataMap();
		info.put("INFO_ID",news_id);
		info.put("INFO_TOPIC", param.getString("INFO_TOPIC"));
		info.put("INFO_CLASS", IMFactory.INFOCLASS_NEWS);
		// STAFFS defaults to the current staff. The returned dataset always holds exactly one
		// entry.
		info.put("STAFFS", param.getString("STAFFS",pd.getContext().getStaffId()));
		info.put("EPARCHYS", "");
		dataset.add(info);
		
		return dataset;
	}
	
	public void pushNews(PageData pd,IData param)throws Exception{
		Object obj = createInfos(pd,param);
		// The whole dataset is sent as its toString text, encoded with the platform default
		// charset.
		byte[] infos = obj.toString().getBytes();
		// The port defaults to 1234. A missing ip is reported through common.error before any
		// connection is attempted.
		String ip = common.getConfig("im/server/ip", "");
		String port = common.getConfig("im/server/port", "1234");
		if("".equals(ip)) common.error("can't find im server ip in wadeconfig.xml");
		Socket socket = new Socket(ip,Integer.parseInt(port));
		try{
			DataOutputStream dos = new DataOutputStream(socket.getOutputStream());
			// The length counts the 4-byte push code plus the payload but not the length field
			// itself. A 100-byte payload writes 104, then the code, then 100 bytes, which is 108
			// bytes in all, big-endian per DataOutputStream.
			dos.writeInt(infos.length+4);
			dos.writeInt(IMFactory.IMSERVER_PUSHCODE);
			dos.write(infos);
			dos.close();
		}finally{
			// The socket is closed even when a write throws.
			socket.close();
		}
	}
}
