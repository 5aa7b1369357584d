/*
 * Binds a list of FileItem entries to grid cells. Each cell loads the file's picture with Glide
 * into an ImageView and shows the file name under it, and tapping the picture asks the system to
 * open that file in an image viewer. The list is held by reference, so whoever changes it must
 * also notify the adapter.
 */
package com.lordetro.workstation.kaixin;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.List;

public class ImageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public List<FileItem> items;
    /**
     * Scopes Glide loads to the fragment's lifecycle and supplies the activity that starts the
     * viewer.
     */
    private Fragment fragment;
    public ImageAdapter(List<FileItem> items, Fragment fragment) {
        this.items = items;
        this.fragment = fragment;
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
        // The cast holds because createHolder builds every holder this adapter receives.
        bindImage((ImageHolder) holder, position);
    }

    public void bindImage(final ImageHolder holder, int pos){
        if(pos<0) return;
        Glide.with(fragment).load(items.get(pos).getPath()).into(holder.imageView);
        holder.titleView.setText(items.get(pos).getName());
    }

    public ImageHolder createHolder(ViewGroup parent, int viewType) {
        final View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.imgitemlayout, parent, false);
        final ImageHolder holder = new ImageHolder(itemView);
        holder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at tap time because the holder may now show another row; it
                // is negative while the row is being removed, so such a tap is ignored.
                int pos = holder.getAdapterPosition();
                if(pos<0) return;
                String imgPath = String.valueOf(items.get(pos).getPath());
                File img = new File(imgPath);

                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                Uri uri = Uri.fromFile(img);
                intent.setDataAndType(uri, "image/*");
                fragment.getActivity().startActivity(intent);

            }
        });
        return holder;
    }

    /**
     * Looks up both views once per inflated row, so binding only has to set their content.
     */
    static class ImageHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        TextView titleView;

        public ImageHolder(View itemView) {
            super(itemView);

            imageView = itemView.findViewById(R.id.ultraImg);
            titleView = itemView.findViewById(R.id.ultraTxt);
        }
    }
}
