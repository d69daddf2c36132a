/*
 * Shows AlbumItem entries in a RecyclerView, with one row per album showing its title. Row clicks
 * go to an OnItemClickListener with the adapter and the clicked position. The list is kept by
 * reference, and getItem reads directly from it. Click handlers are attached only while holders
 * are being built, so setOnItemClickListener must come before the first rows are created.
 */
package com.belnenex.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalletia.hisenseshare.R;
import com.belnenex.callback.OnItemClickListener;
import com.belnenex.client.bean.AlbumItem;

import java.util.List;

public class ImageAlbumAdapter extends RecyclerView.Adapter<ImageAlbumAdapter.ViewHolder> {

    private Context mContext;

    private List<AlbumItem> mList;

    private OnItemClickListener mListener;

    public ImageAlbumAdapter(Context context, List<AlbumItem> list) {
        mContext = context;
        mList = list;
    }
    
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    	LayoutInflater inflater = LayoutInflater.from(mContext);
    	// Inflating against parent with attachToRoot false keeps image_album_item's root layout
    	// params, and RecyclerView attaches the view itself.
    	View itemView = inflater.inflate(R.layout.image_album_item, parent,
    			false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
    	AlbumItem item = mList.get(position);
    	holder.tvTitle.setText(item.getTitle());
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }
    

    class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivIcon;
        TextView tvTitle;

        public ViewHolder(View itemView) {
            super(itemView);
            // No click handler is attached if the listener is still null at this point, and none
            // is added later.
            if (null != mListener) {
            	itemView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						mListener.onItemClick(ImageAlbumAdapter.this, getPosition());
					}
				});
			}
            tvTitle = (TextView)itemView.findViewById(R.id.image_album_title);
        }
    }

    /**
     * Positions are not range-checked here.
     */
    public AlbumItem getItem(int position) {
		return mList.get(position);
	}
    
    public void setOnItemClickListener(OnItemClickListener listener) {
    	mListener = listener;
    }
}
