/*
 * Shows a grid of PhotoItem thumbnails in a RecyclerView. Each cell's image file is loaded with
 * Glide, scaled to Consts.THUMB_SIZE in both dimensions. Taps on the image go to an
 * OnItemClickListener with the adapter and the position. The list is kept by reference, and
 * getPhotoItems exposes it directly. The listener must be set before cells are created, because
 * the tap handler is attached only in the ViewHolder constructor.
 */
package com.belnenex.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.zalletia.hisenseshare.R;
import com.belnenex.callback.OnItemClickListener;
import com.belnenex.client.Consts;
import com.belnenex.client.bean.PhotoItem;
import com.squareup.picasso.Picasso;

import java.util.List;

public class PhotoGridAdapter extends RecyclerView.Adapter<PhotoGridAdapter.ViewHolder> {

    private List<PhotoItem> mPhotoItems;

    private Context mContext;

    private OnItemClickListener mListener;

    private Picasso mPicasso;

    public PhotoGridAdapter(Context context, List<PhotoItem> photoItems) {
        mContext = context;
        mPhotoItems = photoItems;
        mPicasso = Picasso.with(context);
    }

    /**
     * Positions at or past the end return null instead of throwing.
     */
    public PhotoItem getPhotoItem(int position) {
        if (position >= mPhotoItems.size())
            return null;

        return mPhotoItems.get(position);
    }

    /**
     * Returns the same list the adapter renders from.
     */
    public List<PhotoItem> getPhotoItems(){
    	return mPhotoItems;
    }
    
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = View.inflate(mContext, R.layout.item_photo_grid, null);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        PhotoItem item = mPhotoItems.get(position);
        // Glide sizes the image to THUMB_SIZE square. The same thumbnail drawable is shown while
        // the image loads and again if the load fails.
        Glide.with(mContext).load(item.getFile())
        	.override(Consts.THUMB_SIZE, Consts.THUMB_SIZE)
        	.placeholder(R.drawable.ic_thumb_image)
        	.error(R.drawable.ic_thumb_image).into(holder.ivIcon);
    }

    @Override
    public int getItemCount() {
        return mPhotoItems.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivIcon;
        
        public ViewHolder(View itemView) {
            super(itemView);
            ivIcon = (ImageView)itemView.findViewById(R.id.iv_item_photo_grid);
            // The tap handler sits on the ImageView, not on the cell root, so only taps that reach
            // the image are reported.
            if (null != mListener) {
            	ivIcon.setOnClickListener(new View.OnClickListener() {
            		
            		@Override
            		public void onClick(View v) {
            			Log.d("belnenex", "Click Image grid view.");
            			mListener.onItemClick(PhotoGridAdapter.this, getPosition());
            		}
            	});
		}
        }
    }


    public void setOnItemClickListener(OnItemClickListener listener) {
    	mListener = listener;
    }
    
}
