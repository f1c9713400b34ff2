/*
 * Binds each suggestion into the platform's two-line list row and attaches one shared click
 * listener. Each row's position is stored as its view tag, so the listener can fetch the item with
 * getSuggestion. update refills the list in place and rebinds every row. removeOnClickListener
 * affects only rows bound after it.
 */
package team.uplink.app.ui.controller.adapters.suggestion;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.objects.Suggestion;

/**
 * The user's suggestions, subject over text. Each row carries its position as tag for the click
 * listener.
 */
public class SuggestionsAdapter extends RecyclerView.Adapter<SuggestionsAdapter.SuggestionViewHolder> {

    private final List<Suggestion> mSuggestions;
    private View.OnClickListener mOnClickListener;

    public SuggestionsAdapter(ArrayList<Suggestion> suggestions, View.OnClickListener onClickListener) {
        // The caller's list is kept, not copied. update clears and refills this same list, so the
        // caller sees its list change too.
        mSuggestions = suggestions;
        mOnClickListener = onClickListener;
    }

    public Suggestion getSuggestion(int position) {
        return mSuggestions.get(position);
    }

    public void update(List<Suggestion> suggestions) {
        mSuggestions.clear();
        mSuggestions.addAll(suggestions);
        notifyDataSetChanged();
    }

    public void removeOnClickListener() {
        mOnClickListener = null;
    }

    @Override
    public SuggestionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new SuggestionViewHolder(LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_2, parent, false));
    }

    @Override
    public void onBindViewHolder(SuggestionViewHolder holder, int position) {
        Suggestion suggestion = mSuggestions.get(position);
        holder.mSubjectTv.setText(suggestion.getSubject());
        holder.mTextTv.setText(suggestion.getText());
        // The tag is the position at bind time. Because update calls notifyDataSetChanged, every
        // row is rebound and the tags match the new contents.
        holder.itemView.setTag(position);
        // After removeOnClickListener, rows bound from then on get a null handler. Rows already
        // bound keep the old listener.
        holder.itemView.setOnClickListener(mOnClickListener);
    }

    @Override
    public int getItemCount() {
        return mSuggestions.size();
    }

    static class SuggestionViewHolder extends RecyclerView.ViewHolder {
        final TextView mSubjectTv;
        final TextView mTextTv;

        SuggestionViewHolder(View itemView) {
            super(itemView);
            mSubjectTv = itemView.findViewById(android.R.id.text1);
            mTextTv = itemView.findViewById(android.R.id.text2);
        }
    }
}
