/*
 * Generic RecyclerView adapter that inflates one layout for every row and leaves filling each row
 * to subclasses through convert. Its edit methods change the backing list in place and then send
 * matching change notifications. Optional click and long-click listeners are attached on each bind
 * through handlers that remember the row's position at bind time. That is why insert, remove and
 * swap also mark the affected rows as changed, so they rebind with current positions.
 */
package com.fenlalio.waifu2x.library.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Collections;
import java.util.List;

public abstract class BaseAdapter<T> extends RecyclerView.Adapter<BaseViewHolder>
{
    private OnItemClickListener mItemClickListener;
    private OnLongItemClickListener mLongItemClickListener;
    private Context mContext;
    /**
     * This is the caller's own list, not a copy. Changes made through getList or by the caller are
     * shared with the adapter and need a notify call to show.
     */
    private List<T> mDatas;
    private int mLayoutId;

    public void setOnItemClickListener(OnItemClickListener listener)
    {
        mItemClickListener = listener;
    }

    public void setOnLongItemClickListener(OnLongItemClickListener listener)
    {
        mLongItemClickListener = listener;
    }

    public BaseAdapter(Context context, List<T> datas, int resLayout)
    {
        mContext = context;
        mDatas = datas;
        mLayoutId = resLayout;
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // attachToRoot is false because RecyclerView adds the row view itself; parent only
        // supplies layout parameters.
        return new BaseViewHolder(LayoutInflater.from(mContext).inflate(mLayoutId, parent, false));
    }

    @Override
    public int getItemCount()
    {
        return mDatas.size();
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, final int position)
    {
        convert(mContext, holder, mDatas.get(position));
        // A listener set after a row was bound only takes effect once that row is bound again.
        if (mItemClickListener != null)
            holder.itemView.setOnClickListener(new ItemClickHandler(position));
        if (mLongItemClickListener != null)
            holder.itemView.setOnLongClickListener(new LongItemClickHandler(position));
    }


    protected abstract void convert(Context context, BaseViewHolder holder, T t);


    public List<T> getList()
    {
        return mDatas;
    }

    /**
     * 刷新全部
     * @param data data
     */
    public void updateData(List<T> data)
    {
        // Content is replaced inside the same list object, followed by a full refresh rather than
        // item-level animations.
        mDatas.clear();
        mDatas.addAll(data);
        notifyDataSetChanged();
    }

    /**
     * 清空所有项目
     */
    public void clear()
    {
        mDatas.clear();
        notifyDataSetChanged();
    }

    /**
     * 在列表尾添加一系列项目
     * @param items items
     */
    public void addAll(List<T> items)
    {
        mDatas.addAll(items);
        // The new items sit at the tail. For example, 3 items plus 2 gives size 5, so the range
        // starts at 5 - 2 = 3 and covers 2 rows.
        notifyItemRangeInserted(mDatas.size() - items.size(), items.size());
        notifyItemRangeChanged(mDatas.size() - items.size(), items.size());
    }

    public void swap(int from, int to)
    {
        // An index outside the list makes Collections.swap throw before any notification is sent.
        // Both rows are then marked changed so their click handlers get the swapped positions.
        Collections.swap(mDatas, from, to);
        notifyItemMoved(from, to);
        notifyItemChanged(from);
        notifyItemChanged(to);
    }

    /**
     * 在列表尾添加一个项目
     * @param item item
     */
    public void add(T item)
    {
        mDatas.add(item);
        notifyItemInserted(mDatas.size() - 1);
        notifyItemChanged(mDatas.size() - 1);
    }

    /**
     * 移除指定位置的项目
     * @param position position
     */
    public void remove(int position)
    {
        mDatas.remove(position);
        notifyItemRemoved(position);
        // Later rows shift down by one and must rebind to refresh their stored positions. For
        // example, removing position 2 from 5 items leaves 4, so rows 2 and 3 are rebound.
        notifyItemRangeChanged(position, mDatas.size() - position);
    }

    /**
     * 插入一个项目到指定位置
     * @param position position
     * @param item item
     */
    public void insert(int position, T item)
    {
        mDatas.add(position, item);
        notifyItemInserted(position);
        // For example, inserting at 1 into 4 items gives 5, so rows 1 to 4 are rebound with their
        // shifted positions.
        notifyItemRangeChanged(position, mDatas.size() - position);
    }


    class ItemClickHandler implements View.OnClickListener
    {
        private final int position;
        ItemClickHandler(int position)
        {
            this.position = position;
        }

        @Override
        public void onClick(View view)
        {
            // Reports the position captured at bind time, not the holder's current adapter
            // position.
            mItemClickListener.onItemClick(view, position);
        }
    }
    class LongItemClickHandler implements View.OnLongClickListener
    {
        private final int position;
        LongItemClickHandler(int position)
        {
            this.position = position;
        }

        @Override
        public boolean onLongClick(View view)
        {
            mLongItemClickListener.onLongItemClick(view, position);
            // Returning true marks the long press as consumed, so no ordinary click follows it.
            return true;
        }
    }


    public interface OnItemClickListener
    {
        void onItemClick(View view, int position);
    }

    public interface OnLongItemClickListener
    {
        void onLongItemClick(View view, int position);
    }
}
