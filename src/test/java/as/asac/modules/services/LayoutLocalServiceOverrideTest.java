/*
 * Exercises LayoutLocalServiceOverride on top of StandInLayoutService in three areas. A new page
 * grants rights to branch roles that hold UPDATE on one of its ancestors. Per-locale
 * descriptionExtra request parameters are merged into the stored description. Updating type
 * settings sets the theme's default layout template. setUp builds a root page with theme default
 * 2_columns_ii and a parent page under it with an empty default, and new pages go under the
 * parent.
 */
package as.asac.modules.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import as.asac.stubs.StandInLayoutService;
import as.asac.stubs.StandInPortal;
import as.asac.stubs.Start;

import com.liferay.portal.kernel.model.Layout;
import com.liferay.portal.kernel.model.Role;
import com.liferay.portal.kernel.model.role.RoleConstants;

import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

class LayoutLocalServiceOverrideTest {

	@BeforeEach
	void setUp() throws Exception {
		StandInPortal.install();

		_userId = StandInPortal.addUser(Start.COMPANY_ID, "jdoe", "jdoe@example.com").getUserId();
		_branchRole = StandInPortal.addRole(Start.COMPANY_ID, RoleConstants.TYPE_SITE, "branch", "Branch Editor");
		_root = _addLayout(0, "", "2_columns_ii");
		// Layout ids count the group's public pages, so the root gets layout id 1 and the parent
		// layout id 2.
		_parent = _addLayout(_root.getLayoutId(), "", "");

		_service.setWrappedService(new StandInLayoutService());
	}

	@Test
	void addLayoutGrantsBranchRoleHoldingUpdateOnPage() throws Exception {
		Start.grant(Layout.class.getName(), String.valueOf(_parent.getPlid()), _branchRole, "UPDATE");

		assertEquals("[ADD_LAYOUT, CONFIGURE_PORTLETS, UPDATE]", _actions(_addLayoutUnderParent(), _branchRole));
	}

	@Test
	void addLayoutGrantsOnlyBranchSiteOrOrganizationRoles() throws Exception {
		Role organizationBranchRole = StandInPortal.addRole(Start.COMPANY_ID, RoleConstants.TYPE_ORGANIZATION, "branch", "Branch Manager");
		Role siteRole = StandInPortal.addRole(Start.COMPANY_ID, RoleConstants.TYPE_SITE, "", "Site Editor");
		Role regularBranchRole = StandInPortal.addRole(Start.COMPANY_ID, RoleConstants.TYPE_REGULAR, "branch", "Regular Branch");

		// UPDATE is held on the root, which is the parent's parent, so the expected grant shows
		// that ancestors beyond the direct parent count.
		Start.grant(Layout.class.getName(), String.valueOf(_root.getPlid()), organizationBranchRole, "UPDATE");
		Start.grant(Layout.class.getName(), String.valueOf(_parent.getPlid()), siteRole, "UPDATE");
		Start.grant(Layout.class.getName(), String.valueOf(_parent.getPlid()), regularBranchRole, "UPDATE");

		Layout layout = _addLayoutUnderParent();

		assertEquals("[ADD_LAYOUT, CONFIGURE_PORTLETS, UPDATE]", _actions(layout, organizationBranchRole));
		// Both of these roles hold UPDATE on the parent, but neither qualifies. The site role has
		// an empty subtype, and the regular role has a type other than site or organization.
		// _branchRole holds nothing on any ancestor in this test.
		assertEquals("[]", _actions(layout, siteRole));
		assertEquals("[]", _actions(layout, regularBranchRole));
		assertEquals("[]", _actions(layout, _branchRole));
	}

	@Test
	void addLayoutGrantsNothingWithoutProperty() throws Exception {
		// Page grants depend on the same branch.permissions.articles key as the article grants, so
		// removing it stops them too.
		StandInPortal.properties.remove("branch.permissions.articles");
		Start.grant(Layout.class.getName(), String.valueOf(_parent.getPlid()), _branchRole, "UPDATE");

		assertEquals("[]", _actions(_addLayoutUnderParent(), _branchRole));
	}

