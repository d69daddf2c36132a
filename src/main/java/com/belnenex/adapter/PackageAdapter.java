/*
 * Shows PackageItem entries in a RecyclerView, with each row showing the item's title. Clicks go
 * to an OnItemClickListener with the adapter and the holder's layout position. The list is kept by
 * reference. Because the click handler is set in the ViewHolder constructor, the listener must be
 * set before rows are created.
 */
package com.belnenex.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalletia.hisenseshare.R;
import com.belnenex.callback.OnItemClickListener;
import com.belnenex.client.bean.PackageItem;

import java.util.List;

public class PackageAdapter extends RecyclerView.Adapter<PackageAdapter.ViewHolder> {

    private Context mContext;

    private List<PackageItem> mPackageItems;

    private OnItemClickListener mListener;

    public PackageAdapter(Context context, List<PackageItem> packageItems) {
        mContext = context;
        mPackageItems = packageItems;
    }

    /**
     * Positions at or past the end return null. Negative positions are not caught here.
     */
    public PackageItem getPackageItem(int position) {
        if (position >= mPackageItems.size())
            return null;

        return mPackageItems.get(position);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The view is inflated without a parent, so root layout params from item_package are not
        // applied.
        View view = View.inflate(mContext, R.layout.item_package, null);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        PackageItem item = mPackageItems.get(position);
        holder.tvName.setText(item.getTitle());
    }

    @Override
    public int getItemCount() {
        return mPackageItems.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvName;

        public ViewHolder(View itemView) {
            super(itemView);
            // Holders created while mListener is null never get a click handler.
            if (null != mListener) {
			itemView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The layout position is used, which is the position as last laid out on
					// screen.
					mListener.onItemClick(PackageAdapter.this, getLayoutPosition());
				}
			});
		}
            tvName = (TextView)itemView.findViewById(R.id.tv_item_package_name);
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
    	mListener = listener;
    }

    
}
