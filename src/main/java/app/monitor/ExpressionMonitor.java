package app.monitor;

import app.core.ExpressionContext;
import app.core.ExpressionParser;

import expression.InvalidExpressionException;

import util.AppLog;

/**
 * Watches two expressions. Starting inactive, it turns active (and calls onActive) when the
 * active expression is true, and back to inactive (onInactive) when the inactive expression is.
 * An expression that does not evaluate counts as false; its error is logged once.
 */
public class ExpressionMonitor {
	private String name;
	private String activeExpression;
	private String inactiveExpression;
	private MonitorCallback callback;
	private boolean active = false;
	private String lastError = null;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setActiveExpression(String activeExpression) {
		this.activeExpression = activeExpression;
	}

	public void setInactiveExpression(String inactiveExpression) {
		this.inactiveExpression = inactiveExpression;
	}

	public void setCallback(MonitorCallback callback) {
		this.callback = callback;
	}

	/**
	 * Evaluates the expression that can change the state, and calls back on a change.
	 */
	public synchronized void evaluate(ExpressionContext context) {
		if (!active) {
			if (isTrue(activeExpression, context)) {
				active = true;
				callback.onActive();
			}
		} else if (isInactive(context)) {
			active = false;
			callback.onInactive();
		}
	}

	protected boolean isInactive(ExpressionContext context) {
		return isTrue(inactiveExpression, context);
	}

	protected boolean isTrue(String expression, ExpressionContext context) {
		try {
			boolean b = ExpressionParser.isTrue(expression, context);
			lastError = null;
			return b;
		} catch (InvalidExpressionException ex) {
			if (!ex.getMessage().equals(lastError)) {
				lastError = ex.getMessage();
				AppLog.warn("Monitor " + name + ": " + ex.getMessage());
			}
			return false;
		}
	}
}
