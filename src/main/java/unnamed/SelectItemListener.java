/*
 * Flips the display flag of the tapped library, saves the library through the service and
 * refreshes the list so the row shows the change.
 */
package unnamed;

import android.app.Dialog;
import android.view.View;
import android.widget.AdapterView;

import com.brivavan.mobile.android.mediaconsole.OmcService;
import com.brivavan.mobile.android.mediaconsole.SelectListAdapter;
import com.brivavan.mobile.android.mediaconsole.framework.SourceNugget;

/**
 * Tapping a library shows it on the bookshelf or hides it.
 */
public class SelectItemListener implements AdapterView.OnItemClickListener {
    private final SelectListAdapter adapter;
    private final OmcService service;

    public SelectItemListener(SelectListAdapter adapter, OmcService service, Dialog dialog) {
        this.adapter = adapter;
        this.service = service;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes adapter.sources directly, so the list must show the sources in that
        // list's order.
        SourceNugget source = adapter.sources.get(position);
        source.display = !source.display;
        // The source is changed in place before saving, so the adapter sees the new flag without
        // reloading.
        service.saveSource(source, true, false);
        adapter.notifyDataSetChanged();
    }
}
