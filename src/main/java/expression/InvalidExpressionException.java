package expression;

/**
 * An expression that does not parse, or names a channel that is not there.
 */
public class InvalidExpressionException extends Exception {

	public InvalidExpressionException(String message) {
		super(message);
	}
}
