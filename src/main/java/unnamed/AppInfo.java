package unnamed;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;

import java.io.File;
import java.util.Locale;

/**
 * Facts about the app and the device it runs on: version, storage folders and the device traits
 * that screens adapt to.
 */
public final class AppInfo {

    public static String getVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            // Any lookup failure gives an empty version rather than an exception.
            return "";
        }
    }

    public static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The app's folder on the memory card, or "" while no card is mounted.
     */
    public static String getExternalFolder(Context context) {
        // getExternalFilesDir may still return null while the card is mounted; both cases give "".
        File folder = isExternalStorageMounted() ? context.getExternalFilesDir(null) : null;
        return folder != null ? folder.getAbsolutePath() : "";
    }

    /**
     * The folder the user chose for storage ("storagePath" in the app's settings), or "".
     */
    public static String getStoragePath(Context context) {
        // The default "" means that no folder has been chosen.
        return context.getSharedPreferences("OMC", Context.MODE_PRIVATE).getString("storagePath", "");
    }

    /**
     * A device with page keys is taken for a dedicated reader.
     */
    public static boolean isDedicatedReader() {
        return KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_PAGE_DOWN);
    }

    public static boolean lacksVolumeKeys() {
        return !KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_VOLUME_UP);
    }

    /**
     * A device with a small heap (under 32 MB) gets the lighter reader.
     */
    public static boolean isRestrictedDevice() {
        // 32 MB is 33,554,432 bytes; the L keeps the product in long arithmetic.
        return Runtime.getRuntime().maxMemory() < 32L * 1024 * 1024;
    }

    /**
     * The reader loads the next chapter ahead only with a heap of 64 MB or more.
     */
    public static boolean canPreloadChapters() {
        // 64 MB is 67,108,864 bytes, so a heap between 32 and 64 MB is neither restricted nor
        // preloading.
        return Runtime.getRuntime().maxMemory() >= 64L * 1024 * 1024;
    }

    /**
     * Destructive actions are hidden while an automated test (monkey) drives the app.
     */
    public static boolean isLimited() {
        return ActivityManager.isUserAMonkey();
    }

    /**
     * Dedicated readers do not show sync notifications unless the user turns them on.
     */
    public static boolean isSyncNotificationDisabled() {
        // Decided by the page-key test alone.
        return isDedicatedReader();
    }

    public static boolean isRightToLeft() {
        // Reads the current default locale on each call, so a locale change counts at once.
        return TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
    }
}
