/*
 * Builds a two-item popup anchored on the pager; picking an item opens a web lookup of the held
 * word in the matching source. show sets the open flag and the dismiss listener clears it, so
 * isOpen reports whether the popup is up.
 */
package com.brivavan.mobile.android.epub;

import android.app.Activity;
import android.view.MenuItem;
import android.widget.PopupMenu;

import com.brivavan.mobile.android.mediaconsole.OmcService;
import com.brivavan.mobile.android.mediaconsole.R;
import com.brivavan.mobile.android.mediaconsole.framework.LookupSource;

import unnamed.OmcDialogs;

// The pager's menu for a word the user held: look it up in a dictionary or in an encyclopedia.
public class EpubOptions implements PopupMenu.OnMenuItemClickListener, PopupMenu.OnDismissListener {
    /**
     * Indexed by menu item id, so its order must match the ids 0 and 1 added below.
     */
    private static final String[] SOURCES = { "dictionary", "wikipedia" };

    private final EpubPager pager;
    private final OmcService service;
    private final String word;
    private final PopupMenu menu;
    private boolean open = false;

    public EpubOptions(EpubPager pager, OmcService service, String word) {
        this.pager = pager;
        this.service = service;
        this.word = word;
        menu = new PopupMenu(pager.getContext(), pager);
        // Item id doubles as the index into SOURCES.
        menu.getMenu().add(0, 0, 0, R.string.lookup_define);
        menu.getMenu().add(0, 1, 1, R.string.lookup_wikipedia);
        menu.setOnMenuItemClickListener(this);
        menu.setOnDismissListener(this);
    }

    public void show() {
        menu.show();
        open = true;
    }

    public boolean isOpen() {
        return open;
    }

    public void dismiss() {
        // Closing fires onDismiss, which clears open.
        menu.dismiss();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // The pager's context must be an Activity for this cast.
        OmcDialogs.showWebLookup((Activity) pager.getContext(), word, new LookupSource(SOURCES[item.getItemId()]), service, this);
        return true;
    }

    @Override
    public void onDismiss(PopupMenu popupMenu) {
        open = false;
    }
}
