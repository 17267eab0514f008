/*
 * Converts between datasets and xls workbooks (Apache POI HSSF) or tab-separated text, using sheet
 * layouts read from XML on the class path or built from datasets. Every export first turns layouts
 * into Layout objects. It then picks the layout for each data set by index and narrows its columns
 * with selectCells, and createWorkbook or writeTxt formats each value through getText. Output goes
 * either into a zip at a given path or into the temp directory, from which exportExcel redirects
 * to the attach service. importExcel reads each sheet back into rows checked by checkRow.
 */
package com.ralsarex.webframework.util.parser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFDateUtil;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.tapestry.RedirectException;
import org.jdom.Attribute;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

import com.ralsarex.appframework.common.Common;
import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.DatasetList;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.webframework.tapestry.BaseData;

/**
 * Excel(xls)与文本的导入导出。
 * <p>版式文件是类路径上的 XML, 与 ExcelFileInfo 读的 export/ 版式同一格式:
 * <pre>
 * &lt;book&gt;
 *   &lt;sheet desc="工作表名"&gt;
 *     &lt;header isshow="true"&gt;
 *       &lt;cell name="列名" desc="列标题" width="4000" type="1|2|3" format=".." scale=".."
 *             required="true" pattern="正则"/&gt;
 * </pre>
 * 每个 sheet 元素是一个工作表, header 下的 cell 按顺序是各列: name 取数据的键, desc 为标题行,
 * type 1 文本(缺省)、2 数字(scale 为除数, format 为数字格式)、3 日期(format 为输出格式)。
 * isshow="true" 时首行为标题行(导入时跳过)。required、pattern 只用于导入时逐行检查,
 * 结果放在每行的 IMPORT_RESULT("true"/"false")与 IMPORT_ERROR 中。
 * <p>文件写在 project/exporttempdir 下, 下载经文件服务 attach(file_source=temp)。
 */
public class ExcelParser {

	/** 导入行的检查结果: "true" 通过, "false" 未通过 */
	public static final String IMPORT_RESULT = "IMPORT_RESULT";
	/** 导入行未通过检查的原因 */
	public static final String IMPORT_ERROR = "IMPORT_ERROR";

	/** 定制导出版式的目录 */
	private static final String EXPORT_DIR = "export/";

	/** 一个工作表最多的行数(xls) */
	private static final int MAX_ROWS = 65536;

	/**
	 * Values of a cell's type attribute; any other value, or none, is written as text.
	 */
	private static final String CELL_TYPE_NUMERIC = "2";
	private static final String CELL_TYPE_DATETIME = "3";

	private static final Common common = Common.getInstance();
	/**
	 * Used only for temp file names; createTempFile relies on createNewFile for uniqueness, and
	 * the random part only makes retries rare.
	 */
	private static final Random random = new Random();

	/** 一个工作表的版式 */
	private static class Layout {
		/**
		 * Sheet name from the desc attribute; null falls back to SheetN.
		 */
		String name;
		/**
		 * True when the first row holds column titles, on export and on import alike.
		 */
		boolean header;
		/**
		 * One IData per column, keyed by the cell element's attribute names such as name, desc,
		 * type and format.
		 */
		IDataset cells;
	}

	// ------------------------------------------------------------- 版式

	/**
	 * 版式文件 dir + xml 中的 sheet 元素
	 */
	public static List getSheets(String dir, String xml) throws Exception {
		// dir and xml are joined as given, so dir must end with a separator, as export/ does.
		return readBook(dir + xml).getChildren("sheet");
	}

	private static Element readBook(String name) throws Exception {
		InputStream in = common.getClassResourceStream(name);
		try {
			return new SAXBuilder().build(in).getRootElement();
		} finally {
			in.close();
		}
	}

