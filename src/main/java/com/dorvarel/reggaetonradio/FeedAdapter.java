/*
 * Shows the rows of a cursor that the owner hands in through swapCursor, one inflated youtube_row
 * per row. getItemCount reads the cursor's count, and onBindViewHolder moves the cursor to each
 * position before reading its title, pubdate and thumb columns by name. A stored timestamp is
 * re-read through FeedDateUtils and shown in the device's medium date style. The thumbnail URL is
 * passed to Glide, which loads the image into the row.
 */
package com.dorvarel.reggaetonradio;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dorvarel.reggaetonradio.FeedContract.VideosTable;

import java.util.Date;

/**
 * Rows of a channel's videos from the loader's cursor: title, publication date and thumbnail.
 * The cursor stays the loader's; swapCursor does not close the old one.
 */
public class FeedAdapter extends RecyclerView.Adapter<FeedAdapter.ViewHolder> {
    private final Context context;
    private Cursor cursor;

    public FeedAdapter(final Context context) {
        this.context = context;
    }

    /**
     * Passing null empties the list. Every row is rebound, because the whole data set is announced
     * as changed.
     */
    public void swapCursor(final Cursor newCursor) {
        cursor = newCursor;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return cursor == null ? 0 : cursor.getCount();
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.youtube_row, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // All bindings share one cursor, so it must be moved first; without this step the row
        // would show whatever row the cursor last pointed at.
        cursor.moveToPosition(position);
        holder.title.setText(cursor.getString(cursor.getColumnIndexOrThrow(VideosTable.TITLE)));
        final String pubdate = cursor.getString(cursor.getColumnIndexOrThrow(VideosTable.PUBDATE));
        final Date date = pubdate == null ? null : FeedDateUtils.parse(pubdate);
        // A value that neither FeedDateUtils pattern reads makes parse return null, so the raw
        // text is shown as is. A stored UTC timestamp is instead shown in the device's locale and
        // time zone.
        holder.date.setText(date == null ? pubdate
                : android.text.format.DateFormat.getMediumDateFormat(context).format(date));
        Glide.with(context).load(cursor.getString(cursor.getColumnIndexOrThrow(VideosTable.THUMB)))
                .into(holder.thumb);
    }

    /**
     * Finds the three views once per inflated row, so that binding does not search the view tree
     * again.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView date;
        final ImageView thumb;

        ViewHolder(final View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.youtube_row_title);
            date = (TextView) itemView.findViewById(R.id.youtube_row_date);
            thumb = (ImageView) itemView.findViewById(R.id.youtube_row_thumb);
        }
    }
}
