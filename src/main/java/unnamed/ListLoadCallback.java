/*
 * Shows the loaded titles as single-choice rows. onLoaded adds each MediaNugget's title in order,
 * so row i stands for items[i], and sets the list's adapter.
 */
package unnamed;

import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.brivavan.mobile.android.mediaconsole.OmcService;
import com.brivavan.mobile.android.mediaconsole.framework.MediaNugget;
import com.brivavan.mobile.android.mediaconsole.framework.OmcActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Fills the problem report's list with the titles that ListLoadTask loaded, one to choose.
 */
public class ListLoadCallback {
    private final OmcActivity activity;
    private final ListView listView;

    public ListLoadCallback(OmcActivity activity, OmcService service, ListView listView) {
        this.activity = activity;
        this.listView = listView;
    }

    public void onLoaded(List<MediaNugget> items) {
        List<String> titles = new ArrayList<String>();
        for (MediaNugget media : items) {
            titles.add(media.title);
        }
        // Single-choice mode lets one row be checked with the simple_list_item_single_choice
        // layout's check mark.
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_single_choice, titles));
    }
}
