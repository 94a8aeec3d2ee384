package com.brivavan.mobile.android.mediaconsole;

import android.support.v7.widget.SearchView;
import android.widget.Spinner;

import com.brivavan.mobile.android.mediaconsole.thunder.framework.Library;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import unnamed.ApiClient;
import unnamed.ToastUtils;

/**
 * The library site screen's search action: the keywords search the catalogue of the library that
 * the toolbar's spinner names, once that library (id and colours) is fetched from the catalogue.
 */
final class LibrarySearchListener implements SearchView.OnQueryTextListener, Callback<Library> {

    private final Activity_Webview activity;
    private String keywords;

    LibrarySearchListener(Activity_Webview activity) {
        this.activity = activity;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        if (activity.nuggets == null) {
            ToastUtils.showSourceUnavailable(activity);
            return true;
        }
        // Kept for success, which arrives later from the library fetch.
        keywords = query;
        Spinner spinner = activity.actionBarView.findViewById(R.id.bookshelf_filter_spinner);
        // The spinner position indexes nuggets directly, so both must list the libraries in the
        // same order.
        ApiClient.getInstance().fetchLibrary(activity.nuggets.get(spinner.getSelectedItemPosition()).nameId, this);
        return true;
    }

    @Override
    public boolean onQueryTextChange(String text) {
        // False leaves text changes to the SearchView's default handling.
        return false;
    }

    @Override
    public void success(Library library, Response response) {
        Activity_Library_Search.start(activity, library, keywords, null);
    }

    @Override
    public void failure(RetrofitError error) {
        ToastUtils.showSourceUnavailable(activity);
    }
}