	private static Layout[] getLayouts(String xml) throws Exception {
		List sheets = readBook(xml).getChildren("sheet");
		Layout[] layouts = new Layout[sheets.size()];
		for (int i = 0; i < layouts.length; i++) {
			Element sheet = (Element) sheets.get(i);
			Element header = sheet.getChild("header");
			Layout layout = new Layout();
			layout.name = sheet.getAttributeValue("desc");
			// No header element, or any isshow other than "true", means the sheet has no title
			// row.
			layout.header = header != null && "true".equals(header.getAttributeValue("isshow"));
			layout.cells = new DatasetList();
			// Without a header element the sheet has no columns, so exported rows have no cells
			// and every imported row counts as empty and is skipped.
			List cells = header == null ? new ArrayList() : header.getChildren();
			for (int j = 0; j < cells.size(); j++) {
				IData cell = new DataMap();
				for (Iterator it = ((Element) cells.get(j)).getAttributes().iterator(); it.hasNext();) {
					Attribute attr = (Attribute) it.next();
					cell.put(attr.getName(), attr.getValue());
				}
				layout.cells.add(cell);
			}
			layouts[i] = layout;
		}
		return layouts;
	}

	/** 由程序给出的版式: 每个数据集一个工作表, 每行一列(name/desc..., 或 CELL_NAME/CELL_DESC) */
	private static Layout[] getLayouts(IDataset[] sheets) {
		Layout[] layouts = new Layout[sheets.length];
		for (int i = 0; i < sheets.length; i++) {
			Layout layout = new Layout();
			// Program layouts always show a title row and have no name, so their sheets are named
			// Sheet1, Sheet2 and so on.
			layout.header = true;
			layout.cells = new DatasetList();
			for (int j = 0; sheets[i] != null && j < sheets[i].size(); j++) {
				IData cell = new DataMap();
				cell.putAll(sheets[i].getData(j));
				// Lower-case name and desc win; CELL_NAME and CELL_DESC fill them only when
				// absent, so rows of either form work.
				if (cell.get("name") == null) {
					cell.put("name", cell.get("CELL_NAME"));
				}
				if (cell.get("desc") == null) {
					cell.put("desc", cell.get("CELL_DESC"));
				}
				layout.cells.add(cell);
			}
			layouts[i] = layout;
		}
		return layouts;
	}

	/** 第 i 个工作表的版式; 版式少于工作表时用最后一个 */
	private static Layout getLayout(Layout[] layouts, int i) {
		if (layouts.length == 0) {
			common.error("版式中没有工作表");
		}
		// E.g. three data sets with one layout all use layout 0; with two layouts, data set 2 uses
		// layout 1.
		return layouts[Math.min(i, layouts.length - 1)];
	}

	/** 只保留 names 中列出的列(names 为 null 时全部保留) */
	private static IDataset selectCells(IDataset cells, List names) {
		if (names == null) {
			return cells;
		}
		IDataset selected = new DatasetList();
		for (int i = 0; i < cells.size(); i++) {
			// The result keeps layout order, not the order of names; names with no matching column
			// are ignored.
			if (names.contains(cells.getData(i).getString("name"))) {
				selected.add(cells.get(i));
			}
		}
		return selected;
	}

	// ------------------------------------------------------------- 导出

	/**
	 * 按程序给出的版式 sheets 把 data 写成 xls, 压缩为 zip 文件 file(其中的 xls 以 name 去掉 .zip 命名)。
	 * cells[i] 为第 i 个工作表要导出的列名, 为 null 时导出全部列。
	 */
	public static File writeExcel(BaseData pd, IDataset[] sheets, String file, String name, IDataset[] data,
			List[] cells) throws Exception {
		// The zip entry is name without .zip and with .xls added, e.g. "report.zip" gives
		// "report.xls".
		return writeZip(file, getEntryName(name, ".xls"), createWorkbook(getLayouts(sheets), data, cells));
	}

	/**
	 * 按版式 export/&lt;xml&gt; 把 data 写成 xls, 压缩为 zip 文件 file。
	 */
	public static File writeExcel(BaseData pd, String xml, String file, String name, IDataset[] data, List[] cells)
			throws Exception {
		// xml is looked up under export/, unlike exportExcel and importExcel, which take it as the
		// full resource path.
		return writeZip(file, getEntryName(name, ".xls"), createWorkbook(getLayouts(EXPORT_DIR + xml), data, cells));
	}

