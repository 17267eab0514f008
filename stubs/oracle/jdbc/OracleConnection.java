/*
 * Stand-in for the Oracle JDBC driver: every statement is handed to an embedded H2 database
 * (MODE=Oracle). Only the member the application calls is declared here.
 */
package oracle.jdbc;

import java.sql.Connection;

/**
 * Connection returned by {@link OracleDriver}.
 */
public interface OracleConnection extends Connection
{
	/**
	 * Oracle leaves column comments out of DatabaseMetaData.getColumns unless this is on. H2 always
	 * gives them in REMARKS, so here it changes nothing.
	 */
	void setRemarksReporting(boolean reportRemarks);
}
