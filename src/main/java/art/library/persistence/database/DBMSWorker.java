package art.library.persistence.database;

import art.library.utils.synchro.Mutex;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Runs queued asynchronous operations on its own thread and also serves synchronous calls; both
 * paths go through the mutex so only one statement reaches the DBMS at a time.
 */
public class DBMSWorker extends Thread
{
	/**
	 * mutex guards the queue and the DBMS; mutexOperation is released by each enqueue to wake the
	 * worker loop. The queue is also a synchronized list, as the worker loop reads it without mutex.
	 */
	private Mutex mutex = new Mutex();
	private Mutex mutexOperation = new Mutex();
	private DBMS dbms = null;
	private List<DBMSOperation> loperation = Collections.synchronizedList(new ArrayList<DBMSOperation>());
	private boolean working = false;
	
	
	public DBMSWorker(DBMS dbms)
	{
		this.dbms = dbms;
	}
	
	
	public int getNumberSynchronousOperations()
	{
		// Only reports whether a synchronous call is running right now, so the value is 0 or 1.
		if (working)
			return 1;
		else
			return 0;
	}
	
	
	public int getNumberAsynchronousOperations()
	{
		mutex.lockWrite();
		
		try
		{
			return loperation.size();
		}
		finally
		{
			mutex.releaseWrite();
		}
	}
	
	
	public Connection getConnection() throws Exception
	{
		return dbms.getConnection();
	}
	
	
	public void close()
	{
		dbms.close();
		// The connection is closed before the loop is asked to stop, so an operation that is still
		// running may fail and be saved to disk.
		interrupt();
	}
	
	
	@Override
	public void run()
	{
		while (!isInterrupted())
		{
			// The loop waits here until an enqueue releases mutexOperation.
			mutexOperation.lockWrite();
			
			// Execute all the operations
			while (loperation.size() > 0)
			{
				try
				{
					// The head is removed only after it has run, so the queue keeps its order.
					DBMSOperation operation = loperation.get(0);
					
					if (operation != null)
					{
						// A failed operation is written to disk only when both pendingDays is
						// positive and a pendingFolder is set; otherwise it is dropped.
						if (!operation.execute(this) && dbms.getParameters().pendingDays > 0 && dbms.getParameters().pendingFolder != null)
							operation.saveToDisk(dbms.getParameters().pendingFolder);
					}
					
					// The operation is removed even after a failure, so it is never retried in
					// memory.
					loperation.remove(operation);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}
	
	
	// Verify if exists a connection with the database
	public boolean isConnected()
	{
		mutex.lockWrite();
		
		try
		{
			working = true;
			// This is a connectivity probe; any exception, including one from the statement
			// itself, reports false.
			dbms.executeQuery("SELECT").getStatement().close();
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
		finally
		{
			working = false;
			mutex.releaseWrite();
		}
	}
	

	// Verify if an object exist in the database
	public boolean existObject(Object object) throws Exception
	{
		mutex.lockWrite();
		
		try
		{
			working = true;
			return dbms.existObject(object);
		}
		finally
		{
			working = false;
			mutex.releaseWrite();
		}
	}
	
	
	// Verify if an object exist in the database
	public boolean existObject(String className, String where) throws Exception
	{
		mutex.lockWrite();
		
		try
		{
			working = true;
			return dbms.existObject(className, where);
		}
		finally
		{
			working = false;
			mutex.releaseWrite();
		}
	}


	// Save an object in the database
	public void addObject(Object object) throws Exception
	{
		mutex.lockWrite();
		
		try
		{
			working = true;
			dbms.addObject(object);
		}
		finally
		{
			working = false;
			mutex.releaseWrite();
		}
	}


	// Update an object in the database
	public void updateObject(Object object) throws Exception
	{
		mutex.lockWrite();
		
		try
		{
			working = true;
			dbms.updateObject(object);
		}
		finally
		{
			working = false;
			mutex.releaseWrite();
		}
	}
	
	
	// Update or add an object in the database
	public void updateOrAddObject(Object object) throws Exception
	{
		mutex.lockWrite();
		
		try
		{
			working = true;
			dbms.updateOrAddObject(object);
		}
		finally
		{
			working = false;
			mutex.releaseWrite();
		}
	}
	
	
	// Add or update an object in the database
	public void addOrUpdateObject(Object object) throws Exception
	{
		mutex.lockWrite();
		
		try
		{
			working = true;
			dbms.addOrUpdateObject(object);
		}
		finally
		{
			working = false;
			mutex.releaseWrite();
		}
	}


	// Get a list of object
	public List<Object> getObject(String className) throws Exception
	{
		mutex.lockWrite();
		
		try
		{
			working = true;
			// An empty where clause is passed for the whole-table variant.
			return dbms.getObject(className, "");
		}
		finally
		{
			working = false;
			mutex.releaseWrite();
		}
	}


	// Get a list of object
	public List<Object> getObject(String className, String where) throws Exception
	{
		mutex.lockWrite();
		
		try
		{
			working = true;
			return dbms.getObject(className, where);
		}
		finally
		{
			working = false;
			mutex.releaseWrite();
		}
	}
	
	
	// Get a list of object
	public List<Object> getObjectSummary(String className) throws Exception
	{
		mutex.lockWrite();
		
		try
		{
			working = true;
			return dbms.getObjectSummary(className, "");
		}
		finally
		{
			working = false;
			mutex.releaseWrite();
		}
	}
	

	// Get a list of object
	public List<Object> getObjectSummary(String className, String where) throws Exception
	{
		mutex.lockWrite();
		
		try
		{
			working = true;
			return dbms.getObjectSummary(className, where);
		}
		finally
		{
			working = false;
			mutex.releaseWrite();
		}
	}
	

	// Delete an object to the database
	public void deleteObject(Object object) throws Exception
	{
		mutex.lockWrite();
		
		try
		{
			working = true;
			dbms.deleteObject(object);
		}
		finally
		{
			working = false;
			mutex.releaseWrite();
		}
	}
	
	
	// Delete an object to the database
	public void deleteObject(String className, String where) throws Exception
	{
		mutex.lockWrite();
		
		try
		{
			working = true;
			dbms.deleteObject(className, where);
		}
		finally
		{
			working = false;
			mutex.releaseWrite();
		}
	}
	
	
	// Obtain a prepared statement
	public PreparedStatement getPreparedStatement(String sql) throws Exception
	{
		mutex.lockWrite();
		
		try
		{
			working = true;
			// The statement is prepared on the current connection, so a later reconnect leaves it
			// tied to the old one.
			return dbms.getConnection().prepareStatement(sql);
		}
		finally
		{
			working = false;
			mutex.releaseWrite();
		}
	}
	
	
	// Execute a query
	public ResultSet executeQuery(String sql) throws Exception
	{
		mutex.lockWrite();
		
		try
		{
			working = true;
			return dbms.executeQuery(sql);
		}
		finally
		{
			working = false;
			mutex.releaseWrite();
		}
	}
	
	
	// Execute a query
	public ResultSet executeQuery(PreparedStatement statement) throws Exception
	{
		mutex.lockWrite();
		
		try
		{
			working = true;
			return dbms.executeQuery(statement);
		}
		finally
		{
			working = false;
			// The statement stays open because the returned ResultSet depends on it; the caller
			// owns closing both.
			mutex.releaseWrite();
		}
	}
	
	
	// Execute a query
	public List<Object> executeQuery(String sql, Class clase) throws Exception
	{
		mutex.lockWrite();
		
		try
		{
			working = true;
			return dbms.executeQuery(sql, clase);
		}
		finally
		{
			working = false;
			mutex.releaseWrite();
		}
	}
	
	
	// Execute a statement
	public void executeUpdate(String sql) throws Exception
	{
		mutex.lockWrite();
		
		try
		{
			working = true;
			dbms.executeUpdate(sql);
		}
		finally
		{
			working = false;
			mutex.releaseWrite();
		}
	}
	
	
	// Execute a statement
	public void executeUpdate(PreparedStatement statement) throws Exception
	{
		mutex.lockWrite();
		
		try
		{
			working = true;
			dbms.executeUpdate(statement);
		}
		finally
		{
			working = false;
			
			try
			{
				// DBMS.executeUpdate has already closed this statement; closing it again does
				// nothing and any error is ignored.
				statement.close();
			}
			catch (Exception e)
			{
			}
			
			mutex.releaseWrite();
		}
	}
	
	
	// Save an object in the database
	public void addObject_asynchronous(Object object) throws Exception
	{
		// The operation is only queued; its failures never reach the caller and end up, at most,
		// in the pending folder.
		mutex.lockWrite();
		loperation.add(new DBMSOperation("addObject", object));
		mutex.releaseWrite();
		// The worker is woken after mutex is released, so the worker can take it straight away.
		mutexOperation.releaseWrite();
	}


	// Update an object in the database
	public void updateObject_asynchronous(Object object) throws Exception
	{
		mutex.lockWrite();
		loperation.add(new DBMSOperation("updateObject", object));
		mutex.releaseWrite();
		mutexOperation.releaseWrite();
	}
	
	
	// Update or add an object in the database
	public void updateOrAddObject_asynchronous(Object object) throws Exception
	{
		mutex.lockWrite();
		loperation.add(new DBMSOperation("updateOrAddObject", object));
		mutex.releaseWrite();
		mutexOperation.releaseWrite();
	}
	
	
	// Add or update an object in the database
	public void addOrUpdateObject_asynchronous(Object object) throws Exception
	{
		mutex.lockWrite();
		loperation.add(new DBMSOperation("addOrUpdateObject", object));
		mutex.releaseWrite();
		mutexOperation.releaseWrite();
	}
	
	
	// Execute a statement
	public void update_asynchronous(String sql) throws Exception
	{
		mutex.lockWrite();
		loperation.add(new DBMSOperation("executeUpdate", sql));
		mutex.releaseWrite();
		mutexOperation.releaseWrite();
	}
}
