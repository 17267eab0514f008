package com.ralsarex.component.bean.know;

import com.ralsarex.component.AppFactory;

/**
 * 知识库业务工厂.
 * 
 */
public class KnowledgeFactory extends AppFactory {

	/**
	 * 知识类型：知识库.
	 */
	public static final String KNOWLDEGE_CLASS_REPOSITORY	= "1";
	/**
	 * 知识类型：信息库.
	 */
	public static final String KNOWLDEGE_CLASS_INFOSHARE	= "2";
	
	/**
	 * 知识状态：编辑.
	 */
	public static final String KNOWLDEGE_STATUS_EDITABLE	= "1";
	/**
	 * 知识状态：归档.
	 */
	public static final String KNOWLDEGE_STATUS_ARCHIVE		= "2";
	
}
