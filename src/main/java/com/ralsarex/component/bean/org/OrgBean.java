/*
 * Service operations over organisation data: areas, departments, staff and customer-manager
 * grants, each call building a fresh OrgDAO from the PageData. Every write, and queryGrants, uses
 * the OrgDAO form that also takes "sdcen1". Child lists of areas and departments are cached in the
 * EHCache caches COM_AREA_TREE and COM_DEPT_TREE, and submitAreas and submitDepts empty the
 * matching cache after writing so that the next tree query reloads from the database. Grant
 * creation parses "&KEY=value" strings, pairs every source with every target, and inserts only the
 * pairs that have no existing grant, in one batch at the end.
 */
package com.ralsarex.component.bean.org;

import com.ralsarex.appframework.cache.EHCacheManager;
import com.ralsarex.appframework.cache.ICache;
import com.ralsarex.appframework.cache.ICacheElement;
import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.DatasetList;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.component.AppBean;
import com.ralsarex.component.PageData;
import com.ralsarex.component.util.Utility;
import com.ralsarex.dbframework.util.Pagination;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OrgBean extends AppBean {
	
	public OrgBean() {

	}
	
	/**
	 * 查询一个地域信息
	 * @param pd
	 * @param area_code
	 * @return
	 * @throws Exception
	 */
	public IData queryArea(PageData pd, String area_code) throws Exception {
		// Wraps the single code in a key map so the generic primary-key lookup on TD_M_AREA can be
		// used.
		OrgDAO dao = new OrgDAO(pd);
		IData data = new DataMap();
		data.put("AREA_CODE", area_code);
		return dao.queryByPK("TD_M_AREA", data);
	}
	
	/**
	 * 查询地域信息
	 * @param pd
	 * @param area_code
	 * @return
	 * @throws Exception
	 */
	public IDataset queryAreas(PageData pd, String area_code) throws Exception {
		OrgDAO dao = new OrgDAO(pd);
		return dao.queryAreas(area_code);
	}

	/**
	 * 编辑地域
	 * @param pd
	 * @param parent_area_code
	 * @param dataset
	 * @throws Exception
	 */
	public void submitAreas(PageData pd, String parent_area_code, IDataset dataset) throws Exception {
		OrgDAO dao = new OrgDAO(pd, "sdcen1");
		
		// The parent row is read once, before the loop, because every new row's AREA_FRAME starts
		// with the parent's frame. The parent must exist whenever any row has X_TAG "0", since
		// parea is dereferenced for inserts.
		IData parea = this.queryArea(pd, parent_area_code);
		
		for(int i = 0; i < dataset.size(); i++) {
			IData data = (IData)dataset.get(i);
			String x_tag = (String)data.get("X_TAG");
			// X_TAG selects the action per row: "0" insert, "1" delete, "2" save. A row with any
			// other or missing tag is skipped, and rows are handled in list order.
			if("0".equals(x_tag)) {//新增地域
				String area_code = (String)data.get("AREA_CODE");
				// Example: parent AREA_FRAME "1000" and new AREA_CODE "1001" give the frame
				// "10001001".
				String area_frame = new StringBuffer().append(parea.get("AREA_FRAME")).append(area_code).toString();
				
				data.put("PARENT_AREA_CODE", parent_area_code);
				data.put("USER_AREA_CODE", area_code);
				data.put("AREA_FRAME", area_frame);
				data.put("THIS_TAG", OrgFactory.AREA_THIS_TAG_NO);
				data.put("USE_TAG", OrgFactory.AREA_USE_TAG_YES);
				data.put("EXTEND_TAG", OrgFactory.AREA_EXTEND_TAG_YES);
				data.put("VALIDFLAG", OrgFactory.AREA_VALIDFLAG_ACTIVE);
				// The level is frame length times ten divided by code length, in integer division.
				// With the frame "10001001" (8 characters) and code "1001" (4 characters) this is
				// 80 / 4 = 20. AREA_CODE must be non-null and non-empty, or the length call or the
				// division fails.
				data.put("AREA_LEVEL", String.valueOf(area_frame.length() * 10 / area_code.length()));
				data.put("START_DATE", common.getSysTime());
				data.put("UPDATE_STAFF_ID", pd.getContext().getStaffId());
				data.put("UPDATE_DEPART_ID", pd.getContext().getDeptId());
				data.put("UPDATE_TIME", common.getSysTime());
				
				dao.insert("TD_M_AREA", data);
			}
			if("1".equals(x_tag)) {//删除地域
				dao.delete("TD_M_AREA", data);
			}
			if("2".equals(x_tag)) {//编辑地域
				dao.save("TD_M_AREA", data);
			}
		}
		// The whole cache is cleared rather than one key, because cached child lists are keyed by
		// parent code and an added, removed or edited area may belong to any of them. If the cache
		// is not configured, getCache gives null and nothing is cleared.
		ICache areaCache = EHCacheManager.getInstance().getCache("COM_AREA_TREE");
		if(areaCache != null) {
			areaCache.removeAll();
		}
	}
	
	/**
	 * 根据区划编码获得子区划树形结构信息
	 * @param pd
	 * @param area_code
	 * @return
	 * @throws Exception
	 */
	public IDataset queryAreasByParent(PageData pd, String area_code) throws Exception {
		// Results are keyed by the parent area code. On a hit the DAO is never created, so entries
		// stay until submitAreas clears the cache.
		ICache cache = EHCacheManager.getInstance().getCache("COM_AREA_TREE");
		if(cache != null) {
			ICacheElement element = cache.get(area_code);
			if(element != null) {
				return (IDataset)element.getValue();
			}		
		}
		
		OrgDAO dao = new OrgDAO(pd);
		// On a miss, or when no cache is configured, the database is queried. The result is stored
		// only if the cache exists.
		IDataset dataset = dao.queryAreasByParent(area_code);
		if(cache != null) {
			cache.put(area_code, dataset);
		}
		return dataset;
	}
	
	/**
	 * 查询一个部门信息
	 * @param pd
	 * @param depart_id
	 * @return
	 * @throws Exception
	 */
	public IData queryDept(PageData pd, String depart_id) throws Exception {
		OrgDAO dao = new OrgDAO(pd);
		IData data = new DataMap();
		data.put("DEPART_ID", depart_id);
		return dao.queryByPK("TD_M_DEPART", data);
	}
	
	/**
	 * 编辑部门
	 * @param pd
	 * @param parent_depart_id
	 * @param dataset
	 * @throws Exception
	 */
	public void submitDepts(PageData pd, String parent_depart_id, IDataset dataset) throws Exception {
		OrgDAO dao = new OrgDAO(pd, "sdcen1");
		
		// New departments copy AREA_CODE and RSVALUE2 from this parent and extend its
		// DEPART_FRAME, so it must exist whenever any row has X_TAG "0".
		IData pdepart = this.queryDept(pd, parent_depart_id);
		
		for(int i = 0; i < dataset.size(); i++) {
			IData data = (IData)dataset.get(i);
			String x_tag = (String)data.get("X_TAG");
			if("0".equals(x_tag)) {//新增部门
				String depart_id = (String)data.get("DEPART_ID");
				String depart_frame = new StringBuffer().append(pdepart.get("DEPART_FRAME")).append(depart_id).toString();								
				data.put("AREA_CODE", pdepart.get("AREA_CODE"));
				data.put("RSVALUE2", pdepart.get("RSVALUE2"));
				
				data.put("PARENT_DEPART_ID", parent_depart_id);
				data.put("USER_DEPART_ID", depart_id);
				data.put("DEPART_FRAME", depart_frame);
				
				data.put("VALIDFLAG", OrgFactory.DEPT_VALIDFLAG_ACTIVE);
				// Same derivation as AREA_LEVEL. A parent DEPART_FRAME of "100" and a DEPART_ID of
				// "101" give the frame "100101", so the level is 60 / 3 = 20. DEPART_ID must not
				// be empty.
				data.put("DEPART_LEVEL", String.valueOf(depart_frame.length() * 10 / depart_id.length()));
				data.put("START_DATE", common.getSysTime());
				data.put("UPDATE_STAFF_ID", pd.getContext().getStaffId());
				data.put("UPDATE_DEPART_ID", pd.getContext().getDeptId());
				data.put("UPDATE_TIME", common.getSysTime());
				
				dao.insert("TD_M_DEPART", data);
			}
			if("1".equals(x_tag)) {//删除部门
				dao.delete("TD_M_DEPART", data);
			}
			if("2".equals(x_tag)) {//编辑部门
				dao.save("TD_M_DEPART", data);
			}
		}
		// Clears every entry written by queryDeptsByParent, whatever its mode and check_dept_kind,
		// since any of them may list a changed department.
		ICache deptCache = EHCacheManager.getInstance().getCache("COM_DEPT_TREE");
		if(deptCache != null) {
			deptCache.removeAll();
		}
	}
	
	/**
	 * 查询下级部门，结果按上级部门编码、mode 和 check_dept_kind 缓存
	 * @param pd
	 * @param mode
	 * @param parent_id
	 * @param check_dept_kind
	 * @return
	 * @throws Exception
	 */
	public IDataset queryDeptsByParent(PageData pd, String mode, String parent_id, String check_dept_kind) throws Exception  {
		ICache cache = EHCacheManager.getInstance().getCache("COM_DEPT_TREE");
		// Example key: parent "100", mode "1" and check_dept_kind "false" give "100|1|false". A
		// null part is written into the key as the text "null".
		String key = parent_id + "|" + mode + "|" + check_dept_kind;
		if(cache != null) {
			// The cache key combines parent_id, mode and check_dept_kind, so each combination
			// keeps its own cached list.
			ICacheElement element = cache.get(key);
			if(element != null) {
				return (IDataset)element.getValue();
			}
		}
		
		OrgDAO dao = new OrgDAO(pd);
		// A miss falls through to the DAO. The fresh list is cached under the same composite key
		// so later identical calls skip the query.
		IDataset dataset = dao.queryDeptsByParent(mode, parent_id, check_dept_kind);
		if(cache != null) {
			cache.put(key, dataset);
		}
		return dataset;
	}
	
	/**
	 * 查询下级部门
	 * @param pd 页面数据
	 * @param mode
	 * @param parent_id
	 * @return
	 * @throws Exception
	 */
	public IDataset queryDeptsByParent(PageData pd, String mode, String parent_id) throws Exception {
		// Defaults check_dept_kind to "false". Cached results are shared with the four-argument
		// form when it is called with the same arguments.
		return this.queryDeptsByParent(pd, mode, parent_id, "false");
	}
	
	/**
	 * 根据管理员查询所管理部门
	 * @param pd
	 * @param mode
	 * @param manager_id
	 * @return
	 * @throws Exception
	 */
	public IDataset queryDeptsByManager(PageData pd, String mode, String manager_id) throws Exception {
		OrgDAO dao = new OrgDAO(pd);
		return dao.queryDeptsByManager(mode, manager_id);
	}
	
	/**
	 * 创建员工信息
	 * @param pd
	 * @param data
	 * @throws Exception
	 */
	public void createStaff(PageData pd, IData data) throws Exception {
		OrgDAO dao = new OrgDAO(pd, "sdcen1");
		
		// These fixed values and the audit fields overwrite anything the caller put under the same
		// keys. The remaining columns come from the caller's map as given.
		data.put("CUST_ID", "0");
		data.put("USER_PID", "000000000000000000");
		data.put("DIMISSION_TAG", OrgFactory.STAFF_DIMISSION_TAG_NO);
		data.put("UPDATE_STAFF_ID", pd.getContext().getStaffId());
		data.put("UPDATE_DEPART_ID", pd.getContext().getDeptId());
		data.put("UPDATE_TIME", common.getSysTime());
		
		dao.insert("TD_M_STAFF", data);
	}
	
	/**
	 * 更新员工信息
	 * @param pd
	 * @param data
	 * @throws Exception
	 */
	public void updateStaff(PageData pd, IData data) throws Exception {
		OrgDAO dao = new OrgDAO(pd, "sdcen1");
		dao.save("TD_M_STAFF", data);
	}
	
	/**
	 * 删除员工信息
	 * @param pd
	 * @param staff_id
	 * @throws Exception
	 */
	public void deleteStaff(PageData pd, String staff_id) throws Exception {
		OrgDAO dao = new OrgDAO(pd, "sdcen1");
		IData data = new DataMap();
		data.put("STAFF_ID", staff_id);
		// Deletes by STAFF_ID alone; other staff fields are not needed.
		dao.delete("TD_M_STAFF", data);
	}
	
	/**
	 * 查询员工信息
	 * @param pd 页面数据
	 * @param staff_id 员工编码
	 * @return
	 * @throws Exception
	 */
	public IData queryStaff(PageData pd, String staff_id) throws Exception {
		OrgDAO dao = new OrgDAO(pd);
		IData data = new DataMap();
		data.put("STAFF_ID", staff_id);
		return dao.queryByPK("TD_M_STAFF", data);
	}
	
	public IDataset queryStaffs(PageData pd, IData param, Pagination pagination) throws Exception {
		OrgDAO dao = new OrgDAO(pd);
		return dao.queryStaffs(param, pagination);
	}
	
	public IDataset queryManagers(PageData pd, IData param, Pagination pagination) throws Exception {
		OrgDAO dao = new OrgDAO(pd);
		return dao.queryManagers(param, pagination);
	}
	
	/**
	 * 根据授权查询地域信息
	 * @param pd
	 * @param grants
	 * @return
	 * @throws Exception
	 */
	public IDataset queryAreasByGrant(PageData pd, String grants) throws Exception {
		OrgDAO dao = new OrgDAO(pd);
		return dao.queryAreasByGrant(grants);
	}
	
	/**
	 * 根据授权查询部门信息
	 * @param pd
	 * @param grants
	 * @return
	 * @throws Exception
	 */
	public IDataset queryDeptsByGrant(PageData pd, String grants) throws Exception {
		OrgDAO dao = new OrgDAO(pd);
		return dao.queryDeptsByGrant(grants);
	}
	
	public IDataset queryStaffGrants(PageData pd, String grant_class, String grant_type, String grant_to) throws Exception {
		OrgDAO dao = new OrgDAO(pd);
		return dao.queryStaffGrants(grant_class, grant_type, grant_to);
	}
	
	/**
	 * 授予员工客户管理权
	 * @param pd
	 * @param data
	 * @param grantFroms
	 * @param grantTos
	 * @throws Exception
	 */
	public void grantCustManager(PageData pd, IData data, String[] grantFroms, String[] grantTos) throws Exception {
		OrgDAO dao = new OrgDAO(pd, "sdcen1");
		IDataset dataset = new DatasetList();
		// Every parsed source is paired with every target. Two sources and three targets give up
		// to six grant rows.
		for(int i = 0; i < grantFroms.length; i++) {
			IData fromData = this.parseGrantInfo(grantFroms[i]);
			// A source string that yields no &KEY=value pairs is skipped entirely. Target strings
			// are not checked this way.
			if(fromData.size() > 0) {
				for(int j = 0; j < grantTos.length; j++) {
					// Each target is parsed again for every source, so one pair's merge cannot
					// leak into the next. putAll lets source keys replace target keys of the same
					// name.
					IData toData = this.parseGrantInfo(grantTos[j]);
					toData.putAll(fromData);
					// A pair is looked up by GRANT_FROM, GRANT_TYPE and GRANT_TO. When a grant
					// already exists, the pair is left as it is and is neither updated nor
					// inserted.
					IData grant = dao.queryByPK("TF_F_CUST_MANAGER_GRANT", toData, new String[]{"GRANT_FROM", "GRANT_TYPE", "GRANT_TO"});
					if(grant == null) {//不存在授权
						toData.put("GRANT_ID", dao.getSequence("SEQ_GRANT_ID"));
						toData.put("EFF_DATE", data.get("EFF_DATE"));
						toData.put("EXP_DATE", data.get("EXP_DATE"));
						toData.put("STATE", "1");
						toData.put("REMARK", data.get("REMARK"));
						toData.put("UPDATE_STAFF_ID", pd.getContext().getStaffId());
						toData.put("UPDATE_DEPART_ID", pd.getContext().getDeptId());
						toData.put("UPDATE_TIME", common.getSysTime());
						
						// GRANT_TYPE "0" takes the staff's DEPART_ID and CITY_CODE, and "1" takes
						// the department's AREA_CODE and DEPART_FRAME. Any other value, including
						// a missing one, is handled as an area grant. When the staff or department
						// row is not found, those fields stay unset.
						if("0".equals(toData.get("GRANT_TYPE"))) {//员工权限
							IData staff = dao.queryByPK("TD_M_STAFF", new String[]{"STAFF_ID"}, new String[]{(String)toData.get("GRANT_FROM")});
							if(staff != null) {
								toData.put("GRANT_FROM_DEPART_ID", staff.get("DEPART_ID"));
								toData.put("GRANT_FROM_CITY_CODE", staff.get("CITY_CODE"));
							}
						} else if("1".equals(toData.get("GRANT_TYPE"))) {//部门权限
							IData dept = dao.queryByPK("TD_M_DEPART", new String[]{"DEPART_ID"}, new String[]{(String)toData.get("GRANT_FROM")});
							if(dept != null) {
								toData.put("GRANT_FROM_DEPART_ID", toData.get("GRANT_FROM"));
								toData.put("GRANT_FROM_CITY_CODE", dept.get("AREA_CODE"));
								toData.put("GRANT_OPTION", dept.get("DEPART_FRAME"));
							}
						} else {//区域权限
							toData.put("GRANT_FROM_CITY_CODE", toData.get("GRANT_FROM"));
							toData.put("GRANT_OPTION", Utility.getStaticValue(pd, "TD_M_AREA", "AREA_CODE", "AREA_FRAME", toData.getString("GRANT_FROM")));
						}
						
						dataset.add(toData);
					}
				}
			}
		}
		
		// All new grants are inserted in one batch call after both loops finish.
		dao.insert("TF_F_CUST_MANAGER_GRANT", dataset);
	}
	
	/**
	 * 解析授权信息
	 * 只识别以 & 开头的 &KEY=value 键值对
	 * @param grantStr
	 * @return
	 * @throws Exception
	 */
	private IData parseGrantInfo(String grantStr) throws Exception {
		IData data = new DataMap();
		// Keys are word characters after "&". Each value runs lazily up to the next "&" or the end
		// of the string, and the lookahead leaves that "&" to start the next match. Example:
		// "&GRANT_FROM=100&GRANT_TYPE=1" gives GRANT_FROM "100" and GRANT_TYPE "1", while
		// "&A=&B=2" gives A as an empty string and B "2".
		Pattern pattern = Pattern.compile("&(\\w+)=(.*?)(?=(&|$))");
		Matcher matcher = pattern.matcher(grantStr);
		while(matcher.find()) {
			data.put(matcher.group(1), matcher.group(2));
		}
		return data;
	}
	
	/**
	 * 查询授权列表
	 * @param pd
	 * @param param
	 * @param pagination
	 * @return
	 * @throws Exception
	 */
	public IDataset queryGrants(PageData pd, IData param, Pagination pagination) throws Exception {
		OrgDAO dao = new OrgDAO(pd, "sdcen1");
		return dao.queryGrants(param, pagination);
	}
	
	/**
	 * 撤销授权
	 * @param pd
	 * @param grants
	 * @throws Exception
	 */
	public void revoke(PageData pd, String[] grants) throws Exception {
		OrgDAO dao = new OrgDAO(pd, "sdcen1");
		IDataset dataset = new DatasetList();
		// One key map per grant id is built, so all the ids are deleted in a single batch call.
		for(int i = 0; i < grants.length; i++) {
			IData data = new DataMap();
			data.put("GRANT_ID", grants[i]);
			dataset.add(data);
		}
		
		dao.delete("TF_F_CUST_MANAGER_GRANT", dataset);
	}

	
	/**
	 * 组织部分通用的查询方法
	 * @param pd
	 * @param sql_ref
	 * @param param
	 * @return
	 * @throws Exception
	 */
	public IDataset queryDataBySqlStore(PageData pd, String sql_ref, IData param) throws Exception {
		OrgDAO dao = new OrgDAO(pd);
		// The SQL reference and parameters are passed to the DAO unchanged. This bean adds no
		// checks or caching here.
		return dao.queryListBySqlstore(sql_ref, param);
	}
	
	public IData getAreaRightByStaffId(PageData pd, String staff_id) throws Exception {
		OrgDAO dao = new OrgDAO(pd);
		return dao.getAreaRightByStaffId(staff_id);
	}
	
	public IData getAreaGrantByDeptId(PageData pd, String dept_id) throws Exception {
		OrgDAO dao = new OrgDAO(pd);
		return dao.getAreaGrantByDeptId(dept_id);
	}
}
