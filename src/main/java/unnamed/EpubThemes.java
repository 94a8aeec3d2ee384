package unnamed;

import android.content.Context;

import com.brivavan.mobile.android.epub.EpubTheme;
import com.brivavan.mobile.android.mediaconsole.R;

import java.util.ArrayList;
import java.util.List;

// The reader's colour themes, in the order of the colour scheme setting, and its margin scales.
public final class EpubThemes {
    // Side margin as a share of the page width, by the screen margins setting (0 = a fixed edge).
    public static final float[] marginScales = { 0f, 0.025f, 0.05f, 0.1f };

    /**
     * Indexed with the names of R.array.epub_themes; more than three names there makes loadThemes
     * throw.
     */
    private static final String[] BACKGROUNDS = { "#FFFFFF", "#F4ECD8", "#000000" };
    private static final String[] TEXTS = { "#000000", "#5B4636", "#C8C8C8" };

    public static List<EpubTheme> loadThemes(Context context) {
        String[] names = context.getResources().getStringArray(R.array.epub_themes);
        List<EpubTheme> themes = new ArrayList<EpubTheme>();
        for (int i = 0; i < names.length; i++) {
            themes.add(new EpubTheme(names[i], BACKGROUNDS[i], TEXTS[i]));
        }
        return themes;
    }
}
