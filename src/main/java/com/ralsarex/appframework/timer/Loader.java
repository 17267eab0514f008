package com.ralsarex.appframework.timer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import com.ralsarex.appframework.common.Common;

/**
 * 定时任务加载器(Quartz 插件)的基类。
 * <p>Quartz 按 quartz.properties 中 org.quartz.plugin.&lt;name&gt;.&lt;prop&gt; 调用本类的 setter:
 * <ul>
 * <li>target: 要扫描的数据库连接, "conn[:prefix]" 以逗号或分号分隔, 例 "sdcen1:B";
 * prefix 加任务号即作业名, 省略时为 "conn_"。插件的 initialize 调用 loadTargets 后由 getTargets 取得。</li>
 * <li>scanInterval: 重新扫描任务表的间隔, 毫秒; 0 为不重扫。缺省 60000。</li>
 * </ul>
 * JMS 目的地参数不在插件属性中(Quartz 只认简单属性), 而在系统配置
 * quartz-server/destionations/&lt;目的地&gt;/&lt;key&gt; (key: context_factory, provider, username,
 * password, connection_factory, queue), 见 getDestinationParam。
 */
public class Loader
{
	/** 系统配置中目的地参数的路径前缀 */
	public static final String DESTINATION_PATH = "quartz-server/destionations/";

	private String target;

	private int scanInterval = 60000;

	private Collection targets = new ArrayList();

	private Logger log = Logger.getLogger(getClass());

	public Loader()
	{
	}

	public void setTarget(String value)
	{
		target = value;
	}

	public void setScanInterval(int value)
	{
		scanInterval = value;
	}

	public int getScanInterval()
	{
		return scanInterval;
	}

	/**
	 * 把 target 解析为 {conn, prefix} 的列表。例: "sdcen1:B;sdchnl" 得
	 * [{conn=sdcen1, prefix=B}, {conn=sdchnl, prefix=sdchnl_}]。
	 */
	public void loadTargets() throws Exception
	{
		Collection list = new ArrayList();
		if (target != null)
		{
			String[] items = target.split("[,;]");
			for (int i = 0; i < items.length; i++)
			{
				String item = items[i].trim();
				if (item.length() == 0)
				{
					continue;
				}
				int pos = item.indexOf(':');
				String conn = (pos < 0 ? item : item.substring(0, pos)).trim();
				String prefix = pos < 0 ? conn + "_" : item.substring(pos + 1).trim();
				if (conn.length() == 0)
				{
					throw new IllegalArgumentException("bad loader target: " + item);
				}
				Map m = new HashMap();
				m.put("conn", conn);
				m.put("prefix", prefix);
				list.add(m);
			}
		}
		if (list.isEmpty())
		{
			getLog().warn("no target set, nothing to load");
		}
		targets = list;
	}

	/** loadTargets 的结果: 每项为 Map{conn, prefix} */
	public Collection getTargets()
	{
		return targets;
	}

	/**
	 * 目的地(子系统代码)的 JMS 参数, 读自系统配置 quartz-server/destionations/&lt;dest&gt;/&lt;key&gt;;
	 * 未配置时为 "" (JMSInternalTask 把它们放入 Hashtable, 不能为 null)。
	 */
	public String getDestinationParam(String dest, String key) throws Exception
	{
		return Common.getInstance().getProperty(DESTINATION_PATH + dest + "/" + key, "");
	}

	public Logger getLog()
	{
		return log;
	}
}
