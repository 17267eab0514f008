/*
 * A Tapestry popup field for picking staff. On a normal render it fills in defaults for the popup
 * title, page and method, sets the value and text shown, may lock the field read-only, and builds
 * the JavaScript action that gathers query parameters and opens the popup. The abstract getters
 * are the component's parameters, and renderComponent reads each of them once per render.
 * cleanupAfterRender clears what renderComponent set through the setters, so each render starts
 * from the parameters alone.
 */
package com.ralsarex.component.jwcs.org;

import com.ralsarex.component.AppContext;
import com.ralsarex.component.AppPage;
import com.ralsarex.component.PageData;
import com.ralsarex.component.bean.org.OrgFactory;
import com.ralsarex.component.util.Utility;
import com.ralsarex.webframework.tapestry.components.form.PopupField;

import org.apache.tapestry.IForm;
import org.apache.tapestry.IMarkupWriter;
import org.apache.tapestry.IRequestCycle;

public abstract class StaffField extends PopupField {
    /**
     * 标题
     */
    private String title;
    /**
     * 页面
     */
    private String pageName;
    /**
     * 方法
     */
    private String method;

    /**
     * 是否启用区域
     */
    public abstract boolean isEnableArea();

    /**
     * 是否启用部门
     */
    public abstract boolean isEnableDepart();

    /**
     * 是否多选
     */
    public abstract boolean isMulti();

    /**
     * 是否放开
     */
    public abstract boolean isOpen();

    /**
     * 区域Id
     */
    public abstract String getAreaId();

    /**
     * 部门Id
     */
    public abstract String getDeptId();

    /**
     * 区域名称
     */
    public abstract String getAreaName();

    /**
     * 部门名称
     */
    public abstract String getDeptName();

    /**
     * 前置动作
     */
    public abstract String getBeforeAction();
    
    /**
     * 是否校验部门类型
     */
    public abstract boolean isCheckDeptKind();

    /**
     * 是否空白
     */
    public abstract boolean isBlank();
    
    /**
     * When true the popup gets need_stafftag=true; the flag is always sent as a literal true or
     * false.
     */
    public abstract boolean isNeedStaffTag();
    
    /**
     * Appended unchanged to the popup parameters as staff_tags.
     */
    public abstract String getStaffTags();

    /**
     * 标题
     * @return title
     */
    public String getTitle() {
        return title;
    }

    /**
     * 标题
     * @param title
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * 页面
     * @return pageName
     */
    public String getPageName() {
        return pageName;
    }

    /**
     * 页面
     * @param pageName
     */
    public void setPageName(String pageName) {
        this.pageName = pageName;
    }

    /**
     * 方法
     * @return method
     */
    public String getMethod() {
        return method;
    }

    /**
     * 方法
     * @param method
     */
    public void setMethod(String method) {
        this.method = method;
    }

