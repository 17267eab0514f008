/*
 * Three tests through the shared session field. The first creates an area and a department under
 * 0731/07310 by posting X_CODING_STR rows, checks each through its tree page, and renames the
 * department. The second creates, updates and deletes staff T0001, reading each change back from
 * the list or the form. The third checks the staff selection popup's name filter and default
 * conditions, and the manager selection.
 */
package com.ralsarex.component.view.org;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.ralsarex.component.view.CodingStr;
import com.ralsarex.webframework.tapestry.WebTestServer.Browser;

/**
 * 区域与部门(component.org.AreaList / DeptList 以 X_CODING_STR 提交), 员工(component.org.StaffEdit),
 * 组织选择(区域树、部门树、员工选择的弹出页, 表单上的 AreaField / DeptField)
 */
public class OrgTest {

	/**
	 * One session per test, since JUnit creates a new instance for every test method.
	 */
	private final Browser browser = new Browser();

	@Test
	public void areaAndDepartment() throws Exception {
		browser.login("ADMIN01", "123456");
		browser.get("/app?service=page/component.org.AreaList&listener=queryAreas&PARENT_AREA_CODE=0731");
		// A row that starts with 0 creates the entry; later, a row that starts with 2 with the
		// same department id renames it. The list that comes back shows the new name as an input
		// value.
		String areas = browser.post("/app", "service", "page/component.org.AreaList", "listener", "submitAreas", "PARENT_AREA_CODE", "0731",
				"X_CODING_STR", CodingStr.of("0|T07311|测试区|9"));
		assertTrue(areas, areas.contains("value=\"测试区\""));
		// Rooting the tree at the new code returns a setReturnValue call carrying "code|name".
		String area = browser.get("/app?service=page/component.org.AreaTree&listener=loadAreaTree&root_id=T07311");
		assertTrue(area, area.contains("setReturnValue('T07311', 'T07311|测试区');"));

		browser.post("/app", "service", "page/component.org.DeptList", "listener", "submitDepts", "PARENT_DEPART_ID", "07310",
				"X_CODING_STR", CodingStr.of("0|T0731001|TS01|测试营业部|001|9"));
		// mode=dept rooted at the new id returns it as "TS01|name", so the second field of the row
		// is what the tree shows before the name.
		String dept = browser.get("/app?service=page/component.org.DeptTree&listener=loadDeptTree&mode=dept&root_id=T0731001");
		assertTrue(dept, dept.contains("setReturnValue('T0731001', 'TS01|测试营业部');"));
		String depts = browser.post("/app", "service", "page/component.org.DeptList", "listener", "submitDepts", "PARENT_DEPART_ID", "07310",
				"X_CODING_STR", CodingStr.of("2|T0731001|TS01|改名营业部|001|9"));
		assertTrue(depts, depts.contains("value=\"改名营业部\""));
	}

	@Test
	public void staffRecord() throws Exception {
		browser.login("ADMIN01", "123456");
		// Opening with DEPART_ID pre-fills the department field, shows the department's display
		// text, and wires the popup to the department tree.
		String form = browser.get("/app?service=page/component.org.StaffEdit&listener=queryStaff&DEPART_ID=07310");
		assertTrue(form, form.contains("name=\"DEPART_ID\" id=\"DEPART_ID\" value=\"07310\"")
				&& form.contains("value=\"CS001|长沙分公司系统管理部\"") && form.contains("popupPage('component.org.DeptTree', 'loadDeptTree'"));
		String done = browser.post("/app", "service", "page/component.org.StaffEdit", "listener", "createStaff", "STAFF_ID", "T0001",
				"STAFF_NAME", "测试员工", "DEPART_ID", "07310", "CITY_CODE", "0731", "SEX", "F");
		assertTrue(done, done.contains("[提示] 员工新增成功"));
		String list = browser.get("/app?service=page/component.org.StaffList&listener=queryStaffs&cond_DEPART_ID=07310");
		assertTrue(list, list.contains("<td>测试员工</td>"));

		// The update response is not checked; reloading the form by STAFF_ID confirms the new
		// name.
		browser.post("/app", "service", "page/component.org.StaffEdit", "listener", "updateStaff", "STAFF_ID", "T0001",
				"STAFF_NAME", "测试员工二", "DEPART_ID", "07310");
		assertTrue(browser.get("/app?service=page/component.org.StaffEdit&listener=queryStaff&STAFF_ID=T0001")
				.contains("value=\"测试员工二\""));
		browser.post("/app", "service", "page/component.org.StaffEdit", "listener", "deleteStaff", "STAFF_ID", "T0001");
		// "测试员工" is also the start of the updated name, so this check covers the renamed record.
		assertFalse(browser.get("/app?service=page/component.org.StaffList&listener=queryStaffs&cond_DEPART_ID=07310")
				.contains("测试员工"));
	}

	@Test
	public void staffSelect() throws Exception {
		browser.login("ADMIN01", "123456");
		// "系统" matches part of "系统管理员". With multi=false, each result row returns its "id|name" on
		// click.
		String select = browser.post("/app", "service", "page/component.org.StaffSelect", "listener", "queryStaffs",
				"cond_STAFF_NAME", "系统", "multi", "false");
		assertTrue(select, select.contains("setReturnValue('ADMIN01', 'ADMIN01|系统管理员'); return false;"));
		// The area and department conditions start from the signed-in staff's own area and
		// department.
		assertTrue(select.contains("name=\"cond_AREA_CODE\" id=\"cond_AREA_CODE\" value=\"0731\""));
		assertTrue(select.contains("name=\"cond_DEPART_ID\" id=\"cond_DEPART_ID\" value=\"07310\""));
		// A name that matches nobody must leave ADMIN01 out of the results.
		assertFalse(browser.post("/app", "service", "page/component.org.StaffSelect", "listener", "queryStaffs",
				"cond_STAFF_NAME", "没有此人").contains("setReturnValue('ADMIN01'"));
		assertTrue(browser.get("/app?service=page/component.org.ManagerSelect&listener=queryManagers")
				.contains("setReturnValue('ADMIN01', 'ADMIN01|系统管理员');"));
	}
}
