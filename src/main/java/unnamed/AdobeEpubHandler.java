package unnamed;

import android.content.Context;

import com.brivavan.mobile.android.epub.EpubBook;

import java.io.File;

// A protected EPUB (fulfilled from an ACSM), opened for the eBook account it was fulfilled for.
public class AdobeEpubHandler extends EpubBook {
    /**
     * The account the file was fulfilled for; final, so a handler stays tied to one account.
     */
    public final AccountCredentials credentials;

    public AdobeEpubHandler(Context context, File file, AccountCredentials credentials) {
        super(context, file);
        this.credentials = credentials;
    }
}
