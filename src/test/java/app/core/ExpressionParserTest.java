/*
 * Evaluates expressions against a fixed context in which only rpm and ecu2.tps are channels. The
 * tests check operator precedence and associativity, and that comparisons and logic yield 1 or 0.
 * They also check that names in a parsed tree are read at evaluation time, not at parse time, and
 * which inputs are refused and with what message.
 */
package app.core;

import expression.InvalidExpressionException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import static org.junit.jupiter.api.Assertions.*;

class ExpressionParserTest {
	/**
	 * rpm reads 3000, and every other name reads 42. Only the two names accepted by isChannel can
	 * reach getChannelValue.
	 */
	static final ExpressionContext ctx = new ExpressionContext() {
		@Override
		public boolean isChannel(String name) {
			return name.equals("rpm") || name.equals("ecu2.tps");
		}

		@Override
		public double getChannelValue(String name) {
			return name.equals("rpm") ? 3000 : 42;
		}
	};

	static double eval(String e) throws InvalidExpressionException {
		return ExpressionParser.evaluate(e, ctx);
	}

	@Test
	void arithmeticKeepsPrecedenceAndAssociativity() throws Exception {
		assertEquals(7, eval("1 + 2 * 3"));
		assertEquals(9, eval("(1 + 2) * 3"));
		// Division associates to the left: (8 / 2) / 2 gives 2, whereas 8 / (2 / 2) would give 8.
		assertEquals(2, eval("8 / 2 / 2"));
		assertEquals(-1, eval("1 - 1 - 1"));
		assertEquals(-6, eval("-2 * 3"));
		assertEquals(1.5, eval(".5 + 1.0"));
	}

	@Test
	void comparisonsAndLogicGiveOneOrZero() throws Exception {
		assertEquals(1, eval("rpm > 2999"));
		assertEquals(0, eval("rpm < 3000"));
		assertEquals(1, eval("rpm <= 3000 && rpm >= 3000"));
		assertEquals(1, eval("rpm = 3000"));
		assertEquals(1, eval("rpm == 3000"));
		assertEquals(1, eval("rpm != 1"));
		// Any non-zero value counts as true, so 0 || 2 gives 1 and !5 gives 0.
		assertEquals(1, eval("0 || 2"));
		assertEquals(0, eval("1 && 0"));
		assertEquals(1, eval("!(rpm > 6000)"));
		assertEquals(0, eval("!5"));
		// && binds tighter than ||, comparisons tighter than both, arithmetic tighter still
		assertEquals(1, eval("1 || 1 && 0"));
		// Traced: 3000 / 1000 + 1 is 4, 4 > 3 is 1, and 1 && 1 is 1.
		assertEquals(1, eval("rpm / 1000 + 1 > 3 && 1"));
	}

	@Test
	void namesReadTheContextAndSystemVariablesWhenEvaluated() throws Exception {
		SystemVariables.getInstance().setValue("parserTestGear", 3);
		// ecu2.tps reads 42 from the context, and the AppEvent. prefix reads from SystemVariables,
		// which holds 3. The sum is 45.
		assertEquals(45, eval("ecu2.tps + AppEvent.parserTestGear"));
		ExpressionParser.Node n = ExpressionParser.parse("AppEvent.parserTestGear * 2", ctx);
		SystemVariables.getInstance().setValue("parserTestGear", 5);
		// The tree parsed while the variable was 3 gives 5 * 2 = 10 after the update, so the value
		// is fetched on each evaluate.
		assertEquals(10, n.evaluate());
	}

	@ParameterizedTest
	@ValueSource(strings = {"", "  ", "rpm >", "(rpm > 1", "rpm > 1)", "rpm 1", "rpm # 2", "1.2.3", "* 2", "rpm >> 1", "AppEvent.noSuchVariable > 1"})
	void malformedExpressionsAreRefused(String e) {
		assertThrows(InvalidExpressionException.class, () -> ExpressionParser.parse(e, ctx));
	}

	@Test
	void errorsNameWhatIsWrong() {
		assertEquals("Unknown channel: tps", assertThrows(InvalidExpressionException.class, () -> eval("tps > 1")).getMessage());
		// With a null context, every bare name fails as an unknown channel at parse time, even
		// rpm.
		assertEquals("Unknown channel: rpm", assertThrows(InvalidExpressionException.class, () -> ExpressionParser.parse("rpm > 1", null)).getMessage());
		assertTrue(assertThrows(InvalidExpressionException.class, () -> eval("(rpm > 1")).getMessage().startsWith("Missing ')'"));
	}
}
