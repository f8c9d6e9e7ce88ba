package art.library.model.devices.colors.controller.M.types;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * A demand's logical expression split into steps the controller evaluates one at a time. Every
 * parenthesised group, innermost first, becomes a named sub-expression and is replaced by its
 * name; what is left is the main expression. "D1 & (D2 | (D3 & D4))" gives the sub-expressions
 * E1 = "D3 & D4" and E2 = "D2 | E1", and the main expression "D1 & E2".
 */
public class LogicalExpression {
	private final String mainExpression;
	
	// Insertion order, so a sub-expression comes after those it uses.
	private final Map<String, String> mexpression = new LinkedHashMap<String, String>();
	
	/**
	 * Throws IllegalArgumentException when the parentheses do not pair up. A null expression is
	 * read as empty.
	 */
	public LogicalExpression(String expression) {
		String original = (expression == null) ? "" : expression;
		String text = original;
		int index = 0;
		int close;
		while ((close = text.indexOf(')')) >= 0) {
			int open = text.lastIndexOf('(', close);
			if (open < 0) {
				throw new IllegalArgumentException("Unbalanced parentheses: " + original);
			}
			// Names already used by the expression itself are skipped.
			String name;
			do {
				index++;
				name = "E" + index;
			} while (Pattern.compile("\\b" + name + "\\b").matcher(original).find());
			mexpression.put(name, text.substring(open + 1, close).trim());
			text = text.substring(0, open) + name + text.substring(close + 1);
		}
		if (text.indexOf('(') >= 0) {
			throw new IllegalArgumentException("Unbalanced parentheses: " + original);
		}
		mainExpression = text.trim();
	}
	
	public String getMainExpression() {
		return mainExpression;
	}
	
	/**
	 * Sub-expressions by name, in the order they must be evaluated.
	 */
	public Map<String, String> getExpressions() {
		return mexpression;
	}
}
