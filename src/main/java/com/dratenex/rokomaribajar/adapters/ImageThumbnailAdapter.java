package com.dratenex.rokomaribajar.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.dratenex.rokomaribajar.R;

import java.util.List;

/**
 * Horizontal strip of gallery thumbnails; the selected one is outlined and a tap reports its
 * position to the caller.
 */
public class ImageThumbnailAdapter extends RecyclerView.Adapter<ImageThumbnailAdapter.ViewHolder> {

    private Context context;
    private List<String> imageUrls;
    private OnThumbnailClickListener listener;
    private int selectedPosition = 0;

    public interface OnThumbnailClickListener {
        void onThumbnailClick(int position);
    }

    public ImageThumbnailAdapter(Context context, List<String> imageUrls, OnThumbnailClickListener listener) {
        this.context = context;
        this.imageUrls = imageUrls;
        this.listener = listener;
    }

    /**
     * Moves the outline to the given position, redrawing only the old and the new thumbnail.
     */
    public void setSelectedPosition(int position) {
        if (position == selectedPosition) return;
        int previous = selectedPosition;
        selectedPosition = position;
        notifyItemChanged(previous);
        notifyItemChanged(selectedPosition);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_image_thumbnail, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Glide.with(context)
                .load(imageUrls.get(position))
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.drawable.bg_white_rounded)
                .error(R.drawable.bg_white_rounded)
                .into(holder.ivThumbnail);

        boolean selected = position == selectedPosition;
        holder.viewSelection.setVisibility(selected ? View.VISIBLE : View.GONE);
        holder.ivThumbnail.setAlpha(selected ? 1f : 0.6f);

        // The position is read at tap time, so it stays right after items move.
        holder.itemView.setOnClickListener(v -> {
            int pos = holder.getBindingAdapterPosition();
            if (pos == RecyclerView.NO_POSITION) return;
            setSelectedPosition(pos);
            if (listener != null) listener.onThumbnailClick(pos);
        });
    }

    @Override
    public int getItemCount() {
        return imageUrls.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        CardView cardThumbnail;
        ImageView ivThumbnail;
        View viewSelection;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            cardThumbnail = itemView.findViewById(R.id.cardThumbnail);
            ivThumbnail = itemView.findViewById(R.id.ivThumbnail);
            viewSelection = itemView.findViewById(R.id.viewSelection);
        }
    }
}
