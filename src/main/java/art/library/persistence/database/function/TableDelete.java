/*
 * Deletes rows of a Table-annotated class, either the row that matches an object's primary-key
 * fields or every row that matches a WHERE text given by the caller. Both public methods proceed
 * only when the Table json attribute is non-empty and throw otherwise. deleteJSON prepares the
 * statement, and executeUpdate runs it and closes it.
 */
package art.library.persistence.database.function;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.List;

public class TableDelete extends TableOperations {

	public static void delete(Connection connection, Object serializable) throws java.lang.Exception {

		Class clase = serializable.getClass();

		if (!existAnnotation(clase, "Table")) {
			throw new java.lang.Exception("Not serializable object");
		}

		String json = (String) getAnnotation(clase, "Table", "json");

		if (json.length() > 0) {
			// executeUpdate closes the prepared statement after it runs, even when the run fails.
			executeUpdate(deleteJSON(connection, serializable));
		} else {
			throw new java.lang.Exception("Not implemented yet");
		}

	} // delete

	/**
	 * The class is loaded by name with Class.forName; the where text is placed into the SQL
	 * verbatim, with no parameters bound.
	 */
	public static void delete(Connection connection, String className, String where) throws java.lang.Exception {

		Class clase = Class.forName(className);

		if (!existAnnotation(clase, "Table")) {
			throw new java.lang.Exception("Not serializable object");
		}

		String json = (String) getAnnotation(clase, "Table", "json");

		if (json.length() > 0) {
			executeUpdate(deleteJSON(connection, clase, where));
		} else {
			throw new java.lang.Exception("Not implemented yet");
		}

	} // delete

	private static PreparedStatement deleteJSON(Connection connection, Class clase, String where)
			throws java.lang.Exception {

		String name = (String) getAnnotation(clase, "Table", "name");

		// The where "id = 5" gives "DELETE FROM t WHERE id = 5".
		String command = "DELETE FROM " + name + " WHERE " + where;

		PreparedStatement statement = connection.prepareStatement(command);

		return statement;
	} // deleteJSON(Connection connection, Class clase, String where)

	private static PreparedStatement deleteJSON(Connection connection, Object serializable)
			throws java.lang.Exception {

		Class clase = serializable.getClass();

		String name = (String) getAnnotation(clase, "Table", "name");

		List<Field> lfield = getFields(clase, "Column", "primary", true);

		// Primary keys id and ts give "DELETE FROM t WHERE id = ? AND ts = ?".
		String command = "DELETE FROM " + name + " WHERE ";
		for (int i = 0; i < lfield.size(); i++) {
			String fieldName = (String) getAnnotation(lfield.get(i), "Column", "name");
			command += fieldName + " = ?";
			if (i != lfield.size() - 1) {
				command += " AND ";
			}
		}

		PreparedStatement statement = connection.prepareStatement(command);

		// Values are bound in the same order as the placeholders, using 1-based JDBC indexes.
		for (int i = 0; i < lfield.size(); i++) {
			addColumn(serializable, lfield.get(i), statement, (i + 1));
			command += lfield.get(i).getName() + " = ?";
			if (i != (lfield.size() - 1)) {
				command += " AND ";
			}
		}

		return statement;
	} // deleteJSON(Connection connection, Object serializable)

}
