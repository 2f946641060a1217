/*
 * Runs LoginPostAction on requests built by Start.loginRequest and checks what it logs through
 * java.util.logging. setUp attaches a capturing handler to the action's logger, and tearDown
 * removes it again. Each test logs in once, flushes the handler and searches the formatted text.
 */
package as.asac.events.login.post;

import static org.junit.jupiter.api.Assertions.assertTrue;

import as.asac.stubs.StandInPortal;
import as.asac.stubs.Start;

import com.liferay.portal.kernel.events.LifecycleEvent;
import com.liferay.portal.kernel.exception.NoSuchUserException;

import java.io.ByteArrayOutputStream;
import java.util.logging.Handler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletResponse;

class LoginPostActionTest {

	@BeforeEach
	void setUp() throws Exception {
		StandInPortal.install();

		// install does not reset the id counter, so the user id differs from test to test and the
		// expected lines are built from it.
		_userId = StandInPortal.addUser(Start.COMPANY_ID, "jdoe", "jdoe@example.com").getUserId();

		_logger.addHandler(_handler);
	}

	@AfterEach
	void tearDown() {
		// The logger is shared across the JVM, so a handler left attached would keep taking
		// records from later tests.
		_logger.removeHandler(_handler);
	}

	@Test
	void logsLoginWithSiteFriendlyURL() throws Exception {
		assertTrue(
			_login(_userId, "/branch-office").contains(
				"INFO: Login (/branch-office): {userId: " + _userId + ", screeName: jdoe, email: jdoe@example.com}"));
	}

	@Test
	void logsPlainLineWithoutVirtualHostLayoutSet() throws Exception {
		assertTrue(
			_login(_userId, null).contains(
				"INFO: Login: {userId: " + _userId + ", screeName: jdoe, email: jdoe@example.com}"));
	}

	@Test
	void logsErrorWithoutThrowingForUnknownUser() throws Exception {
		// No user holds this id, so the portal lookup throws NoSuchUserException. The test passes
		// only if the action logs that at SEVERE, with the exception's class name in the appended
		// stack trace, instead of throwing it.
		String log = _login(_userId + 1000, "/branch-office");

		assertTrue(log.contains("SEVERE: No User exists with the primary key " + (_userId + 1000)));
		assertTrue(log.contains(NoSuchUserException.class.getName()));
	}

	private String _login(long userId, String friendlyURL) throws Exception {
		new LoginPostAction().processLifecycleEvent(
			new LifecycleEvent(Start.loginRequest(userId, friendlyURL), new MockHttpServletResponse()));

		// StreamHandler buffers its records, so without flush the stream can still be empty when
		// it is read.
		_handler.flush();

		return _out.toString();
	}

	private final Logger _logger = Logger.getLogger(LoginPostAction.class.getName());
	private final ByteArrayOutputStream _out = new ByteArrayOutputStream();
	private final Handler _handler = new StreamHandler(_out, new SimpleFormatter());
	private long _userId;

}
