/*
 * String codes stored in and compared against status and flag columns. Every valid code is "1",
 * but the invalid codes differ: "2" for staff status and "0" for role, resource and privilege
 * flags.
 */
package com.ralsarex.component.bean.sys;

public class SysManagementFactory
{
    public static final String STFF_STATUS_VALID = "1";
    public static final String STFF_STATUS_INVALID = "2";
    public static final String STFF_ROLE_VALID = "1";
    public static final String STFF_ROLE_INVALID = "0";
    public static final String ROLE_RESOURCE_VALID = "1";
    public static final String ROLE_RESOURCE_INVALID = "0";
    public static final String STAFF_SOURCE_REGISTER = "0";
    public static final String STAFF_SOURCE_BOSS = "1";
    public static final String RES_TYPE_PRIV = "1"; // 资源类型：权限
    public static final String PRIV_STATUS_VALID = "1"; // 权限状态：可用
    public static final String PRIV_STATUS_INVALID = "0"; // 权限状态：不可用/失效
}
