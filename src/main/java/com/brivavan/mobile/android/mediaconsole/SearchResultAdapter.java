/*
 * Fills recycler rows from a list of search-result titles. Each row's holder keeps the item it
 * last showed, and a click passes that item's id and the adapter's library to the details screen.
 * The list is stored as given, not copied, so the row count follows the caller's list.
 */
package com.brivavan.mobile.android.mediaconsole;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivavan.mobile.android.mediaconsole.thunder.framework.Library;
import com.brivavan.mobile.android.mediaconsole.thunder.framework.MediaItem;

import java.util.List;

import unnamed.ImageRequester;

/**
 * The titles of one page of search results, each a cover and a title; a click opens the title's
 * details.
 */
public class SearchResultAdapter extends RecyclerView.Adapter<SearchResultAdapter.ResultHolder> {

    private final Library library;
    private final List<MediaItem> items;

    public SearchResultAdapter(Library library, List<MediaItem> items) {
        this.library = library;
        this.items = items;
    }

    @Override
    public ResultHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ResultHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_searchresult, parent, false));
    }

    @Override
    public void onBindViewHolder(ResultHolder holder, int position) {
        // The holder keeps the bound item, so after recycling a click opens the title now shown in
        // this row, not an earlier one.
        holder.mediaItem = items.get(position);
        holder.titleText.setText(holder.mediaItem.title);
        // Without a cover address, the placeholder stays.
        String coverUrl = (holder.mediaItem.covers.main != null) ? holder.mediaItem.covers.main.url : null;
        ImageRequester.with(holder.itemView.getContext()).load(coverUrl).build()
                .placeholder(R.drawable.ic_omc_placeholder_book).into(holder.coverImage);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Looks up its two views once, when the row is created, and takes clicks anywhere on the row.
     */
    final class ResultHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        final ImageView coverImage;
        final TextView titleText;
        MediaItem mediaItem;

        ResultHolder(View itemView) {
            super(itemView);
            coverImage = itemView.findViewById(R.id.resultCover);
            titleText = itemView.findViewById(R.id.resultTitle);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Opens the details for the item bound last, in the library the adapter was built
            // with.
            Activity_Library_TitleDetails.start(view.getContext(), library, mediaItem.id);
        }
    }
}