    /**
     * @see org.apache.tapestry.AbstractComponent#renderComponent(org.apache.tapestry.IMarkupWriter,
     *      org.apache.tapestry.IRequestCycle)
     */
    protected void renderComponent(IMarkupWriter writer, IRequestCycle cycle) {

        IForm form = getForm(cycle);

        // A field name that is already set is kept; otherwise the form allocates an element id.
        // Either way the name is stored in both render and rewind passes.
        String fieldName = getFieldName() != null ? getFieldName() : form
                .getElementId(this);
        setFieldName(fieldName);
        
        // During a rewind only the field name is settled; the defaults, value lookups and script
        // are built only for a normal render.
        if (!cycle.isRewinding()) {
            try {
                AppPage page = (AppPage) cycle.getPage();
                PageData pd = (PageData) page.getPageData();

                String value = getValue();
                String areaId = getAreaId();
                String deptId = getDeptId();
                String areaName = getAreaName();
                String deptName = getDeptName();
                String beforeAction = getBeforeAction();
                boolean multi = isMulti();
                boolean open = isOpen();

                String title = getTitle();
                String pageName = getPageName();
                String method = getMethod();

                // Missing title, page and method fall back to defaults and are written back
                // through the setters, and cleanupAfterRender later resets them to null.
                if (title == null) {
                    title = "员工选择";
                    setTitle(title);
                }

                if (pageName == null) {
                    pageName = "component.org.StaffSelect";
                    setPageName(pageName);
                }

                if (method == null) {
                    method = "queryStaffs";
                    setMethod(method);
                }

                // A given value is shown as id|name from the TD_M_STAFF lookup, e.g. 1001 shows
                // 1001| followed by that staff's name. An empty string shows 全部员工. With no value
                // and isBlank false, the logged-in staff from the visit is used; with no value and
                // isBlank true, nothing is set.
                if (value != null){
                	setValue(value);
                	setText("".equals(value) ? "全部员工" : value + "|"
                    + Utility.getStaticValue((AppPage) getPage(), "TD_M_STAFF", "STAFF_ID", "STAFF_NAME", value));
                }
                else if (!isBlank()) {
                    AppContext ctx = (AppContext) ((AppPage) getPage()).getVisit();
                    setValue(ctx.getStaffId());
                    setText(ctx.getStaffName());
                }

                // The field becomes read-only only when all three hold: open is false, no root
                // area is granted, and the context lacks the ORG_LIST_DEPT privilege.
                if (!open && OrgFactory.getRootAreaByGrant(pd) == null && !pd.getContext().hasPriv("ORG_LIST_DEPT")) {
                    setReadOnly(true);
                }

                StringBuffer script = new StringBuffer();

                // The before-action runs ahead of the popup call in the same script, followed by a
                // semicolon.
                if (beforeAction != null) {
                	script.append(beforeAction + ";");
                }

                // With multi true, open false and blank false this emits var params =
                // '&action=input&multi=true&isopen=false&isblank=false'; and each following line
                // appends one more parameter.
                script.append("var params = '&action=input&multi=" + multi + "&isopen=" + open + "&isblank=" + isBlank()
                        + "';");
                
                script.append("params += '&check_dept_kind="+String.valueOf(isCheckDeptKind())+"';");
                
                script.append("params += '&enable_area=" + (isEnableArea() ? "true" : "false") + "';");
                script.append("params += '&enable_depart=" + (isEnableDepart() ? "true" : "false") + "';");
                script.append("params += '&need_stafftag=" + (isNeedStaffTag() ? "true" : "false") + "';");
                script.append("params += '&staff_tags=" + getStaffTags() + "';");
                // Fixed ids take priority over element names, and either id alone turns on
                // relaflag, e.g. areaId A1 with no deptId gives params +=
                // '&relaflag=true&cond_AREA_CODE=A1';.
                if (areaId != null || deptId != null) {
                    script.append("params += '&relaflag=true");
                    if (areaId != null) {
                        script.append("&cond_AREA_CODE=" + areaId);
                    }
                    if (deptId != null) {
                        script.append("&cond_DEPART_ID=" + deptId);
                    }
                    script.append("';");
                }
                else if (areaName != null && deptName != null) {
                    script.append("params += '&relaflag=true&cond_AREA_CODE=' + getElementValue('" + areaName
                            + "') + '&cond_DEPART_ID=' + getElementValue('" + deptName + "');");
                }

                // Opens the chosen page and method with the built params and title, at the fixed
                // size 580 by 356.
                script.append("popupPage('" + pageName + "', '" + method + "', params, '" + title + "', '580', '356');");

                setAction(script.toString());
            }
            catch (Exception e) {
                // Any failure goes to common.error, and rendering continues with whatever was set
                // before it.
                common.error(e);
            }
        }

        super.renderComponent(writer, cycle);
    }

    /**
     * @see org.apache.tapestry.AbstractComponent#cleanupAfterRender(org.apache.tapestry.IRequestCycle)
     */
    protected void cleanupAfterRender(IRequestCycle cycle) {
        super.cleanupAfterRender(cycle);

        // Only normal renders are reset, matching the branch in renderComponent that set these
        // values.
        // The field name, taken in renders and rewinds alike, is reset after both, so each asks the
        // form for its element id again.
        setFieldName(null);
        if (!cycle.isRewinding()) {
            setTitle(null);
            setPageName(null);
            setMethod(null);
            setText(null);
            setAction(null);
            setReadOnly(false);
        }
    }
}
