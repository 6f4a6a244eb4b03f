/*
 * Turns dates into English relative phrases or into the current user's preferred date-time format.
 * formatRelative hands dates from yesterday onward to Confluence's FriendlyDateFormatter and older
 * dates to a plain day count, then can wrap the first number in markers the caller gives. The four
 * Confluence components come either from the public constructor or, through getInstance, from
 * ContainerManager lookups by bean name.
 */
package com.galbevel.confluence.plugin.archiving.web.support;

import com.atlassian.confluence.core.DateFormatter;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.core.datetime.FriendlyDateFormatter;
import com.atlassian.confluence.core.datetime.RequestTimeThreadLocal;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.ConfluenceUserPreferences;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.i18n.I18NBeanFactory;
import com.atlassian.confluence.util.i18n.Message;
import com.atlassian.spring.container.ContainerManager;

import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;

import org.joda.time.DateTime;

public class UserFriendlyDateFormatter {
	private FormatSettingsManager formatSettingsManager;
	private I18NBeanFactory i18NBeanFactory;
	private LocaleManager localeManager;
	private UserAccessor userAccessor;

	/**
	 * Each call builds a new instance wired by container lookup rather than returning a shared
	 * one.
	 */
	public static UserFriendlyDateFormatter getInstance() {
		return new UserFriendlyDateFormatter();
	}

	public UserFriendlyDateFormatter(
			FormatSettingsManager formatSettingsManager,
			I18NBeanFactory i18NBeanFactory, LocaleManager localeManager,
			UserAccessor userAccessor) {
		this.formatSettingsManager = formatSettingsManager;
		this.i18NBeanFactory = i18NBeanFactory;
		this.localeManager = localeManager;
		this.userAccessor = userAccessor;
	}

	private UserFriendlyDateFormatter() {
		formatSettingsManager = (FormatSettingsManager) ContainerManager
				.getComponent("formatSettingsManager");
		i18NBeanFactory = (I18NBeanFactory) ContainerManager
				.getComponent("i18NBeanFactory");
		localeManager = (LocaleManager) ContainerManager
				.getComponent("localeManager");
		userAccessor = (UserAccessor) ContainerManager
				.getComponent("userAccessor");
	}

	public String formatRelative(Date date) {
		return formatRelative(date, "", "");
	}

	/**
	 * A null date returns a fixed phrase without delimiters. The cutoff is 23:59:59 on the day
	 * before yesterday, so yesterday, today and future dates get the friendly text. A date 2.5
	 * days old always falls before the cutoff and reads 2 days ago.
	 */
	public String formatRelative(Date date, String numericPhrasePrefix,
			String numericPhrasePostfix) {
		if (date == null) {
			return "unknown time ago";
		}
		DateTime lastSecondOfDayBeforeYesterday = DateTime.now().minusDays(1)
				.withTimeAtStartOfDay().minusSeconds(1);
		boolean needsFriendlyFormatting = new DateTime(date)
				.isAfter(lastSecondOfDayBeforeYesterday);
		String result;
		if (needsFriendlyFormatting) {
			result = builtInFriendlyFormatDays(date);
		} else {
			result = simplyFormatDays(date);
		}
		return addNumericPhraseDelimiters(result, numericPhrasePrefix,
				numericPhrasePostfix);
	}

	private String simplyFormatDays(Date date) {
		// Counts whole 24-hour periods since the date, truncated, so 60 hours gives 2; a count of
		// 1 drops the plural s.
		int days = (int) ((System.currentTimeMillis() - date.getTime()) / (1000 * 60 * 60 * 24));
		return String.format("%d day%s ago", days,
				days == 1 ? "" : "s");
	}

	/**
	 * Uses the authenticated user held on the current thread to pick the date formatter from that
	 * user's preferences.
	 */
	public String formatAccordingToUserPreferences(Date date) {
		ConfluenceUser user = AuthenticatedUserThreadLocal.get();
		ConfluenceUserPreferences preferences = userAccessor
				.getConfluenceUserPreferences(user);
		DateFormatter dateFormatter = preferences.getDateFormatter(
				formatSettingsManager, localeManager);
		return dateFormatter.formatDateTime(date);
	}

	private String builtInFriendlyFormatDays(Date date) {
		ConfluenceUser user = AuthenticatedUserThreadLocal.get();
		ConfluenceUserPreferences preferences = userAccessor
				.getConfluenceUserPreferences(user);
		DateFormatter dateFormatter = preferences.getDateFormatter(
				formatSettingsManager, localeManager);
		// The relative text is computed against the request time when one is recorded on the
		// thread, otherwise against now. It is resolved through the English bundle whatever the
		// user's locale.
		Message message = new FriendlyDateFormatter(
				RequestTimeThreadLocal.getTimeOrNow(), dateFormatter)
				.getFormatMessage(date);
		return i18NBeanFactory.getI18NBean(Locale.ENGLISH).getText(message);
	}

	/**
	 * Surrounds the first number followed by a space (such as in '1 day ago')
	 * with the given prefix and postfix.
	 */
	private String addNumericPhraseDelimiters(String text,
			String numericPhrasePrefix, String numericPhrasePostfix) {
		// The first group keeps the preceding whitespace or string start, and quoteReplacement
		// makes dollar signs and backslashes in the markers literal. With markers <b> and </b>, 3
		// days ago becomes <b>3</b> days ago; text without such a number is returned unchanged.
		return text.replaceFirst("(\\s|^)(\\d+) ",
				"$1" + Matcher.quoteReplacement(numericPhrasePrefix) + "$2"
						+ Matcher.quoteReplacement(numericPhrasePostfix) + " ");
	}
}
