/*
 * Checks through SELECT COUNT(*) whether rows exist, either for an object's primary-key values or
 * for a WHERE text given by the caller. Like the delete path, both public methods need a non-empty
 * Table json attribute and otherwise throw. Each query closes its statement and result set in a
 * finally block through close(statement, result), which ignores nulls and close errors.
 */
package art.library.persistence.database.function;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;

public class TableExists extends TableOperations {

	public static boolean exists(Connection connection, Object serializable) throws java.lang.Exception {

		Class clase = serializable.getClass();

		if (!existAnnotation(clase, "Table")) {
			throw new java.lang.Exception("Not serializable object");
		}

		String json = (String) getAnnotation(clase, "Table", "json");

		if (json.length() > 0) {
			return existsJSON(connection, serializable);
		} else {
			throw new java.lang.Exception("Not implemented yet");
		}
	}

	public static boolean exists(Connection connection, String className, String where) throws java.lang.Exception {

		// The where text is concatenated into the query unchanged, so it must already be valid
		// SQL.
		Class clase = Class.forName(className);

		if (!existAnnotation(clase, "Table")) {
			throw new java.lang.Exception("Not serializable object");
		}

		String json = (String) getAnnotation(clase, "Table", "json");

		if (json.length() > 0) {
			return existsJSON(connection, clase, where);
		} else {
			throw new java.lang.Exception("Not implemented yet");
		}
	}

	private static boolean existsJSON(Connection connection, Class clase, String where) throws java.lang.Exception {

		PreparedStatement statement = null;
		ResultSet result = null;

		try {

			String name = (String) getAnnotation(clase, "Table", "name");

			String command = "SELECT COUNT(*) FROM " + name + " WHERE " + where;

			statement = connection.prepareStatement(command);
			result = statement.executeQuery();
			// A count above zero means true; no row or a count of 0 means false.
			if (!result.next()) {
				return false;
			} else if (result.getInt(1) > 0) {
				return true;
			}

			return false;

		} finally {
			// This also runs when prepareStatement failed; the close helpers catch the exception
			// from the still-null references.
			close(statement, result);
		}
	}

	private static boolean existsJSON(Connection connection, Object serializable) throws java.lang.Exception {

		PreparedStatement statement = null;
		ResultSet result = null;

		try {

			Class clase = serializable.getClass();

			String name = (String) getAnnotation(clase, "Table", "name");

			List<Field> lfield = getFields(clase, "Column", "primary", true);

			String command = "SELECT COUNT(*) FROM " + name + " WHERE ";
			// Each primary column adds "col = ?", joined with AND, e.g. "SELECT COUNT(*) FROM t
			// WHERE id = ? AND ts = ?".
			for (int i = 0; i < lfield.size(); i++) {
				String fieldName = (String) getAnnotation(lfield.get(i), "Column", "name");
				command += fieldName + " = ?";
				if (i != lfield.size() - 1) {
					command += " AND ";
				}
			}

			statement = connection.prepareStatement(command);

			// Binds each key value at index i + 1, matching the placeholder order built above.
			for (int i = 0; i < lfield.size(); i++) {
				addColumn(serializable, lfield.get(i), statement, (i + 1));
				command += lfield.get(i).getName() + " = ?";
				if (i != (lfield.size() - 1)) {
					command += " AND ";
				}
			}

			result = statement.executeQuery();
			if (!result.next()) {
				return false;
			} else if (result.getInt(1) > 0) {
				return true;
			}

			return false;

		} finally {
			close(statement, result);
		}
	}

}