	/**
	 * 按版式 export/&lt;xml&gt; 把 data 写成文本(GBK, 制表符分列, 有标题行时首行为列标题), 压缩为 zip 文件 file。
	 * type "3": 全部工作表写入一个文本文件; 其他: 每个工作表一个文本文件。
	 */
	public static File writeTxt(BaseData pd, String xml, String file, String name, IDataset[] data, List[] cells,
			String type) throws Exception {
		Layout[] layouts = getLayouts(EXPORT_DIR + xml);
		File zip = new File(file);
		mkdirs(zip);
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		try {
			// The writer buffers over the zip stream, so it is flushed before each putNextEntry to
			// keep text in the right entry; closing out ends the zip.
			Writer writer = new OutputStreamWriter(out, "GBK");
			for (int i = 0; i < data.length; i++) {
				// Type "3" opens one entry for the first data set and keeps writing later ones
				// into it; otherwise each data set gets its own entry.
				if (i == 0 || !"3".equals(type)) {
					String entry = getEntryName(name, ".txt");
					if (data.length > 1 && !"3".equals(type)) {
						// E.g. name "list" with three data sets gives list_1.txt, list_2.txt and
						// list_3.txt; a single data set keeps list.txt.
						entry = entry.substring(0, entry.length() - 4) + "_" + (i + 1) + ".txt";
					}
					writer.flush();
					out.putNextEntry(new ZipEntry(entry));
				}
				Layout layout = getLayout(layouts, i);
				// cells may be null or shorter than data; a missing entry exports every column of
				// the layout.
				IDataset columns = selectCells(layout.cells, cells == null || i >= cells.length ? null : cells[i]);
				if (layout.header) {
					for (int c = 0; c < columns.size(); c++) {
						writer.write((c == 0 ? "" : "\t") + columns.getData(c).getString("desc", ""));
					}
					writer.write("\r\n");
				}
				// A null data set still writes its title row, if the layout has one.
				for (int r = 0; data[i] != null && r < data[i].size(); r++) {
					IData row = data[i].getData(r);
					for (int c = 0; c < columns.size(); c++) {
						String value = getText(columns.getData(c), row);
						writer.write((c == 0 ? "" : "\t") + (value == null ? "" : value));
					}
					writer.write("\r\n");
				}
			}
			writer.flush();
		} finally {
			out.close();
		}
		return zip;
	}

	/**
	 * 按版式 xml 把 data 写成 xls 并下载, 文件名为 name。
	 * 在 Tapestry 监听器中调用: 文件写在临时目录后, 请求转到文件服务 attach 下载它, 页面不再输出。
	 */
	public static void exportExcel(BaseData pd, String xml, String name, IDataset[] data) throws Exception {
		File file = createTempFile();
		// Unlike writeExcel, the workbook is written unzipped to a fresh temp file.
		writeFile(file, createWorkbook(getLayouts(xml), data, null));
		// Tapestry handles RedirectException by sending the redirect, so this method never returns
		// normally and the listener's later code does not run.
		throw new RedirectException(getDownloadUrl(file.getPath(), name));
	}

	/**
	 * 按版式 xml 把导入未成功的行 data 写成 xls 临时文件, 返回其标识(用于 getFailedLinkByImport)。
	 */
	public static String writeExcelByImport(BaseData pd, String xml, IDataset[] data) throws Exception {
		File file = createTempFile();
		writeFile(file, createWorkbook(getLayouts(xml), data, null));
		String fileName = file.getName();
		// The id is the file name without .xls, which getFailedLinkByImport turns back into the
		// temp path.
		return fileName.substring(0, fileName.length() - 4);
	}

