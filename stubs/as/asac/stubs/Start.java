/*
 * Start for the stand-in portal: does the portal's part for this module (creates its three
 * components, hands each override its wrapped service, delivers a login through login.events.post)
 * and drives each job once on data that it seeds, printing what came back.
 */
package as.asac.stubs;

import as.asac.events.login.post.LoginPostAction;
import as.asac.modules.services.JournalArticleServiceOverride;
import as.asac.modules.services.LayoutLocalServiceOverride;

import com.liferay.dynamic.data.mapping.model.DDMStructure;
import com.liferay.journal.model.JournalArticle;
import com.liferay.portal.kernel.events.LifecycleEvent;
import com.liferay.portal.kernel.model.Group;
import com.liferay.portal.kernel.model.Layout;
import com.liferay.portal.kernel.model.LayoutSet;
import com.liferay.portal.kernel.model.ResourceConstants;
import com.liferay.portal.kernel.model.Role;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.model.role.RoleConstants;
import com.liferay.portal.kernel.service.ResourcePermissionLocalServiceUtil;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.HashMapBuilder;
import com.liferay.portal.kernel.util.LocaleUtil;
import com.liferay.portal.kernel.util.WebKeys;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;

import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class Start {

	public static final long COMPANY_ID = 20101;

	public static final long GROUP_ID = 20121;

	/** The resource on whose VIEW permission the article grants fall back. */
	public static final String STRUCTURE_RESOURCE =
		"com.liferay.dynamic.data.mapping.model.DDMStructure-com.liferay.journal.model.JournalArticle";

	public static void main(String[] args) throws Exception {
		StandInPortal.install();

		User user = StandInPortal.addUser(COMPANY_ID, "jdoe", "jdoe@example.com");
		Role branchRole = StandInPortal.addRole(COMPANY_ID, RoleConstants.TYPE_SITE, "branch", "Branch Editor");
		Layout parent = StandInPortal.addLayout(
			COMPANY_ID, GROUP_ID, user.getUserId(), false, 0, "/branches", "",
			Collections.singletonMap("layout-default-template-id", "2_columns_ii"));
		DDMStructure structure = StandInPortal.addStructure(COMPANY_ID, "BRANCH-NEWS");

		grant(Layout.class.getName(), String.valueOf(parent.getPlid()), branchRole, "UPDATE");
		grant(STRUCTURE_RESOURCE, String.valueOf(structure.getStructureId()), branchRole, "VIEW");

		LoginPostAction loginPostAction = new LoginPostAction();
		LayoutLocalServiceOverride layoutService = new LayoutLocalServiceOverride();
		JournalArticleServiceOverride journalArticleService = new JournalArticleServiceOverride();

		// The portal hands each service wrapper its wrapped service when it registers the wrapper.
		// Here setWrappedService is called by hand, before any other call.
		layoutService.setWrappedService(new StandInLayoutService());
		journalArticleService.setWrappedService(new StandInJournalArticleService());

		System.out.println("1. Login audit:");
		// The portal runs login.events.post actions on every login with the live request and
		// response. Here one action runs once on a built request.
		loginPostAction.processLifecycleEvent(
			new LifecycleEvent(loginRequest(user.getUserId(), "/branch-office"), new MockHttpServletResponse()));

		ServiceContext serviceContext = serviceContext(user.getUserId(), new MockHttpServletRequest());

		Layout page = layoutService.addLayout(
			GROUP_ID, false, parent.getLayoutId(), names("Lisbon"), null, null, null, null, "portlet", "", false, 0,
			names("/branches/lisbon"), serviceContext);

		System.out.println(
			"2. Page grants: " + page.getFriendlyURL() + " under " + parent.getFriendlyURL() + ", " +
				branchRole.getName() + " holds " + actions(Layout.class.getName(), page.getPlid(), branchRole));

		MockHttpServletRequest request = new MockHttpServletRequest();

		request.addParameter("descriptionExtra_en_US", "Opening hours 9-17");
		request.addParameter("descriptionExtra_es_ES", "Horario 9-17");

		layoutService.updateLayout(
			GROUP_ID, false, page.getLayoutId(), parent.getLayoutId(), names("Lisbon"), null, null, null, null,
			"portlet", false, names("/branches/lisbon"), false, null, 0, 0, serviceContext(user.getUserId(), request));

		System.out.println(
			"3. Extra page description: " + page.getTypeSettingsProperties().getProperty("description"));

		layoutService.updateLayout(GROUP_ID, false, parent.getLayoutId(), "column-1=56");

		System.out.println(
			"4. Default page template: " + parent.getTypeSettingsProperties().getProperty("layout-template-id"));

		JournalArticle fromPage = addArticle(journalArticleService, serviceContext(user.getUserId(), referer(page)));
		JournalArticle withoutPage = addArticle(journalArticleService, serviceContext(user.getUserId(), null));

		System.out.println(
			"5. Article grants: " + branchRole.getName() + " holds " +
				actions(JournalArticle.class.getName(), fromPage.getResourcePrimKey(), branchRole) +
					" on the article added from " + page.getFriendlyURL() + ", " +
						actions(JournalArticle.class.getName(), withoutPage.getResourcePrimKey(), branchRole) +
							" on the one added with no referring page");
	}

	public static String actions(String name, long primKey, Role role) {
		return String.valueOf(
			StandInPortal.getActions(
				COMPANY_ID, name, ResourceConstants.SCOPE_INDIVIDUAL, String.valueOf(primKey), role.getRoleId()));
	}

	public static JournalArticle addArticle(JournalArticleServiceOverride service, ServiceContext serviceContext)
		throws Exception {

		return service.addArticle(
			GROUP_ID, 0, 0, 0, "", true, names("Branch news"), null, names("branch-news"), "<root/>",
			"BRANCH-NEWS", "BRANCH-NEWS-TEMPLATE", null, 1, 1, 2026, 0, 0, 0, 0, 0, 0, 0, true, 0, 0, 0, 0, 0, true,
			true, false, null, null, null, null, serviceContext);
	}

	public static void grant(String name, String primKey, Role role, String actionId) throws Exception {
		ResourcePermissionLocalServiceUtil.setResourcePermissions(
			COMPANY_ID, name, ResourceConstants.SCOPE_INDIVIDUAL, primKey, role.getRoleId(),
			new String[] {actionId});
	}

	/** A login request from a user, on the site at friendlyURL when friendlyURL is not null. */
	public static MockHttpServletRequest loginRequest(long userId, String friendlyURL) {
		MockHttpServletRequest request = new MockHttpServletRequest();

		request.setAttribute(WebKeys.USER_ID, userId);

		if (friendlyURL != null) {
			Group group = StandInPortal.model(Group.class, "GroupId", GROUP_ID, "FriendlyURL", friendlyURL);

			// This layout set carries only its group, so its other getters give null or zero and
			// its other methods throw, unlike Liferay's LayoutSet.
			request.setAttribute(
				WebKeys.VIRTUAL_HOST_LAYOUT_SET, StandInPortal.model(LayoutSet.class, "Group", group));
		}

		return request;
	}

	public static Map<Locale, String> names(String name) {
		return HashMapBuilder.put(LocaleUtil.getDefault(), name).build();
	}

	/** A request whose theme display names the page that the user came from. */
	public static MockHttpServletRequest referer(Layout layout) {
		// This theme display holds only the referer plid, whereas the portal fills company, user,
		// layout and the rest on every request.
		ThemeDisplay themeDisplay = new ThemeDisplay();

		themeDisplay.setRefererPlid(layout.getPlid());

		MockHttpServletRequest request = new MockHttpServletRequest();

		request.setAttribute(WebKeys.THEME_DISPLAY, themeDisplay);

		return request;
	}

	public static ServiceContext serviceContext(long userId, MockHttpServletRequest request) {
		ServiceContext serviceContext = new ServiceContext();

		serviceContext.setCompanyId(COMPANY_ID);
		serviceContext.setUserId(userId);
		serviceContext.setRequest(request);

		return serviceContext;
	}

}
