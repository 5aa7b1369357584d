/*
 * Binds a list of strings, one per cell, into TextViews. The list is held by reference, so the
 * owner edits it and calls notifyDataSetChanged. An optional click listener receives each tapped
 * TextView and its current adapter position.
 */
package com.lordetro.workstation.kaixin;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

class StringAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<String> items;
    private OnItemClickListener listener;
    StringAdapter(List<String> items) {
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((TextHolder) holder, position);
    }

    public  void setOnItemClickListener(OnItemClickListener listener){
        this.listener =listener;
    }

    public void bindHolder(final TextHolder holder, int pos){
        holder.textView.setText(items.get(pos));
        // The click listener is attached only when one has been set before the row is bound; rows
        // bound earlier get it on their next rebind.
        if(listener!=null){
            holder.textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Read at click time because the holder may have been rebound to another row.
                    // It can be NO_POSITION (-1) and is passed on as is.
                    int pos = holder.getAdapterPosition();
                    listener.onItemClick(holder.textView,pos);
                }
            });
        }
    }

    public TextHolder createHolder(ViewGroup parent, int viewType){
        return new TextHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.itemlayout, parent, false));
    }
    public interface OnItemClickListener{
        void onItemClick(View view,int pos);
    }
    /**
     * An inner class, so each holder keeps a reference to its adapter. It caches the TextView,
     * which is looked up once per inflated row.
     */
    class TextHolder extends RecyclerView.ViewHolder {
        TextView textView;

        TextHolder(View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.item_main);
        }

    }
}
