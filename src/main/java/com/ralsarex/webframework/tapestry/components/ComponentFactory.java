/*
 * Builds Tapestry components at run time, outside page loading. builderComponent splits the
 * id@type string and returns any existing child with that id. Otherwise it asks a newly made
 * PageLoader to create an implicit component and binds each config entry as a static string. The
 * loader's engine and locale are first set through reflection, since loadPage is the only place
 * that normally fills them.
 */
package com.ralsarex.webframework.tapestry.components;

import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.tapestry.IComponent;
import org.apache.tapestry.ILocation;
import org.apache.tapestry.INamespace;
import org.apache.tapestry.IPage;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.binding.StaticBinding;
import org.apache.tapestry.pageload.PageLoader;

import com.ralsarex.appframework.data.IData;

/**
 * 运行时建组件。
 */
public class ComponentFactory {

	private static Logger log = Logger.getLogger(ComponentFactory.class);

	/**
	 * 在 container 中建 "id@类型"(类型可带库前缀, 如 "x@wade:Editor")所指的组件, config 的各项作静态绑定。
	 * container 中已有此 id 时返回已有组件; 类型无法解析或不能再加组件时返回 null。
	 */
	public static IComponent builderComponent(IPage page, ILocation location, IComponent container,
			INamespace namespace, String idType, IData config) {
		// Everything before the first @ is the id and the rest is the type: x@wade:Editor gives id
		// x and type wade:Editor.
		int at = idType.indexOf('@');
		String id = idType.substring(0, at);
		String type = idType.substring(at + 1);
		Map components = container.getComponents();
		// Reusing an existing child keeps a second call with the same id from adding a duplicate;
		// in that case config is not applied again.
		if (components != null && components.containsKey(id)) {
			return (IComponent) components.get(id);
		}
		try {
			IRequestCycle cycle = page.getRequestCycle();
			IComponent component = createLoader(cycle, page).createImplicitComponent(cycle, container, id, type, location);
			for (Iterator it = config == null ? null : config.keySet().iterator(); it != null && it.hasNext();) {
				String name = (String) it.next();
				Object value = config.get(name);
				// Each value becomes a string through String.valueOf, and null becomes an empty
				// string, so an Integer 5 binds as the text 5.
				component.setBinding(name, new StaticBinding(value == null ? "" : String.valueOf(value), location));
			}
			return component;
		} catch (Exception e) {
			// Any failure, including an unknown type, is logged with the container and namespace
			// and turned into a null return.
			log.error("cannot build component " + idType + " in " + container.getExtendedId() + " (" + namespace + ")", e);
			return null;
		}
	}

	/**
	 * 页面装载器。PageLoader 的引擎与区域只在 loadPage 中设置, 而组件的模板(BaseComponent.readTemplate)
	 * 要经装载器取引擎, 所以在页面装载之外建组件时先补上这两项。
	 */
	private static PageLoader createLoader(IRequestCycle cycle, IPage page) throws Exception {
		PageLoader loader = new PageLoader(cycle);
		setField(loader, "_engine", cycle.getEngine());
		setField(loader, "_locale", page.getLocale());
		return loader;
	}

	private static void setField(PageLoader loader, String name, Object value) throws Exception {
		Field field = PageLoader.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(loader, value);
	}
}
