/*
 * Wraps the layout service with three additions. When branch.permissions.articles is true, a new
 * page gets UPDATE, CONFIGURE_PORTLETS and ADD_LAYOUT for every branch role that already holds
 * UPDATE on that page or on one of its ancestors. The full page update merges per-locale values
 * from a descriptionExtra request parameter into the description entry of the page's type
 * settings. It then saves those settings with the parent type-settings update. This class also
 * overrides that type-settings update, applying the theme's default layout template when the
 * settings lack the layoutUpdateable key.
 */
package as.asac.modules.services;

import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.Layout;
import com.liferay.portal.kernel.model.ResourceConstants;
import com.liferay.portal.kernel.model.Role;
import com.liferay.portal.kernel.model.role.RoleConstants;
import com.liferay.portal.kernel.service.LayoutLocalServiceUtil;
import com.liferay.portal.kernel.service.LayoutServiceWrapper;
import com.liferay.portal.kernel.service.ResourcePermissionLocalServiceUtil;
import com.liferay.portal.kernel.service.RoleLocalServiceUtil;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.service.ServiceWrapper;
import com.liferay.portal.kernel.util.GetterUtil;
import com.liferay.portal.kernel.util.LocaleUtil;
import com.liferay.portal.kernel.util.LocalizationUtil;
import com.liferay.portal.kernel.util.MapUtil;
import com.liferay.portal.kernel.util.PropsUtil;
import com.liferay.portal.kernel.util.UnicodeProperties;
import com.liferay.portal.kernel.util.Validator;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.osgi.service.component.annotations.Component;

/**
 * Registering the class as a ServiceWrapper puts its overrides in front of the portal's layout
 * service; the no-argument constructor passes null, as wrappers supplied by the framework do.
 */
@Component(
	    service = ServiceWrapper.class
)
public class LayoutLocalServiceOverride extends LayoutServiceWrapper {

	private static final Log _log = LogFactoryUtil.getLog(
			LayoutLocalServiceOverride.class);
	
	public LayoutLocalServiceOverride() {
		super(null);
	}

	@Override
	public Layout addLayout(long groupId, boolean privateLayout,
			long parentLayoutId, Map<Locale, String> localeNamesMap,
			Map<Locale, String> localeTitlesMap,
			Map<Locale, String> descriptionMap, Map<Locale, String> keywordsMap,
			Map<Locale, String> robotsMap, String type, String typeSettings,
			boolean hidden, long masterLayoutPlid,
			Map<Locale, String> friendlyURLMap, ServiceContext serviceContext)
			throws PortalException {

		Layout layout = super.addLayout(groupId, privateLayout, parentLayoutId, localeNamesMap, localeTitlesMap,
				descriptionMap, keywordsMap, robotsMap, type, typeSettings, hidden, masterLayoutPlid, friendlyURLMap, serviceContext);


		// The new page's own plid feeds the role lookup, so the permission chain starts at the new
		// page itself.
		long plid = layout.getPlid();
		// by default the properties are set it to false
		boolean branchPermissionsArticles = GetterUtil.getBoolean(PropsUtil.get("branch.permissions.articles"));
		if(_log.isDebugEnabled()) {
			_log.debug("plid: " + plid);
			_log.debug("branchPermissionsArticles: " + branchPermissionsArticles);
		}

		if(branchPermissionsArticles){
			// Each qualifying role gets the three actions on the new page only, at individual
			// scope; roles found on several pages in the chain are set once per match.
			if(Validator.isNotNull(plid) && Validator.isNotNull(layout)){
				long companyId = layout.getCompanyId();
				String className = Layout.class.getName();
				String primKey =  String.valueOf(layout.getPlid());
				int scope = ResourceConstants.SCOPE_INDIVIDUAL;
				String[] actionIds = new String[] { "UPDATE", "CONFIGURE_PORTLETS", "ADD_LAYOUT" };
				List<Role> roles = getBranchRolesPermissions(plid,
						layout.getGroupId(), layout.getUserId(), "UPDATE");
				for (Role role : roles) {
					_log.debug("END role: " + role.getName());
					ResourcePermissionLocalServiceUtil.setResourcePermissions(
							companyId, className, scope, primKey, role.getRoleId(), actionIds);
				}
			}
		}
		return layout;
	}

