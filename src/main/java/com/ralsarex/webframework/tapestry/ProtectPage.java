/*
 * Base for pages that owns the request's BaseData and runs the render sequence. renderPage fires
 * pageBeginRender, where subclasses run the listener. It then renders one of three things: another
 * page the listener activated, the raw AJAX reply, or this page's template. detach commits and
 * closes pd's connections and clears pd, so the next request starts without it.
 */
package com.ralsarex.webframework.tapestry;

import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.apache.tapestry.IMarkupWriter;
import org.apache.tapestry.IPage;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.event.PageDetachListener;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageValidateListener;
import org.apache.tapestry.html.BasePage;

import com.ralsarex.appframework.common.Common;

/**
 * 页面基类: 页面数据 pd、日志和公共功能; 页面校验、渲染与分离事件的缺省处理。
 * <p>子类在 pageBeginRender 中执行请求参数 listener 所指的监听方法(AppPage)。renderPage 在此之后:
 * 监听方法激活了别的页面(cycle.activate / redirectTo(page, listener))时渲染那个页面;
 * 监听方法设置了 AJAX 应答(pd.getAjax() != null)时, 应答的 JSON(DataMap/DatasetList 的 toString)
 * 即整个响应, 不渲染模板; 否则渲染本页模板。请求参数 listener 只对请求所指的页面有效(见 ListenerFilter)。
 * <p>请求结束页面分离时, pd 中尚未关闭的数据库连接提交并关闭; 监听方法出错时先回滚。
 */
public abstract class ProtectPage extends BasePage implements PageValidateListener, PageDetachListener {

	protected BaseData pd;

	protected Logger log = Logger.getLogger(getClass());

	protected Common common = Common.getInstance();

	public void pageValidate(PageEvent event) {
	}

	public void pageEndRender(PageEvent event) {
	}

	public void pageDetached(PageEvent event) {
	}

	public void renderPage(IMarkupWriter writer, IRequestCycle cycle) {
		HttpServletRequest request = cycle.getRequestContext().getRequest();
		try {
			try {
				// A runtime failure in the listener rolls back pd's connections before it is
				// rethrown; detach still closes them afterwards.
				firePageBeginRender();
			} catch (RuntimeException e) {
				if (pd != null) {
					try {
						pd.rollbackConnections();
					} catch (Exception e1) {
						log.error("rollback failed", e1);
					}
				}
				throw e;
			} finally {
				// Set in finally so that even a failed listener marks the request; any page
				// rendered after this in the same request reads listener as null through
				// ListenerFilter.
				request.setAttribute(ListenerFilter.LISTENER_DONE, Boolean.TRUE);
			}
			IPage active = cycle.getPage();
			// The listener switched the active page, so that page renders instead and this page's
			// AJAX reply and template are skipped.
			if (active != this) {
				active.renderPage(writer, cycle);
				return;
			}
			Object ajax = pd == null ? null : pd.getAjax();
			if (ajax != null) {
				// The reply's toString is written raw as the whole output, with no template around
				// it.
				writer.printRaw(ajax.toString());
				return;
			}
			if (!cycle.isRewinding()) {
				cycle.commitPageChanges();
			}
			render(writer, cycle);
		} finally {
			firePageEndRender();
		}
	}

	public void detach() {
		super.detach();
		if (pd != null) {
			try {
				pd.cleanupConnections();
			} catch (Exception e) {
				log.error("cleanup connections failed", e);
			}
			pd = null;
		}
	}

	/** 本请求的传递值(BaseData.getTransfers), 写成隐藏域供模板带入下一次请求 */
	public String getTransferFields() {
		return getHiddenFields((Map) getRequestCycle().getRequestContext().getRequest()
				.getAttribute(BaseData.TRANSFER_ATTRIBUTE));
	}

	/** 各值写成隐藏域(多值写多个), 不含 service 与 listener */
	public String getHiddenFields(Map values) {
		StringBuilder out = new StringBuilder();
		if (values == null) {
			return "";
		}
		for (Iterator it = values.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			String name = String.valueOf(entry.getKey());
			// service and listener are left out so that a form carrying these fields does not
			// resubmit this request's service or listener.
			if ("service".equals(name) || "listener".equals(name)) {
				continue;
			}
			String[] items = common.getValues(entry.getValue());
			for (int i = 0; i < items.length; i++) {
				out.append("<input type=\"hidden\" name=\"").append(common.encodeCharset(name))
						.append("\" value=\"").append(items[i] == null ? "" : common.encodeCharset(items[i]))
						.append("\"/>\n");
			}
		}
		return out.toString();
	}
}