	/**
	 * writeExcelByImport 写的文件的下载链接(HTML), 下载文件名为 name。
	 */
	public static String getFailedLinkByImport(String fileId, String name) throws Exception {
		// Only letters, digits and underscores are accepted, so an id cannot point outside the
		// temp directory.
		if (fileId == null || !fileId.matches("[0-9A-Za-z_]+")) {
			common.error("导入结果文件标识无效: " + fileId);
		}
		String path = new File(getTempDir(), fileId + ".xls").getPath();
		return "<a href=\"" + getDownloadUrl(path, name) + "\">" + name + "</a>";
	}

	private static HSSFWorkbook createWorkbook(Layout[] layouts, IDataset[] data, List[] cells) throws Exception {
		HSSFWorkbook workbook = new HSSFWorkbook();
		// One bold, centred style serves every title cell of every sheet.
		HSSFCellStyle headerStyle = workbook.createCellStyle();
		HSSFFont font = workbook.createFont();
		font.setBoldweight(HSSFFont.BOLDWEIGHT_BOLD);
		headerStyle.setFont(font);
		headerStyle.setAlignment(HSSFCellStyle.ALIGN_CENTER);

		int sheetCount = 0;
		for (int i = 0; i < data.length; i++) {
			Layout layout = getLayout(layouts, i);
			IDataset columns = selectCells(layout.cells, cells == null || i >= cells.length ? null : cells[i]);
			HSSFCellStyle[] styles = new HSSFCellStyle[columns.size()];
			// Numeric columns with a format get their own style, built once per data set and
			// reused for all its rows; other columns keep the default style.
			for (int c = 0; c < styles.length; c++) {
				String format = columns.getData(c).getString("format");
				if (CELL_TYPE_NUMERIC.equals(columns.getData(c).getString("type")) && format != null) {
					styles[c] = workbook.createCellStyle();
					styles[c].setDataFormat(workbook.createDataFormat().getFormat(format));
				}
			}
			int size = data[i] == null ? 0 : data[i].size();
			// A title row takes one of the 65536 rows, leaving 65535 for data.
			int perSheet = MAX_ROWS - (layout.header ? 1 : 0);
			// 超过一个工作表的行数时, 续写到下一个工作表
			for (int start = 0, part = 1; start == 0 || start < size; start += perSheet, part++) {
				// A layout without a name, or one reused for a data set beyond the layouts, gives
				// SheetN, where N counts all sheets created so far.
				String sheetName = layout.name == null || i >= layouts.length ? "Sheet" + (sheetCount + 1) : layout.name;
				if (part > 1) {
					sheetName += "(" + part + ")";
				}
				HSSFSheet sheet = workbook.createSheet();
				// The UTF-16 flag lets sheet names hold non-ASCII text.
				workbook.setSheetName(sheetCount++, sheetName, HSSFWorkbook.ENCODING_UTF_16);
				int rownum = 0;
				if (layout.header) {
					HSSFRow row = sheet.createRow(rownum++);
					for (int c = 0; c < columns.size(); c++) {
						IData column = columns.getData(c);
						HSSFCell cell = row.createCell((short) c);
						cell.setEncoding(HSSFCell.ENCODING_UTF_16);
						// The title falls back to the column name when desc is missing.
						cell.setCellValue(column.getString("desc", column.getString("name", "")));
						cell.setCellStyle(headerStyle);
					}
				}
				for (int c = 0; c < columns.size(); c++) {
					String width = columns.getData(c).getString("width");
					if (width != null) {
						// Width is in POI's unit of 1/256 of a character, so 4000 is about 15
						// characters; non-numeric text throws NumberFormatException.
						sheet.setColumnWidth((short) c, (short) Integer.parseInt(width));
					}
				}
				for (int r = start; r < size && r < start + perSheet; r++) {
					IData values = data[i].getData(r);
					HSSFRow row = sheet.createRow(rownum++);
					for (int c = 0; c < columns.size(); c++) {
						writeCell(row.createCell((short) c), columns.getData(c), values, styles[c]);
					}
				}
			}
		}
		// An empty data array still yields one empty sheet named Sheet1.
		if (sheetCount == 0) {
			workbook.createSheet("Sheet1");
		}
		return workbook;
	}

