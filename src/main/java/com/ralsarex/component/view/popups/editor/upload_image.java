package com.ralsarex.component.view.popups.editor;

import com.ralsarex.component.AppPage;

/**
 * @see ckeditor图像上传接口
 */
public abstract class upload_image extends AppPage
{

}
