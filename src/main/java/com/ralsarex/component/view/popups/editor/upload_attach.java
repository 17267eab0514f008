package com.ralsarex.component.view.popups.editor;

import com.ralsarex.component.AppPage;

/**
 * @see ckeditor附件上传接口
 */
public abstract class upload_attach extends AppPage
{

}
