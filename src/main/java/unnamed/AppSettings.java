/*
 * Stores the app's user settings, account tokens and device identifiers in one private
 * SharedPreferences file named "OMC", as static getter and setter pairs keyed by fixed strings.
 * Each accessor first calls getPreferences, which opens the file from the first Context it is
 * given and caches it in a static field that every later call shares. Getters supply a default
 * when a key is absent, and the two client-id getters create and persist a random value on first
 * read. Setters write through an Editor and apply(), and those for the reader settings screen
 * report the new value to Analytics before storing it. A few methods do more than store values:
 * one measures the status bar, one migrates an older storage flag and one queries the connectivity
 * service.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.view.Window;

import com.brivavan.mobile.android.mediaconsole.framework.SortOrder;
import com.brivavan.mobile.android.mediaconsole.framework.StorageLocation;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

public final class AppSettings {

	/**
	 * Fallbacks handed to getters when a key has never been written; changing one alters what
	 * users who never touched that setting get, but leaves values already stored untouched.
	 */
	private final static Integer defaultAutoRecapSeconds = 3;
	private final static Integer defaultHistoryCount = 25;
	private final static Integer defaultFontSize = 20;
	private final static Integer defaultLandscapeLayout = 1;
	private final static Integer defaultLineSpacing = 0;
	private final static Integer defaultScreenTimeout = 0;
	private final static Integer defaultScreenOrientation = -1;
	private final static Integer defaultScreenMargins = 1;

	private final static Boolean defaultAboutOnStartUp = true;
	private final static Boolean defaultAutoSync = true;
	private final static Boolean defaultAutoPauseEnabled = true;
	private final static Boolean defaultEpubCss = true;
	private final static Boolean defaultEpubFullscreen = true;
	private final static Boolean defaultEpubPageWithVolumeKeys = false;
	private final static Boolean defaultAutoPlayEnabled = true;
	private final static Boolean defaultAutoDownload = true;
	private final static Boolean defaultVariablePlayer = true;
	private final static Boolean defaultTimelineBook = true;
	private final static Boolean defaultStatsEnabled = true;
	private final static Boolean defaultNotifyDownloadComplete = true;
	private final static Boolean defaultNotifyDownloadProgress = true;
	private final static Boolean defaultAudioBoostEnabled = true;
	private final static Boolean defaultNotifySync = true;
	private final static Boolean defaultNotifyTransfer = true;
	private final static Boolean defaultPageTurn = true;
	private final static Boolean defaultSaveToSdCard = true;

	private final static Boolean defaultAnonymous = false;
	private final static Boolean defaultHeadsetNavMode = true;
	private final static Boolean defaultMobileData = false;
	private final static FontFamily defaultFontFamily = FontFamily.Serif;

	/**
	 * Shared by all accessors and null until the first getPreferences call. After that, the
	 * Context passed to later calls is no longer used to open the file.
	 */
	private static SharedPreferences preferences = null;

	/**
	 * Lazily opens the "OMC" file in MODE_PRIVATE and keeps it in the static field. Callers ignore
	 * the return value and read the field directly, so each accessor must call this before
	 * touching preferences.
	 */
	private static SharedPreferences getPreferences(Context context) {
		if (preferences == null)
			preferences = context.getSharedPreferences("OMC", Context.MODE_PRIVATE);
		return preferences;
	}

	/**
	 * Returns true regardless of any stored preference.
	 */
	public static Boolean isEnabled() {return true;}

	public static boolean isAnonymous(Context context) {
		// Called for its side effect: it fills the static field read on the next line, so dropping
		// it would leave preferences null on a first call.
		getPreferences(context);
		return preferences.getBoolean("anonymous", false);
	}
	public static void setAnonymous(Context context, Boolean anonymous) {
		getPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("anonymous", anonymous);
		// apply() updates the in-memory values at once and writes the file in the background, so a
		// getter called right after this already sees the new value.
		editor.apply();
	}

	/**
	 * The milestone is kept as an enum ordinal. Reordering or inserting Milestone constants
	 * changes which milestone an already-stored number maps to, and an absent key yields the first
	 * constant (ordinal 0).
	 */
	public static Milestone getMilestone(Context context) {
		getPreferences(context);
		return Milestone.class.getEnumConstants()[preferences.getInt("milestone", 0)];
	}
	public static void setMilestone(Context context, Milestone milestone) {
		getPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("milestone", milestone.ordinal());
		editor.apply();
	}

	public static Integer getRateAppCounter(Context context) {
		getPreferences(context);
		return preferences.getInt("rateAppCounter", 0);
	}
	public static void setRateAppCounter(Context context, Integer rateAppCounter) {
		getPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("rateAppCounter", rateAppCounter);
		editor.apply();
	}

	public static Integer getHistoryCount(Context context) {
		getPreferences(context);
		return preferences.getInt("historyCount", defaultHistoryCount);
	}
	public static void setHistoryCount(Context context, Integer historyCount) {
		getPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("historyCount", historyCount);
		editor.apply();
	}

	/**
	 * Creates a random UUID on the first read and persists its text form, so later calls return
	 * the same id. A stored string that is not valid UUID text makes UUID.fromString throw
	 * IllegalArgumentException.
	 */
	public static UUID getClientId(Context context) {
		getPreferences(context);
		String clientId = preferences.getString("clientId", "");
		UUID clientUuid;
		if (clientId.length() == 0) {
			clientUuid = UUID.randomUUID();
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("clientId", clientUuid.toString());
			editor.apply();
		} else {
			clientUuid = UUID.fromString(clientId);
		}
		return clientUuid;
	}

	/**
	 * The base address of the library service's servers, from which UrlBuilder forms every URL.
	 */
	public static String getServerUrl(Context context) {
		getPreferences(context);
		return preferences.getString("serverUrl", UrlBuilder.DEFAULT_BASE_URL);
	}
	/**
	 * Besides storing the value, pushes it to UrlBuilder.setBaseUrl so the new address is used
	 * without anyone re-reading the preference.
	 */
	public static void setServerUrl(Context context, String serverUrl) {
		getPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("serverUrl", serverUrl);
		editor.apply();
		UrlBuilder.setBaseUrl(serverUrl);
	}

	public static String getOneToken(Context context) {
		getPreferences(context);
		return preferences.getString("oneToken", null);
	}
	public static void setOneToken(Context context, String oneToken) {
		getPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("oneToken", oneToken);
		editor.apply();
	}

	/**
	 * Yields null when no token has been stored. Otherwise it returns whatever
	 * RightsHelper.decryptRecord produces from the stored token.
	 */
	public static Account getOneAccount(Context context) {
		String oneToken = getOneToken(context);
		if(oneToken != null)
			return RightsHelper.decryptRecord(context, oneToken);
		else
			return null;
	}

	/**
	 * Same first-read generation as getClientId, but the value is returned as a string and never
	 * parsed, so any stored text is passed through unchanged.
	 */
	public static String getOneClientId(Context context) {
		getPreferences(context);

		String clientId = preferences.getString("oneClientId", "");
		if(clientId.length() == 0) {
			clientId = UUID.randomUUID().toString();
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("oneClientId", clientId);
			editor.apply();
		}

		return clientId;
	}

	public static long getOneExpires(Context context) {
		getPreferences(context);
		return preferences.getLong("oneExpires", 0);
	}
	public static void setOneExpires(Context context, long oneExpires) {
		getPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putLong("oneExpires", oneExpires);
		editor.apply();
	}

	public static String getOneId(Context context) {
		getPreferences(context);
		// Defaults to an empty string, while the sibling name and refresh getters default to null;
		// callers must test for the right empty value.
		return preferences.getString("oneID", "");
	}
	public static void setOneId(Context context, String oneId) {
		getPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("oneID", oneId);
		editor.apply();
	}

	public static String getOneName(Context context) {
		getPreferences(context);
		return preferences.getString("oneName", null);
	}
	public static void setOneName(Context context, String oneName) {
		getPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("oneName", oneName);
		editor.apply();
	}

	public static String getOneRefresh(Context context) {
		getPreferences(context);
		return preferences.getString("oneRefresh", null);
	}
	public static void setOneRefresh(Context context, String oneRefresh) {
		getPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("oneRefresh", oneRefresh);
		editor.apply();
	}

	public static int getEpubColorScheme(Context context) {
		getPreferences(context);
		return preferences.getInt("epubColorScheme", 0);
	}
	/**
	 * The scheme number is sent both as the event label (its decimal text) and as the event value,
	 * then stored.
	 */
	public static void setEpubColorScheme(Context context, Integer scheme) {
		Analytics.trackEventValue(context, AnalyticsCategory.Screen_ReaderSettings,
				SettingKey.ColorScheme.name(), String.valueOf(scheme), scheme);
		getPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("epubColorScheme", scheme);
		editor.apply();
	}

	public static float getAudioSpeed(Context context) {
		getPreferences(context);
		return preferences.getFloat("audioSpeed", 1f);
	}
	public static void setAudioSpeed(Context context, float value) {
		getPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putFloat("audioSpeed", value);
		editor.apply();
	}

	public static void setAboutOnStartUp(Context context, Boolean aboutOnStartUp) {
		getPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("aboutOnStartUp", aboutOnStartUp);
		editor.apply();
	}

	/**
	 * Compares the stored version (0 if never written) with the installed versionCode and then
	 * stores the installed one. So only the first call after an upgrade returns true. Example:
	 * stored 41, installed 42 gives 41 < 42, true, and 42 is stored; the next call gives 42 < 42,
	 * false.
	 */
	public static Boolean hasVersionChanged(Context context) {
		Boolean hasVersionChanged = false;
		try {
			Integer version = getVersion(context);
			Integer newVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
			hasVersionChanged = version < newVersion;
            getPreferences(context);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putInt("version", newVersion);
			editor.apply();
		} catch (Exception ignore) {}

		return hasVersionChanged;
	}
	public static Integer getVersion(Context context) {
		getPreferences(context);
		return preferences.getInt("version", 0);
	}

	public static Boolean getStatsEnabled(Context context) {
		getPreferences(context);
		try {
			// getBoolean throws ClassCastException if the key holds a value of another type; the
			// catch treats that as enabled.
			return preferences.getBoolean("statsEnabled", true);
		} catch (Exception ignore) {
			return true;
		}
	}
	public static void setStatsEnabled(Context context, Boolean statsEnabled) {
		// The opt-out event is issued only when disabling, and before the flag is written.
		if (!statsEnabled)
			Analytics.trackCategory(context, AnalyticsCategory.Settings_OptOut);

		getPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("statsEnabled", statsEnabled);
		editor.apply();
	}

	public static Boolean getEpubCss(Context context) {
		getPreferences(context);
		return preferences.getBoolean("epubCSS", defaultEpubCss);
	}
	public static void setEpubCss(Context context, Boolean epubCss) {
		// Boolean reader settings are reported with the label "On" or "Off" and the value 1 or 0.
		Analytics.trackEventValue(context, AnalyticsCategory.Screen_ReaderSettings,
				SettingKey.DefaultLayout.name(), epubCss ? "On" : "Off", epubCss ? 1 : 0);
		getPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("epubCSS", epubCss);
		editor.apply();
	}

	public static Integer getEpubFontSize(Context context) {
		getPreferences(context);
		return preferences.getInt("epubFontSize", defaultFontSize);
	}
	public static void setEpubFontSize(Context context, Integer epubFontSize) {
		Analytics.trackEventValue(context, AnalyticsCategory.Screen_ReaderSettings,
				SettingKey.FontSize.name(), String.valueOf(epubFontSize), epubFontSize);
		getPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("epubFontSize", epubFontSize);
		editor.apply();
	}

	public static FontFamily getEpubFontFamily(Context context) {
		getPreferences(context);
		// The family is stored by enum name. FontFamily.valueOf throws IllegalArgumentException
		// for a stored name that no longer matches a constant, so renaming a constant breaks
		// existing users' values.
		return FontFamily.valueOf(preferences.getString("epubFontFamily", defaultFontFamily.name()));
	}
	/**
	 * Writes the same "epubFontFamily" key that getEpubFontFamily reads, despite the shorter
	 * method name.
	 */
	public static void setFontFamily(Context context, FontFamily fontFamily) {
		Analytics.trackEvent(context, AnalyticsCategory.Screen_ReaderSettings,
				SettingKey.FontStyle.name(), fontFamily.name());
		getPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("epubFontFamily", fontFamily.name());
		editor.apply();

	}

	public static Integer getEpubLineSpacing(Context context) {
		getPreferences(context);
		return preferences.getInt("epubLineSpacing", defaultLineSpacing);
	}
	public static void setEpubLineSpacing(Context context, Integer epubLineSpacing) {
		Analytics.trackEventValue(context, AnalyticsCategory.Screen_ReaderSettings,
				SettingKey.LineSpacing.name(), String.valueOf(epubLineSpacing), epubLineSpacing);
		getPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("epubLineSpacing", epubLineSpacing);
		editor.apply();
	}

	public static Integer getEpubLandscapeLayout(Context context) {
		getPreferences(context);
		// The key is spelled "epubLandscapelayout" with a lowercase l; getter and setter must keep
		// the identical string or the stored value is lost.
		return preferences.getInt("epubLandscapelayout", defaultLandscapeLayout);
	}
	public static void setEpubLandscapeLayout(Context context, Integer epubLandscapeLayout) {
		Analytics.trackEventValue(context, AnalyticsCategory.Screen_ReaderSettings,
				SettingKey.Columns.name(), String.valueOf(epubLandscapeLayout), epubLandscapeLayout);
		getPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("epubLandscapelayout", epubLandscapeLayout);
		editor.apply();
	}

	public static boolean isEpubPageWithVolumeKeys(Context context) {
		getPreferences(context);
		return preferences.getBoolean("epubPageWithVolumeKeys", defaultEpubPageWithVolumeKeys);
	}
	public static void setEpubPageWithVolumeKeys(Context context, Boolean epubPageWithVolumeKeys) {
		Analytics.trackEventValue(context, AnalyticsCategory.Screen_ReaderSettings,
				SettingKey.VolumeKeys.name(), epubPageWithVolumeKeys ? "On" : "Off", epubPageWithVolumeKeys ? 1 : 0);
		getPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("epubPageWithVolumeKeys", epubPageWithVolumeKeys);
		editor.apply();
	}

	/**
	 * Any Throwable while reading, including a wrong stored type, yields false, not the default of
	 * true used when the key is simply absent.
	 */
	public static boolean isEpubFullscreen(Context context) {
		try {
			getPreferences(context);
			return preferences.getBoolean("epubFullscreen", defaultEpubFullscreen);
		} catch (Throwable thrw) {

			return false;
		}
	}
	public static void setEpubFullscreen(Context context, Boolean epubFullscreen) {
		Analytics.trackEventValue(context, AnalyticsCategory.Screen_ReaderSettings,
				SettingKey.FullscreenMode.name(), epubFullscreen ? "On" : "Off", epubFullscreen ? 1 : 0);
		getPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("epubFullscreen", epubFullscreen);
		editor.apply();
	}

	/**
	 * The measured answer is cached permanently under "statusbar" as 1 or 0, so later calls return
	 * it without measuring, even if the window changes.
	 */
	public static boolean isStatusBarVisible(Context context, Window window) {
		boolean statusBarVisible;
		getPreferences(context);

		// -1 means not detected yet: measure the decor view once and cache the result
		switch (preferences.getInt("statusbar", -1)) {
			case 0:
				return false;

			case 1:
				return true;

			default:
				statusBarVisible = true;
				if (window != null) {
					Rect winRect = new Rect(), viewRect = new Rect();
					window.getDecorView().getGlobalVisibleRect(winRect);
					window.getDecorView().getWindowVisibleDisplayFrame(viewRect);
					// getGlobalVisibleRect gives the decor view's bounds and
					// getWindowVisibleDisplayFrame the area not covered by system bars. If the
					// visible frame starts lower, a status bar takes that space. Example:
					// winRect.top 0 and viewRect.top 63 gives 63 > 0, so it is visible.
					statusBarVisible = viewRect.top - winRect.top > 0;
					preferences.edit().putInt("statusbar", statusBarVisible ? 1 : 0).apply();
				}
				// With a null window this returns true without caching, so a later call with a
				// real window still measures.
				break;
		}
		return statusBarVisible;
	}

	/**
	 * Storage location is kept as a StorageLocation ordinal, so the enum's constant order must
	 * stay stable. If the key is absent, the choice is derived below but not written back, and
	 * each call repeats the derivation until setStorageSetting is called.
	 */
	public static StorageLocation getStorageSetting (Context context) {
		StorageLocation theLocation = StorageLocation.MemoryCard;
		getPreferences(context);
		if (preferences.contains("storageSetting")) {
			// The default 1 is never used here, because contains() was checked first.
			theLocation = StorageLocation.values()[preferences.getInt("storageSetting", 1)];
		} else {
            // Migration
            if (preferences.contains("saveToSdCard")) {
                getPreferences(context);
                // A stored legacy saveToSdCard flag maps true to MemoryCard and false to Device.
                if (preferences.getBoolean("saveToSdCard", defaultSaveToSdCard)) {
                    theLocation = StorageLocation.MemoryCard;
                } else {
                    theLocation = StorageLocation.Device;
                }
            } else {
                // With neither key stored, an existing, writable storage path from AppInfo selects
                // Other. A null, empty, missing or read-only path leaves MemoryCard.
                String storagePath = AppInfo.getStoragePath(context);
                if (storagePath != null && storagePath.length() > 0) {
                    File aPath = new File(storagePath);
                    if (aPath.exists() && aPath.canWrite()) {
                        theLocation = StorageLocation.Other;
                    }
                }
            }
		}
		return theLocation;
	}
    public static void setStorageSetting(Context context, StorageLocation theLocation) {
		getPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("storageSetting", theLocation.ordinal());
		editor.apply();
    }
    /**
     * Writes only the legacy flag that getStorageSetting consults when "storageSetting" is absent.
     * Once setStorageSetting has run, this value no longer affects the result.
     */
    public static void setSaveToSdCard(Context context, Boolean saveToSdCard) {
        getPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("saveToSdCard", saveToSdCard);
        editor.apply();
    }

	public static boolean isAutoDownload(Context context) {
        getPreferences(context);
        return preferences.getBoolean("autoDownload", defaultAutoDownload);
    }
    public static void setAutoDownload(Context context, Boolean autoDownload) {
        getPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("autoDownload", autoDownload);
        editor.apply();
    }

    public static Integer getAudioBoost(Context context) {
        getPreferences(context);
        // Boost level defaults to 2 when never set, separately from the enabled flag below, which
        // defaults to false.
        return preferences.getInt("audioBoost", 2);
    }
    public static void setAudioBoost(Context context, Integer audioBoost) {
        getPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("audioBoost", audioBoost);
        editor.apply();
    }
    public static Boolean isAudioBoostEnabled(Context context) {
        getPreferences(context);
        return preferences.getBoolean("audioBoostEnabled", false);
    }
    public static void setAudioBoostEnabled(Context context, boolean enabled) {
        getPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("audioBoostEnabled", enabled);
        editor.apply();
    }

	public static Boolean getHeadsetNavMode(Context context) {
		getPreferences(context);
		return preferences.getBoolean("headsetNavMode", defaultHeadsetNavMode);
	}
	public static void setHeadsetNavMode(Context context, Boolean headsetNavMode) {
		getPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("headsetNavMode", headsetNavMode);
		editor.apply();
	}

	public static Integer getScreenMargins(Context context) {
		getPreferences(context);
		return preferences.getInt("screenMargins", defaultScreenMargins);
	}
	public static void setScreenMargins(Context context, Integer screenMargins) {
		Analytics.trackEventValue(context, AnalyticsCategory.Screen_ReaderSettings,
				SettingKey.Margins.name(), String.valueOf(screenMargins), screenMargins);
		getPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("screenMargins", screenMargins);
		editor.apply();
	}

	public static int getAutoRecapSeconds(Context context) {
		getPreferences(context);
		return preferences.getInt("autoRecapSeconds", defaultAutoRecapSeconds);
	}
	public static void setAutoRecapSeconds(Context context, Integer autoRecapSeconds) {
		getPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("autoRecapSeconds", autoRecapSeconds);
		editor.apply();
	}

	public static boolean isAutoPauseEnabled(Context context) {
		getPreferences(context);
		return preferences.getBoolean("autoPauseEnabled", true);
	}
	public static void setAutoPauseEnabled(Context context, boolean enabled) {
		getPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("autoPauseEnabled", enabled);
		editor.apply();
	}

	public static boolean isAutoPlayEnabled(Context context) {
		getPreferences(context);
		return preferences.getBoolean("autoPlayEnabled", true);
	}
	public static void setAutoPlayEnabled(Context context, boolean enabled) {
		getPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("autoPlayEnabled", enabled);
		editor.apply();
	}

	public static boolean isAutoSync(Context context) {
		getPreferences(context);
		return preferences.getBoolean("autoSync", true);
	}
	public static void setAutoSync(Context context, boolean enabled) {
		getPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("autoSync", enabled);
		editor.apply();
	}

	public static Boolean getDownloadQueuePaused(Context context) {
		getPreferences(context);
		return preferences.getBoolean("downloadQueuePaused",false);
	}
	public static void setDownloadQueuePaused(Context context, Boolean downloadQueuePaused) {
		getPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("downloadQueuePaused", downloadQueuePaused);
		editor.apply();
	}

	public static Integer getScreenBrightness(Context context) {
		getPreferences(context);
		return preferences.getInt("screenBrightness", 0);
	}
	public static void setScreenBrightness(Context context, Integer screenBrightness) {
		Analytics.trackEventValue(context, AnalyticsCategory.Screen_ReaderSettings,
				SettingKey.Brightness.name(), String.valueOf(screenBrightness), screenBrightness);
		getPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("screenBrightness", screenBrightness);
		editor.apply();
	}

	public static Integer getScreenTimeout(Context context) {
		getPreferences(context);
		return preferences.getInt("screenTimeout", defaultScreenTimeout);
	}
	public static void setScreenTimeout(Context context, Integer screenTimeout) {
		Analytics.trackEventValue(context, AnalyticsCategory.Screen_ReaderSettings,
				SettingKey.ScreenTimeout.name(), String.valueOf(screenTimeout), screenTimeout);
		getPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("screenTimeout", screenTimeout);
		editor.apply();
	}

	public static Integer getScreenOrientation(Context context) {
		getPreferences(context);
		return preferences.getInt("screenOrientation", defaultScreenOrientation);
	}
	public static void setScreenOrientation(Context context, Integer screenOrientation) {
		Analytics.trackEventValue(context, AnalyticsCategory.Screen_ReaderSettings,
				SettingKey.Orientation.name(), String.valueOf(screenOrientation), screenOrientation);
		getPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("screenOrientation", screenOrientation);
		editor.apply();
	}

	/**
	 * Due when no check was ever recorded, when the stored text fails to parse, or when the last
	 * check is older than one day. Example: checked yesterday at 09:00 and asked today at 10:00
	 * gives 25 hours, which is before the cutoff, so it is due.
	 */
	public static Boolean isSystemCheckDue(Context context) {
		Calendar dayAgo = Calendar.getInstance();
		Date systemCheckDate;
		getPreferences(context);
		try {
			systemCheckDate = DateParser.parse(preferences.getString("systemCheck", ""));
		} catch (Exception e) {
			systemCheckDate = null;
		}
		// The offset is 24 hours, a whole day.
		dayAgo.add(Calendar.HOUR, -24);
		// Calendar.add rolls back across day, month and year boundaries, so the cutoff is exactly
		// now minus 24 hours.
		return (systemCheckDate == null || systemCheckDate.before(dayAgo.getTime()));
	}
    public static void recordSystemCheck(Context context) {
        getPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        // Formats with the same DateParser that isSystemCheckDue uses to parse, so the stored text
        // round-trips.
        editor.putString("systemCheck", DateParser.format(new Date()));
        editor.apply();
    }
	
	public static Boolean getPageTurn(Context context) {
		getPreferences(context);
		return preferences.getBoolean("pageTurn", defaultPageTurn);
	}
	public static void setPageTurn(Context context, Boolean pageTurn) {
		Analytics.trackEventValue(context, AnalyticsCategory.Screen_ReaderSettings,
				SettingKey.Animation.name(), pageTurn ? "On" : "Off", pageTurn ? 1 : 0);
		getPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("pageTurn", pageTurn);
		editor.apply();
	}
	
	public static Boolean getFirstRun(Context context) {
		getPreferences(context);
		return preferences.getBoolean("firstRun", true);
	}
	public static void setFirstRun(Context context, Boolean firstRun) {
		getPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("firstRun", firstRun);
		editor.apply();
	}
	
	public static Boolean getMobileData(Context context) {
		getPreferences(context);
		return preferences.getBoolean("mobileData", defaultMobileData);
	}
	public static void setMobileData(Context context, Boolean mobileData) {
		getPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("mobileData", mobileData);
		editor.apply();
	}

	public static Boolean getVariablePlayer(Context context) {
		getPreferences(context);
		// on by default only above API level 15
		// The default is true only on API levels above ICE_CREAM_SANDWICH_MR1 (15). On 15 and
		// below it is false.
		return preferences.getBoolean("variablePlayer", android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1);
	}
	public static void setVariablePlayer(Context context, Boolean variablePlayer) {
		getPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("variablePlayer", variablePlayer);
		editor.apply();
	}
	
	public static Boolean getTimelineBook(Context context) {
		getPreferences(context);
		return preferences.getBoolean("timelineBook", true);
	}
	public static void setTimelineBook(Context context, Boolean timelineBook) {
		getPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("timelineBook", timelineBook);
		editor.apply();
	}

	public static Boolean getNotifyTransfer(Context context) {
        Boolean savedValue = defaultNotifyTransfer;
        getPreferences(context);
        try {
            // A wrong stored type makes getBoolean throw; the empty catch keeps savedValue at its
            // default. The three notify getters below follow the same pattern.
            savedValue = preferences.getBoolean("notifyTransfer", defaultNotifyTransfer);
        } catch (java.lang.Exception e) {
           // intentionally left blank
        }
        return savedValue;
	}
	public static void setNotifyTransfer(Context context, Boolean notifyTransfer) {
		getPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("notifyTransfer", notifyTransfer);
		editor.apply();
	}

	public static Boolean getNotifyDownloadComplete(Context context) {
        Boolean savedValue = defaultNotifyDownloadComplete;
        getPreferences(context);
        try {
            savedValue = preferences.getBoolean("notifyDownloadComplete", defaultNotifyDownloadComplete);
        } catch (java.lang.Exception e) {
           // intentionally left blank
        }
        return savedValue;
	}
	public static void setNotifyDownloadComplete(Context context, Boolean notifyDownloadComplete) {
		getPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("notifyDownloadComplete", notifyDownloadComplete);
		editor.apply();
	}
	
	public static Boolean getNotifyDownloadProgress(Context context) {
		Boolean savedValue = defaultNotifyDownloadProgress;
		getPreferences(context);
		try {
			savedValue = preferences.getBoolean("notifyDownloadProgress", defaultNotifyDownloadProgress);
		} catch (java.lang.Exception e) {
		   // intentionally left blank
		}
		return savedValue;
	}
	public static void setNotifyDownloadProgress(Context context, Boolean notifyDownloadProgress) {
		getPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("notifyDownloadProgress", notifyDownloadProgress);
		editor.apply();
	}
	
	public static Boolean getNotifySync(Context context) {
		Boolean savedValue = defaultNotifySync;
		getPreferences(context);
		try {
			// The fallback applies only while the key was never written. It becomes false when
			// AppInfo reports sync notifications disabled, but an explicitly stored value still
			// wins.
			savedValue = preferences.getBoolean("notifySync", !AppInfo.isSyncNotificationDisabled() && defaultNotifySync);
		} catch (java.lang.Exception e) {
			// intentionally left blank
		}
		return savedValue;
	}
	public static void setNotifySync(Context context, Boolean notifySync) {
		getPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("notifySync", notifySync);
		editor.apply();
	}

	public static String getGrToken(Context context) {
		getPreferences(context);
		return preferences.getString("grToken", null);
	}
	public static void setGrToken(Context context, String grToken) {
		getPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("grToken", grToken);
		editor.apply();
	}

	public static String getGrName(Context context) {
		getPreferences(context);
		return preferences.getString("grName", null);
	}
	public static void setGrName(Context context, String grName) {
		getPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("grName", grName);
		editor.apply();
	}

	public static void clearOnePrompt(Context context) {
		getPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		// Stores -1 under "onePrompt", overwriting any earlier timestamp-like long.
		editor.putLong("onePrompt", -1);
		editor.apply();
	}

	public static String getAdobeClientId(Context context) {
		getPreferences(context);
		return preferences.getString("adobeClientId", null);
	}
	public static void setAdobeClientId(Context context, String id) {
		getPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		// A null id removes the key instead of storing it, so the getter falls back to its null
		// default. The three id setters below handle null the same way.
		if (id != null) {
			editor.putString("adobeClientId", id);
		}
		else {
			editor.remove("adobeClientId");
		}
		editor.apply();
	}

	public static String getAdobeDevice(Context context) {
		getPreferences(context);
		return preferences.getString("adobeDevice", null);
	}
	public static void setAdobeDevice(Context context, String id) {
		getPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		if (id != null) {
			editor.putString("adobeDevice", id);
		} else {
			editor.remove("adobeDevice");
		}
		editor.apply();
	}

	public static String getAdobeId(Context context) {
		getPreferences(context);
		return preferences.getString("adobeId", null);
	}
	public static void setAdobeId(Context context, String id) {
		getPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		if (id != null) {
			editor.putString("adobeId", id);
		}
		else {
			editor.remove("adobeId");
		}
		editor.apply();
	}

	public static String getAdobeUuid(Context context) {
		getPreferences(context);
		return preferences.getString("adobeUuid", null);
	}
	public static void setAdobeUuid(Context context, String uuid) {
		getPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		if (uuid != null) {
			editor.putString("adobeUuid", uuid);
		}
		else {
			editor.remove("adobeUuid");
		}
		editor.apply();
	}

	public static Integer getCollectionFilter (Context context) {
		getPreferences(context);
		// -1 is returned when no filter has ever been chosen.
		return preferences.getInt("collectionFilter", -1);
	}
	public static void setCollectionFilter(Context context, Integer collectionFilter) {
		getPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("collectionFilter", collectionFilter);
		editor.apply();
	}

	public static SortOrder getCollectionSortType(Context context) {
		getPreferences(context);
		// The default "Recent" goes through SortOrder.valueOf, so SortOrder needs a constant with
		// exactly that name, and stored names must match constants that still exist.
		return SortOrder.valueOf(preferences.getString("collectionSortType", "Recent"));
	}
	public static void setCollectionSortType(Context context, SortOrder collectionSortType) {
		getPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("collectionSortType", collectionSortType.name());
		editor.apply();
	}

	public static Boolean getAutoRewind(Context context) {
		getPreferences(context);
		return preferences.getBoolean("autoRewind", true);
	}
	public static void setAutoRewind(Context context, boolean autoRewind) {
		getPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("autoRewind", autoRewind);
		editor.apply();
	}

	/**
	 * These four setters only write their keys; this class has no matching getter for them.
	 */
	public static void setActivated(Context context, Boolean activated) {
		getPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("activated", activated);
		editor.apply();
	}

	public static void setMediaMountState(Context context, Integer mediaMountState) {
		getPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("mediaMountState", mediaMountState);
		editor.apply();
	}

	public static void setUpgraded(Context context, Boolean upgraded) {
		getPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("upgraded", upgraded);
		editor.apply();
	}

	public static void setVersionFlag(Context context, Integer versionFlag) {
		getPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("versionFlag", versionFlag);
		editor.apply();
	}

	/**
	 * Whether the active network is Wi-Fi (or another unmetered one).
	 */
	public static boolean isWifiConnected(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null manager or no active network gives null info, so the method returns false.
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		// True only when the active network is connected and the system reports it as unmetered,
		// so a metered Wi-Fi network counts as not Wi-Fi here.
		return info != null && info.isConnected() && !manager.isActiveNetworkMetered();
	}

}
