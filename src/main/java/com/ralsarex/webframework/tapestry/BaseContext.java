/*
 * Holds one visitor's login state: staff, department, city and eparchy fields set through setters,
 * a privilege map checked by right code, and a free attribute map. Province, version, subsystem
 * code, release number and product mode are not stored. They are read from the system
 * configuration on each call, and a failed lookup falls back to a default. toString puts selected
 * fields together as attribute text for the page context.
 */
package com.ralsarex.webframework.tapestry;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import com.ralsarex.appframework.common.Common;
import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.IData;

/**
 * 访问上下文(Tapestry visit): 登录员工、部门、地州、权限和会话属性。
 * 省份、版本、子系统、发布号与产品模式取自系统配置 project/*。
 */
public class BaseContext implements Serializable {

	private static final long serialVersionUID = 1L;

	private String staffId;
	private String staffName;
	private String staffType;
	private String password;
	private String deptId;
	private String deptCode;
	private String deptName;
	private String cityId;
	private String cityName;
	private String epachyId;
	private String epachyName;
	private String loginEpachyId;
	private String loginType;
	private String serialNumber;
	private String agentMainPhone;
	private String jobCode;
	private boolean validate;
	private DataMap expandData;
	/**
	 * Keyed by right code. hasPriv only checks that the key is present, so the stored value plays
	 * no part in the check. There is no setter, so callers fill the map through getPrivMap.
	 */
	private Map privMap = new HashMap();
	/**
	 * Attributes by name. A null value is stored like any other, so getAttribute cannot tell an
	 * absent name from one set to null.
	 */
	private Map attributes = new HashMap();

	/**
	 * Any exception from the lookup yields defaultValue, not just a missing key, so the
	 * configuration getters below never throw from here.
	 */
	private static String setting(String path, String defaultValue) {
		try {
			return Common.getInstance().getProperty(path, defaultValue);
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public String getProvinceId() {
		return setting("project/province", "");
	}

	/**
	 * Exact, case-sensitive match against the configured province; a null argument gives false,
	 * since String.equals never matches null.
	 */
	public boolean isProv(String provinceId) {
		return getProvinceId().equals(provinceId);
	}

	public String getVersion() {
		return setting("project/version", "");
	}

	public String getSubSysCode() {
		return setting("project/name", "");
	}

	public String getReleaseNo() {
		return setting("project/releaseno", "");
	}

	/**
	 * Only the exact text "true" turns product mode on; "TRUE", " true" or a missing key all give
	 * false.
	 */
	public boolean isProductMode() {
		return "true".equals(setting("project/productmode", "false"));
	}

	public boolean hasPriv(String rightCode) {
		return privMap.containsKey(rightCode);
	}

	public Map getPrivMap() {
		return privMap;
	}

	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	public void setAttribute(String name, Object value) {
		attributes.put(name, value);
	}

	public void removeAttribute(String name) {
		attributes.remove(name);
	}

	public String getStaffId() { return staffId; }
	public void setStaffId(String staffId) { this.staffId = staffId; }
	public String getStaffName() { return staffName; }
	public void setStaffName(String staffName) { this.staffName = staffName; }
	public String getStaffType() { return staffType; }
	public void setStaffType(String staffType) { this.staffType = staffType; }
	public void setPassword(String password) { this.password = password; }
	public String getDeptId() { return deptId; }
	public void setDeptId(String deptId) { this.deptId = deptId; }
	public String getDeptCode() { return deptCode; }
	public void setDeptCode(String deptCode) { this.deptCode = deptCode; }
	public String getDeptName() { return deptName; }
	public void setDeptName(String deptName) { this.deptName = deptName; }
	public String getCityId() { return cityId; }
	public void setCityId(String cityId) { this.cityId = cityId; }
	public String getCityName() { return cityName; }
	public void setCityName(String cityName) { this.cityName = cityName; }
	public String getEpachyId() { return epachyId; }
	public void setEpachyId(String epachyId) { this.epachyId = epachyId; }
	public String getEpachyName() { return epachyName; }
	public void setEpachyName(String epachyName) { this.epachyName = epachyName; }
	public String getLoginEpachyId() { return loginEpachyId; }
	public void setLoginEpachyId(String loginEpachyId) { this.loginEpachyId = loginEpachyId; }
	public String getLoginType() { return loginType; }
	public void setLoginType(String loginType) { this.loginType = loginType; }
	public void setSerialNumber(String serialNumber) { this.serialNumber = serialNumber; }
	public void setAgentMainPhone(String agentMainPhone) { this.agentMainPhone = agentMainPhone; }
	public String getJobCode() { return jobCode; }
	public boolean isValidate() { return validate; }
	public void setValidate(boolean validate) { this.validate = validate; }
	public IData getExpandData() { return expandData; }
	public void setExpandData(DataMap expandData) { this.expandData = expandData; }

	/** 页面上下文的属性文本: staffId="..." deptId="..." ... */
	public String toString() {
		// Builds text such as staffId="S1" staffName="" deptId="D2" and so on. Each pair ends with
		// a space, which the final trim removes, and subSysCode is read from configuration at call
		// time rather than stored.
		StringBuilder out = new StringBuilder();
		append(out, "staffId", staffId);
		append(out, "staffName", staffName);
		append(out, "deptId", deptId);
		append(out, "deptName", deptName);
		append(out, "cityId", cityId);
		append(out, "epachyId", epachyId);
		append(out, "loginEpachyId", loginEpachyId);
		append(out, "subSysCode", getSubSysCode());
		return out.toString().trim();
	}

	private static void append(StringBuilder out, String name, String value) {
		// A null value is written as an empty string, and double quotes become &quot; so a value
		// cannot close the attribute early: name staffName with value Li "Jr" gives staffName="Li
		// &quot;Jr&quot;" followed by one space.
		out.append(name).append("=\"").append(value == null ? "" : value.replace("\"", "&quot;")).append("\" ");
	}
}
