/*
 * Abstract contract for a storage backend. It reports a name, a connection state and worker and
 * operation counts, and offers object operations addressed either by an object or by a class name
 * with a where text, most with _asynchronous counterparts. It also offers raw SQL through
 * PreparedStatement and ResultSet, and a final close. PersistenceDatabase implements it over a
 * pool of database workers.
 */
package art.library.persistence;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;

public abstract class Persistence {

	/**
	 * Configuration of the backend; PersistenceDatabase assigns it in its constructor and reads
	 * the name, connection count, type and pending-recovery settings from it.
	 */
	public PersistenceDatabaseParameters parameters = null;
	
	public abstract String getName();

	public abstract boolean isConnected();

	public abstract int getNumberWorkers();
	
	public abstract int getNumberSynchronousOperations();

	public abstract int getNumberAsynchronousOperations();

	// Other operations
	
	public abstract boolean existObject(Object object) throws Exception;

	public abstract boolean existObject(String className, String where) throws Exception;

	public abstract void addObject(Object object) throws Exception;
	
	public abstract void updateObject(Object object) throws Exception;
	
	public abstract void updateOrAddObject(Object object) throws Exception;

	public abstract void addOrUpdateObject(Object object) throws Exception;
	
	public abstract List<Object> getObject(String className) throws Exception;
	
	public abstract List<Object> getObject(String className, String where) throws Exception;
	
	public abstract List<Object> getObjectSummary(String className) throws Exception;

	public abstract List<Object> getObjectSummary(String className, String where) throws Exception;

	public abstract void deleteObject(Object object) throws Exception;

	public abstract void deleteObject(String className, String where) throws Exception;

	public abstract void update(String sql) throws Exception;

	public abstract void addObject_asynchronous(Object object) throws Exception;
	
	public abstract void updateObject_asynchronous(Object object) throws Exception;

	public abstract void updateOrAddObject_asynchronous(Object object) throws Exception;

	public abstract void update_asynchronous(String sql) throws Exception;

	public abstract void addOrUpdateObject_asynchronous(Object object) throws Exception;
	
	// Database operations
	
	public abstract PreparedStatement getPreparedStatement(String sql) throws Exception;
	
	public abstract ResultSet executeQuery(String sql) throws Exception;
	
	/**
	 * In PersistenceDatabase the statement must come from getPreparedStatement on the same
	 * instance, because it is routed to the worker whose connection created it.
	 */
	public abstract ResultSet executeQuery(PreparedStatement statement) throws Exception;

	public abstract List<Object> executeQuery(String sql, Class afterQueryClassName) throws Exception;
	
	public abstract void executeUpdate(PreparedStatement statement) throws Exception;

	public abstract void executeUpdate(String sql) throws Exception;
	
	public abstract void close();

}
