package art.library.persistence.database.function;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TableOperations {

	public static int getNumberAnnotations(Object serializable, String annotationName, String annotationValue)
			throws java.lang.Exception {
		int result = 0;
		Field[] fields = serializable.getClass().getFields();
		for (Field field : fields) {
			try {
				boolean primary = (boolean) getAnnotation(field, annotationName, annotationValue);
				if (primary == true) {
					result++;
				}
			} catch (java.lang.Exception ex) {
				// Do nothing
			}
		}
		return result;
	}

	/**
	 * @param clase          Class with annotations.
	 * @param annotationName Name annotation
	 * @return Is true if exist the annotation with the indicated name
	 */
	public static boolean existAnnotation(Class clase, String annotationName) {
		for (Annotation annotation : clase.getDeclaredAnnotations()) {
			if (annotation.annotationType().getSimpleName().equals(annotationName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @param field          Field with annotations.
	 * @param annotationName Name annotation
	 * @return Is true if exist the annotation with the indicated name
	 */
	public static boolean existAnnotation(Field field, String annotationName) {
		for (Annotation annotation : field.getDeclaredAnnotations()) {
			if (annotation.annotationType().getSimpleName().equals(annotationName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @param clase          Class with annotations.
	 * @param annotationName Name annotation
	 * @return The annotation with the indicated name
	 * @throws java.lang.Exception Exception if the annotation is not exist
	 */
	public static Annotation getAnnotation(Class clase, String annotationName) throws java.lang.Exception {
		for (Annotation annotation : clase.getDeclaredAnnotations()) {
			if (annotation.annotationType().getSimpleName().equals(annotationName)) {
				return annotation;
			}
		}
		throw new java.lang.Exception();
	}

	/**
	 * @param clase          Class with annotations.
	 * @param annotationName Name annotation.
	 * @param attributeName  Name / attribute name
	 * @return Return the object
	 */
	public static Object getAnnotation(Class clase, String annotationName, String attributeName)
			throws java.lang.Exception {
		for (Annotation annotation : clase.getDeclaredAnnotations()) {
			if (annotation.annotationType().getSimpleName().equals(annotationName)) {
				Object result = annotation.annotationType().getMethod(attributeName).invoke(annotation);
				return result;
			}
		}
		throw new java.lang.Exception(clase.toString() + ";" + annotationName + ";" + attributeName);
	}

	/**
	 * @param field          Field with annotations.
	 * @param annotationName Name annotation.
	 * @param attributeName  Name / attribute name
	 * @return Return the object
	 */
	public static Object getAnnotation(Field field, String annotationName, String attributeName)
			throws java.lang.Exception {
		for (Annotation annotation : field.getDeclaredAnnotations()) {
			if (annotation.annotationType().getSimpleName().equals(annotationName)) {
				Object result = annotation.annotationType().getMethod(attributeName).invoke(annotation);
				return result;
			}
		}
		throw new java.lang.Exception(field.toString() + ";" + annotationName + ";" + attributeName);
	}

	/**
	 * @param clase          Class and SubClass with annotations.
	 * @param annotationName Name annotation.
	 * @return Return a list with fields objects.
	 */
	public static List<Field> getFields(Class clase, String annotationName) throws java.lang.Exception {

		List<Field> result = new ArrayList<Field>();

		Field[] fields = clase.getFields();
		for (Field field : fields) {
			try {
				if (existAnnotation(field, annotationName)) {
					result.add(field);
				}
			} catch (java.lang.Exception ex) {
				// Do nothing
			}
		}

		return result;

	}

	/**
	 * @param clase          Class and subfields with annotations.
	 * @param annotationName Name annotation.
	 * @param attributeName  Name / attribute name
	 * @param attributeValue Value / attribute value
	 * @return Return a list with fields objects.
	 */
	public static List<Field> getFields(Class clase, String annotationName, String attributeName, Object attributeValue)
			throws java.lang.Exception {

		List<Field> result = new ArrayList<Field>();

		Field[] fields = clase.getFields();
		for (Field field : fields) {
			try {
				Object value = getAnnotation(field, annotationName, attributeName);
				if (value.equals(attributeValue)) {
					result.add(field);
				}
			} catch (java.lang.Exception ex) {
				// Do nothing
			} // try - catch
		} // for

		return result;

	}

	/**
	 * Add data to the instance statement.
	 * 
	 * @param serializable  Object with annotations @Table and @Column
	 * @param field         @Column object to set
	 * @param statement     PreparedStatement object
	 * @param statementline Int statement line number
	 * @throws Exception
	 */
	public static void addColumn(Object serializable, Field field, PreparedStatement statement, int statementline)
			throws Exception {

		Class classType = field.getType();

		if (classType.isPrimitive() || classType.isAssignableFrom(String.class)
				|| classType.isAssignableFrom(Date.class) || Number.class.isAssignableFrom(classType)
				|| classType.isAssignableFrom(Boolean.class)) {
			addColumnPrimitive(serializable, field, statement, statementline);
		} else {
			throw new Exception("Not implemented yet : " + classType.getName());
		}

	}

	public static void addColumnPrimitive(Object serializable, Field field, PreparedStatement statement,
			int statementline) throws Exception {

		Class classType = field.getType();

		field.setAccessible(true);
		Object value = field.get(serializable);

		if (classType.isAssignableFrom(Boolean.class)) {
			statement.setBoolean(statementline, (Boolean) value);
		} else if (classType.isAssignableFrom(Byte.class)) {
			statement.setByte(statementline, (Byte) value);
		} else if (classType.isAssignableFrom(Short.class)) {
			statement.setShort(statementline, (Short) value);
		} else if (classType.isAssignableFrom(Integer.class)) {
			statement.setInt(statementline, (Integer) value);
		} else if (classType.isAssignableFrom(Long.class)) {
			statement.setLong(statementline, (Long) value);
		} else if (classType.isAssignableFrom(Float.class)) {
			statement.setFloat(statementline, (Float) value);
		} else if (classType.isAssignableFrom(Double.class)) {
			statement.setDouble(statementline, (Double) value);
		} else if (classType.isAssignableFrom(String.class)) {
			statement.setString(statementline, (String) value);
		} else if (classType.isAssignableFrom(Date.class)) {
			// Date to timestamp
			statement.setTimestamp(statementline, new Timestamp(((Date) value).getTime()));
		} else if (classType.isAssignableFrom(boolean.class)) {
			statement.setBoolean(statementline, (Boolean) value);
		} else if (classType.isAssignableFrom(byte.class)) {
			statement.setByte(statementline, (Byte) value);
		} else if (classType.isAssignableFrom(short.class)) {
			statement.setShort(statementline, (Short) value);
		} else if (classType.isAssignableFrom(int.class)) {
			statement.setInt(statementline, (Integer) value);
		} else if (classType.isAssignableFrom(long.class)) {
			statement.setLong(statementline, (Long) value);
		} else if (classType.isAssignableFrom(float.class)) {
			statement.setFloat(statementline, (Float) value);
		} else if (classType.isAssignableFrom(double.class)) {
			statement.setDouble(statementline, (Double) value);
		} else {
			throw new Exception("Not implemented yet " + classType.getName());
		}

	}

	public static int executeUpdate(PreparedStatement statement) throws Exception {
		try {
			return statement.executeUpdate();
		} finally {
			close(statement);
		}
	}

	public static void executeUpdate(Connection connection, final String command) throws Exception {
		PreparedStatement statement = null;
		try {
			statement = connection.prepareStatement(command);
			statement.executeUpdate();
		} finally {
			close(statement);
		}
	}

	public static void close(PreparedStatement statement, ResultSet resultset) {
		close(resultset);
		close(statement);
	}

	public static void close(PreparedStatement statement) {
		try {
			statement.close();
		} catch (Exception ex) {
			// Do not do anything
		}
	}

	public static void close(ResultSet resultset) {

		try {
			resultset.getStatement().close();
		} catch (Exception ex) {
			// Do not do anything
		}

		try {
			resultset.close();
		} catch (Exception ex) {
			// Do not do anything
		}
	}

}
