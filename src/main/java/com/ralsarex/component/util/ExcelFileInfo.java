/*
 * Exports datasets to .xls files in a per-instance temporary directory, laid out by an XML config
 * read from the classpath, and sends them to the client as one zip. The constructor runs first: it
 * creates the directory and reads the config that sets the file prefix, sheet name and file type.
 * Each export call writes one more file, numbered by index, into that directory. flush comes last,
 * because it zips the matching files into the response and then deletes the directory.
 */
package com.ralsarex.component.util;

import com.ralsarex.appframework.common.Common;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.component.PageData;
import com.ralsarex.webframework.util.file.FileMan;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.servlet.http.HttpServletResponse;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFDataFormat;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipOutputStream;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class ExcelFileInfo {

    /**
     * Keys of the constructor's param map: EXPORT_XML names the config file under export/, and
     * EXPORT_RESPONSE holds the servlet response used by flush.
     */
    public static final String EXPORT_XML = "EXPORT_XML";
    public static final String EXPORT_SIZE = "EXPORT_SIZE";
    public static final String EXPORT_RESPONSE = "EXPORT_RESPONSE";

    /**
     * Values of the root's fileType attribute. Only EXPORT_TEXT selects text output; anything
     * else, including a missing attribute, selects Excel.
     */
    public static final String EXPORT_TEXT = "EXPORT_TEXT";
    public static final String EXPORT_EXCEL = "EXPORT_EXCEL";

    /**
     * Codes matched against each column's type attribute; a non-null value in a column of any
     * other type leaves its cell created but empty.
     */
    public static final String CELL_TYPE_STRING = "1";
    public static final String CELL_TYPE_NUMERIC = "2";
    public static final String CELL_TYPE_DATETIME = "3";

    /**
     * 当前文件号
     */
    private int index;

    /**
     * The response that flush streams the zip to.
     */
    private HttpServletResponse response;

    /**
     * 文件名(前缀）
     */
    private String excel;

    /**
     * 导出文件类型
     */
    private String fileType;

    /**
     * 工作表名称
     */
    private String sheetName;

    /**
     * 配置表
     */
    private Element book;

    /**
     * 数据格式
     */
    private HSSFDataFormat format;

    /**
     * 临时目录名
     */
    private String uniqeName;

    /**
     * 用用户存放资源的地址
     */
    private String path;

    /**
     * 基本数据
     */
    private PageData pd;

    /**
     * 构造函数
     * @param pd
     * @param param
     * @throws Exception
     */
    public ExcelFileInfo(PageData pd, IData param) throws Exception {
        this.response = (HttpServletResponse) param.get(EXPORT_RESPONSE);
        this.pd = pd;
        createDir();

        SAXBuilder builder = new SAXBuilder();
        Document document = builder.build(Common.getInstance().getClassResourceStream(
                "export/" + param.get(EXPORT_XML)));
        book = document.getRootElement();
        // The first sheet child supplies the file prefix and sheet name, which default to 导出文件 and
        // 导出数据 when it has no desc attribute.
        Element e = book.getChild("sheet");
        excel = e.getAttributeValue("desc", "导出文件");
        sheetName = e.getAttributeValue("desc", "导出数据");
        fileType = book.getAttributeValue("fileType", EXPORT_EXCEL);
    }

    /**
     * 创建文件夹
     * @throws Exception
     */
    private void createDir() throws Exception {
        Random r = new Random();
        uniqeName = String.valueOf(Math.abs(r.nextInt()));
        try {
            // The configured project/exporttempdir is the base; if reading it throws, the base
            // falls back to the class loader's resource path for the file separator.
            path = Common.getInstance().getProperty("project/exporttempdir");
        }
        catch (Exception e) {
            path = Thread.currentThread().getContextClassLoader().getResource(
                    System.getProperty("file.separator")).getPath();
        }
        path = path + System.getProperty("file.separator") + uniqeName;
        File myFilePath = new File(path);
        // If the directory already exists, a new random name is drawn and createDir runs again,
        // recomputing path from the base, until a new directory is created.
        if (!myFilePath.exists()) {
            myFilePath.mkdirs();
        }
        else { // 目录已存在时, 换个名字再创建一次.
            uniqeName = String.valueOf(r.nextInt());
            createDir();
        }
    }

    /**
     * 删除文件夹
     * @throws Exception
     */
    private void delDir() throws Exception {
        File myFilePath = new File(path);
        // Deletes only the plain files directly inside, which covers the .xls files written here,
        // and then the directory itself; nothing happens if path is not a directory.
        if (myFilePath.isDirectory()) {
            File[] files = myFilePath.listFiles();
            for (int i = 0; i < files.length; i++) {
                if (files[i].isFile()) {
                    files[i].delete();
                }
            }
            myFilePath.delete();
        }
    }

    /**
     * 得到元素
     * @param sheetName
     * @return
     * @throws Exception
     */
    private Element getConfigElement(String sheetName) throws Exception {
        // Every batch uses the root's first child element as its column configuration.
        return (Element) book.getChildren().get(0);
    }

    /**
     * 将记录导出到指定文件
     * @param dataset
     * @throws Exception
     */
    public void export(IDataset dataset) throws Exception {
        if(EXPORT_TEXT.equals(fileType)){
            exportTextByBatch(dataset);
        }
        else{
            exportExcelByBatch(dataset);
        }
    }

    /**
     * 将记录批量导出成文本文件
     * @param dataset
     * @throws Exception
     */
    public void exportTextByBatch(IDataset dataset) throws Exception {

    }
    
    /**
     * 将记录批量导出成excel文件
     * @param dataset
     * @throws Exception
     */
    public void exportExcelByBatch(IDataset dataset) throws Exception {

        // Each call builds a fresh workbook with a single sheet and bumps index, so every batch
        // lands in its own numbered file.
        HSSFWorkbook workbook = new HSSFWorkbook();
        format = workbook.createDataFormat();
        HSSFSheet worksheet = workbook.createSheet();
        workbook.setSheetName(0, sheetName);
        index++;

        // 建立新的一行
        int rows = 0;

        // 得到配置文件
        Element sheet = getConfigElement(sheetName);

        // 抬头
        Element header = sheet.getChild("header");
        // The header row is written only when isshow is true, ignoring case; a missing attribute
        // counts as false.
        boolean isshow = Boolean.valueOf(header.getAttributeValue("isshow"));

        if (isshow) {
            // 抬头行样式
            HSSFCellStyle styleH = workbook.createCellStyle();
            styleH.setAlignment(HSSFCellStyle.ALIGN_CENTER);
            styleH.setVerticalAlignment(HSSFCellStyle.VERTICAL_CENTER);

            HSSFFont fontH = workbook.createFont();
            fontH.setBoldweight(HSSFFont.BOLDWEIGHT_BOLD);
            fontH.setColor((short) 9);
            styleH.setFont(fontH);

            styleH.setFillForegroundColor((short) 48);
            styleH.setFillPattern(HSSFCellStyle.SOLID_FOREGROUND);
            styleH.setBorderBottom(HSSFCellStyle.BORDER_THIN);
            styleH.setBottomBorderColor((short) 9);
            styleH.setBorderLeft(HSSFCellStyle.BORDER_THIN);
            styleH.setLeftBorderColor((short) 9);
            styleH.setBorderRight(HSSFCellStyle.BORDER_THIN);
            styleH.setRightBorderColor((short) 9);
            styleH.setBorderTop(HSSFCellStyle.BORDER_THIN);
            styleH.setTopBorderColor((short) 9);

            // The header takes row 0 and data starts at row 1; without a header, data starts at
            // row 0.
            HSSFRow rowH = worksheet.createRow(rows++);

            // 设置行高
            rowH.setHeight(Short.parseShort(header.getAttributeValue("height")));

            List cells = header.getChildren();

            // 增加单元格
            for (short h = 0; h < cells.size(); h++) {
                // Each child of header is one column: desc becomes its title, and width, parsed as
                // a short, sets the column width, just as height sets the row height.
                Element cell = (Element) cells.get(h);

                String cell_desc = cell.getAttributeValue("desc");
                String cell_width = cell.getAttributeValue("width");

                HSSFCell cellH = rowH.createCell(h);
                cellH.setEncoding(HSSFCell.ENCODING_UTF_16);
                cellH.setCellValue(cell_desc);
                worksheet.setColumnWidth(h, Short.parseShort(cell_width));
                cellH.setCellStyle(styleH);
            }
        }

        HSSFFont font = workbook.createFont();
        font.setColor((short) 8);

        // Styles are created per column while row 0 is processed and reused by index for later
        // rows, so row 0 fixes one style object per column even where its value is null.
        List styles = new ArrayList();

        // Data columns come from the same header children whether or not the header row is shown.
        List cells = header.getChildren();

        // 组装行数据
        for (int j = 0; j < dataset.size(); j++) {
            IData data = (IData) dataset.get(j);
            HSSFRow workrow = worksheet.createRow(rows++);
            for (short h = 0; h < cells.size(); h++) {
                HSSFCellStyle style = null;
                if (j == 0) {
                    style = workbook.createCellStyle();
                    style.setFont(font);

                    styles.add(style);
                }
                else {
                    style = (HSSFCellStyle) styles.get(h);
                }

                Element cell = (Element) cells.get(h);

                String cell_name = cell.getAttributeValue("name");
                String cell_type = cell.getAttributeValue("type");
                String cell_align = cell.getAttributeValue("align");
                String cell_scale = cell.getAttributeValue("scale");
                String cell_format = cell.getAttributeValue("format");
                // The value is read by the column's name and cast to String; a null value leaves
                // the cell empty.
                String cell_value = (String) data.get(cell_name);
                String cell_transtype = cell.getAttributeValue("transtype");
                String cell_typeid = cell.getAttributeValue("typeid");
                String cell_dataid = cell.getAttributeValue("dataid");
                String cell_tablename = cell.getAttributeValue("tablename");
                String cell_keyname = cell.getAttributeValue("keyname");
                String cell_textname = cell.getAttributeValue("textname");

                HSSFCell workcell = workrow.createCell(h);

                if (cell_value != null) {
                    String tmp;
                    // Translation looks up the value in the dataid column, not the name column.
                    // static uses the typeid lookup, table uses tablename, keyname and textname,
                    // and any other transtype keeps the raw value.
                    tmp = (String) data.get(cell_dataid);

                    if ("static".equals(cell_transtype)) {
                        cell_value = Utility.getStaticValue(this.pd, cell_typeid, tmp);
                    }
                    if ("table".equals(cell_transtype)) {
                        cell_value = Utility.getStaticValue(this.pd, cell_tablename,
                                cell_keyname, cell_textname, tmp);
                    }
                    // Alignment is set on the shared column style, so each later row sets it again
                    // from the same config values.
                    style.setVerticalAlignment(HSSFCellStyle.VERTICAL_CENTER);

                    if (cell_align != null) {
                        style.setAlignment(Short.parseShort(cell_align));
                    }

                    if (CELL_TYPE_STRING.equals(cell_type)) {
                        workcell.setCellStyle(style);
                        workcell.setEncoding(HSSFCell.ENCODING_UTF_16);
                        workcell.setCellValue(cell_value);
                    }

                    if (CELL_TYPE_NUMERIC.equals(cell_type)) {
                        if (cell_format != null) {
                            style.setDataFormat(format.getFormat(cell_format));
                        }
                        workcell.setCellStyle(style);
                        // Numeric values are divided by scale when it is given, e.g. 1250 with
                        // scale 100 writes 12.5; a format, when given, becomes the style's data
                        // format.
                        workcell.setCellValue(cell_scale == null ? Double
                                .parseDouble(cell_value) : Double.parseDouble(cell_value)
                                / Double.parseDouble(cell_scale));
                    }

                    if (CELL_TYPE_DATETIME.equals(cell_type)) {
                        workcell.setCellStyle(style);
                        // Date-time cells take the raw string when format is missing, and
                        // otherwise the result of decodeTimestamp with that format.
                        workcell.setCellValue(cell_format == null ? cell_value : Common
                                .getInstance().decodeTimestamp(cell_format, cell_value));
                    }
                }
            }
        }

        // Each batch is written as prefix plus index plus .xls, e.g. 导出文件1.xls for the first batch
        // with the default prefix; the stream is closed even if writing fails.
        FileOutputStream out = new FileOutputStream(path
                + System.getProperty("file.separator") + excel + index + ".xls");
        try {
            workbook.write(out);
        }
        finally {
            out.close();
        }
    }

    /**
     * 发送文件
     * @throws Exception
     */
    public void flush() throws Exception {
        // The download is named after the file prefix with .zip.
        OutputStream out = FileMan.getOutputStreamByDown(response, excel + ".zip");
        File expDir = new File(path);
        // Only files that start with the prefix and end in xls are zipped, which matches the
        // batches that exportExcelByBatch writes.
        File[] expFiles = expDir.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return ((name.startsWith(excel)) && (name.endsWith("xls")));
            }
        });

        // 需要引入ANT的zip.jar包ZipOutputStream这个类才能使用。
        ZipOutputStream expout = new ZipOutputStream(
                out);
        try {
            for (int i = 0; i < expFiles.length; i++) {
                // 一个zip实体
                expout.putNextEntry(new ZipEntry(expFiles[i].getName()));

                FileInputStream in = new FileInputStream(expFiles[i]); // 压缩的文件
                try {
                    int b;
                    // Bytes are copied one at a time from each file into its zip entry, and each
                    // input stream is closed whatever happens.
                    while ((b = in.read()) != -1) {
                        expout.write(b);
                    }
                }
                finally {
                    in.close();
                }
            }
        }
        finally {
            // The zip is closed first, and the directory is deleted even if closing fails, so
            // later export calls have no directory to write into.
            try {
                expout.close(); // 关闭文件流
            }
            finally {
                delDir();
            }
        }
    }
}
