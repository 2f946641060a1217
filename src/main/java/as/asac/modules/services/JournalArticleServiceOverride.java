/*
 * Wraps the journal article service so that, after normal article creation, branch roles get
 * UPDATE and DELETE on the new article when the property branch.permissions.articles is true.
 * Branch roles are site or organization roles whose subtype is "branch". When the request has a
 * referer page, a branch role qualifies if it holds UPDATE on that page or on any of its
 * ancestors. Without a referer page, a role qualifies if it holds VIEW on the article's structure.
 * Permission lookups that fail are logged and simply yield fewer qualifying roles.
 */
package as.asac.modules.services;

import com.liferay.dynamic.data.mapping.model.DDMStructure;
import com.liferay.journal.model.JournalArticle;
import com.liferay.journal.service.JournalArticleService;
import com.liferay.journal.service.JournalArticleServiceWrapper;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.Layout;
import com.liferay.portal.kernel.model.ResourceConstants;
import com.liferay.portal.kernel.model.Role;
import com.liferay.portal.kernel.model.role.RoleConstants;
import com.liferay.portal.kernel.service.LayoutLocalServiceUtil;
import com.liferay.portal.kernel.service.ResourcePermissionLocalServiceUtil;
import com.liferay.portal.kernel.service.RoleLocalServiceUtil;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.service.ServiceWrapper;
import com.liferay.portal.kernel.util.GetterUtil;
import com.liferay.portal.kernel.util.LocaleUtil;
import com.liferay.portal.kernel.util.PropsUtil;
import com.liferay.portal.kernel.util.Validator;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

/**
 * Registering the class as a ServiceWrapper makes the portal route journal article service calls
 * through it; the null passed to super in the constructor is the usual pattern for wrappers whose
 * target is supplied by the framework.
 */
@Component(service = ServiceWrapper.class)
public class JournalArticleServiceOverride extends JournalArticleServiceWrapper {

    @Reference
    protected JournalArticleService
            journalArticleService;

    public JournalArticleServiceOverride() {
        super(null);
    }

    @Override
    public JournalArticle addArticle(long groupId, long folderId, long classNameId, long classPK, String articleId,
                                     boolean autoArticleId, Map<Locale, String> titleMap,
                                     Map<Locale, String> descriptionMap,
                                     Map<Locale, String> friendlyURLMap, String content,
                                     String ddmStructureKey, String ddmTemplateKey, String layoutUuid,
                                     int displayDateMonth, int displayDateDay, int displayDateYear,
                                     int displayDateHour, int displayDateMinute, int expirationDateMonth,
                                     int expirationDateDay, int expirationDateYear, int expirationDateHour,
                                     int expirationDateMinute, boolean neverExpire, int reviewDateMonth,
                                     int reviewDateDay, int reviewDateYear, int reviewDateHour, int reviewDateMinute,
                                     boolean neverReview, boolean indexable, boolean smallImage,
                                     String smallImageURL, File smallFile, Map<String, byte[]> images, String articleURL,
                                     ServiceContext serviceContext) throws PortalException {

        // Creation runs first and unchanged; permissions are only added afterwards, to the article
        // that creation returns.
        JournalArticle journalArticle = super.addArticle(groupId, folderId, classNameId,
                classPK, articleId, autoArticleId, titleMap, descriptionMap, friendlyURLMap,
                content, ddmStructureKey, ddmTemplateKey, layoutUuid, displayDateMonth, displayDateDay,
                displayDateYear, displayDateHour, displayDateMinute, expirationDateMonth,
                expirationDateDay, expirationDateYear, expirationDateHour, expirationDateMinute,
                neverExpire, reviewDateMonth, reviewDateDay, reviewDateYear, reviewDateHour,
                reviewDateMinute, neverReview, indexable, smallImage, smallImageURL,
                smallFile, images, articleURL, serviceContext);

		// The referer plid is the page the request came from. It is 0 when there is no service
		// context or theme display, and 0 selects the structure-based branch below.
		long refererPlid = Validator.isNotNull(serviceContext) && Validator.isNotNull(serviceContext.getThemeDisplay()) ? serviceContext.getThemeDisplay().getRefererPlid(): 0;

		// by default the properties are set it to false
        boolean branchPermissionsArticles = GetterUtil.getBoolean(PropsUtil.get("branch.permissions.articles"));
		_log.debug("refererPlid: "+refererPlid);
		_log.debug("branchPermissionsArticles: "+branchPermissionsArticles);

		// Both branches grant the same two actions at individual scope on the article's resource
		// primary key; they differ only in which roles qualify.
		if(branchPermissionsArticles){
			if(Validator.isNotNull(refererPlid) && Validator.isNotNull(journalArticle)){
				long companyId = journalArticle.getCompanyId();
				String className = JournalArticle.class.getName();
				String primKey =  String.valueOf(journalArticle.getResourcePrimKey());
				int scope = ResourceConstants.SCOPE_INDIVIDUAL;
				String[] actionIds = new String[] { "UPDATE", "DELETE" };
				// A role that holds UPDATE on several pages in the chain appears once per page, so
				// the loop below sets the same actions for it several times.
				List<Role> roles = getLayoutBranchRolesPermissions(refererPlid,
						journalArticle.getGroupId(), journalArticle.getUserId(), "UPDATE");
				for (Role role : roles) {
					_log.debug("END role: " + role.getName());
					// This sets the role's actions on this single article to UPDATE and DELETE.
					ResourcePermissionLocalServiceUtil.setResourcePermissions(
							companyId, className, scope, primKey, role.getRoleId(), actionIds);
				}
			}
			else
			{
				long companyId = journalArticle.getCompanyId();
				String className = JournalArticle.class.getName();
				String primKey =  String.valueOf(journalArticle.getResourcePrimKey());
				int scope = ResourceConstants.SCOPE_INDIVIDUAL;
				String[] actionIds = new String[] { "UPDATE", "DELETE" };
				// With no referer page, the article's DDM structure decides: roles that may view
				// that structure get edit rights on the article.
				DDMStructure ddmStructure = journalArticle.getDDMStructure();
				List<Role> roles = getDDMStructureBranchRolesPermissions(ddmStructure,
						journalArticle.getGroupId(), journalArticle.getUserId(), "VIEW");
				for (Role role : roles) {
					_log.debug("END role: " + role.getName());
					ResourcePermissionLocalServiceUtil.setResourcePermissions(
							companyId, className, scope, primKey, role.getRoleId(), actionIds);
				}
			}
		}
		return journalArticle;
    }

