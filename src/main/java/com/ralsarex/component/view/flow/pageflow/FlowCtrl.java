package com.ralsarex.component.view.flow.pageflow;

import com.ralsarex.component.AppPage;

/**
 * FlowCtrl.页面 FlowCtrl.java
 * 
 */
public abstract class FlowCtrl extends AppPage
{
}
