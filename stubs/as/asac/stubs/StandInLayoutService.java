/*
 * Stand-in for the portal's LayoutService, the service that LayoutLocalServiceOverride wraps: it
 * adds and updates pages in the stand-in portal's memory.
 */
package as.asac.stubs;

import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.model.Layout;
import com.liferay.portal.kernel.service.LayoutServiceWrapper;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.util.LocaleUtil;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class StandInLayoutService extends LayoutServiceWrapper {

	public StandInLayoutService() {
		super(null);
	}

	@Override
	public Layout addLayout(
		long groupId, boolean privateLayout, long parentLayoutId, Map<Locale, String> localeNamesMap,
		Map<Locale, String> localeTitlesMap, Map<Locale, String> descriptionMap, Map<Locale, String> keywordsMap,
		Map<Locale, String> robotsMap, String type, String typeSettings, boolean hidden, long masterLayoutPlid,
		Map<Locale, String> friendlyURLMap, ServiceContext serviceContext) {

		// Names, titles, descriptions and the other maps are dropped, and only the default-locale
		// friendly URL and the type settings are kept.
		return StandInPortal.addLayout(
			serviceContext.getCompanyId(), groupId, serviceContext.getUserId(), privateLayout, parentLayoutId,
			friendlyURLMap.get(LocaleUtil.getDefault()), typeSettings, new HashMap<>());
	}

	@Override
	public Layout updateLayout(
			long groupId, boolean privateLayout, long layoutId, long parentLayoutId,
			Map<Locale, String> localeNamesMap, Map<Locale, String> localeTitlesMap,
			Map<Locale, String> descriptionMap, Map<Locale, String> keywordsMap, Map<Locale, String> robotsMap,
			String type, boolean hidden, Map<Locale, String> friendlyURLMap, boolean hasIconImage, byte[] iconBytes,
			long masterLayoutPlid, long styleBookEntryId, ServiceContext serviceContext)
		throws PortalException {

		Layout layout = StandInPortal.getLayout(groupId, privateLayout, layoutId);

		// Only the parent and friendly URL change. Names, titles, descriptions, type, hidden flag
		// and icon are ignored, whereas Liferay's LayoutService updates all of them.
		layout.setParentLayoutId(parentLayoutId);
		layout.setFriendlyURL(friendlyURLMap.getOrDefault(LocaleUtil.getDefault(), layout.getFriendlyURL()));

		return layout;
	}

	@Override
	public Layout updateLayout(long groupId, boolean privateLayout, long layoutId, String typeSettings)
		throws PortalException {

		Layout layout = StandInPortal.getLayout(groupId, privateLayout, layoutId);

		layout.setTypeSettings(typeSettings);

		return layout;
	}

}