	private static void writeCell(HSSFCell cell, IData column, IData row, HSSFCellStyle style) throws Exception {
		String value = getText(column, row);
		// Null and empty values leave the cell blank.
		if (value == null || "".equals(value)) {
			return;
		}
		if (CELL_TYPE_NUMERIC.equals(column.getString("type"))) {
			try {
				// Numeric columns store real numbers, so Excel can calculate with them; text that
				// does not parse falls through to a string cell.
				cell.setCellValue(Double.parseDouble(value));
				if (style != null) {
					cell.setCellStyle(style);
				}
				return;
			} catch (NumberFormatException e) {
				// 不是数字时按文本写
			}
		}
		cell.setEncoding(HSSFCell.ENCODING_UTF_16);
		cell.setCellValue(value);
	}

	/** 一行中一列的文本: 数字列有 scale 时除以它, 日期列有 format 时按它格式化 */
	private static String getText(IData column, IData row) throws Exception {
		Object value = row.get(column.getString("name"));
		if (value == null) {
			return null;
		}
		String text = value.toString();
		String type = column.getString("type");
		String scale = column.getString("scale");
		String format = column.getString("format");
		// Only plain decimal text is scaled: "12345" with scale 100 gives 123.45, while "1e3" or
		// "1,000" stay as they are.
		if (CELL_TYPE_NUMERIC.equals(type) && scale != null && text.matches("-?[0-9]+(\\.[0-9]+)?")) {
			text = new BigDecimal(text).divide(new BigDecimal(scale), 10, RoundingMode.HALF_UP)
					.stripTrailingZeros().toPlainString();
		}
		if (CELL_TYPE_DATETIME.equals(type) && format != null && !"".equals(text)) {
			text = common.decodeTimestamp(format, text);
		}
		return text;
	}

	// ------------------------------------------------------------- 导入

	/**
	 * 按版式 xml 读取 xls: 每个工作表一个数据集, 每行一个 IData(键为列的 name, 值为文本),
	 * 整行为空的行跳过; 每行按 required/pattern 检查, 结果在 IMPORT_RESULT/IMPORT_ERROR 中。
	 */
	public static IDataset[] importExcel(BaseData pd, String xml, InputStream in) throws Exception {
		Layout[] layouts = getLayouts(xml);
		// xml is used as the full resource path, not under export/.
		HSSFWorkbook workbook = new HSSFWorkbook(in);
		// One result per sheet in the file, not per layout; extra sheets reuse the last layout.
		IDataset[] result = new IDataset[workbook.getNumberOfSheets()];
		for (int i = 0; i < result.length; i++) {
			Layout layout = getLayout(layouts, i);
			HSSFSheet sheet = workbook.getSheetAt(i);
			result[i] = new DatasetList();
			// With a title row the first physical row is skipped, wherever the sheet starts.
			int first = sheet.getFirstRowNum() + (layout.header ? 1 : 0);
			for (int r = first; r <= sheet.getLastRowNum(); r++) {
				HSSFRow row = sheet.getRow(r);
				if (row == null) {
					continue;
				}
				IData data = new DataMap();
				boolean empty = true;
				// Cells are read by position: column c of the sheet maps to the c-th layout cell,
				// and extra sheet columns are ignored.
				for (int c = 0; c < layout.cells.size(); c++) {
					String value = readCell(row.getCell((short) c));
					data.put(layout.cells.getData(c).getString("name"), value);
					// A row is kept if any cell is non-empty; blank rows anywhere in the sheet are
					// dropped.
					empty = empty && "".equals(value);
				}
				if (!empty) {
					checkRow(layout.cells, data);
					result[i].add(data);
				}
			}
		}
		return result;
	}