	/**
	 * Collects branch roles holding actionId on the page with this plid or on its ancestors. For
	 * example, page 30 under 20 under 10 gives the chain [30, 20, 10], and a role with UPDATE on
	 * 30 and on 10 is added twice. The result is empty when the plid matches no layout.
	 */
	private List<Role> getLayoutBranchRolesPermissions(long plid, long groupId, long userId, String actionId){

		List<Role> roles = new ArrayList<>();

		Layout layout = LayoutLocalServiceUtil.fetchLayout(plid);

		if(Validator.isNotNull(layout))
		{
			// The subtype argument only switches filtering on; the match itself is against the
			// fixed "branch" value inside getBranchRoles.
			List<Role> branchRoles = getBranchRoles(layout.getCompanyId(), new int[]{RoleConstants.TYPE_SITE, RoleConstants.TYPE_ORGANIZATION}, "branch");

			long companyId = layout.getCompanyId();
			String className = Layout.class.getName();
			int scope = ResourceConstants.SCOPE_INDIVIDUAL;

			// If a PortalException is thrown midway, the roles found before it are still returned.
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
	 * Runs the same role check as the layout variant, but against one structure. The permission is
	 * looked up under the composite resource name below, not under the plain structure class name.
	 * The result is empty for a null structure.
	 */
	private List<Role> getDDMStructureBranchRolesPermissions(DDMStructure ddmStructure, long groupId, long userId, String actionId){

		List<Role> roles = new ArrayList<>();

		if(Validator.isNotNull(ddmStructure))
		{
			List<Role> branchRoles = getBranchRoles(ddmStructure.getCompanyId(), new int[]{RoleConstants.TYPE_SITE, RoleConstants.TYPE_ORGANIZATION}, "branch");

			long companyId = ddmStructure.getCompanyId();
			String className = "com.liferay.dynamic.data.mapping.model.DDMStructure-com.liferay.journal.model.JournalArticle";
			int scope = ResourceConstants.SCOPE_INDIVIDUAL;

			try {

				// The structure id, not its key, is the primary key of the permission entry.
				String primKey = String.valueOf(ddmStructure.getStructureId());

				for (Role branchRole : branchRoles) {

					boolean hasPermission = ResourcePermissionLocalServiceUtil
							.hasResourcePermission(companyId, className, scope, primKey, branchRole.getRoleId(),
									actionId);
					_log.debug("ddmStructure : " + ddmStructure.getName(LocaleUtil.getDefault()) + ", role: " + branchRole.getName() + ", permssion: " + hasPermission);

					if (hasPermission) {
						roles.add(branchRole);
					}
				}

			} catch (PortalException e) {
				_log.error(e);
			}
		}

		return roles;
	}

	/**
	 * Returns the company's roles of the given types, keeping only those whose subtype equals
	 * "branch" when subtype is not null or blank; a null or blank subtype keeps every role. Any
	 * exception from the role query is logged and returns an empty list.
	 */
	private List<Role> getBranchRoles(long companyId, int[] types, String subtype) {
		List<Role> roles = new ArrayList<>();
		
		String branchSubtype = "branch";
		try {
			List<Role> rolesList = RoleLocalServiceUtil.getRoles(companyId, types);

			for (Role role : rolesList) {
				if(Validator.isNotNull(subtype)){
					// Objects.equals handles roles with no subtype, which simply do not match.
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

	private static final Log _log = LogFactoryUtil.getLog(
			JournalArticleServiceOverride.class);

}
