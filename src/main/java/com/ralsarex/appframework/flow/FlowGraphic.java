package com.ralsarex.appframework.flow;

import com.ralsarex.appframework.flow.util.GraphicFlow;
import com.ralsarex.webframework.tapestry.BaseData;

/**
 * 流程图的旧接口: 与 {@link GraphicFlow} 相同, 流程文件名由调用者给出完整的类路径名(如 logicflow/order.xml)。
 */
public class FlowGraphic extends GraphicFlow {

	public FlowGraphic(BaseData pd, String file) throws Exception {
		super(pd, file);
	}
}
