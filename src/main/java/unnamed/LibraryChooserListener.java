/*
 * Opens the library in the clicked row: the dialog is closed, then the adapter's source at that
 * position is opened with the service.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.AdapterView;

import com.brivavan.mobile.android.mediaconsole.LibraryChooserAdapter;
import com.brivavan.mobile.android.mediaconsole.OmcService;

/**
 * Choosing a library opens it.
 */
public class LibraryChooserListener implements AdapterView.OnItemClickListener {
    private final LibraryChooserAdapter adapter;
    private final OmcService service;
    private final Dialog dialog;

    public LibraryChooserListener(LibraryChooserAdapter adapter, OmcService service, Dialog dialog) {
        this.adapter = adapter;
        this.service = service;
        this.dialog = dialog;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        dialog.dismiss();
        // The cast needs an adapter built with an Activity context, and the position indexes
        // adapter.sources directly, so the rows must follow that list's order.
        ToastUtils.openSource((Activity) adapter.getContext(), adapter.sources.get(position), service);
    }
}