	private static void checkRow(IDataset cells, IData data) {
		StringBuffer error = new StringBuffer();
		for (int c = 0; c < cells.size(); c++) {
			IData cell = cells.getData(c);
			String value = data.getString(cell.getString("name"));
			String desc = cell.getString("desc", cell.getString("name"));
			// Empty values skip the pattern check and fail only when the column is required.
			if ("".equals(value)) {
				if ("true".equals(cell.getString("required"))) {
					error.append(desc).append("不能为空;");
				}
			} else if (cell.getString("pattern") != null && !value.matches(cell.getString("pattern"))) {
				error.append(desc).append("[").append(value).append("]格式不正确;");
			}
		}
		// IMPORT_ERROR is set only on failing rows, so passing rows have no such key.
		data.put(IMPORT_RESULT, error.length() == 0 ? "true" : "false");
		if (error.length() > 0) {
			data.put(IMPORT_ERROR, error.toString());
		}
	}

	private static String readCell(HSSFCell cell) {
		if (cell == null) {
			return "";
		}
		switch (cell.getCellType()) {
		case HSSFCell.CELL_TYPE_STRING:
			return cell.getRichStringCellValue().getString().trim();
		case HSSFCell.CELL_TYPE_NUMERIC:
		case HSSFCell.CELL_TYPE_FORMULA:
			try {
				double number = cell.getNumericCellValue();
				// Date-formatted numbers become yyyy-MM-dd HH:mm:ss text in the server's default
				// time zone.
				if (HSSFDateUtil.isCellDateFormatted(cell)) {
					return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(HSSFDateUtil.getJavaDate(number));
				}
				// Plain numbers lose trailing zeros and never use exponent form: 12.0 gives "12"
				// and 1.0E7 gives "10000000".
				return BigDecimal.valueOf(number).stripTrailingZeros().toPlainString();
			} catch (RuntimeException e) {
				// A formula with a text result cannot give a number, so its string result is read
				// instead.
				return cell.getRichStringCellValue().getString().trim();
			}
		case HSSFCell.CELL_TYPE_BOOLEAN:
			return String.valueOf(cell.getBooleanCellValue());
		default:
			// Blank, error and other cell types read as empty.
			return "";
		}
	}

	// ------------------------------------------------------------- 文件

	private static String getEntryName(String name, String extension) {
		// E.g. "data.zip" with ".txt" gives "data.txt"; "data.TXT" is kept, since the check
		// ignores case.
		if (name.toLowerCase().endsWith(".zip")) {
			name = name.substring(0, name.length() - 4);
		}
		return name.toLowerCase().endsWith(extension) ? name : name + extension;
	}

	private static File writeZip(String file, String entry, HSSFWorkbook workbook) throws Exception {
		File zip = new File(file);
		mkdirs(zip);
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		try {
			out.putNextEntry(new ZipEntry(entry));
			workbook.write(out);
			out.closeEntry();
		} finally {
			out.close();
		}
		return zip;
	}

	private static void writeFile(File file, HSSFWorkbook workbook) throws Exception {
		OutputStream out = new FileOutputStream(file);
		try {
			workbook.write(out);
		} finally {
			out.close();
		}
	}

	private static void mkdirs(File file) {
		File dir = file.getAbsoluteFile().getParentFile();
		if (dir != null && !dir.isDirectory()) {
			dir.mkdirs();
		}
	}

	/** 导出临时文件的目录(project/exporttempdir, 未设时为系统临时目录) */
	public static File getTempDir() throws Exception {
		return new File(common.getProperty("project/exporttempdir", System.getProperty("java.io.tmpdir")));
	}

	/** 临时目录下一个新的 xls 文件 */
	private static File createTempFile() throws Exception {
		File dir = getTempDir();
		dir.mkdirs();
		File file;
		do {
			file = new File(dir, "xls_" + System.currentTimeMillis() + "_" + Math.abs(random.nextInt(1000000)) + ".xls");
		} while (!file.createNewFile());
		return file;
	}

	/** 文件服务下载临时文件 path 的地址, 下载文件名为 name */
	private static String getDownloadUrl(String path, String name) throws Exception {
		// The absolute temp path is passed to the attach service with file_source=temp; path and
		// name are both URL-encoded as UTF-8.
		return "attach?action=download&file_source=temp&file_path=" + URLEncoder.encode(path, "UTF-8")
				+ "&file_name=" + URLEncoder.encode(name, "UTF-8");
	}
}
