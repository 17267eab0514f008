/*
 * String codes for catalog types and statuses; status "1" matches the active filter in CatalogDAO.
 */
package com.ralsarex.component.bean.cata;

import com.ralsarex.component.AppFactory;

public class CatalogFactory extends AppFactory
{
    public static final String CATALOG_TYPE_KNOWLEDGE = "1";

    public static final String CATALOG_TYPE_INFOSHARE = "2";

    public static final String CATALOG_STATUS_ACTIVE = "1";

    public static final String CATALOG_STATUS_DELETE = "2";
}
