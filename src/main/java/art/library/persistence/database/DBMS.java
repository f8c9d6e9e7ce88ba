package art.library.persistence.database;

import art.library.persistence.PersistenceDatabaseParameters;
import art.library.persistence.database.function.TableCreate;
import art.library.persistence.database.function.TableDelete;
import art.library.persistence.database.function.TableExists;
import art.library.persistence.database.function.TableInsert;
import art.library.persistence.database.function.TableOperations;
import art.library.persistence.database.function.TableSelect;
import art.library.persistence.database.function.TableUpdate;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;

import org.postgresql.util.PSQLException;

/**
 * Wraps one JDBC connection that each operation opens again on demand; it has no locking, so
 * callers that share it must serialize access.
 */
public abstract class DBMS
{
	private PersistenceDatabaseParameters parameters;
	private Connection connection = null;


	public DBMS(PersistenceDatabaseParameters parameters) 
	{
		this.parameters = parameters;
	}

	
	// Verify if exists a connection with the database
	public boolean isConnected()
	{
		try
		{
			// A null connection throws here and lands in the catch, so "never connected" reads as
			// disconnected.
			return !connection.isClosed();
		}
		catch (Exception e)
		{
			disconnect();
			return false;
		}
	}
	
	
	// Get a connection with the database
	public Connection getConnection() throws Exception
	{
		// This reconnects first if needed, so the returned connection can be a new object on each
		// call.
		connect();
		return connection;
	}
	
	
	// Get the database parameters
	public PersistenceDatabaseParameters getParameters()
	{
		return parameters;
	}
	
	
	// Close the connection
	public void close()
	{
		try
		{
			// Any failure, including a null connection, is ignored.
			connection.close();
		}
		catch (Exception e)
		{
		}
	}
	
	
	// Verify if an object exist in the database
	public boolean existObject(Object object) throws Exception
	{
		try
		{
			connect();
			return TableExists.exists(connection, object);
		}
		catch (Exception e)
		{
			throw e;
		}
	}
	
	
	// Verify if an object exist in the database
	public boolean existObject(String className, String where) throws Exception
	{
		try
		{
			connect();
			return TableExists.exists(connection, className, where);
		}
		catch (Exception e)
		{
			throw e;
		}
	}


	// Save an object in the database
	public void addObject(Object object) throws Exception
	{
		try
		{
			connect();
			TableInsert.insert(connection, object);
		}
		catch (PSQLException e)
		{
			TableCreate.create(connection, object);
			TableInsert.insert(connection, object);
		}
		catch (Exception e)
		{
			throw e;
		}
	}


	// Update an object in the database
	public void updateObject(Object object) throws Exception
	{
		try
		{
			connect();
			TableUpdate.update(connection, object);
		}
		catch (Exception e)
		{
			throw e;
		}
	}
	
	
	// Update or add an object in the database
	public void updateOrAddObject(Object object) throws Exception
	{
		try
		{
			connect();
			updateObject(object);
		}
		catch (Exception numError)
		{
			addObject(object);
		}
	}
	
	
	// Add or update an object in the database
	public void addOrUpdateObject(Object object) throws Exception
	{
		try
		{
			connect();
			addObject(object);
		}
		catch (Exception numError)
		{
			updateObject(object);
		}
	}


	// Get a list of object
	public List<Object> getObject(String className, String where) throws Exception
	{
		connect();
		return TableSelect.select(connection, className, where);
	}


	// Get a list of object
	public List<Object> getObjectSummary(String className, String where) throws Exception
	{
		connect();
		return TableSelect.selectSummary(connection, className, where);
	}
	
	
	// Delete an object to the database
	public void deleteObject(Object object) throws Exception
	{
		connect();
		TableDelete.delete(connection, object);
	}
	
	
	// Delete an object to the database
	public void deleteObject(String className, String where) throws Exception
	{
		connect();
		TableDelete.delete(connection, className, where);
	}
	
	
	// Execute a query with the database
	public ResultSet executeQuery(String sql) throws Exception
	{
		// The statement stays open because the returned ResultSet depends on it; the caller owns
		// closing both.
		PreparedStatement statement = null;
		connect();
		statement = connection.prepareStatement(sql);
		return statement.executeQuery();
	}
	
	
	// Execute a query with the database
	public ResultSet executeQuery(PreparedStatement statement) throws Exception
	{
		connect();
		return statement.executeQuery();
	}
	
	
	// Execute a query with the database
	public List<Object> executeQuery(String sql, Class clase) throws Exception
	{
		connect();
		return TableSelect.select(connection, sql, clase);
	}
	
	
	// Execute a statement with the database
	public void executeUpdate(String sql) throws Exception
	{
		PreparedStatement statement = null;
		
		try
		{	
			connect();
			statement = connection.prepareStatement(sql);
			statement.executeUpdate();
		}
		finally
		{
			// The statement is closed even when execution throws.
			TableOperations.close(statement);
		}
	}
	
	
	
	// Execute a statement with the database
	public void executeUpdate(PreparedStatement statement) throws Exception
	{	
		try
		{	
			connect();
			statement.executeUpdate();
		}
		finally
		{
			TableOperations.close(statement);
		}
	}

	
	// Open the connection with the database
	protected void connect() throws Exception
	{
		try
		{
			// An open connection is reused; the driver is loaded and a new connection made only
			// when there is none or it is closed.
			if (isConnected())
				return;
			
			Class.forName(parameters.driver);
			connection = DriverManager.getConnection(parameters.connectionString, parameters.user, parameters.password);
			// Auto-commit is on, so every statement is committed at once.
			connection.setAutoCommit(true);
		}
		catch (PSQLException e)
		{
			// On any failure the half-open connection is dropped before rethrowing, so the next
			// call starts fresh.
			disconnect();
			throw e;
		}
		catch (Exception e)
		{
			disconnect();
			throw e;
		}
	}


	// Close the connection with the database
	protected void disconnect()
	{
		try
		{
			// Commit and close each ignore their own failures, so the reference is always cleared
			// even on a null or broken connection.
			connection.commit();
		}
		catch (Exception e)
		{
		}
		
		try
		{
			connection.close();
		}
		catch (Exception e)
		{
		}
		
		connection = null;
	}
}
