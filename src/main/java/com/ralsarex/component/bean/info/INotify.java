/*
 * Single-method contract returning a dataset built from a page's data.
 */
package com.ralsarex.component.bean.info;

import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.component.PageData;

public interface INotify {

    public IDataset getNotifys(PageData pd) throws Exception;
}
