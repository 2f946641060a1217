/*
 * Checks which branch role JournalArticleServiceOverride grants rights to on a new article. With a
 * referring page, it is the site role that holds UPDATE on that page. With no referring page, it
 * is the organization role that holds VIEW on the article's structure. The rights are read back
 * from the in-memory permission store at individual scope.
 */
package as.asac.modules.services;

import static org.junit.jupiter.api.Assertions.assertEquals;

import as.asac.stubs.StandInJournalArticleService;
import as.asac.stubs.StandInPortal;
import as.asac.stubs.Start;

import com.liferay.journal.model.JournalArticle;
import com.liferay.portal.kernel.model.Layout;
import com.liferay.portal.kernel.model.Role;
import com.liferay.portal.kernel.model.role.RoleConstants;

import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class JournalArticleServiceOverrideTest {

	@BeforeEach
	void setUp() throws Exception {
		StandInPortal.install();

		_userId = StandInPortal.addUser(Start.COMPANY_ID, "jdoe", "jdoe@example.com").getUserId();
		_branchRole = StandInPortal.addRole(Start.COMPANY_ID, RoleConstants.TYPE_SITE, "branch", "Branch Editor");
		_otherBranchRole = StandInPortal.addRole(Start.COMPANY_ID, RoleConstants.TYPE_ORGANIZATION, "branch", "Branch Manager");
		_page = StandInPortal.addLayout(
			Start.COMPANY_ID, Start.GROUP_ID, _userId, false, 0, "/branches", "", Collections.emptyMap());

		Start.grant(Layout.class.getName(), String.valueOf(_page.getPlid()), _branchRole, "UPDATE");
		// BRANCH-NEWS is the structure key that Start.addArticle passes, so the wrapped service
		// attaches this structure to every article these tests add.
		Start.grant(
			Start.STRUCTURE_RESOURCE, String.valueOf(StandInPortal.addStructure(Start.COMPANY_ID, "BRANCH-NEWS").getStructureId()),
			_otherBranchRole, "VIEW");

		_service.setWrappedService(new StandInJournalArticleService());
	}

	@Test
	void addArticleFromPageGrantsBranchRoleHoldingUpdateOnPage() throws Exception {
		JournalArticle article = Start.addArticle(_service, Start.serviceContext(_userId, Start.referer(_page)));

		// The actions come back as a sorted set printed as text, so they appear in alphabetical
		// order whatever order they were granted in.
		assertEquals("[DELETE, UPDATE]", _actions(article, _branchRole));
		// The structure's VIEW holder gets nothing here, so a referring page takes precedence over
		// the structure.
		assertEquals("[]", _actions(article, _otherBranchRole));
	}

	@Test
	void addArticleWithoutPageGrantsBranchRoleViewingStructure() throws Exception {
		JournalArticle article = Start.addArticle(_service, Start.serviceContext(_userId, null));

		assertEquals("[DELETE, UPDATE]", _actions(article, _otherBranchRole));
		assertEquals("[]", _actions(article, _branchRole));
	}

	@Test
	void addArticleGrantsNothingWithoutProperty() throws Exception {
		// install reloads the properties before each test, so removing this key affects only this
		// test. Neither the page path nor the structure path grants anything without it.
		StandInPortal.properties.remove("branch.permissions.articles");

		JournalArticle fromPage = Start.addArticle(_service, Start.serviceContext(_userId, Start.referer(_page)));
		JournalArticle withoutPage = Start.addArticle(_service, Start.serviceContext(_userId, null));

		assertEquals("[]", _actions(fromPage, _branchRole));
		assertEquals("[]", _actions(withoutPage, _otherBranchRole));
	}

	private String _actions(JournalArticle article, Role role) {
		return Start.actions(JournalArticle.class.getName(), article.getResourcePrimKey(), role);
	}

	private Role _branchRole;
	private Role _otherBranchRole;
	private Layout _page;
	private final JournalArticleServiceOverride _service = new JournalArticleServiceOverride();
	private long _userId;

}
