/*
 * Inserts one queued TI_O_INFO row with PROCESS_TAG 0 for eparchy 0731 and calls InfoTask.execute
 * directly, without a scheduler. Then it checks the result, the row's new tag and the message
 * written to TF_F_INFO and its instance table for the receiving staff.
 */
package com.ralsarex.component.util.timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.component.util.timer.task.InfoTask;

/** InfoTask sends the queued TI_O_INFO rows of an eparchy as messages and marks them sent. */
public class InfoTaskTest extends TimerTestSupport
{
	@Test
	public void queuedInfoIsSentAndMarked() throws Exception
	{
		TimerTestSupport.update("INSERT INTO TI_O_INFO (INFO_ID, EPARCHY_CODE, PROCESS_TAG, METHOD_CODE, RECV_STAFF_ID,"
				+ " TOPIC, CONTENT) VALUES (?, ?, '0', '1', ?, ?, ?)",
				new Object[] { "I39", "0731", "ADMIN01", "queued topic", "queued content" });
		IData params = new DataMap();
		params.put("eparchyCode", "0731");
		params.put("sendType", "INFO");
		IData result = new InfoTask().execute(params);

		assertEquals("200", result.get("$result_code"));
		// Result code 200 comes with result info 1, matching the single queued row.
		assertEquals("1", result.get("$result_info"));
		// PROCESS_TAG moves from 0 to 1 once the row is sent.
		assertEquals("1", TimerTestSupport.waitRow("SELECT PROCESS_TAG FROM TI_O_INFO WHERE INFO_ID = ?",
				new Object[] { "I39" }).get("PROCESS_TAG"));
		// The sent message is found by joining TF_F_INFO to TF_F_INFO_INSTANCE on INFO_ID, with
		// ADMIN01 as receiver and the queued topic.
		assertNotNull(TimerTestSupport.waitRow("SELECT i.INFO_ID FROM TF_F_INFO i, TF_F_INFO_INSTANCE n"
				+ " WHERE n.INFO_ID = i.INFO_ID AND n.RECE_OBJ = 'ADMIN01' AND i.INFO_TOPIC = ?",
				new Object[] { "queued topic" }));
	}
}
