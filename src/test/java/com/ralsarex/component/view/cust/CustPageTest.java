/*
 * Checks that each customer picker, queried by its own condition field, answers a single-select
 * search with the matching customer for its opener. It also checks that the CustFieldProbe page
 * renders a field holding a customer id, together with the script that opens the person picker.
 */
package com.ralsarex.component.view.cust;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.ralsarex.webframework.tapestry.WebTestServer.Browser;

/** 客户选择弹出页(集团、VIP、集团成员、普通客户, 均由 CustPage 服务)与打开它们的 CustField */
public class CustPageTest {

	@Test
	public void eachPickerReturnsACustomer() throws Exception {
		Browser browser = new Browser();
		browser.login("ADMIN01", "123456");
		assertTrue(browser.get("/app?service=page/component.cust.GroupPage&listener=inputCusts&multi=true")
				.contains("name=\"multi\" value=\"true\""));
		// Each row holds the page name, the query listener, the condition field, its value, and
		// the expected setReturnValue arguments as id, then id|name.
		String[][] pickers = { { "GroupPage", "queryCustsByGroup", "cond_CUST_NAME", "示例集团", "'G001', 'G001|长沙示例集团'" },
				{ "VipCustPage", "queryCustsByVip", "cond_USECUST_NAME", "李", "'C002', 'C002|李四'" },
				{ "GroupMemberPage", "queryCustsByMember", "cond_GROUP_ID", "7310001", "'C003', 'C003|王五'" },
				{ "PersonCustPage", "queryCustsByPerson", "cond_SERIAL_NUMBER", "13900000001", "'C001', 'C001|张三'" } };
		for (int i = 0; i < pickers.length; i++) {
			// multi is sent as false; the result must contain a click handler that calls
			// setReturnValue with the fixed arguments and returns false.
			String page = browser.post("/app", "service", "page/component.cust." + pickers[i][0], "listener", pickers[i][1],
					pickers[i][2], pickers[i][3], "multi", "false");
			assertTrue(page, page.contains("setReturnValue(" + pickers[i][4] + "); return false;"));
		}

		// The field must hold G001, bind the popup to CUST_ID, and open PersonCustPage with
		// inputCusts for customer type 4.
		String field = browser.get("/app?service=page/CustFieldProbe");
		assertTrue(field, field.contains("name=\"CUST_ID\" id=\"CUST_ID\" value=\"G001\"")
				&& field.contains("Wade.popup.field = 'CUST_ID'; var cust_type_obj = getElement('CUST_TYPE');")
				&& field.contains("case 4: popupPage('component.cust.PersonCustPage', 'inputCusts', params"));
	}
}
