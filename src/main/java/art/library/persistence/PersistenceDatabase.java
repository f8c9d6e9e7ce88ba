/*
 * Spreads persistence calls over a pool of PostgreSQL workers and replays operations left on disk.
 * Each public operation takes the next worker in round-robin order from getWorker and forwards the
 * call unchanged. Calls that take a PreparedStatement go instead to the worker owning that
 * statement's connection. A Swing timer periodically starts a DBMSRecover thread, which
 * deserializes stored DBMSOperation files and runs them on its own extra worker. It then removes
 * the files that succeed or that have aged past the pending-days limit.
 */
package art.library.persistence;

import art.library.interop.serialization.Serialization;
import art.library.persistence.database.DBMSOperation;
import art.library.persistence.database.DBMSPostgreSQL;
import art.library.persistence.database.DBMSWorker;
import art.library.utils.synchro.Mutex;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.swing.Timer;

public class PersistenceDatabase extends Persistence {

	private Timer timer = null;
	/**
	 * Filled only in the constructor, with one started worker per configured connection; with zero
	 * connections it stays empty and getWorker then fails on get(0).
	 */
	private List<DBMSWorker> lworker = new ArrayList<DBMSWorker>();
	/**
	 * Index of the worker handed out last; starting at -1 makes the first getWorker call return
	 * worker 0.
	 */
	private int apuntador = -1;
	private Mutex mutex = new Mutex();

