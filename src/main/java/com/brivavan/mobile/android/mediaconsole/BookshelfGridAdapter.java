/*
 * Feeds the bookshelf grid with one card per media item followed by one library tile, so there are
 * always items plus one entries of two view types. Each card shows a cover, text, a state line and
 * up to four buttons. A button click becomes a handler message that carries the card's position,
 * read back from a tag set in bind. Checkouts (BookshelfNugget) get no buttons, and their progress
 * view is tagged with the checkout's card id.
 */
package com.brivavan.mobile.android.mediaconsole;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivavan.mobile.android.mediaconsole.framework.BookshelfNugget;
import com.brivavan.mobile.android.mediaconsole.framework.ContentType;
import com.brivavan.mobile.android.mediaconsole.framework.MediaNugget;
import com.brivavan.mobile.android.mediaconsole.framework.SourceNugget;

import java.io.File;
import java.util.List;

import unnamed.ConnectionCheck;
import unnamed.ImageRequester;

/**
 * The bookshelf's cards: one per title (cover, title, creator, download state and the title's
 * get, sync, library and delete buttons, which post their message with the card's place to the
 * grid's handler), then the library tile. A library checkout not on the device has no buttons.
 */
class BookshelfGridAdapter extends BaseAdapter implements View.OnClickListener {

    private final Context context;
    /**
     * Not final because setItems swaps it. setItems does not call notifyDataSetChanged.
     */
    private List<MediaNugget> items;
    private final OmcService service;
    private final Handler handler;

    BookshelfGridAdapter(Context context, List<MediaNugget> items, OmcService service, Handler handler) {
        this.context = context;
        this.items = items;
        this.service = service;
        this.handler = handler;
    }

    final void setItems(List<MediaNugget> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        // The extra entry is the library tile, so an empty list still yields one entry.
        return items.size() + 1;
    }

    // The last entry is the library tile: the default library (id -1 or null when there is none).
    @Override
    public Object getItem(int position) {
        if (position < items.size()) {
            return items.get(position);
        }
        // With no bound service the tile's item is null, which getView shows with the "add
        // library" label.
        return service != null ? service.getDefaultSource() : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Type 0 is a card and type 1 is the library tile. Separate types let the list recycle
        // only a matching layout, which getView relies on when it reuses the view it is given
        // without checking it.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return position < items.size() ? 0 : 1;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Only the position just past the items is the tile; every smaller position is a card.
        if (position == items.size()) {
            if (view == null) {
                view = inflater.inflate(R.layout.item_bookshelf_library, parent, false);
            }
            SourceNugget source = (SourceNugget) getItem(position);
            // A null source and a sourceId of -1 both mean there is no default library.
            boolean none = source == null || source.sourceId == -1;
            ((TextView) view.findViewById(R.id.libraryName)).setText(none ? context.getString(R.string.library_add) : source.name);
            return view;
        }
        if (view == null) {
            view = inflater.inflate(R.layout.item_bookshelf_card, parent, false);
        }
        MediaNugget media = items.get(position);
        boolean checkout = media instanceof BookshelfNugget;
        ImageView cover = view.findViewById(R.id.mediaNuggetCover);
        // The path is built even when thumbnailFileName is null. onDevice tests the name before
        // exists(), so a null or empty name never counts as on the device. For example, "/x/" plus
        // "a.jpg" gives "/x/a.jpg", which must exist.
        File thumbnail = new File(media.mediaPath + media.thumbnailFileName);
        boolean onDevice = media.thumbnailFileName != null && media.thumbnailFileName.length() > 0 && thumbnail.exists();
        // Without a thumbnail on the device (a checkout) the cover comes from its address, the type's
        // icon meanwhile; the request also drops a cover still on its way to a recycled card.
        ImageRequester.with(context).load(!onDevice && media.coverUrl != null && media.coverUrl.length() > 0 ? media.coverUrl : null)
                .build().placeholder(media.type == ContentType.Audiobook ? R.drawable.ic_omc_audio
                        : media.type == ContentType.eBook ? R.drawable.ic_omc_book : R.drawable.ic_omc_video).into(cover);
        // Decoded on the calling thread after the request has placed its placeholder, replacing
        // that placeholder with the local thumbnail.
        if (onDevice) {
            cover.setImageBitmap(BitmapFactory.decodeFile(thumbnail.getPath()));
        }
        ((TextView) view.findViewById(R.id.mediaNuggetTitle)).setText(ConnectionCheck.decode(media.title));
        ((TextView) view.findViewById(R.id.mediaNuggetCreator)).setText(media.creatorName);
        ((TextView) view.findViewById(R.id.mediaNuggetState)).setText(describeState(media));
        View progress = view.findViewById(R.id.mediaNuggetProgress);
        // Cards are recycled, so the progress view is hidden again and its tag reset on every
        // bind. This keeps a card from carrying an old checkout's id.
        progress.setVisibility(View.GONE);
        progress.setTag(checkout ? ((BookshelfNugget) media).cardId : null);
        // Download is offered only when nothing is downloading and parts are missing. For example,
        // 2 of 5 parts with none in progress shows the button. A streaming title never shows it.
        boolean incomplete = media.type != ContentType.VideoStreaming && media.downloadingPartCount == 0
                && media.downloadedPartCount < media.partCount;
        bind(view, R.id.mediaNuggetDownloadButton, position, !checkout && incomplete);
        bind(view, R.id.mediaNuggetRefreshButton, position, !checkout);
        bind(view, R.id.mediaNuggetLibraryButton, position, !checkout);
        bind(view, R.id.mediaNuggetDeleteButton, position, !checkout);
        return view;
    }

    private void bind(View card, int id, int position, boolean shown) {
        View button = card.findViewById(id);
        // Visibility is set in both directions because a recycled card may carry the state of
        // another title.
        button.setVisibility(shown ? View.VISIBLE : View.GONE);
        // Kept under the button's id, so that the plain tag stays the checkout's card id alone.
        button.setTag(id, position);
        button.setOnClickListener(this);
    }

    /**
     * The order of checks decides the label: checkout, then expired, streaming, downloading,
     * complete. For example, 3 of 3 parts with none downloading gives "downloaded", and a
     * partCount of 0 falls through to "not downloaded".
     */
    private String describeState(MediaNugget media) {
        if (media instanceof BookshelfNugget) {
            return context.getString(R.string.state_checkout);
        } else if (media.isExpired()) {
            return context.getString(R.string.state_expired);
        } else if (media.type == ContentType.VideoStreaming) {
            return context.getString(R.string.state_streaming);
        } else if (media.downloadingPartCount > 0) {
            return context.getString(R.string.state_downloading, media.downloadedPartCount, media.partCount);
        } else if (media.partCount > 0 && media.downloadedPartCount.equals(media.partCount)) {
            return context.getString(R.string.state_downloaded);
        }
        return context.getString(R.string.state_not_downloaded);
    }

    @Override
    public void onClick(View button) {
        int id = button.getId();
        // Delete, refresh and library map to their own codes. Any other id, which here is the
        // download button, gets the last code.
        int what = id == R.id.mediaNuggetDeleteButton ? 8880011 : id == R.id.mediaNuggetRefreshButton ? 8880010
                : id == R.id.mediaNuggetLibraryButton ? 8880009 : 8880008;
        if (handler != null) {
            // The position comes from the tag that bind stored under the button's own id, and arg2
            // is unused (0). Without a handler the click is dropped.
            handler.obtainMessage(what, (Integer) button.getTag(id), 0).sendToTarget();
        }
    }
}
