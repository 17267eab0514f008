package com.ralsarex.component.util;

import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.component.PageData;

import java.util.HashMap;
import java.util.Map;

/**
 * Collects per-column static translation settings. They are attached to the dataset only when
 * getDataset is called.
 */
public class DatasetPlus {
    /**
     * 基本数据
     */
    private PageData pd;
    /**
     * 数据集
     */
    private IDataset dataset;
    /**
     * 列的静态值转换设置
     */
    private Map transactKeys;

    /**
     * 构造函数
     */
    public DatasetPlus(PageData pd, IDataset dataset) throws Exception {
        this.transactKeys = new HashMap();

        this.pd = pd;
        this.dataset = dataset;
    }

    /**
     * 根据类别设为静态值
     * @param cell_name
     * @param type_id
     * @param cell_id
     * @throws Exception
     */
    public void setStaticValue(String cell_name, String type_id, String cell_id)
            throws Exception {
        // Stored as "type;column", e.g. "X;STATE_CODE". A later call with the same cell_name
        // replaces the earlier setting.
        transactKeys.put(cell_name, type_id + ";" + cell_id);
    }

    /**
     * 根据查询参数设为静态值
     * @param cell_name
     * @param table_name
     * @param key_name
     * @param text_name
     * @param cell_id
     * @throws Exception
     */
    public void setStaticValue(String cell_name, String table_name, String key_name,
            String text_name, String cell_id) throws Exception {
        // Stored as "table.key.text;column", e.g. "TD_M_AREA.AREA_CODE.AREA_NAME;AREA_CODE".
        transactKeys.put(cell_name, table_name + "." + key_name + "." + text_name + ";"
                + cell_id);
    }

    /**
     * 得到数据集
     * @return
     * @throws Exception
     */
    public IDataset getDataset() throws Exception {
        // Every call attaches pd and the current map to the same dataset instance and returns that
        // instance.
        dataset.setBaseData(pd);
        dataset.setTransactKeys(transactKeys);
        return dataset;
    }
}
