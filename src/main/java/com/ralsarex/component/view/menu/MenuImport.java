/*
 * Drives batch import of menus from an uploaded Excel file. initImport fills the form defaults and
 * the file-type choices. importMenus parses the upload, hands the rows to MenuBean and reports the
 * outcome. Both outcomes of importMenus redirect through a message back to initImport, so the form
 * is rebuilt after every import.
 */
package com.ralsarex.component.view.menu;

import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.DatasetList;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.component.AppPage;
import com.ralsarex.component.PageData;
import com.ralsarex.component.bean.menu.MenuBean;
import com.ralsarex.webframework.util.parser.ExcelParser;

import org.apache.tapestry.IRequestCycle;

public abstract class MenuImport extends AppPage {
	/**
	 * These are the keys of the two file-type options; initImport preselects the web one as
	 * MENU_TYPE.
	 */
	public static final String MODFILE_TYPE_GUI = "0";

	public static final String MODFILE_TYPE_WEB = "1";
	
	public abstract void setInfo(IData info);

	public abstract void setModTypes(IDataset modTypes);

	public void initImport(IRequestCycle cycle) throws Exception {
		PageData pd = getPageData();

		IData info = new DataMap();
		info.put("MENU_PATH", "http://" + pd.getRequest().getServerName() 
				+ ":" + pd.getRequest().getServerPort() + "/");
		info.put("MENU_TYPE", MODFILE_TYPE_WEB);

		this.setInfo(info);

		// These are the options for the type selector, each a KEY/VALUE map, in GUI-then-WEB
		// order.
		IDataset modTypes = new DatasetList();
		IData modType = new DataMap();
		modType.put("KEY", MODFILE_TYPE_GUI);
		modType.put("VALUE", "GUI文件");
		modTypes.add(modType);

		modType = new DataMap();
		modType.put("KEY", MODFILE_TYPE_WEB);
		modType.put("VALUE", "WEB地址");
		modTypes.add(modType);

		this.setModTypes(modTypes);
	}

	public void importMenus(IRequestCycle cycle) throws Exception {
		PageData pd = getPageData();

		// The upload in FILE_PATH is parsed with the MenuList.xml layout, and only the first
		// dataset of the returned array ([0]) is imported.
		IDataset dataset = ExcelParser.importExcel(pd,
				"component/menu/MenuList.xml",
				pd.getUploadFile("FILE_PATH").getStream())[0];

		MenuBean bean = new MenuBean();
		// MenuBean returns the rows that failed, so an empty result means every row was imported.
		IDataset failds = bean.importMenus(pd, dataset, pd.getData());
		
		if (failds.size() != 0) {
			// Failed rows are written with the MenuImport.xml layout into a downloadable file, and
			// the message reports the counts; for example, 10 rows with 3 failures read as 10
			// total, 7 succeeded, 3 failed.
			String file_id = ExcelParser.writeExcelByImport(pd,
					"component/menu/MenuImport.xml", new IDataset[] { failds });
			this.redirectToMsg("菜单批量导入情况：共导入" 
					+ dataset.size() + "条，成功"
					+ (dataset.size() - failds.size()) + "条，失败"
					+ failds.size() + "条，请击["
					+ ExcelParser.getFailedLinkByImport(file_id, "菜单批量导入失败列表.xls")
					+ "]下载导入失败文件", this.getPageName(), "initImport");
		} else {
			this.redirectToMsg("菜单批量导入成功，按【返回】回到主页面", this.getPageName(),
					"initImport");
		}
	}
}
