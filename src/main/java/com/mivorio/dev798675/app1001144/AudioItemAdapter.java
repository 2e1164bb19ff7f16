/*
 * Shows the item list as padded TextView rows built in code and passes a tap on a row to the
 * Listener with that row's AudioItem. setItems swaps the whole list and redraws every row, with no
 * diffing.
 */
package com.mivorio.dev798675.app1001144;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

/**
 * Lists a playlist's tracks by title; a tap and a long press go to the screen's listener.
 */
final class AudioItemAdapter extends RecyclerView.Adapter<AudioItemAdapter.Holder> {
    interface Listener {
        void onItemClick(AudioItem item);

        void onItemLongClick(AudioItem item);
    }

    static final class Holder extends RecyclerView.ViewHolder {
        Holder(TextView view) {
            super(view);
        }
    }

    private final Listener listener;
    /**
     * Starts empty, so getItemCount returns 0 before the first setItems. The given list is then
     * kept by reference.
     */
    private List<AudioItem> items = Collections.emptyList();

    AudioItemAdapter(Listener listener) {
        this.listener = listener;
    }

    void setItems(List<AudioItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView view = new TextView(parent.getContext());
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        view.setPadding(32, 24, 32, 24);
        view.setTextSize(18);
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        // Listeners are set again on every bind, because a recycled row would otherwise keep the
        // lambda of the item it showed before.
        final AudioItem item = items.get(position);
        TextView view = (TextView) holder.itemView;
        view.setText(item.title);
        view.setOnClickListener(v -> listener.onItemClick(item));
        view.setOnLongClickListener(v -> {
            listener.onItemLongClick(item);
            // Returning true consumes the long press, so a plain click does not also fire.
            return true;
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
