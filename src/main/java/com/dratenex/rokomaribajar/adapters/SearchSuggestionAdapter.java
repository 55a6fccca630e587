/*
 * Lists search suggestion strings in a RecyclerView and hands the tapped one to an
 * OnItemClickListener supplied by the caller. The adapter inflates one simple row per string, the
 * ViewHolder caches its single TextView, and each bind sets both the text and the click listener
 * for the string at that position.
 */
package com.dratenex.rokomaribajar.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dratenex.rokomaribajar.R;

import java.util.List;

public class SearchSuggestionAdapter extends RecyclerView.Adapter<SearchSuggestionAdapter.ViewHolder> {

    private Context context;
    private List<String> suggestions;
    private OnItemClickListener listener;

    /**
     * Receives the suggestion text captured at bind time rather than a position.
     */
    public interface OnItemClickListener {
        void onItemClick(String suggestion);
    }

    public SearchSuggestionAdapter(Context context, List<String> suggestions, OnItemClickListener listener) {
        this.context = context;
        this.suggestions = suggestions;
        // The listener is called with no null check, so the caller must supply one.
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_search_suggestion, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        String suggestion = suggestions.get(position);
        holder.tvSuggestion.setText(suggestion);
        // The click listener is replaced on every bind, so a recycled row always reports the
        // suggestion it is showing.
        holder.itemView.setOnClickListener(v -> listener.onItemClick(suggestion));
    }

    @Override
    public int getItemCount() {
        return suggestions.size();
    }

    // Inner Static Class
    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvSuggestion;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvSuggestion = itemView.findViewById(R.id.tvSuggestion);
        }
    }
}
