package com.ralsarex.component;

import com.ralsarex.dbframework.BaseFactory;

/**
 * BOSS应用工厂。
 */
public class AppFactory extends BaseFactory {
}
