package app.monitor;

import app.core.SystemVariables;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ExpressionMonitorTest {
	int active = 0;
	int inactive = 0;

	ExpressionMonitor monitor(String on, String off) {
		ExpressionMonitor m = new ExpressionMonitor();
		m.setName("test");
		m.setActiveExpression(on);
		m.setInactiveExpression(off);
		m.setCallback(new MonitorCallback() {
			@Override
			public void onActive() {
				active++;
			}

			@Override
			public void onInactive() {
				inactive++;
			}
		});
		return m;
	}

	@Test
	void callsBackOnceOnEachEdge() {
		SystemVariables.getInstance().setValue("monTest", 0);
		ExpressionMonitor m = monitor("AppEvent.monTest > 5", "AppEvent.monTest < 2");
		m.evaluate(null);
		assertEquals(0, active + inactive);
		SystemVariables.getInstance().setValue("monTest", 6);
		m.evaluate(null);
		m.evaluate(null);
		assertEquals(1, active);
		// between the two thresholds nothing changes
		SystemVariables.getInstance().setValue("monTest", 3);
		m.evaluate(null);
		assertEquals(0, inactive);
		SystemVariables.getInstance().setValue("monTest", 1);
		m.evaluate(null);
		m.evaluate(null);
		assertEquals(1, inactive);
		SystemVariables.getInstance().setValue("monTest", 7);
		m.evaluate(null);
		assertEquals(2, active);
	}

	@Test
	void anExpressionThatDoesNotEvaluateStaysFalse() {
		ExpressionMonitor m = monitor("noSuchChannel > 1 || 1", "1");
		m.evaluate(null);
		assertFalse(m.isActive());
		assertEquals(0, active);
	}
}
