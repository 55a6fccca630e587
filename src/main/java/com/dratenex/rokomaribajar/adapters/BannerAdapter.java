/*
 * Binds a list of BannerResponse.BannerData to pages, each showing the image at its image_url
 * through Glide.
 */
package com.dratenex.rokomaribajar.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.dratenex.rokomaribajar.R;
import com.dratenex.rokomaribajar.models.BannerResponse;

import java.util.List;

/**
 * One full-size image per page of a ViewPager2: the home banner slider and the product gallery.
 */
public class BannerAdapter extends RecyclerView.Adapter<BannerAdapter.ViewHolder> {

    private Context context;
    /**
     * Kept by reference, so a caller that changes this list must notify the adapter before the
     * pager binds again.
     */
    private List<BannerResponse.BannerData> bannerList;

    public BannerAdapter(Context context, List<BannerResponse.BannerData> bannerList) {
        this.context = context;
        this.bannerList = bannerList;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated with the stored context rather than the parent's; the page layout must fill the
        // pager, as ViewPager2 requires.
        View view = LayoutInflater.from(context).inflate(R.layout.item_banner, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        BannerResponse.BannerData banner = bannerList.get(position);
        // Glide is tied to the constructor's context, and DiskCacheStrategy.ALL keeps both the
        // downloaded and the resized image. The same rounded background shows while loading, on
        // failure and for a null URL.
        Glide.with(context)
                .load(banner.image_url)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.drawable.bg_white_rounded)
                .error(R.drawable.bg_white_rounded)
                .into(holder.ivBanner);
    }

    @Override
    public int getItemCount() {
        return bannerList.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivBanner;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            ivBanner = itemView.findViewById(R.id.ivBannerImage);
        }
    }
}
