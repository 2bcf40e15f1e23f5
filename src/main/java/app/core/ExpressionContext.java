package app.core;

/**
 * The channels an expression may name, and their current values.
 */
public interface ExpressionContext {

	boolean isChannel(String name);

	double getChannelValue(String name);
}
