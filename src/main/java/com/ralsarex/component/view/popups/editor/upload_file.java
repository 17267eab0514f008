package com.ralsarex.component.view.popups.editor;

import com.ralsarex.component.AppPage;

/**
 * @see ckeditor文件上传接口
 */
public abstract class upload_file extends AppPage
{

}
