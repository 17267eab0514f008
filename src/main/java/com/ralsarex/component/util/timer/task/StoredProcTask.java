/*
 * Runs a named stored procedure inside a TransactionManager transaction and turns its two VARCHAR
 * output parameters into the task result. execute reads the procedure name, one input value, a
 * connection name and a mode from data, and the mode picks which of two call layouts is used. Both
 * layouts call a procedure with three placeholders. They differ only in where the input sits: last
 * by default, first for GTM. The two strings returned become the two arguments of makeResult.
 */
package com.ralsarex.component.util.timer.task;

import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.timer.Task;
import com.ralsarex.dbframework.util.TransactionCallback;
import com.ralsarex.dbframework.util.TransactionManager;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Types;

public class StoredProcTask extends Task
{
    public static final String PROP_PROC_NAME = "name";

    public static final String PROP_PARAMETER = "parameter";

    public static final String PROP_CONN_NAME = "conn";

    public static final String PROP_MODE = "mode";

    public IData execute(final IData data) throws Exception
    {
        String name = (String)data.get(PROP_PROC_NAME);
        String param = (String)data.get(PROP_PARAMETER);
        // conn defaults to null so the $connection_name fallback below can apply; mode defaults to
        // "new", which, like any value other than "GTM", selects runStoredProc.
        String connName = (String)data.get(PROP_CONN_NAME, null);
        String mode = (String)data.get(PROP_MODE, "new");

        if (connName == null)
            connName = (String)data.get("$connection_name");

        String[] result;
        // The comparison is exact and case-sensitive, so "gtm" takes the default path.
        if (mode.equals("GTM"))
            result = runStoredProcGTM(connName, name, param);
        else
            result = runStoredProc(connName, name, param);

        // For either mode, result[0] and result[1] are the procedure's first and second output
        // parameters in that order.
        return makeResult(result[0], result[1]);
    }

    /**
     * The callback runs on the connection TransactionManager supplies for connName, and its
     * returned array comes back as Object and is cast here.
     */
    protected String[] runStoredProc(String connName, final String name, final String param) throws Exception
    {
        return (String[])TransactionManager.getInstance().execute(
                connName, new TransactionCallback()
                {
                    public Object execute(Connection conn) throws Exception
                    {
                        // 执行存储过程，获得输出参数
                        StringBuffer sb = new StringBuffer();
                        sb.append("{call ");
                        sb.append(name);
                        // For name "p" the call text becomes "{call p(?,?,?)}", so the procedure
                        // must take exactly three parameters.
                        sb.append("(?,?,?)}");

                        CallableStatement stmt = conn.prepareCall(sb.toString());
                        try
                        {
                            stmt.registerOutParameter(1, Types.VARCHAR);
                            stmt.registerOutParameter(2, Types.VARCHAR);
                            // In this layout positions 1 and 2 are outputs and position 3 receives
                            // param as a String.
                            stmt.setObject(3, param);
                            stmt.execute();

                            // Outputs are readable only after execute, and are taken in position
                            // order 1 then 2.
                            return new String[] {stmt.getString(1), stmt.getString(2)};
                        }
                        finally
                        {
                            // Closing in finally releases the statement even when the call throws,
                            // before TransactionManager sees the exception.
                            stmt.close();
                        }
                    }
                }
        );
    }

    /**
     * Same flow as runStoredProc, except param is bound at position 1 and the outputs come from
     * positions 2 and 3.
     */
    protected String[] runStoredProcGTM(String connName, final String name, final String param) throws
            Exception
    {
        return (String[])TransactionManager.getInstance().execute(
                connName, new TransactionCallback()
                {
                    public Object execute(Connection conn) throws Exception
                    {
                        // 执行存储过程，获得输出参数
                        StringBuffer sb = new StringBuffer();
                        sb.append("{call ");
                        sb.append(name);
                        sb.append("(?,?,?)}");

                        CallableStatement stmt = conn.prepareCall(sb.toString());
                        try
                        {
                            stmt.setObject(1, param);
                            stmt.registerOutParameter(2, Types.VARCHAR);
                            stmt.registerOutParameter(3, Types.VARCHAR);
                            stmt.execute();

                            // Position 2 becomes result[0] and position 3 result[1], matching the
                            // order execute passes to makeResult.
                            return new String[] {stmt.getString(2), stmt.getString(3)};
                        }
                        finally
                        {
                            stmt.close();
                        }
                    }
                }
        );
    }
}
