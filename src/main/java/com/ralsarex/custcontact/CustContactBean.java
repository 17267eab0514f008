/*
 * Keeps one customer contact id per session, tied to a service number, and records contact traces
 * against it. writeCustContact runs checkCustContact first. That check keeps the session id when
 * its stored number matches the request's SERIAL_NUMBER. Otherwise it may end the old contact,
 * then reuse a recent staff contact row for the same number or start a new contact through
 * CustContactOper. The session attributes X_CUST_CONTACT_ID and X_CUST_CONTACT_SN carry the id and
 * its number between these calls.
 */
package com.ralsarex.custcontact;

import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.component.AppBean;
import com.ralsarex.component.PageData;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class CustContactBean extends AppBean {
	/**
	 * Only the first row modified within the last day is checked. It is reused only if its
	 * SERIAL_NUMBER equals serialNumber and its id is neither null nor "-1". Query errors are
	 * logged and fall through to starting a new contact.
	 */
	private void genNewCustContact(PageData pd, IData idata,
			String serialNumber) throws Exception {
		CustContactOper cco = new CustContactOper();

		// 判断当前session中的custContactId是否过期,一天之内有效

		String staffId = pd.getContext().getStaffId();
		// 获得custContactId
		String custContactId = "-1";
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sql = "SELECT * FROM tf_f_staff_contact"
					+ " where STAFF_ID=? and last_modify_date > sysdate -1 ";

			stmt = pd.getDBConn().prepareStatement(sql);

			stmt.setString(1, staffId);

			rs = stmt.executeQuery();
			if (rs.next()) {
				String sn = rs.getString("SERIAL_NUMBER");
				// 找到了，如果是同一个服务号码，则覆盖session中的内容
				if (sn != null && sn.equals(serialNumber)) {
					custContactId = rs.getString("CUST_CONTACT_ID");

					if (custContactId != null && !custContactId.equals("-1")) {
						pd.getSession().setAttribute("X_CUST_CONTACT_ID",
								custContactId);
						pd.getSession().setAttribute("X_CUST_CONTACT_SN",
								serialNumber);
						// Returning here still runs the finally block, so rs and stmt are closed.
						return;
					}
				}

			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		}

		// 没有找到，生成新的custContactId
		custContactId = cco.startCustContact(pd.getDBConn(), idata);
		// On a null or "-1" result the session keeps its previous values.
		if (custContactId != null && !custContactId.equals("-1")) {
			pd.getSession().setAttribute("X_CUST_CONTACT_ID", custContactId);
			pd.getSession().setAttribute("X_CUST_CONTACT_SN", serialNumber);
		}
	}

	private void endOldAndGenNewCustContact(PageData pd, IData idata,
			String oldCustContactId, String newSerialNumber) throws Exception {
		CustContactOper cco = new CustContactOper();
		// Only a real id is ended; null or "-1" goes straight to generating a new contact.
		if (oldCustContactId != null && !oldCustContactId.equals("-1")) {
			DataMap dm = new DataMap();

			dm.put("CUST_CONTACT_ID", oldCustContactId);

			cco.endCustContact(pd.getDBConn(), dm);
		}

		genNewCustContact(pd, idata, newSerialNumber);
	}

	// 保证当前session中的custContactId的服务号码是serialNumber
	private void checkCustContact(PageData pd, IData idata) {
		try {
			String serialNumber = idata.getString("SERIAL_NUMBER", "");
			// An empty or missing SERIAL_NUMBER leaves the session untouched.
			if (serialNumber.equals("")) {
				return;
			}
			String custContactId = (String) pd.getSession().getAttribute(
					"X_CUST_CONTACT_ID");
			//参数为null
			if (custContactId == null) {
				if (log.isDebugEnabled()) {
					log.debug("\n\n\n\n\n" + "111111111111" + "\n\n\n\n\n\n");
				}

				this.genNewCustContact(pd, idata, serialNumber);
				return;
			}
			
			String contactSN = (String) pd.getSession().getAttribute(
					"X_CUST_CONTACT_SN");
			if (contactSN == null) {
				genNewCustContact(pd, idata, serialNumber);
				return;
			}
			// Trimmed comparison, so " 138 " matches "138" and the current contact is kept.
			if (contactSN.trim().equals(serialNumber.trim())) {
				return;
			}
			
			endOldAndGenNewCustContact(pd, idata, custContactId, serialNumber);
		} catch (Exception e) {
			// The exception is swallowed, so writeCustContact still proceeds with whatever id the
			// session holds, possibly null.
			log.error(e.getMessage(), e);
			return;
		}

	}

	public String writeCustContact(PageData pd) {
		try {
			return writeCustContact(pd, pd.getData());
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return "-1";
		}
	}

	public IData startCustContact(PageData pd, IData inData) throws Exception {
		DataMap dm = new DataMap();
		
		CustContactOper cco = new CustContactOper();
		String cid = cco.startCustContact(pd.getDBConn(), inData);
		dm.put("X_RESULTCODE", "0");
		dm.put("X_RESULTINFO", "trade ok!");
		dm.put("CUST_CONTACT_ID", cid);
		return dm;
	}

	public IData custContact(PageData pd, IData inData) throws Exception {
		DataMap dm = new DataMap();
		
		CustContactOper cco = new CustContactOper();
		String cid = cco.custContact(pd.getDBConn(), inData);
		dm.put("X_RESULTCODE", "0");
		dm.put("X_RESULTINFO", "trade ok!");
		// Echoes the input id, defaulting to "-1", while the trace id is the value custContact
		// returned.
		dm.put("CUST_CONTACT_ID", inData.getString("CUST_CONTACT_ID", "-1"));
		dm.put("CUST_CONTACT_TRACE_ID", cid);
		return dm;
	}

	public IData endCustContact(PageData pd, IData inData) throws Exception {
		DataMap dm = new DataMap();
		
		CustContactOper cco = new CustContactOper();
		cco.endCustContact(pd.getDBConn(), inData);
		dm.put("X_RESULTCODE", "0");
		dm.put("X_RESULTINFO", "trade ok!");
		return dm;
	}

	/**
	 * Copies the session's contact id into both pd.getData() and data, then records the trace on
	 * data. Any exception returns "-1".
	 */
	public String writeCustContact(PageData pd, IData data) {
		try {
			checkCustContact(pd, data);

			IData idata = pd.getData();
			idata.put("CUST_CONTACT_ID", pd.getSession().getAttribute(
					"X_CUST_CONTACT_ID"));

			CustContactOper cco = new CustContactOper();
			data.put("CUST_CONTACT_ID", pd.getSession().getAttribute(
					"X_CUST_CONTACT_ID"));
			return cco.custContact(pd.getDBConn(), data);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return "-1";
		}
	}
}
