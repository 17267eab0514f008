/*
 * Command-line generator that reads an Oracle table's column metadata and writes page-component
 * markup for it into TABLE.html, encoded in GB2312. main takes six arguments: JDBC url, user,
 * password, table, and the IData and IDataset names used in the generated OGNL expressions. It
 * queries the column list four times, reading each ResultSet forward once. The passes produce
 * field labels, form inputs chosen by column type and size, table header cells, and one Foreach
 * row of display cells. Column remarks give the visible text and, through a pattern match, the
 * static selection list a column is bound to.
 */
package com.ralsarex.component.util;

import java.io.RandomAccessFile;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.jdbc.OracleConnection;

/**
 * 
 * 此程序为组件的一个标准生成工程，输入一个表名
 * 列出此表的页面输入组件和页面展示组件的标准
 *
 */
public class PageRails{
	
	/**
	 * 根据表名生成页面组件，用法：
	 * 参数依次为数据库url、用户名、密码、表名、IData名、IDataset名
	 * 
	 */
	public static void main(String[] args) throws Exception{

		/*
		 * 参数由命令行输入
		 * */
		String url = args[0];
		String user=args[1];
		String passwd=args[2];
		// Upper-cased because Oracle stores unquoted table names in upper case and getColumns
		// matches the name exactly.
		String table=args[3].toUpperCase();
		String idataname=args[4];//IData
		String idatasetname=args[5];//IDataset
		
		// Loads the Oracle driver class so DriverManager can find a driver for the url.
		Class.forName ("oracle.jdbc.OracleDriver");

        System.out.println("url:" + url);
        System.out.println("user:" + user);
        // The password is never echoed; only a fixed mask is printed.
        System.out.println("passwd:" + "******");
        System.out.println("you can motify there values "+"in build.properties");
        System.out.println(table + " on rails ... ");
		OracleConnection conn=(OracleConnection)DriverManager.getConnection(url,user,passwd);
		// Mode "rw" writes from offset 0 without truncating, so the file is emptied first.
		RandomAccessFile raf = new RandomAccessFile(table + ".html","rw");
		raf.setLength(0);
		 
		try{
			
			//for oracle 
			conn.setRemarksReporting(true);
			
			// Only the user's own schema is matched.
			ResultSet ret=conn.getMetaData().getColumns(null,user.toUpperCase(),table,"%");
			/*
			 * 首先生成各列的标签
			 * */
			
			while(ret.next()){
				// Remarks are only filled when remarks reporting is enabled on the connection, as
				// done above.
				String remarks=ret.getString("REMARKS") ;
				//中文状态下，截取列名字
				
				remarks=remarks.indexOf("\uff1a")>0?remarks.substring(0,remarks.indexOf("\uff1a")):remarks;
				
				// JDBC NULLABLE is 0 for NOT NULL, 1 for nullable, 2 for unknown; only 0 gets the
				// required-field star.
				int nullid = ret.getInt("NULLABLE");
				// 
				// 0 No
				// 1 Yes
				// 2 Unknown
				//   
				if (nullid == 0)  {
					
					// All output is encoded as GB2312 bytes, so the file is written in that
					// charset.
					raf.write(new String("<td><span class=\"star\"> * </span><span class=\"starlist\">"+remarks+"</span> :</td> \r\n").getBytes("GB2312"));
					
				}else{
					raf.write(new String("<td>"+remarks+" :</td> \r\n").getBytes("GB2312"));
					
				}
			}
			
			
			ret.close();
			
			// The first ResultSet is used up, so the same metadata query is run again for the form
			// pass.
			ret=conn.getMetaData().getColumns(null,user.toUpperCase(),table,"%");
			
			//生成表单
			while(ret.next()){
				String columnName=ret.getString("COLUMN_NAME");
				String columnType=ret.getString("TYPE_NAME");
				int datasize=ret.getInt("COLUMN_SIZE");
				String remarks=ret.getString("REMARKS") ;
				int nullid = ret.getInt("NULLABLE");
				String nullable = "no";
				// 
				// 0 No
				// 1 Yes
				// 2 Unknown
				//
				if (nullid == 0)  {
					nullable="no";
				}
				else {
					// Both "nullable" (1) and "unknown" (2) are emitted as nullable="yes".
					nullable="yes";
				}
				
				/*
				 * 部分REMARK后面附带了供这个field用的参数表的key值
				 */
				Pattern p = Pattern.compile("(\u89c1\u53c2\u6570\u8868[\\w]+[/]*[\\w]+)");
				// The match is taken on the full remark before it is cut, so a key placed after
				// the cut point is still found.
				Matcher m = p.matcher(remarks);
				
				
				/*
				 * 中文状态下，截取列名字
				 * */
				remarks=remarks.indexOf("\uff1a")>0?remarks.substring(0,remarks.indexOf("\uff1a")):remarks;
				
				System.out.println("columnName:" + columnName + " columnType:" + columnType + " datasize:" + datasize);
				
				// A matched key makes the column a PropertySelection, and continue skips every
				// type-based input below.
				if (m.find()){
					String group = m.group();
					String fieldsel = group.lastIndexOf("/")>0?group.substring(group.lastIndexOf("/")+1):null;
					// With a slash, the model is the text after the last slash, e.g. a match
					// ending "PARAM/TYPE" gives "TYPE". Without one, the +4 skips the
					// four-character prefix the pattern starts with, and the rest is lower-cased
					// behind "#", e.g. suffix "TD_X" gives "#td_x".
					String model = fieldsel==null?"#"+group.substring(group.lastIndexOf("\u89c1\u53c2\u6570\u8868")+4).toLowerCase():fieldsel;
					
					raf.write(new String("<select  jwcid=\"" + columnName + "@PropertySelection\" "
							+" model=\"ognl:@com.ralsarex.component.util.Utility@getStaticSelection(page, '"+model+"')\" " 
							+" value=\"ognl:"+ idataname+"." + columnName +" \" "
							+" desc=\"" + remarks + "\" maxsize=\""+ datasize +"\" "
							+ " datatype=\"numeric\" nullable=\""+nullable+"\" class=\"\u8f93\u5165\u6846\u957f\u5ea6_\u6807\u51c6\"/> \r\n").getBytes("GB2312"));			
					continue;
					
				}else
				if ((columnType.equals("CHAR") || columnType.equals("VARCHAR2") ) && datasize < 200) {
					raf.write(new String("<input type=\"text\"  jwcid=\"" + columnName + "@TextField\" " 
							+ " value=\"ognl:"+ idataname + "." + columnName +"\" "
							+" desc=\"" + remarks + "\" maxsize=\""+ datasize +"\" "
							+ " datatype=\"text\" nullable=\""+ nullable + "\" class=\"\u8f93\u5165\u6846\u957f\u5ea6_\u6807\u51c6\"/>  \r\n").getBytes("GB2312"));
					
				}
				
				// These type tests are not chained to the one above. A column gets at most one
				// input because the conditions do not overlap. Types not listed, or CHAR of size
				// 200 or more, get no input.
				if (columnType.equals("NUMBER")){
					raf.write(new String("<input type=\"text\"  jwcid=\"" + columnName + "@TextField\" " 
							+ " value=\"ognl:" + idataname+"." + columnName +"\" "
							+" desc=\"" + remarks + "\" maxsize=\""+ datasize +"\" "
							+ " datatype=\"numeric\" nullable=\""+nullable+"\" class=\"\u8f93\u5165\u6846\u957f\u5ea6_\u6807\u51c6\"/> \r\n").getBytes("GB2312"));
					
				}
				
				// Long VARCHAR2 columns (200 or more) become a TextArea instead of a TextField.
				if (columnType.equals("VARCHAR2") && datasize >= 200){
					raf.write(new String("<textarea rows=\"10\" jwcid=\"" + columnName + "@TextArea\" "
							+ " value=\"ognl:" + idataname + "." + columnName +"\" "
							+" desc=\"" + remarks + "\" maxsize=\""+ datasize +"\" "
							+ " datatype=\"text\" nullable=\""+ nullable + "\" class=\"\u8f93\u5165\u6846\u957f\u5ea6_\u6807\u51c6\"/> \r\n").getBytes("GB2312"));
				}
				
				if (columnType.equals("DATE")){
					
					raf.write(new String("<input type=\"text\"  jwcid=\"" + columnName + "@wade:DateField\" "
							+ " value=\"ognl:" + idataname + "." + columnName +"\" "
							+" format=\"yyyy-MM-dd HH:mm:ss\" "
							+" desc=\"" + remarks + "\" "
							+ " datatype=\"date\" nullable=\""+nullable+"\" class=\"\u8f93\u5165\u6846\u957f\u5ea6_\u6807\u51c6\"/> \r\n").getBytes("GB2312"));
					
				}
				
			}
			/**
			 * 生成表格
			 */
			
			raf.write(new String(""
					+"<div class=\"UITable\"> \r\n"
						+"\t<table id=\"TfSb\" > \r\n"
					+"\t\t<thead> \r\n"
						+"\t\t\t<tr> \r\n").getBytes("GB2312"));
			/**
			 * 提取表头
			 */
			ret.close();
			// Third query, for the header cells, which use the same cut remark text as the labels.
			ret=conn.getMetaData().getColumns(null,user.toUpperCase(),table,"%");
			while(ret.next()){
				String remarks=ret.getString("REMARKS") ;
				//中文状态下，截取列名字
				String remarksSimp = remarks.indexOf("\uff1a")>0?remarks.substring(0,remarks.indexOf("\uff1a")):remarks;
				
				raf.write(new String("\t\t\t\t<th >"+remarksSimp+"</th>\r\n").getBytes("GB2312"));
			}

			
			/** 表格行开始 */
			raf.write(new String("\t\t\t</tr> \r\n"
					+"\t\t</thead> \r\n"
					+"\t\t<tbody> \r\n"
					+"\t\t\t<tr id=\"tr_0\" jwcid=\"@Foreach\"  source=\"ognl:"+idatasetname +"\" "
					+" value=\"ognl:" + idataname + "\"  "
					+" element=\"tr\" "
					+" index=\"ognl:rowIndex\"  "
					+ " class=\"ognl:rowIndex % 2 == 0 ? 'row_old' : 'row_even'\">  \r\n").getBytes("GB2312"));
			
			ret.close();
			// Fourth query, for the display cells inside the Foreach row.
			ret=conn.getMetaData().getColumns(null,user.toUpperCase(),table,"%");
			while(ret.next()){
				String columnName=ret.getString("COLUMN_NAME");
				String remarks=ret.getString("REMARKS") ;
				/*
				 * 部分REMARK后面附带了供这个field用的参数表的key值
				 */
				Pattern p = Pattern.compile("(\u89c1\u53c2\u6570\u8868[\\w]+[/]*[\\w]+)");
				Matcher m = p.matcher(remarks);
				//中文状态下，截取列名字
				String remarksSimp = remarks.indexOf("\uff1a")>0?remarks.substring(0,remarks.indexOf("\uff1a")):remarks;
				if (m.find()){
					String group = m.group();
					String fieldsel = group.lastIndexOf("/")>0?group.substring(group.lastIndexOf("/")+1):null;
					// Unlike the form pass, this model is not lower-cased and gets no "#" prefix.
					String model = fieldsel==null?group.substring(group.lastIndexOf("\u89c1\u53c2\u6570\u8868")+4):fieldsel;
					
					if(fieldsel == null){
						//取前两列的列名作为编码列和名称列
						ResultSet fieldRet = conn.getMetaData().getColumns(null,user.toUpperCase(),table,"%");
						// Uses the first two rows of this table's column list as the code and name
						// columns passed to getStaticValue; this opens a separate metadata query
						// alongside the outer one.
						fieldRet.next();
						String field_id=fieldRet.getString("COLUMN_NAME");
						fieldRet.next();
						String field_name=fieldRet.getString("COLUMN_NAME");				
						fieldRet.close();
						
						
						raf.write(new String("\t\t\t\t<td ><span jwcid=\"@Insert\"  value=\"ognl:@com.ralsarex.component.util.Utility@getStaticValue(page, '"
								+model+"', '" + field_id + "', '" + field_name + "', " + idataname +"." + columnName + ")\" " + "raw=\"true\"/></td> \r\n").getBytes("GB2312"));
						continue;
				
					}

					// With a slash in the key, only the model name and the row value are passed.
					raf.write(new String("\t\t\t\t<td ><span jwcid=\"@Insert\"  value=\"ognl:@com.ralsarex.component.util.Utility@getStaticValue(page, '"
							+model+"', " + idataname +"." + columnName + ")\" " + "raw=\"true\"/></td> \r\n").getBytes("GB2312"));
					continue;
	
				}
					
					
				// Columns with no key in their remark show the raw row value.
				raf.write(new String("\t\t\t\t<td ><span jwcid=\"@Insert\"  value=\"ognl:"+ idataname + "." +columnName+"\" raw=\"true\"/></td> \r\n").getBytes("GB2312"));
			}
			raf.write(new String("\t\t\t</tr> \r\n"
					+"\t\t</tbody> \r\n"
					+"\t</table> \r\n"
					+"</div> \r\n").getBytes("GB2312"));
			
		}catch (Exception e){
			e.printStackTrace();
			// The stack trace is printed and the exception rethrown, so the finally block still
			// closes the connection and file.
			throw e;
		}finally{
			conn.close();
			raf.close();
		}
	}

}
