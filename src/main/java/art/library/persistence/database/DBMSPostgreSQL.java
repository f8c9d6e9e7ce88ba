/*
 * PostgreSQL variant of DBMS that only passes its parameters up to the base class.
 */
package art.library.persistence.database;

import art.library.persistence.PersistenceDatabaseParameters;

public class DBMSPostgreSQL extends DBMS
{
	// Constructor
	public DBMSPostgreSQL(PersistenceDatabaseParameters parameters)
	{
		super(parameters);
	}
}
