/*
 * Row holder that finds child views by id and returns itself from setters so calls can be chained.
 */
package com.fenlalio.waifu2x.library.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

public class BaseViewHolder extends RecyclerView.ViewHolder
{
    public BaseViewHolder(View itemView)
    {
        super(itemView);
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T getView(int viewId)
    {
        // The cast is unchecked, so asking for the wrong view type fails with ClassCastException
        // at the caller's assignment. A missing id gives null, which setText then dereferences.
        return (T) itemView.findViewById(viewId);
    }

    public BaseViewHolder setText(int viewId, CharSequence text)
    {
        TextView textView = getView(viewId);
        textView.setText(text);
        return this;
    }
}
