/*
 * Checks the DataMap and DatasetList data types and the Common settings helper through their
 * public calls. It covers typed getters with defaults, the text form that toString writes and the
 * string constructors read back, path and wildcard lookups in the settings, and the coding-string
 * parser that turns a header and a packed row string into rows. The tests share only the Common
 * singleton, so the settings test depends on the configuration Common.getInstance loads.
 */
package com.ralsarex.appframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;

import org.junit.Test;

import com.ralsarex.appframework.common.Common;
import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.DatasetList;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;

public class DataSettingsTest {

	@Test
	public void getStringDefaultsOnMissingAndEmpty() {
		IData data = new DataMap();
		data.put("EMPTY", "");
		data.put("NUM", " 7 ");
		assertNull(data.getString("NONE"));
		assertEquals("d", data.getString("NONE", "d"));
		// The two-argument getString falls back to the default for an empty value as well as a
		// missing one, while get below returns the stored empty string as it is.
		assertEquals("d", data.getString("EMPTY", "d"));
		assertEquals("", data.get("EMPTY", "d"));
		// getInt trims the surrounding spaces, so " 7 " parses to 7, and an empty value takes the
		// default 3.
		assertEquals(7, data.getInt("NUM"));
		assertEquals(3, data.getInt("EMPTY", 3));
	}

	@Test
	public void textFormRoundTrip() {
		IData row = new DataMap();
		row.put("X_RESULTCODE", "0");
		row.put("TEXT", "a \"quoted\", {odd} [text]\n");
		IDataset rows = new DatasetList();
		rows.add(row);
		rows.add(new DataMap());
		// The DatasetList string constructor parses the toString text, so the quotes, braces,
		// brackets and newline in TEXT must survive escaping; the empty second row still counts,
		// giving size 2.
		IDataset back = new DatasetList(rows.toString());
		assertEquals(2, back.size());
		assertEquals(row, back.getData(0));
		assertEquals(row, new DataMap(row.toString()));
		// toData turns the rows into columns keyed by field name; the second row has no TEXT, so
		// its slot holds null rather than being dropped.
		List column = (List) rows.toData().get("TEXT");
		assertEquals(2, column.size());
		assertNull(column.get(1));
	}

	@Test
	public void settingsPathsAndWildcards() throws Exception {
		Common common = Common.getInstance();
		assertEquals("component", common.getProperty("project/name"));
		assertEquals("dflt", common.getProperty("project/nothing", "dflt"));
		// In the three-argument form the settings file comes first, then the path within it, then
		// the default.
		assertEquals("TI_O_SMS", common.getProperty("wadeconfig.xml", "sms/name", "X"));
		// The "*" matches each subsystem name, and the result is keyed by the name matched at that
		// position.
		IData addrs = common.getProperties("subsys/*/addr");
		assertEquals("http://127.0.0.1:8080/", addrs.getString("component"));
		assertEquals("2026-02-28", common.getLastDay("2026-02-03"));
	}

	@Test
	public void codingStrSplitsRowsAndDecodesValues() throws Exception {
		// Rows are split on ";" and fields on ","; the "%2C" is decoded to a comma only after
		// splitting, so "a%2Cb" stays one field, and the trailing empty field becomes "" rather
		// than null.
		IDataset rows = Common.getInstance().getArrayByCodingStr("X_TAG,ID,NAME", "0,1,a%2Cb;1,2,");
		assertEquals(2, rows.size());
		assertEquals("a,b", rows.getData(0).getString("NAME"));
		assertEquals("", rows.getData(1).getString("NAME"));
		assertEquals("1", rows.getData(1).getString("X_TAG"));
	}
}
