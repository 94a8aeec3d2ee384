/*
 * Loads titles off the main thread: doInBackground reads the service from params[1] and asks it
 * for media sorted by title. onPostExecute, on the UI thread, hides the progress view and passes a
 * non-null result to the callback.
 */
package unnamed;

import android.os.AsyncTask;
import android.view.View;
import android.widget.ListView;

import com.brivavan.mobile.android.mediaconsole.OmcService;
import com.brivavan.mobile.android.mediaconsole.framework.MediaNugget;
import com.brivavan.mobile.android.mediaconsole.framework.OmcActivity;
import com.brivavan.mobile.android.mediaconsole.framework.SortOrder;

import java.util.List;

/**
 * Loads the titles for the problem report (params: the activity, the service), then hides the busy
 * indicator and hands them to the callback.
 */
public class ListLoadTask extends AsyncTask<Object, Void, List<MediaNugget>> {
    private final ListLoadCallback callback;
    private final View progress;

    public ListLoadTask(View layout, OmcActivity activity, ListLoadCallback callback, ListView listView, View progress) {
        this.callback = callback;
        this.progress = progress;
    }

    @Override
    protected List<MediaNugget> doInBackground(Object... params) {
        // The service must be the second param; the sort order goes as its name, "Title".
        return ((OmcService) params[1]).searchMedia(SortOrder.Title.name(), false);
    }

    @Override
    protected void onPostExecute(List<MediaNugget> items) {
        progress.setVisibility(View.GONE);
        // A null result still hides the indicator but leaves the list unfilled.
        if (items != null) {
            callback.onLoaded(items);
        }
    }
}
