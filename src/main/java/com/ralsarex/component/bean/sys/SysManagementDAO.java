/*
 * Data access for sign-in, privilege lookup and internal staff provisioning. Each query binds
 * named :PARAM placeholders from the IData it is built on, so every value a fragment names must be
 * in that map before the parser runs. Status and flag values come from SysManagementFactory.
 */
package com.ralsarex.component.bean.sys;

import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.component.AppEntity;
import com.ralsarex.component.PageData;
import com.ralsarex.dbframework.jdbc.SQLParser;

public class SysManagementDAO extends AppEntity
{
    public SysManagementDAO(PageData pd) throws Exception
    {
        super(pd);
    }

    public SysManagementDAO(PageData pd, String conName) throws Exception
    {
        super(pd, conName);
    }

    public IData queryStaff(IData data) throws Exception
    {
        String staff_id = (String) data.get("STAFF_ID");
        String password = (String) data.get("STAFF_PASSWD");
        // Writes into the caller's map so :STAFF_STATUS is bound; only rows with status "1" can
        // match.
        data.put("STAFF_STATUS", SysManagementFactory.STFF_STATUS_VALID);
        // A null or empty id returns null without querying.
        if (staff_id != null && !"".equals(staff_id))
        {
            SQLParser parser = new SQLParser(data);
            parser.addSQL(" SELECT * FROM TF_WM_STAFF WHERE STAFF_STATUS = :STAFF_STATUS");
            parser.addSQL(" AND STAFF_ID = :STAFF_ID");
            // A null password drops this clause, while an empty string is still compared.
            if (password != null)
            {
                parser.addSQL(" AND STAFF_PASSWD = :STAFF_PASSWD");
            }
            IDataset dataset = queryList(parser);
            // When several rows match, only the first is returned.
            return dataset.size() > 0 ? (IData) dataset.get(0) : null;
        }
        return null;
    }

    public IDataset queryStaffRight(String staffId) throws Exception
    {
        IData data = new DataMap();
        data.put("STAFF_ID", staffId);
        data.put("STFFROLE_FLAG", SysManagementFactory.STFF_ROLE_VALID);
        data.put("ROLERES_FLAG", SysManagementFactory.ROLE_RESOURCE_VALID);
        // A null or empty id gives null rather than an empty dataset.
        if (staffId != null && !"".equals(staffId))
        {
            SQLParser parser = new SQLParser(data);
            // DISTINCT folds one resource granted by several of the staff's roles into a single
            // row.
            parser.addSQL(" SELECT DISTINCT S.RES_ID RIGHT_CODE,S.RES_TYPE RIGHT_TYPE FROM TF_WM_STAFF_ROLE R,TF_WM_ROLE_RESOURCE S");
            parser.addSQL(" WHERE R.ROLE_ID = S.ROLE_ID");
            parser.addSQL(" AND R.STAFF_ID = :STAFF_ID");
            parser.addSQL(" AND R.VALID_FLAG = :STFFROLE_FLAG");
            parser.addSQL(" AND S.VALID_FLAG = :ROLERES_FLAG");

            log.debug("*********priv");
            
            return queryList(parser);
        }
        return null;
    }

    public void createInnerStaff(IData data) throws Exception
    {
        SQLParser parser = new SQLParser(data);
        parser.addSQL(" INSERT INTO TF_WM_STAFF (STAFF_ID,STAFF_NAME,STAFF_STATUS,STAFF_PASSWD,REG_DATE,REMARK,STAFF_SCORE,STAFF_LEVEL,UPDATE_STAFF_ID,UPDATE_TIME)");
        // The status is spliced in as a literal. A row is copied from TD_M_STAFF only for an
        // undismissed staff (DIMISSION_TAG '0'); with no match, nothing is inserted.
        parser.addSQL(" SELECT STAFF_ID ,STAFF_NAME ,'" + SysManagementFactory.STFF_STATUS_VALID + "'"
            + ",:STAFF_PASSWD ,SYSDATE,'内部员工自动注册',0,0,STAFF_ID,SYSDATE FROM TD_M_STAFF S");
        parser.addSQL(" WHERE S.STAFF_ID = :STAFF_ID");
        parser.addSQL(" AND S.DIMISSION_TAG = '0'");
        executeUpdate(parser);

        SQLParser parser2 = new SQLParser(data);
        parser2.addSQL(" INSERT INTO TF_WM_STAFF_ROLE");
        // Values are positional, so their order must match TF_WM_STAFF_ROLE's columns. One row is
        // added per role with ROLE_LEVEL '0', whether or not the first insert added a staff row.
        parser2.addSQL(" SELECT :STAFF_ID, ROLE_ID,:STAFF_ID,SYSDATE,'" + SysManagementFactory.STFF_ROLE_VALID
            + "' FROM TF_WM_ROLE ");
        parser2.addSQL(" WHERE ROLE_LEVEL = '0'");
        executeUpdate(parser2);
    }

}
