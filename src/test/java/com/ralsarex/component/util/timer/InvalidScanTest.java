/*
 * Seeds two TD_S_TAG rows, one ending in 2001 and one in 2090, and runs InvalidScan with the
 * table, the end-time column, the flag column and the flag value to write. It then reads USE_TAG
 * back on connection sdcen1 to check that only the past row changed.
 */
package com.ralsarex.component.util.timer;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.component.bean.timer.InvalidScan;

/** InvalidScan flags the rows whose end time is before today, and only those. */
public class InvalidScanTest extends TimerTestSupport
{
	@Test
	public void pastRowsAreFlagged() throws Exception
	{
		// Both rows are inserted with USE_TAG '1', so a '0' after the scan can only come from
		// InvalidScan.
		String insert = "INSERT INTO TD_S_TAG (TAG_CODE, EPARCHY_CODE, USE_TAG, END_DATE) VALUES (?, '0731', '1', ?)";
		TimerTestSupport.update(insert, new Object[] { "J41_OLD", java.sql.Timestamp.valueOf("2001-01-01 00:00:00") });
		TimerTestSupport.update(insert, new Object[] { "J41_NEW", java.sql.Timestamp.valueOf("2090-01-01 00:00:00") });
		IData params = new DataMap();
		params.put("tableName", "TD_S_TAG");
		params.put("endTimeField", "END_DATE");
		params.put("validField", "USE_TAG");
		params.put("invalidTag", "0");
		new InvalidScan().execute(params);

		String sql = "SELECT USE_TAG FROM TD_S_TAG WHERE TAG_CODE = ?";
		assertEquals("0", TimerTestSupport.query(sql, new Object[] { "J41_OLD" }).getData(0).get("USE_TAG"));
		assertEquals("1", TimerTestSupport.query(sql, new Object[] { "J41_NEW" }).getData(0).get("USE_TAG"));
	}
}
