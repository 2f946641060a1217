/*
 * Stand-in for the portal's JournalArticleService, the service that JournalArticleServiceOverride
 * wraps: it adds an article that takes its structure from ddmStructureKey.
 */
package as.asac.stubs;

import com.liferay.journal.model.JournalArticle;
import com.liferay.journal.service.JournalArticleServiceWrapper;
import com.liferay.portal.kernel.service.ServiceContext;

import java.io.File;
import java.util.Locale;
import java.util.Map;

public class StandInJournalArticleService extends JournalArticleServiceWrapper {

	public StandInJournalArticleService() {
		super(null);
	}

	@Override
	public JournalArticle addArticle(
		long groupId, long folderId, long classNameId, long classPK, String articleId, boolean autoArticleId,
		Map<Locale, String> titleMap, Map<Locale, String> descriptionMap, Map<Locale, String> friendlyURLMap,
		String content, String ddmStructureKey, String ddmTemplateKey, String layoutUuid, int displayDateMonth,
		int displayDateDay, int displayDateYear, int displayDateHour, int displayDateMinute, int expirationDateMonth,
		int expirationDateDay, int expirationDateYear, int expirationDateHour, int expirationDateMinute,
		boolean neverExpire, int reviewDateMonth, int reviewDateDay, int reviewDateYear, int reviewDateHour,
		int reviewDateMinute, boolean neverReview, boolean indexable, boolean smallImage, String smallImageURL,
		File smallFile, Map<String, byte[]> images, String articleURL, ServiceContext serviceContext) {

		// Builds a map-backed article that is stored nowhere and ignores content, template, dates
		// and images, whereas Liferay's JournalArticleService persists the article with all of
		// them.
		return StandInPortal.model(
			JournalArticle.class, "CompanyId", serviceContext.getCompanyId(), "GroupId", groupId, "UserId",
			serviceContext.getUserId(), "ResourcePrimKey", StandInPortal.nextId(), "ArticleId", articleId,
			"TitleMap", titleMap, "DDMStructure", StandInPortal.getStructure(ddmStructureKey));
	}

}
