/*
 * Backs a drag-and-drop page layout editor in which page types hold pages, pages hold columns and
 * columns hold items, stored in the TD_M_PLY_* tables through a DragLayoutDAO built from the
 * caller's PageData. The read methods assemble XML strings by hand, passing attribute values
 * through xmlAttr and wrapping free text in CDATA sections after cdata has split any terminator.
 * updatePageXmlData goes the other way: it parses the editor's XML with JDOM, then either updates
 * an existing page or inserts a new one. New rows get ids from the SEQ_PLY_ID sequence and are
 * stamped with IN_TIME and IN_STAFF_ID. Item and role methods open their DAO with "sdcen1", while
 * the page and type methods use the one-argument constructor.
 */
package com.ralsarex.component.bean.draglayout;

import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.DatasetList;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.component.AppBean;
import com.ralsarex.component.PageData;
import com.ralsarex.dbframework.util.Pagination;

import java.io.StringReader;
import java.util.Iterator;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * 拖拽式页面布局管理器
 */
public class DragLayoutBean extends AppBean {

	/**
	 * Escapes the five XML special characters so a value can sit inside a double-quoted attribute.
	 * A null input becomes the text "null" through String.valueOf. Example: a<"b" becomes
	 * a&lt;&quot;b&quot;.
	 */
	private static String xmlAttr(String s) {
		String v = String.valueOf(s);
		StringBuffer sb = new StringBuffer(v.length());
		for (int k = 0; k < v.length(); k++) {
			char ch = v.charAt(k);
			switch (ch) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&apos;"); break;
			default: sb.append(ch);
			}
		}
		return sb.toString();
	}

	/**
	 * Makes text fit inside a CDATA section by rewriting each "]]>" as "]]]]><![CDATA[>". That
	 * ends the section after "]]" and reopens a new one before ">", so a parser reads back the
	 * original text. For example, a]]>b becomes a]]]]><![CDATA[>b. A null input becomes "null".
	 */
	private static String cdata(String s) {
		String v = String.valueOf(s);
		StringBuffer sb = new StringBuffer(v.length());
		int from = 0;
		int idx;
		while ((idx = v.indexOf("]]>", from)) >= 0) {
			sb.append(v.substring(from, idx)).append("]]]]><![CDATA[>");
			// The search resumes just past the three matched characters, so each terminator is
			// rewritten once and the loop always advances to its end.
			from = idx + 3;
		}
		sb.append(v.substring(from));
		return sb.toString();
	}

	/**
	 * 获得所有的员工类型
	 */
	public IDataset getOperatorKinds(PageData pd) throws Exception {
		DragLayoutDAO dao = new DragLayoutDAO(pd);
		IDataset ds = dao.getOperatorKinds();
		// A null result is replaced by an empty list so the default entry below can always be
		// appended.
		if (ds == null) ds = new DatasetList();
		// add default
		IData d = new DataMap();
		// The GLOBAL pseudo-kind always comes last, after every kind returned from the database.
		d.put("OPERATOR_KIND_CODE", "GLOBAL");
		d.put("OPERATOR_KIND_NAME", "默认配置");
		ds.add(d);
		// add default end
		return ds;
	}

	/**
	 * 获得所有页型
	 */
	public IDataset getPageTypes(PageData pd, IData data) throws Exception {
		DragLayoutDAO dao = new DragLayoutDAO(pd);

		IDataset ds = dao.getPageTypes(data);
		if (ds != null) {
			int count = ds.size();
			int itemCount = 0;
			for (int i = 0; i < count; i++) {
				IData item = (IData) ds.get(i);
				if (item != null) {
					// TYPE_ID is written into the caller's own map, which is then reused as the
					// query parameter. After the loop that map still holds the last type's id.
					// Each type costs one extra page query.
					data.put("TYPE_ID", item.getString("TYPE_ID"));
					IDataset itemDs = dao.getPagesByTypeID(data);

					itemCount = itemDs.size();

					// The page list is attached under "pages" and its size under PAGECOUNT, stored
					// as a string.
					item.put("pages", itemDs);
					item.put("PAGECOUNT", String.valueOf(itemCount));
				}
			}
		}

		return ds;
	}// end of method

	/**
	 * 创建一个页型
	 */
	public String addPageType(PageData pd, IData data) throws Exception {
		DragLayoutDAO dao = new DragLayoutDAO(pd);

		String pageTypeID = dao.getSequence("SEQ_PLY_ID");
		// The type row is inserted only when the sequence yields an id, but the id is returned
		// either way.
		if (pageTypeID != null && pageTypeID != "") {
			data.put("TYPE_ID", pageTypeID);
			data.put("IN_TIME", common.getSysTime());
			data.put("IN_STAFF_ID", pd.getContext().getStaffId());
			dao.insert("TD_M_PLY_TYPE", data);
		}

		return pageTypeID;
	}// end of method

	/**
	 * 更新页面类型
	 */
	public boolean updatePageType(PageData pd, IData data) throws Exception {
		DragLayoutDAO dao = new DragLayoutDAO(pd);
		// Saves whatever keys the caller supplies. No id or audit fields are added here.
		return dao.save("TD_M_PLY_TYPE", data);
	}

	/**
	 * 更新页面关联类型
	 */
	public boolean updatePageRelationType(PageData pd, IData data)
			throws Exception {
		DragLayoutDAO dao = new DragLayoutDAO(pd);
		// Despite the method's name, this writes to the page table TD_M_PLY_PAGE, not the type
		// table.
		return dao.save("TD_M_PLY_PAGE", data);
	}

	/**
	 * 删除页型
	 */
	public boolean deletePageType(PageData pd, IData data) throws Exception {
		DragLayoutDAO dao = new DragLayoutDAO(pd);
		IDataset pages = dao.getPagesByTypeID(data);
		// Deletion is refused with false while the type still has pages, so callers must delete
		// those pages first.
		if (pages != null && pages.size() > 0)
			return false;
		else
			return dao.delete("TD_M_PLY_TYPE", data);
	}// end of method

	/**
	 * 获得页面配置的XML数据
	 */
	public String getPageXmlData(PageData pd, IData data) throws Exception {
		// The result has the shape pagexmldata > page(id, typeid) > pagedesc, then column(id,
		// name, width, orderno) > item(id, columnid, itemtitle, orderno) > dataurl. When no page
		// is found, only the empty root element is returned.
		String r = "<pagexmldata>";
		DragLayoutDAO dao = new DragLayoutDAO(pd);
		IData pageInfo = dao.getPageInfoByPageID(data);
		if (pageInfo != null) {
			r += "<page id=\"" + xmlAttr(pageInfo.getString("PAGE_ID")) + "\"";
			r += " typeid=\"" + xmlAttr(pageInfo.getString("TYPE_ID")) + "\">";
			r += "<pagedesc><![CDATA[" + cdata(pageInfo.getString("PAGE_DESC"))
					+ "]]></pagedesc>";

			// If the caller passed no PAGE_ID, the id of the page actually found is copied into
			// the caller's map. That way the column lookup matches the returned page.
			if (!data.containsKey("PAGE_ID")
					|| data.getString("PAGE_ID") == null
					|| "".equals(data.getString("PAGE_ID"))) {
				data.put("PAGE_ID", pageInfo.getString("PAGE_ID"));
			}
			IDataset ds = dao.getPageColumnsByPageID(data);

			if (ds != null) {
				int count = ds.size();
				int itemCount = 0;
				for (int i = 0; i < count; i++) {
					IData item = (IData) ds.get(i);
					if (item != null) {
						r += "<column id=\"" + xmlAttr(item.getString("COLUMN_ID"))
								+ "\"";
						r += " name=\"" + xmlAttr(item.getString("COLUMN_NAME")) + "\"";
						r += " width=\"" + xmlAttr(item.getString("COLUMN_WIDTH"))
								+ "\"";
						r += " orderno=\"" + xmlAttr(item.getString("COLUMN_IDX"))
								+ "\">";

						// The item query gets a fresh map holding only this column's id, rather
						// than the caller's map.
						IData itemParam = new DataMap();
						itemParam.put("COLUMN_ID", item.getString("COLUMN_ID"));
						IDataset itemDs = dao.getPageItemsByColumnID(itemParam);
						if (itemDs != null) {
							itemCount = itemDs.size();
							for (int j = 0; j < itemCount; j++) {
								// The variable item is reused for each item row; the column's
								// attributes have already been written by this point.
								item = (IData) itemDs.get(j);
								if (item != null) {
									r += "<item id=\"" + xmlAttr(item.getString("ITEM_ID")) + "\"";
									r += " columnid=\"" + xmlAttr(item.getString("COLUMN_ID")) + "\"";
									r += " itemtitle=\"" + xmlAttr(item.getString("ITEM_TITLE")) + "\"";
									r += " orderno=\"" + xmlAttr(item.getString("ITEM_IDX")) + "\">";
									r += "<dataurl><![CDATA[";
									r += cdata(item.getString("ITEM_ADDR"));
									r += "]]></dataurl>";
									r += "</item>";
								}
							}// end for
						}// end if

						r += "</column>";
					}
					IDataset itemDs = null;
					IData itemParam = null;
					item = null;
				}// end for
			}// end if
			ds = null;
			r += "</page>";
		}// end if
		r += "</pagexmldata>";
		return r;
	}// end of method

	/**
	 * 保存页面配置的XML数据
	 */
	public String updatePageXmlData(PageData pd, IData data) throws Exception {
		// Only these attributes are read back: page id, typeid, desc and relationtype; column id,
		// name, width and orderno; item id and orderno. Item titles and data URLs in the submitted
		// XML are not stored by this method.
		String xmlStr = data.getString("XMLDATA");
		SAXBuilder builder = new SAXBuilder();
		// 不解析外部实体
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		Document document = null;
		try {
			document = builder.build(new StringReader(xmlStr));
		} catch (Exception e) {
			// A parse failure is only logged. The document stays null, so the method ends with
			// "xml document error".
			log.info("error");
		}

		if (document != null) {
			Element root = document.getRootElement();
			Element page = null;
			Element column = null;
			Element item = null;

			Iterator rootit = root.getChildren().iterator();
			Iterator columnit = null;
			Iterator itemit = null;

			IDataset columns = new DatasetList();
			IDataset items = null;

			// 页面配置信息
			IData pData = new DataMap();
			IData cData = null;
			IData iData = null;

			while (rootit.hasNext()) {
				page = (Element) rootit.next();

				if (page == null) break;

				Attribute attr = page.getAttribute("id");
				if (attr != null) pData.put("PAGE_ID", attr.getValue());
				attr = page.getAttribute("typeid");
				if (attr != null) pData.put("TYPE_ID", attr.getValue());
				attr = page.getAttribute("desc");
				if (attr != null) pData.put("PAGE_DESC", attr.getValue());
				
				attr = page.getAttribute("relationtype");	
				if (attr != null) {
					String relation_type = attr.getValue();					
					// RELATIONTYPE is kept only when it is non-empty and at most 17 characters
					// long. An 18-character value is dropped and the key stays unset.
					if (relation_type != null && !"".equals(relation_type)
							&& relation_type.length() < 18)
						pData.put("RELATIONTYPE", relation_type);
					}
								
				attr = null;
				columnit = page.getChildren().iterator();

				while (columnit.hasNext()) {
					column = (Element) columnit.next();

					if (column == null) break;

					cData = new DataMap();

					attr = column.getAttribute("id");
					if (attr != null) cData.put("COLUMN_ID", attr.getValue());
					attr = column.getAttribute("name");
					if (attr != null) cData.put("COLUMN_NAME", attr.getValue());
					attr = column.getAttribute("width");
					if (attr != null) cData.put("COLUMN_WIDTH", attr.getValue());
					attr = column.getAttribute("orderno");
					if (attr != null) cData.put("COLUMN_IDX", attr.getValue());

					itemit = column.getChildren().iterator();
					// Each column gets its own item list, stored under ITEMS and consumed during
					// the save phase below.
					items = new DatasetList();

					while (itemit.hasNext()) {
						item = (Element) itemit.next();

						if (item == null) break;

						iData = new DataMap();

						attr = item.getAttribute("id");
						if (attr != null) iData.put("ITEM_ID", attr.getValue());

						attr = item.getAttribute("orderno");
						if (attr != null) iData.put("ITEM_IDX", attr.getValue());

						items.add(iData);
					}

					cData.put("ITEMS", items);
					columns.add(cData);
				}
			}

			/**
			 * 数据保存
			 */
			String r = "";
			// 页面列id集合
			String cids = "";
			String time = common.getSysTime();
			String staffId = pd.getContext().getStaffId();
			DragLayoutDAO dao = new DragLayoutDAO(pd);
			int i = 0;
			int j = 0;
			int c = 0;
			int ic = 0;
			boolean suc = true;
			String cID;
			String pID = pData.getString("PAGE_ID");

			// A non-empty PAGE_ID selects update mode. Otherwise the page is new and must carry a
			// TYPE_ID.
			if (pID != null && !"".equals(pID)) {
				// 更新模式
				if (dao.save("TD_M_PLY_PAGE", pData)) {
					c = columns.size();
					for (i = 0; i < c; i++) {
						cData = (IData) columns.get(i);
						cID = cData.getString("COLUMN_ID");

						// In update mode, columns keep the ids sent by the client. Their items are
						// deleted by COLUMN_ID and reinserted from the XML, so item membership and
						// order follow the submitted document. Columns missing from the XML are
						// not touched.
						if (dao.save("TD_M_PLY_COLUMN", cData)) {
							// 更新模式
							dao.delete("TD_M_PLY_COLUMN_ITEM", cData,
									new String[] { "COLUMN_ID" });

							items = (IDataset) cData.get("ITEMS");
							if (items != null) {
								ic = items.size();
								for (j = 0; j < ic; j++) {
									iData = (IData) items.get(j);
									// Every item takes the id of the column it is nested under,
									// whatever column it belonged to before.
									iData.put("COLUMN_ID", cID);

									iData.put("IN_TIME", time);
									iData.put("IN_STAFF_ID", staffId);

									// A failed insert clears suc but the loop keeps going. Rows
									// written earlier are not undone in this method.
									if (!dao.insert("TD_M_PLY_COLUMN_ITEM",
											iData)) suc = false;
								}// end for
							}// end if
						} else suc = false;
					}// end for
				} else {
					suc = false;
				}// end if
			}// end if
			else {
				// 新增模式
				pID = pData.getString("TYPE_ID");
				// A new page without TYPE_ID is rejected before any sequence value is drawn or any
				// row is written.
				if (pID == null || "".equals(pID)) return "faild";

				pID = dao.getSequence("SEQ_PLY_ID");
				pData.put("PAGE_ID", pID);
				pData.put("IN_TIME", time);
				pData.put("IN_STAFF_ID", staffId);
				if (dao.insert("TD_M_PLY_PAGE", pData)) {
					c = columns.size();
					for (i = 0; i < c; i++) {
						// Each new column draws its own sequence id, and cids collects them
						// comma-separated in document order. For example, three columns given 101,
						// 102 and 103 produce "101,102,103".
						cID = dao.getSequence("SEQ_PLY_ID");
						cids += cID;
						if (i != (c - 1)) cids += ",";

						cData = (IData) columns.get(i);
						cData.put("PAGE_ID", pID);
						cData.put("COLUMN_ID", cID);
						cData.put("IN_TIME", time);
						cData.put("IN_STAFF_ID", staffId);

						if (dao.insert("TD_M_PLY_COLUMN", cData)) {
							items = (IDataset) cData.get("ITEMS");
							if (items != null) {
								ic = items.size();
								for (j = 0; j < ic; j++) {
									iData = (IData) items.get(j);

									iData.put("COLUMN_ID", cID);
									iData.put("IN_TIME", time);
									iData.put("IN_STAFF_ID", staffId);

									if (!dao.insert("TD_M_PLY_COLUMN_ITEM",
											iData)) suc = false;
								}// end for
							}// end if
						} else suc = false;
					}// end for
				} else {
					suc = false;
				}// end if
			}// end if

			if (suc) {
				// Returns a JavaScript snippet such as "var cids=[101,102];var pid=100;", with the
				// ids unquoted. In update mode cids stays empty, so only pid is emitted.
				if (cids != "") r += "var cids=[" + cids + "];";
				r += "var pid=" + pID + ";";
				return r;
			} else {
				// Any failed write in either mode returns this literal, spelled "faild", which
				// callers have to compare against.
				return "faild";
			}// end if
		}// end if

		return "xml document error";
	}// end of method

	/**
	 * 根据页型ID,获取其下所有的页面
	 */
	public IDataset getPagesByTypeID(PageData pd, IData data) throws Exception {
		DragLayoutDAO dao = new DragLayoutDAO(pd);
		return dao.getPagesByTypeID(data);
	}// end of method

	/**
	 * 删除页面
	 */
	public void deletePage(PageData pd, IData data) throws Exception {
		String pID = data.getString("PAGE_ID");
		// A blank PAGE_ID deletes nothing.
		if (pID == null || "".equals(pID)) return;

		DragLayoutDAO dao = new DragLayoutDAO(pd);

		// Rows are removed children first: each column's items, then the page's columns by
		// PAGE_ID, then the page row itself.
		IDataset columns = dao.getPageColumnsByPageID(data);
		if (columns != null) {
			int c = columns.size();
			IData cData = null;
			for (int i = 0; i < c; i++) {
				cData = (IData) columns.get(i);
				dao.delete("TD_M_PLY_COLUMN_ITEM", cData,
						new String[] { "COLUMN_ID" });
			}
			cData = null;
		}
		columns = null;

		dao.delete("TD_M_PLY_COLUMN", data, new String[] { "PAGE_ID" });
		dao.delete("TD_M_PLY_PAGE", data);
	}// end of method

	/**
	 * 获得配置条目列表的Xml
	 */
	public String getPageItemCollectionXmlData(PageData pd, IData data)
			throws Exception {
		// Lists items as item(id) > itemtitle, itemdesc, with both texts in CDATA. With no rows,
		// only the empty root element is returned.
		String r = "<pageitemcollectionxmldata>";
		DragLayoutDAO dao = new DragLayoutDAO(pd);
		IDataset ds = dao.queryPageItems(data);

		if (ds != null) {
			int count = ds.size();
			for (int i = 0; i < count; i++) {
				IData item = (IData) ds.get(i);
				if (item != null) {
					r += "<item id=\"" + xmlAttr(item.getString("ITEM_ID")) + "\">";
					r += "<itemtitle><![CDATA[" + cdata(item.getString("ITEM_TITLE"))
							+ "]]></itemtitle>";
					r += "<itemdesc><![CDATA[" + cdata(item.getString("ITEM_DESC"))
							+ "]]></itemdesc>";
					r += "</item>";
				}
				item = null;
			}// end for
		}// end if
		ds = null;
		r += "</pageitemcollectionxmldata>";
		return r;
	}// end of method

	/**
	 * 获得单个配置条目的详细配置信息
	 */
	public String getPageItemXmlData(PageData pd, IData data) throws Exception {
		// Item ids that are not found yield just the empty root. Otherwise the result adds
		// itemaddr and relationtype to the title and description.
		String r = "<pageitemxmldata>";
		DragLayoutDAO dao = new DragLayoutDAO(pd);
		IData item = dao.getPageItemByID(data);
		if (item != null) {
			r += "<item id=\"" + xmlAttr(item.getString("ITEM_ID")) + "\">";
			r += "<itemtitle><![CDATA[" + cdata(item.getString("ITEM_TITLE"))
					+ "]]></itemtitle>";
			r += "<itemaddr><![CDATA[" + cdata(item.getString("ITEM_ADDR"))
					+ "]]></itemaddr>";
			r += "<itemdesc><![CDATA[" + cdata(item.getString("ITEM_DESC"))
					+ "]]></itemdesc>";
			r += "<relationtype><![CDATA[" + cdata(item.getString("RELATIONTYPE"))
					+ "]]></relationtype>";
			r += "</item>";
		}
		r += "</pageitemxmldata>";
		return r;
	}// end of method

	/**
	 * 配置条目配置
	 */
	public boolean updatePageItem(PageData pd, IData data) throws Exception {
		boolean r = false;
		DragLayoutDAO dao = new DragLayoutDAO(pd, "sdcen1");

		String itemID = data.getString("ITEM_ID");
		// A non-empty ITEM_ID updates that row. Otherwise a new id and audit fields are written
		// into the caller's map before the insert, so the caller can read the new id afterwards.
		if (itemID != null && !"".equals(itemID)) {
			// 更新模式
			r = dao.save("TD_M_PLY_ITEM", data);
		} else {
			// 新增模式
			itemID = dao.getSequence("SEQ_PLY_ID");
			data.put("ITEM_ID", itemID);
			data.put("IN_TIME", common.getSysTime());
			data.put("IN_STAFF_ID", pd.getContext().getStaffId());
			r = dao.insert("TD_M_PLY_ITEM", data);
		}// end if

		return r;
	}// end of method

	/**
	 * 查询角色
	 */
	public IDataset queryOPRoles(PageData pd, IData param, Pagination pagin)
			throws Exception {

		DragLayoutDAO d = new DragLayoutDAO(pd, "sdcen1");
		return d.queryOPRoles(param, pagin);
	}// end of method

	/**
	 * 查询页面配置
	 */
	public IDataset queryPages(PageData pd, IData param, Pagination pagin)
			throws Exception {

		DragLayoutDAO d = new DragLayoutDAO(pd, "sdcen1");
		return d.queryPages(param, pagin);
	}// end of method

	/**
	 * 查询页面类型
	 */
	public IDataset queryPageTypes(PageData pd, IData param, Pagination pagin)
			throws Exception {

		DragLayoutDAO d = new DragLayoutDAO(pd, "sdcen1");
		// The Pagination argument is not used; the DAO is asked for the types with a null
		// pagination.
		return d.getPageTypes(param, null);
	}// end of method

	/**
	 * 新增条目与角色的关联
	 */
	public void insertRoleItem(PageData pd, String itemID, String roleCode)
			throws Exception {
		// A blank item id writes nothing. roleCode is inserted as given.
		if (itemID == null || itemID.equalsIgnoreCase("")) return;
		DragLayoutDAO d = new DragLayoutDAO(pd, "sdcen1");
		IData param = new DataMap();
		param.put("ROLE_CODE", roleCode);
		param.put("ITEM_ID", itemID);
		param.put("IN_TIME", common.getSysTime());
		param.put("IN_STAFF_ID", pd.getContext().getStaffId());

		d.insert("td_m_ply_role_item", param);
	}// end of method

	/**
	 * 删除条目的角色关联
	 */
	public void deleteRoleItem(PageData pd, String itemID) throws Exception {
		if (itemID == null || itemID.equalsIgnoreCase("")) return;
		DragLayoutDAO d = new DragLayoutDAO(pd, "sdcen1");
		// Removes every role link of the item, regardless of role.
		d.delete("td_m_ply_role_item", new String[] { "ITEM_ID" },
				new String[] { itemID });
	}// end of method

	/**
	 * 配置条目配置
	 */
	public void updatePageItem(PageData pd, String item_id) throws Exception {
		DragLayoutDAO d = new DragLayoutDAO(pd, "sdcen1");
		boolean modifyMode = false;
		IData data = new DataMap();

		// Update mode is chosen by a non-empty item_id. Otherwise a new id is drawn here, before
		// the role links below are written, so those links and the item row share the same id.
		if (item_id != null && !"".equals(item_id)) {
			modifyMode = true;
		} else {
			item_id = d.getSequence("SEQ_PLY_ID");
			data.put("IN_TIME", common.getSysTime());
			data.put("IN_STAFF_ID", pd.getContext().getStaffId());
		}

		data.put("ITEM_ID", item_id);
		// Each field comes from the request, defaulting to an empty string when the parameter is
		// absent.
		data.put("ITEM_NAME", pd.getParameter("ITEM_NAME", ""));
		data.put("ITEM_TITLE", pd.getParameter("ITEM_TITLE", ""));
		data.put("ITEM_ADDR", pd.getParameter("ITEM_ADDR", ""));
		data.put("ITEM_DESC", pd.getParameter("ITEM_DESC", ""));
		data.put("RELATIONTYPE", pd.getParameter("RELATIONTYPE", ""));

		// Role links are replaced outright: all existing links are deleted, then one link is
		// inserted per comma-separated code. This happens before the item row itself is inserted
		// or updated.
		String[] role_codes = pd.getParameter("OP_ROLE_CODES").split(",");

		deleteRoleItem(pd, item_id);
		if (role_codes != null && role_codes.length > 0)
			for (int i = 0; i < role_codes.length; i++) {// for
				insertRoleItem(pd, item_id, role_codes[i]);
			}// end for

		if (modifyMode) {
			// Update and insert go through dedicated DAO methods, not the generic save and insert
			// used elsewhere.
			d.updatePageItem(data);
		}// end if
		else d.insertPageItem(data);
	}// end of method

	/**
	 * 查询配置条目信息
	 */
	public IData queryPageItem(PageData pd, IData param) throws Exception {
		DragLayoutDAO d = new DragLayoutDAO(pd, "sdcen1");
		return d.queryPageItem(param);
	}// end of method

	/**
	 * Paged item query driven by a filter map.
	 */
	public IDataset queryPageItems(PageData pd, IData param, Pagination pagin)
			throws Exception {
		DragLayoutDAO d = new DragLayoutDAO(pd, "sdcen1");
		return d.queryPageItems(param, pagin);
	}// end of method

	/**
	 * Item query by an explicit array of ids.
	 */
	public IDataset queryPageItems(PageData pd, String[] ids) throws Exception {
		DragLayoutDAO d = new DragLayoutDAO(pd, "sdcen1");
		return d.queryPageItems(ids);
	}// end of method
}// end of class
