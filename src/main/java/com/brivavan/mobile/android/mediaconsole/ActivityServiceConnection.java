/*
 * When OmcService binds, stores it on the activity. If there are sources and an action bar view,
 * it fills the spinner with the decoded source names, preselects the one whose websiteUrl equals
 * the intent's "url" extra, and makes the activity the selection listener. On disconnect the
 * activity's service is cleared.
 */
package com.brivavan.mobile.android.mediaconsole;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.brivavan.mobile.android.mediaconsole.framework.SourceNugget;

import java.util.ArrayList;
import java.util.List;

import unnamed.ConnectionCheck;

/**
 * The web page screen's connection to OmcService: the action bar's spinner then lists the user's
 * libraries, the one whose site is open chosen, so that picking another opens its site.
 */
class ActivityServiceConnection implements ServiceConnection {
    private final Activity_Webview activity;

    ActivityServiceConnection(Activity_Webview activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        activity.service = ((OmcBinder) binder).getService();
        List<SourceNugget> sources = activity.service.getSources(true);
        // The service stays set even when the spinner is left untouched.
        if (sources == null || sources.isEmpty() || activity.actionBarView == null) {
            return;
        }

        String url = activity.getIntent().getStringExtra("url");
        List<String> names = new ArrayList<String>();
        // Index of the matching source; stays 0 when none matches, and a later match replaces an
        // earlier one.
        int current = 0;
        for (SourceNugget source : sources) {
            if (source.websiteUrl.equals(url))
                current = names.size();
            names.add(ConnectionCheck.decode(source.name).toString());
        }
        // Same order as the spinner's entries, so a selected position indexes this list.
        activity.nuggets = sources;

        Spinner spinner = activity.actionBarView.findViewById(R.id.bookshelf_filter_spinner);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(spinner.getContext(), android.R.layout.simple_spinner_item, names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setSelection(current);
        spinner.setOnItemSelectedListener(activity);
        spinner.setVisibility(View.VISIBLE);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        activity.service = null;
    }
}