	@Test
	void updateLayoutMergesDescriptionExtraKeepingStoredLocales() throws Exception {
		// The stored description holds only de_DE, which is not one of the available locales
		// (en_US and es_ES). The test checks that this entry survives the merge.
		_parent.setTypeSettings(
			"description=<?xml version='1.0' encoding='UTF-8'?><root available-locales=\"de_DE\" " +
				"default-locale=\"de_DE\"><description language-id=\"de_DE\">Filiale</description></root>\n");

		MockHttpServletRequest request = new MockHttpServletRequest();

		request.addParameter("descriptionExtra_en_US", "Opening hours");
		request.addParameter("descriptionExtra_es_ES", "Horario");

		_updateLayout(request);

		String description = _parent.getTypeSettingsProperties().getProperty("description");

		assertTrue(description.contains("<description language-id=\"de_DE\">Filiale</description>"));
		assertTrue(description.contains("<description language-id=\"en_US\">Opening hours</description>"));
		assertTrue(description.contains("<description language-id=\"es_ES\">Horario</description>"));
	}

	@Test
	void updateTypeSettingsSetsThemeDefaultTemplate() throws Exception {
		// The root has no layoutUpdateable setting and a theme default of 2_columns_ii, so
		// updating its type settings writes that value into layout-template-id.
		_service.updateLayout(Start.GROUP_ID, false, _root.getLayoutId(), "column-1=56");

		assertEquals("2_columns_ii", _root.getTypeSettingsProperties().getProperty("layout-template-id"));
	}

	@Test
	void updateTypeSettingsLeavesTemplateWhenUpdateableOrNoThemeDefault() throws Exception {
		// The root is marked layoutUpdateable=false, and the parent's theme default is the empty
		// string, so neither gets a template id.
		_service.updateLayout(Start.GROUP_ID, false, _root.getLayoutId(), "layoutUpdateable=false");
		_service.updateLayout(Start.GROUP_ID, false, _parent.getLayoutId(), "column-1=56");

		assertNull(_root.getTypeSettingsProperties().getProperty("layout-template-id"));
		assertNull(_parent.getTypeSettingsProperties().getProperty("layout-template-id"));
	}

	private String _actions(Layout layout, Role role) {
		return Start.actions(Layout.class.getName(), layout.getPlid(), role);
	}

	private Layout _addLayout(long parentLayoutId, String typeSettings, String layoutDefaultTemplateId) {
		return StandInPortal.addLayout(
			Start.COMPANY_ID, Start.GROUP_ID, _userId, false, parentLayoutId, "/page", typeSettings,
			Collections.singletonMap("layout-default-template-id", layoutDefaultTemplateId));
	}

	private Layout _addLayoutUnderParent() throws Exception {
		// The service context carries no request, so this call never supplies a referer or
		// description parameters.
		return _service.addLayout(
			Start.GROUP_ID, false, _parent.getLayoutId(), Start.names("Lisbon"), null, null, null, null, "portlet",
			"", false, 0, Start.names("/lisbon"), Start.serviceContext(_userId, null));
	}

	private void _updateLayout(MockHttpServletRequest request) throws Exception {
		// Keeps the parent under the root and passes the request in the service context, where the
		// override reads the descriptionExtra parameters.
		_service.updateLayout(
			Start.GROUP_ID, false, _parent.getLayoutId(), _root.getLayoutId(), Start.names("Branches"), null, null,
			null, null, "portlet", false, Start.names("/branches"), false, null, 0, 0,
			Start.serviceContext(_userId, request));
	}

	private Role _branchRole;
	private Layout _parent;
	private Layout _root;
	private final LayoutLocalServiceOverride _service = new LayoutLocalServiceOverride();
	private long _userId;

}