	@Override
	public Layout updateLayout(long groupId, boolean privateLayout,
			long layoutId, long parentLayoutId,
			Map<Locale, String> localeNamesMap,
			Map<Locale, String> localeTitlesMap,
			Map<Locale, String> descriptionMap, Map<Locale, String> keywordsMap,
			Map<Locale, String> robotsMap, String type, boolean hidden,
			Map<Locale, String> friendlyURLMap, boolean hasIconImage,
			byte[] iconBytes, long masterLayoutPlid, long styleBookEntryId,
			ServiceContext serviceContext)
			throws PortalException {

		Layout layout = super.updateLayout(groupId, privateLayout, layoutId, parentLayoutId, localeNamesMap,
				localeTitlesMap, descriptionMap, keywordsMap, robotsMap, type, hidden, friendlyURLMap, hasIconImage,
				iconBytes, masterLayoutPlid, styleBookEntryId, serviceContext);

		// Reads one value per locale from request parameters built on the name descriptionExtra,
		// using the request held by the service context. An empty map skips the extra save
		// entirely.
		Map<Locale, String> settingDescriptionMap = LocalizationUtil.getLocalizationMap(serviceContext.getRequest(),
				"descriptionExtra");

		if(MapUtil.isNotEmpty(settingDescriptionMap)){
			UnicodeProperties layoutTypeSettingsUnicodeProperties = layout.getTypeSettingsProperties();

			// The stored description XML is the starting point, so locales missing from the
			// request keep their current text.
			String settingDescriptionXML = layoutTypeSettingsUnicodeProperties.getProperty("description");

			for (Map.Entry<Locale, String> entry : settingDescriptionMap.entrySet()) {
				Locale locale = entry.getKey();
				String value = entry.getValue();

				// Each locale's value is written under its language id; for example, an entry for
				// Locale.US updates the en_US element.
				settingDescriptionXML = LocalizationUtil.updateLocalization(settingDescriptionXML, "description", value, LocaleUtil.toLanguageId(locale));
			}

			if(_log.isDebugEnabled()){
				_log.debug(settingDescriptionMap);
				_log.debug(settingDescriptionXML);
			}

			layoutTypeSettingsUnicodeProperties.put("description", settingDescriptionXML);

			// This calls the parent type-settings update directly rather than this class's
			// override, so the layout-template step below does not run for this save. Its result
			// is not kept; the method returns the layout from the first update.
			super.updateLayout(layout.getGroupId(), layout.isPrivateLayout(), layout.getLayoutId(), layoutTypeSettingsUnicodeProperties.toString());
		}

		return layout;
	}

	/**
	 * Uses the same ancestor walk as the article wrapper: it collects branch roles with actionId
	 * on the page or any ancestor, one entry per matching page. The result is empty when the plid
	 * matches no layout, and a lookup failure keeps the roles found so far.
	 */
	private List<Role> getBranchRolesPermissions(long plid, long groupId, long userId, String actionId) {

		List<Role> roles = new ArrayList<>();

		Layout layout = LayoutLocalServiceUtil.fetchLayout(plid);
		if(Validator.isNotNull(layout))
		{
			List<Role> branchRoles = getBranchRoles(layout.getCompanyId(), new int[]{RoleConstants.TYPE_SITE, RoleConstants.TYPE_ORGANIZATION}, "branch");

			long companyId = layout.getCompanyId();
			String className = Layout.class.getName();
			int scope = ResourceConstants.SCOPE_INDIVIDUAL;

			try {
				List<Layout> layouts = new ArrayList<>();
				List<Layout> ancestors = layout.getAncestors();
				layouts.add(layout);
				layouts.addAll(ancestors);

				for (Layout l : layouts) {

					String primKey = String.valueOf(l.getPlid());
					_log.debug("l: "+l.getFriendlyURL());

					for (Role branchRole : branchRoles) {

						boolean hasPermission = ResourcePermissionLocalServiceUtil
								.hasResourcePermission(companyId, className, scope, primKey, branchRole.getRoleId(),
										actionId);
						_log.debug(
								"layout : " + l.getFriendlyURL() + ", role: " + branchRole.getName() + ", permssion: " + hasPermission);

						if (hasPermission) {
							roles.add(branchRole);
						}
					}
				}

			} catch (PortalException e) {
				_log.error(e);
			}
		}

		return roles;
	}

	/**
	 * After the parent saves the type settings, a page whose settings lack layoutUpdateable takes
	 * the theme setting layout-default-template-id as its layout-template-id and is saved a second
	 * time through the local service. When that theme setting is empty, the page is left as the
	 * parent saved it.
	 */
	@Override
	public Layout updateLayout(
			long groupId, boolean privateLayout, long layoutId,
			String typeSettings)
			throws PortalException {
		Layout layout = super.updateLayout(groupId, privateLayout, layoutId, typeSettings);

		if (Validator.isNotNull(layout)) {

			UnicodeProperties typeSettingsProperties = layout.getTypeSettingsProperties();

			_log.debug("typeSettingsProperties: "+typeSettingsProperties);

            if (!typeSettingsProperties.containsKey("layoutUpdateable")) {

            	String layoutDefaultTemplateId = layout.getThemeSetting("layout-default-template-id", "");

				_log.debug("layoutDefaultTemplateId: "+layoutDefaultTemplateId);

				if(Validator.isNotNull(layoutDefaultTemplateId)) {

					typeSettingsProperties.put("layout-template-id", layoutDefaultTemplateId);

					// Writing the modified properties back onto the layout is what puts the
					// template change into the layout that the next call persists.
					layout.setTypeSettingsProperties(typeSettingsProperties);

					layout = LayoutLocalServiceUtil.updateLayout(layout);
				}
            }
		}

		return layout;
	}

	/**
	 * Applies the same filter as in the article wrapper: it keeps roles of the given types whose
	 * subtype is "branch", or all of them when subtype is null or blank.
	 */
	private List<Role> getBranchRoles(long companyId, int[] types, String subtype) {
		List<Role> roles = new ArrayList<>();
		
		String branchSubtype = "branch";
		try {
			List<Role> rolesList = RoleLocalServiceUtil.getRoles(companyId, types);

			for (Role role : rolesList) {
				if(Validator.isNotNull(subtype)){
					if(Objects.equals(role.getSubtype(), branchSubtype)){
						_log.debug("BRANCH role: "+role.getName());
						roles.add(role);
					}
				}
				else
				{
					roles.add(role);
				}
			}
		} catch (Exception e) {
			_log.error(e);
		}
		return roles;
	}

}
