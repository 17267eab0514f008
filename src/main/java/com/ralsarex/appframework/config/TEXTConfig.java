/*
 * Loads a properties file from the classpath into a Properties object that getProperty reads. It
 * finds the file with the same lookup XMLConfig uses.
 */
package com.ralsarex.appframework.config;

import java.io.InputStream;
import java.util.Properties;

/**
 * 文本(properties)配置文件, 类路径资源。
 */
public class TEXTConfig {

	private Properties properties = new Properties();

	public TEXTConfig(String file) throws Exception {
		// A missing resource makes construction fail here.
		InputStream in = XMLConfig.openResource(file);
		if (in == null) {
			throw new IllegalArgumentException("config file not found: " + file);
		}
		try {
			properties.load(in);
		} finally {
			in.close();
		}
	}

	public String getProperty(String name) {
		return properties.getProperty(name);
	}
}
