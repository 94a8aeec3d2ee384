package unnamed;

import android.content.Context;

import com.brivavan.mobile.android.epub.EpubTheme;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Makes a chapter's XHTML a paged document: its body laid out in columns of the page's size,
 * side by side, in the theme's colours and the reading settings' font, size and line spacing.
 * Without publisher styles the book's own style sheets are dropped. The page's script counts the
 * pages once laid out and tells the pager (EpubPager's "pager" interface), with the page of the
 * anchor the pager asks for. Formatting a formatted page again replaces its own style and script.
 */
public final class EpubFormatter {
    /**
     * Matches only the style and script this class adds (id "omc-page"), so formatting again
     * replaces them instead of adding a second copy.
     */
    private static final Pattern OWN = Pattern.compile("(?s)<style id=\"omc-page\".*?</style>|<script id=\"omc-page\".*?</script>");
    /**
     * Case-insensitive and across lines: linked style sheets and inline style blocks.
     */
    private static final Pattern STYLES = Pattern.compile("(?is)<link[^>]*stylesheet[^>]*>|<style[^>]*>.*?</style>");
    private static final String[] FAMILIES = { "serif", "sans-serif", "monospace" };

    /**
     * Arguments: 1 page height, 2 margin, 3 column width, 4 column count, 5 gap, 6 background, 7
     * text colour, 8 font size, 9 family, 10 line height. "%%" is a literal percent sign.
     */
    private static final String CSS = "html{margin:0;padding:0;}"
            + "body{margin:%2$dpx 0 0 0 !important;padding:0 %2$dpx !important;height:%1$dpx !important;"
            + "-webkit-column-width:%3$dpx;column-width:%3$dpx;-webkit-column-count:%4$d;column-count:%4$d;"
            + "-webkit-column-gap:%5$dpx;column-gap:%5$dpx;column-fill:auto;"
            + "background-color:%6$s !important;color:%7$s !important;"
            + "font-size:%8$dpx;font-family:%9$s;line-height:%10$.1f;}"
            + "img,svg{max-width:100%%;max-height:%1$dpx;}";

    /**
     * The page count rounds up and is at least 1: a scrollWidth of 2500 at a width of 1000 gives
     * 3. The anchor's page is 1-based, and 0 when there is no anchor or no such element.
     */
    private static final String SCRIPT = "window.onload=function(){var w=window.innerWidth,"
            + "n=Math.max(1,Math.ceil(document.body.scrollWidth/w)),a=pager.getAnchor(),"
            + "e=a?document.getElementById(a):null;"
            + "pager.onLayout(n,e?Math.floor((e.getBoundingClientRect().left+window.scrollX)/w)+1:0);};";

    public static String format(Context context, String content, int columnWidth, int pageHeight, int margin,
                                boolean publisherStyles, EpubTheme theme, int columnCount) {
        // Runs before the style sheets are dropped, because STYLES would remove this class's style
        // but leave its script.
        String page = OWN.matcher(content).replaceAll("");
        if (!publisherStyles) {
            page = STYLES.matcher(page).replaceAll("");
        }

        // Locale.US keeps the decimal point in line-height; a comma locale would write "1,6",
        // which is not valid CSS.
        String css = String.format(Locale.US, CSS, pageHeight, margin, columnWidth, columnCount,
                margin * 2, theme.backgroundColor, theme.textColor, AppSettings.getEpubFontSize(context),
                FAMILIES[AppSettings.getEpubFontFamily(context).ordinal()],
                1.2f + 0.2f * AppSettings.getEpubLineSpacing(context));
        String own = "<style id=\"omc-page\" type=\"text/css\">" + css + "</style>"
                + "<script id=\"omc-page\" type=\"text/javascript\">" + SCRIPT + "</script>";

        // Put at the end of the head, after the book's own styles.
        int head = page.indexOf("</head>");
        if (head >= 0) {
            return page.substring(0, head) + own + page.substring(head);
        }
        int body = page.indexOf("<body");
        // A page with no head gets one before <body. A page with neither is returned unformatted.
        return body < 0 ? page : page.substring(0, body) + "<head>" + own + "</head>" + page.substring(body);
    }
}
