/*
 * Parses in two stages. The constructor tokenizes the whole text, then recursive descent from
 * parseOr down to parseUnary consumes tokens by advancing pos. Each level wraps the nodes below it
 * in a lambda Node. Names are checked while parsing, so an unknown channel or AppEvent variable
 * fails at parse time. Values are read only in evaluate, so each call sees the current values.
 * Operators of one level group to the left: a - b - c is (a - b) - c. Each parse call builds a
 * fresh parser, so pos never carries over between expressions.
 */
package app.core;

import expression.InvalidExpressionException;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses and evaluates the expressions of monitors, user actions and data log conditions.
 * Values are numbers; a comparison or logical operator gives 1 (true) or 0 (false), and any
 * value other than 0 counts as true.
 *
 * <pre>
 * or      := and ('||' and)*
 * and     := compare ('&amp;&amp;' compare)*
 * compare := sum (('&lt;' | '&gt;' | '&lt;=' | '&gt;=' | '=' | '==' | '!=') sum)*
 * sum     := product (('+' | '-') product)*
 * product := unary (('*' | '/') unary)*
 * unary   := ('!' | '-') unary | number | name | '(' or ')'
 * </pre>
 * A name is a channel of the context (another device's channel as device.channel) or
 * AppEvent.variable, a variable of {@link SystemVariables}.
 */
public class ExpressionParser {
	public static final String APP_EVENT_PREFIX = "AppEvent.";
	public static long loadTime = 0;
	public static boolean useRemote = false;

	/**
	 * A parsed expression.
	 */
	public interface Node {
		double evaluate();
	}

	private final List<String> tokens;
	private final String text;
	private final ExpressionContext context;
	/**
	 * Index of the next unread token; only accept and parseUnary advance it.
	 */
	private int pos = 0;

	private ExpressionParser(String text, ExpressionContext context) throws InvalidExpressionException {
		this.text = text;
		this.context = context;
		this.tokens = tokenize(text);
	}

	/**
	 * Checks the expression against the context and returns it parsed.
	 */
	public static Node parse(String expression, ExpressionContext context) throws InvalidExpressionException {
		// Null and whitespace-only input is rejected before tokenizing, so the parser never starts
		// on zero tokens.
		if (expression == null || expression.trim().isEmpty()) {
			throw new InvalidExpressionException("Expression is empty");
		}
		ExpressionParser p = new ExpressionParser(expression, context);
		Node n = p.parseOr();
		// Leftover tokens mean parsing stopped early: "1 2" parses 1, then throws on '2'.
		if (p.pos < p.tokens.size()) {
			throw new InvalidExpressionException("Unexpected '" + p.tokens.get(p.pos) + "' in: " + expression);
		}
		return n;
	}

	public static double evaluate(String expression, ExpressionContext context) throws InvalidExpressionException {
		return parse(expression, context).evaluate();
	}

	public static boolean isTrue(String expression, ExpressionContext context) throws InvalidExpressionException {
		return evaluate(expression, context) != 0;
	}

	private static List<String> tokenize(String s) throws InvalidExpressionException {
		List<String> out = new ArrayList<>();
		int i = 0;
		while (i < s.length()) {
			char c = s.charAt(i);
			if (Character.isWhitespace(c)) {
				i++;
			} else if (Character.isDigit(c) || (c == '.' && i + 1 < s.length() && Character.isDigit(s.charAt(i + 1)))) {
				int start = i;
				while (i < s.length() && (Character.isDigit(s.charAt(i)) || s.charAt(i) == '.')) {
					i++;
				}
				out.add(s.substring(start, i));
			} else if (Character.isLetter(c) || c == '_') {
				int start = i;
				// Dots are allowed inside names, so device.channel and AppEvent.x each stay one
				// token.
				while (i < s.length() && (Character.isLetterOrDigit(s.charAt(i)) || s.charAt(i) == '_' || s.charAt(i) == '.')) {
					i++;
				}
				out.add(s.substring(start, i));
			} else {
				// Two-character operators are tried first so "<=" is not split into "<" and "=".
				String two = i + 1 < s.length() ? s.substring(i, i + 2) : "";
				if (two.equals("&&") || two.equals("||") || two.equals("<=") || two.equals(">=") || two.equals("==") || two.equals("!=")) {
					out.add(two);
					i += 2;
				} else if ("!-+*/<>=()".indexOf(c) >= 0) {
					out.add(String.valueOf(c));
					i++;
				} else {
					throw new InvalidExpressionException("Invalid character '" + c + "' at position " + (i + 1) + " in: " + s);
				}
			}
		}
		return out;
	}

	private String peek() {
		return pos < tokens.size() ? tokens.get(pos) : null;
	}

	private boolean accept(String... ops) {
		String t = peek();
		for (String op : ops) {
			// op.equals(t) is false when t is null at the end of input, so accept simply fails
			// there.
			if (op.equals(t)) {
				pos++;
				return true;
			}
		}
		return false;
	}

	private static double bool(boolean b) {
		return b ? 1 : 0;
	}

	private Node parseOr() throws InvalidExpressionException {
		Node left = parseAnd();
		while (accept("||")) {
			Node l = left, r = parseAnd();
			// left is copied into l because a lambda can capture only effectively final locals. ||
			// stops early: r is not evaluated when l is non-zero.
			left = () -> bool(l.evaluate() != 0 || r.evaluate() != 0);
		}
		return left;
	}

	private Node parseAnd() throws InvalidExpressionException {
		Node left = parseCompare();
		while (accept("&&")) {
			Node l = left, r = parseCompare();
			left = () -> bool(l.evaluate() != 0 && r.evaluate() != 0);
		}
		return left;
	}

	private Node parseCompare() throws InvalidExpressionException {
		Node left = parseSum();
		// Comparisons chain left to right: 1 < 2 < 3 becomes (1 < 2) < 3, that is 1 < 3, giving 1.
		while (accept("<", ">", "<=", ">=", "=", "==", "!=")) {
			String op = tokens.get(pos - 1);
			Node l = left, r = parseSum();
			switch (op) {
				case "<": left = () -> bool(l.evaluate() < r.evaluate()); break;
				case ">": left = () -> bool(l.evaluate() > r.evaluate()); break;
				case "<=": left = () -> bool(l.evaluate() <= r.evaluate()); break;
				case ">=": left = () -> bool(l.evaluate() >= r.evaluate()); break;
				case "!=": left = () -> bool(l.evaluate() != r.evaluate()); break;
				// Reached for both "=" and "==", which mean the same.
				default: left = () -> bool(l.evaluate() == r.evaluate());
			}
		}
		return left;
	}

	private Node parseSum() throws InvalidExpressionException {
		Node left = parseProduct();
		while (accept("+", "-")) {
			boolean plus = tokens.get(pos - 1).equals("+");
			Node l = left, r = parseProduct();
			left = plus ? () -> l.evaluate() + r.evaluate() : () -> l.evaluate() - r.evaluate();
		}
		return left;
	}

	private Node parseProduct() throws InvalidExpressionException {
		Node left = parseUnary();
		while (accept("*", "/")) {
			boolean times = tokens.get(pos - 1).equals("*");
			Node l = left, r = parseUnary();
			// Division follows double rules: 1/0 gives Infinity, and 0/0 gives NaN, which isTrue
			// counts as true because NaN != 0.
			left = times ? () -> l.evaluate() * r.evaluate() : () -> l.evaluate() / r.evaluate();
		}
		return left;
	}

	private Node parseUnary() throws InvalidExpressionException {
		String t = peek();
		if (t == null) {
			throw new InvalidExpressionException("Incomplete expression, a value is missing at the end of: " + text);
		}
		// The token is consumed before its kind is known; a stray ')' or operator reaches the
		// final throw.
		pos++;
		if (t.equals("!")) {
			Node n = parseUnary();
			// Maps 0 to 1 and any other value to 0. Unary operators bind tighter than '*': "-2*3"
			// is (-2)*3.
			return () -> bool(n.evaluate() == 0);
		}
		if (t.equals("-")) {
			Node n = parseUnary();
			return () -> -n.evaluate();
		}
		if (t.equals("(")) {
			Node n = parseOr();
			if (!accept(")")) {
				throw new InvalidExpressionException("Missing ')' in: " + text);
			}
			return n;
		}
		char c = t.charAt(0);
		if (Character.isDigit(c) || c == '.') {
			try {
				double v = Double.parseDouble(t);
				return () -> v;
			} catch (NumberFormatException e) {
				throw new InvalidExpressionException("Invalid number: " + t);
			}
		}
		if (Character.isLetter(c) || c == '_') {
			return channel(t);
		}
		throw new InvalidExpressionException("Unexpected '" + t + "' in: " + text);
	}

	private Node channel(String name) throws InvalidExpressionException {
		// The prefix is checked before the context, so AppEvent names work even with a null
		// context, and their values are read at evaluation time.
		if (name.startsWith(APP_EVENT_PREFIX)) {
			String var = name.substring(APP_EVENT_PREFIX.length());
			if (!SystemVariables.getInstance().isVariable(var)) {
				throw new InvalidExpressionException("Unknown AppEvent variable: " + var);
			}
			return () -> SystemVariables.getInstance().getValue(var);
		}
		// With a null context, only numbers and AppEvent names can be parsed.
		if (context == null || !context.isChannel(name)) {
			throw new InvalidExpressionException("Unknown channel: " + name);
		}
		ExpressionContext ctx = context;
		return () -> ctx.getChannelValue(name);
	}
}
