/*
 * Backs the navigation drawer RecyclerView, drawing each ListTask as an account row, a coloured
 * task-list row or an icon row according to the item's own type. getItemViewType returns that
 * type, onCreateViewHolder inflates the matching layout, and onBindViewHolder fills the holder,
 * telling holders apart by class. Task-list and icon rows report clicks, with their position and
 * item, to the NavigationDrawerCallbacks if one is set. Two positions, selected and touched, are
 * highlighted, and changing either asks for the affected rows to be redrawn.
 */
package com.dalnelia.tran.task.adapter;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnelia.tran.Utilities.FontManager;
import com.dalnelia.tran.calendar.R;
import com.dalnelia.tran.task.custom.RoundSquare;
import com.dalnelia.tran.task.model.ListTask;
import com.dalnelia.tran.task.model.NavigationDrawerCallbacks;

import java.util.List;

public class NavigationDrawerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<ListTask> mData;
    /**
     * Only mTouchedPosition starts at -1, meaning no row; mSelectedPosition takes the int default
     * 0, so the first row starts highlighted.
     */
    private int mSelectedPosition, mTouchedPosition = -1;
    private NavigationDrawerCallbacks mNavigationDrawerCallbacks;

    /**
     * Holder for task-list rows, showing the name in Roboto Regular and a RoundSquare with the
     * list colour.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView textView;
        public RoundSquare colorView;

        public ViewHolder(View inflate) {
            super(inflate);
            textView = (TextView) inflate.findViewById(R.id.item_name);
            textView.setTypeface(FontManager.getTypeface(inflate.getContext(), "fonts/Roboto-Regular.ttf"));
            colorView = (RoundSquare) inflate.findViewById(R.id.color_indicator);
        }
    }
    /**
     * Holder for account rows, which show only the account name and get no click listener.
     */
    public static class AccountViewHolder extends RecyclerView.ViewHolder{
        public TextView textView;
        public AccountViewHolder(View inflate) {
            super(inflate);
            textView = (TextView) inflate.findViewById(R.id.item_name);
            textView.setTypeface(FontManager.getTypeface(inflate.getContext(), "fonts/Roboto-Regular.ttf"));
        }
    }
    /**
     * Holder for each type that is neither account nor task, showing an icon beside the name.
     */
    public static class IconViewHolder extends RecyclerView.ViewHolder {
        public TextView textView;
        public ImageView imageView;
        public IconViewHolder(View inflate) {
            super(inflate);
            textView = (TextView) inflate.findViewById(R.id.item_name);
            textView.setTypeface(FontManager.getTypeface(inflate.getContext(), "fonts/Roboto-Regular.ttf"));
            imageView =(ImageView) inflate.findViewById(R.id.image);
        }
    }

    public NavigationDrawerAdapter(List<ListTask> data) {
        mData = data;
    }
    public void setNavigationDrawerCallbacks (NavigationDrawerCallbacks navigationDrawerCallbacks) {
        mNavigationDrawerCallbacks = navigationDrawerCallbacks;
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        RecyclerView.ViewHolder holder = null;
        // view type 0: account row, 1: task list row, otherwise: icon row
        if (i == ListTask.ACCOUNT_TYPE) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.account_row, viewGroup, false);
            final AccountViewHolder viewHolder = new AccountViewHolder(v);
            holder = viewHolder;
        }
        else if (i == ListTask.TASK_TYPE) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.drawer_row, viewGroup, false);
            final ViewHolder viewHolder = new ViewHolder(v);
            holder = viewHolder;
            setEventListener(viewHolder.itemView, viewHolder);
        }
        else {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.icon_row, viewGroup, false);
            final IconViewHolder viewHolder = new IconViewHolder(v);
            holder = viewHolder;
            setEventListener(viewHolder.itemView, viewHolder);
        }

        return holder;
    }

    private void setEventListener(View itemView, final RecyclerView.ViewHolder viewHolder) {
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mNavigationDrawerCallbacks != null) {
                    // The position is read when the click happens, not when the listener is set,
                    // because a recycled holder is bound to other positions over time; the item at
                    // that position is passed along with it.
                    mNavigationDrawerCallbacks.onNavigationDrawerItemSelected(viewHolder.getPosition(), mData.get(viewHolder.getPosition()));
                }
            }
        });
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            // Holders are told apart by class, matching the type that created them in
            // onCreateViewHolder; account rows get no highlight.
            if(viewHolder instanceof AccountViewHolder){
                AccountViewHolder accountViewHolder = (AccountViewHolder) viewHolder;
                accountViewHolder.textView.setText(mData.get(i).getAccount());
            }else if(viewHolder instanceof ViewHolder){
                ViewHolder taskViewHolder = (ViewHolder) viewHolder;
                taskViewHolder.textView.setText(mData.get(i).getDisplayName());
                taskViewHolder.colorView.setColor(mData.get(i).getColor());
                // A row is highlighted if it is selected or touched. Transparent clears a
                // highlight left on a recycled view.
                if (mSelectedPosition==i || mTouchedPosition==i) {
                    viewHolder.itemView.setBackgroundColor(viewHolder.itemView.getContext().getResources().getColor(R.color.selected_gray));
                } else {
                    viewHolder.itemView.setBackgroundColor(Color.TRANSPARENT);
                }
            }else{
                IconViewHolder iconViewHolder = (IconViewHolder) viewHolder;
                iconViewHolder.imageView.setImageResource(mData.get(i).getResIconId());
                // Settings rows get the primary text colour and other icon rows get the schedule
                // colour.
                if(mData.get(i).getType()==ListTask.SETTINGS_TYPE){
                    iconViewHolder.textView.setTextColor(iconViewHolder.textView.getResources().getColor(R.color.primary_text));
                }else{
                    iconViewHolder.textView.setTextColor(iconViewHolder.textView.getResources().getColor(R.color.schedule_color));
                }
                iconViewHolder.textView.setText(mData.get(i).getDisplayName());
                // Icon rows follow the same highlight rule as task-list rows.
                if (mSelectedPosition==i || mTouchedPosition==i) {
                    viewHolder.itemView.setBackgroundColor(viewHolder.itemView.getContext().getResources().getColor(R.color.selected_gray));
                } else {
                    viewHolder.itemView.setBackgroundColor(Color.TRANSPARENT);
                }
            }
    }
    /**
     * Passing -1 clears the touched highlight: the old row is redrawn, and no new row is notified
     * because negative positions are skipped.
     */
    private void touchPosition(int position) {
        int lastPosition = mTouchedPosition;
        mTouchedPosition = position;
        if (lastPosition >= 0)
            notifyItemChanged(lastPosition);
        if (position >= 0)
            notifyItemChanged(position);
    }

    /**
     * Redraws the previous and the new selection. Unlike touchPosition, it notifies both without
     * checking for negatives, so both are expected to be valid adapter positions.
     */
    public void selectPosition(int position) {
        int lastPosition = mSelectedPosition;
        mSelectedPosition = position;
        notifyItemChanged(lastPosition);
        notifyItemChanged(position);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty rather than failing.
        return mData != null ? mData.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // The item's own type drives onCreateViewHolder, so each ListTask picks its row layout.
        return mData.get(position).getType();
    }

}