	public PersistenceDatabase(PersistenceDatabaseParameters parameters) throws Exception {

		this.parameters = parameters;
		for (int i = 0; i < parameters.connections; i++) {
			// Checked inside the loop, so an unsupported type throws on the first pass before any
			// worker is created; with zero connections no type check happens at all.
			if (parameters.type.equalsIgnoreCase("postgresql")) {
				DBMSWorker worker = new DBMSWorker(new DBMSPostgreSQL(parameters));
				lworker.add(worker);
				worker.start();
			} else {
				throw new Exception("Not implemented yet");
			}
		}

		if (this.parameters.pendingTimer > 0 && this.parameters.pendingDays > 0) {
			// The Swing timer repeats every pendingTimer seconds, e.g. the default 60 gives 60000
			// ms, and each tick starts a fresh DBMSRecover thread.
			timer = new Timer(this.parameters.pendingTimer * 1000, new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					(new DBMSRecover()).start();
				}
			});
			timer.start();
		}
	
	}

	public String getName() {
		return parameters.name;
	}
	
	public boolean isConnected() {
		// Checks only the next worker in rotation, and like every getWorker call it advances the
		// pointer.
		return getWorker().isConnected();
	}

	public int getNumberWorkers() {
		return lworker.size();
	}

	public int getNumberSynchronousOperations() {
		int result = 0;
		try {
			for (DBMSWorker worker : lworker)
				result += worker.getNumberSynchronousOperations();
		} catch (Exception e) {}
		return result;
	}

	public int getNumberAsynchronousOperations() {
		int result = 0;
		try {
			for (DBMSWorker worker : lworker)
				result += worker.getNumberAsynchronousOperations();
		} catch (Exception e) {}
		return result;
	}

	// Other operations

	public boolean existObject(Object object) throws Exception {
		return getWorker().existObject(object);
	}

	public boolean existObject(String className, String where) throws Exception {
		return getWorker().existObject(className, where);
	}

	public void addObject(Object object) throws Exception {
		getWorker().addObject(object);
	}

	public void updateObject(Object object) throws Exception {
		getWorker().updateObject(object);
	}

	public void updateOrAddObject(Object object) throws Exception {
		getWorker().updateOrAddObject(object);
	}

	public void addOrUpdateObject(Object object) throws Exception {
		getWorker().addOrUpdateObject(object);
	}
	
	public List<Object> getObject(String className) throws Exception {
		return getWorker().getObject(className);
	}
	
	public List<Object> getObject(String className, String where) throws Exception {
		return getWorker().getObject(className, where);
	}

	public List<Object> getObjectSummary(String className) throws Exception {
		return getWorker().getObjectSummary(className);
	}
	
	public List<Object> getObjectSummary(String className, String where) throws Exception {
		return getWorker().getObjectSummary(className, where);
	}
	
	public void deleteObject(Object object) throws Exception {
		getWorker().deleteObject(object);
	}

	public void deleteObject(String className, String where) throws Exception {
		getWorker().deleteObject(className, where);
	}

	public void update(String sql) throws Exception {
		getWorker().executeUpdate(sql);
	}

	public void addObject_asynchronous(Object object) throws Exception {
		getWorker().addObject_asynchronous(object);
	}

	public void updateObject_asynchronous(Object object) throws Exception {
		getWorker().updateObject_asynchronous(object);
	}

	public void updateOrAddObject_asynchronous(Object object) throws Exception {
		getWorker().updateOrAddObject_asynchronous(object);
	}

	public void addOrUpdateObject_asynchronous(Object object) throws Exception {
		getWorker().addOrUpdateObject_asynchronous(object);
	}

	public void update_asynchronous(String sql) throws Exception {
		getWorker().update_asynchronous(sql);
	}

	// Database operations
	
	public PreparedStatement getPreparedStatement(String sql) throws Exception {
		return getWorker().getPreparedStatement(sql);
	}

	public ResultSet executeQuery(String sql) throws Exception {
		return getWorker().executeQuery(sql);
	}
	
	public List<Object> executeQuery(String sql, Class clase) throws Exception {
		return getWorker().executeQuery(sql, clase);
	}

	public ResultSet executeQuery(PreparedStatement statement) throws Exception {
		return getWorker(statement).executeQuery(statement);
	}

	public void executeUpdate(PreparedStatement statement) throws Exception {
		getWorker(statement).executeUpdate(statement);
	}

	public void executeUpdate(String sql) throws Exception {
		getWorker().executeUpdate(sql);
	}

	public void close() {
		// Disconnect all DBMSWorkers
		mutex.lockWrite();
		try {
			// No recovery starts after the close
			if (timer != null)
				timer.stop();
			for (DBMSWorker worker : lworker)
				worker.close();
		} finally {
			mutex.releaseWrite();
		}
	}

	// Private methods

	private DBMSWorker getWorker() {
		DBMSWorker result;
		// The write lock makes the increment, wrap and read one step, so concurrent callers never
		// lose an update to the pointer; with three workers the sequence is 0, 1, 2, 0.
		mutex.lockWrite();
		try {
			// Round robin algorithm
			apuntador++;
			if (apuntador >= lworker.size())
				apuntador = 0;
			result = lworker.get(apuntador);
		} finally {
			mutex.releaseWrite();
		}
		return result;
	}

	private DBMSWorker getWorker(PreparedStatement statement) throws Exception {
		DBMSWorker result = null;
		mutex.lockWrite();
		try {
			// Search the worker owning the statement's connection
			boolean find = false;
			Iterator<DBMSWorker> iterator = lworker.iterator();
			while (!find && iterator.hasNext()) {
				result = iterator.next();
				// Compares connection identity, not equality, and stops at the first match; an
				// exception from getConnection propagates after the lock is released.
				find = (result.getConnection() == statement.getConnection());
			}
			if (find) {
				return result;
			} else
				throw new Exception("Connection does not exists");
		} finally {
			mutex.releaseWrite();
		}
	}
	
	// Recover class

	private class DBMSRecover extends Thread {

		/**
		 * A separate worker with its own connection, kept out of lworker so that replaying takes
		 * no part in the rotation.
		 */
		private DBMSWorker worker = null;
		private long olderTimestampAllowed = 0;
		
		public DBMSRecover() {
			worker = new DBMSWorker(new DBMSPostgreSQL(parameters));
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(new Date()); 
			calendar.add(Calendar.DAY_OF_MONTH, -parameters.pendingDays);
			// Cutoff in epoch milliseconds: with pendingDays 30, files created more than 30 days
			// before this recovery was built are removed when they cannot be replayed.
			olderTimestampAllowed = calendar.getTimeInMillis();
		}

		/**
		 * Stopping the timer here and restarting it after the worker closes suspends ticks during
		 * the replay; the restarted timer waits its full delay, so the next run begins
		 * pendingTimer seconds after this one ends.
		 */
		public void run() {
			// Pause the timer while recovering
			timer.stop();
			// Replay pending operations stored on disk
			File pendingFolder = new File(parameters.pendingFolder);
			recoverFromDisk(pendingFolder);
			// Remove empty parent folders
			try {
				File folder = pendingFolder.getParentFile();
				while (folder != null) {
					// File.delete removes only empty directories, so each ancestor that still
					// holds anything stays in place while the loop continues upward.
					folder.delete();
					folder = folder.getParentFile();
				}
			} catch (Exception e) {}
			worker.close();
			timer.start();
		}
		
		private void recoverFromDisk(File file) {
			try {
				// Depth-first: children are processed before their directory, whose own delete
				// then succeeds only if every child was removed.
				if (file.isDirectory()) {
					for (File child : file.listFiles())
						recoverFromDisk(child);
					file.delete();
				} else {
					DBMSOperation operation;
					try {
						operation = Serialization.deserialize(DBMSOperation.class, file);
						// A successful replay removes the file and tries its two parent folders; a
						// false result or a failed deserialization keeps the file for the next
						// tick unless it is older than the cutoff.
						if (operation.execute(worker))
							deleteAll(file);
						else
							delete(file);
					} catch (Exception e) {
						delete(file);
					}
				}
			} catch (Exception e) {}
		}
		
		// Deletes the file only when it is older than the allowed pending days
		private void delete(File file) {
			try {
				Path path = Paths.get(file.getAbsolutePath());
				BasicFileAttributes attributes = Files.readAttributes(path, BasicFileAttributes.class);
				// E.g. with a 30-day cutoff, a file created 31 days ago has a creation time below
				// olderTimestampAllowed and is deleted, while a 10-day-old one stays.
				if (olderTimestampAllowed > attributes.creationTime().toMillis())
					deleteAll(file);
			} catch (Exception e) {}
		}
		
		private void deleteAll(File file) {
			file.delete();
			file.getParentFile().delete();
			file.getParentFile().getParentFile().delete();
		}
	}

}
