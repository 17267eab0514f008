package com.ralsarex.component.bean.adm;

import com.ralsarex.appframework.data.IData;
import com.ralsarex.component.AppBean;
import com.ralsarex.component.AppEntity;
import com.ralsarex.component.PageData;

/**
 * Checks and changes staff passwords in TF_M_STAFFPASSWD through an AppEntity on the sdcen1
 * connection. Both methods encrypt the plaintext with Encryption and look the row up by staff ID
 * and encrypted password together.
 */
public class PasswordBean extends AppBean
{
  public boolean diffPassword(PageData pd, String staffId, String passwd)
    throws Exception
  {
    AppEntity dao = new AppEntity(pd, "sdcen1");
    // A row matches only when both values agree, so true means the password is correct.
    return dao.queryByPK("TF_M_STAFFPASSWD", new String[] { "STAFF_ID", "STAFF_PASSWD" }, new String[] { staffId, Encryption.encrypt(passwd, "ENCRYPT_KEY_PLACEHOLDER") }) != null;
  }

  public boolean changePassword(PageData pd, String staffId, String oldPw, String newPw)
    throws Exception
  {
    AppEntity dao = new AppEntity(pd, "sdcen1");
    String passwd = Encryption.encrypt(oldPw, "ENCRYPT_KEY_PLACEHOLDER");
    IData staffPw = dao.queryByPK("TF_M_STAFFPASSWD", new String[] { "STAFF_ID", "STAFF_PASSWD" }, new String[] { staffId, passwd });
    // A wrong old password returns false and writes nothing; otherwise the fetched row is saved
    // with the new encrypted password.
    if (staffPw == null) {
      return false;
    }
    String npw = Encryption.encrypt(newPw, "ENCRYPT_KEY_PLACEHOLDER");
    staffPw.put("STAFF_PASSWD", npw);
    dao.save("TF_M_STAFFPASSWD", staffPw);
    return true;
  }
}
