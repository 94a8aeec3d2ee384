package unnamed;

import com.brivavan.mobile.android.mediaconsole.OmcApplication;
import com.brivavan.mobile.android.mediaconsole.framework.SourceNugget;

/**
 * Finds a title's library among the libraries saved on this device.
 */
public final class SourceLookup {
    /**
     * The saved library with this id, or a SourceNugget with no id when there is none.
     */
    public static SourceNugget find(String id) throws Exception {
        // The id is looked up by getSourceByName; each call makes a new database helper.
        SourceNugget source = new MediaDatabase(OmcApplication.getInstance()).getSourceByName(id);

        if (source == null) {
            source = new SourceNugget();
            // A null nameId marks a library not saved here; fromTransaction tests for it.
            source.nameId = null;
        }

        return source;
    }

    /**
     * The library of an eBook loan, named by the text before "~" in the loan's transaction
     * ("library~transaction_..."); a library not saved here is known by that id alone.
     */
    public static SourceNugget fromTransaction(String transaction) throws Exception {
        // Only the text before the first "~" counts, and with no "~" the whole transaction is the
        // id: "abc~transaction_9" gives "abc".
        String id = transaction.contains("~") ? transaction.substring(0, transaction.indexOf("~")) : transaction;
        SourceNugget source = find(id);

        // An unsaved library gets the id as both its id and its name.
        if (source.nameId == null) {
            source.nameId = id;
            source.name = id;
        }

        return source;
    }
}
