package as.asac.events.login.post;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import as.asac.stubs.StandInPortal;
import as.asac.stubs.Start;

import com.liferay.portal.kernel.events.LifecycleEvent;
import com.liferay.portal.kernel.exception.NoSuchUserException;
import com.liferay.portal.kernel.model.User;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletResponse;

class LoginPostActionTest {

	@BeforeEach
	void setUp() throws Exception {
		StandInPortal.install();

		_user = StandInPortal.addUser(Start.COMPANY_ID, "jdoe", "jdoe@example.com");

		_logger.addHandler(_handler);
	}

	@AfterEach
	void tearDown() {
		_logger.removeHandler(_handler);
	}

	@Test
	void logsLoginWithSiteFriendlyURL() throws Exception {
		_login(_user.getUserId(), "/branch-office");

		assertEquals(
			"Login (/branch-office): {userId: " + _user.getUserId() + ", screeName: jdoe, email: jdoe@example.com}",
			_records.get(0).getMessage());
	}

	@Test
	void logsPlainLineWithoutVirtualHostLayoutSet() throws Exception {
		_login(_user.getUserId(), null);

		assertEquals(
			"Login: {userId: " + _user.getUserId() + ", screeName: jdoe, email: jdoe@example.com}",
			_records.get(0).getMessage());
	}

	@Test
	void logsErrorWithoutThrowingForUnknownUser() throws Exception {
		_login(_user.getUserId() + 1000, "/branch-office");

		assertEquals(1, _records.size());
		assertInstanceOf(NoSuchUserException.class, _records.get(0).getThrown());
	}

	private void _login(long userId, String friendlyURL) throws Exception {
		new LoginPostAction().processLifecycleEvent(
			new LifecycleEvent(Start.loginRequest(userId, friendlyURL), new MockHttpServletResponse()));
	}

	private final Logger _logger = Logger.getLogger(LoginPostAction.class.getName());
	private final List<LogRecord> _records = new ArrayList<>();
	private User _user;

	private final Handler _handler = new Handler() {

		@Override
		public void publish(LogRecord record) {
			_records.add(record);
		}

		@Override
		public void flush() {
		}

		@Override
		public void close() {
		}

	};

}
