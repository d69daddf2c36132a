/*
 * Shows a grid of VideoItem cells in a RecyclerView, each with a thumbnail, a duration label and a
 * size in megabytes. Thumbnails arrive asynchronously from an AsyncThumbLoader, which must be
 * supplied through setThumbLoader before any cell is bound. Each ImageView is tagged with its
 * item's path so that a late result for a recycled cell is dropped. Clicks on the cell root go to
 * an OnItemClickListener, which must be set before cells are created.
 */
package com.belnenex.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalletia.hisenseshare.R;
import com.belnenex.callback.OnItemClickListener;
import com.belnenex.client.bean.VideoItem;
import com.belnenex.client.engine.AsyncThumbLoader;

import java.util.List;

public class VideoGridAdapter extends RecyclerView.Adapter<VideoGridAdapter.ViewHolder> {

    private Context mContext;

    private List<VideoItem> mVideoItems;

    private OnItemClickListener mListener;

    private AsyncThumbLoader mThumbLoader;

    public VideoGridAdapter(Context context, List<VideoItem> videoItems) {
        mContext = context;
        mVideoItems = videoItems;
    }

    /**
     * The loader must be set before the first bind, because onBindViewHolder calls it without
     * checking for null.
     */
    public void setThumbLoader(AsyncThumbLoader loader){
        mThumbLoader = loader;
    }

    public VideoItem getVideoItem(int position) {
        if (position >= mVideoItems.size())
            return null;

        return mVideoItems.get(position);
    }

    public List<VideoItem> getVideoItems(){
    	return mVideoItems;
    }
    
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = View.inflate(mContext, R.layout.item_video_grid, null);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final VideoItem item = mVideoItems.get(position);
        // The path tag marks which video this recycled ImageView currently shows. The callback
        // compares against it later.
        holder.ivIcon.setTag(item.getPathName());
        // The placeholder is set first so a recycled cell does not keep showing the previous
        // video's frame while the new one loads.
        holder.ivIcon.setImageResource(R.drawable.ic_thumb_video);
        mThumbLoader.loadThumb(item, new AsyncThumbLoader.Callback() {
            @Override
            public void onSuccess(Bitmap bitmap, String videoPath) {
                // A bitmap is applied only if the view is still tagged with the same path. If the
                // holder was rebound to another video in the meantime, the result is ignored.
                if (videoPath.equals(holder.ivIcon.getTag()))
                    holder.ivIcon.setImageBitmap(bitmap);
            }

            @Override
            public void onError(String message) {

            }
        });
        holder.tvDuration.setText(item.getDuration());
        // Converts bytes to megabytes with two decimals. For example, 5242880 bytes becomes
        // 5242880 / 1024 / 1024 = 5.0, shown as "5.00MB".
        holder.tvSize.setText(String.format("%.2fMB", (item.getLength() * 1.0f / 1024 / 1024)));
    }

    @Override
    public int getItemCount() {
        return mVideoItems.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivIcon;

        /**
         * Video duration
         * 视频时长
         */
        TextView tvDuration;

        /**
         * Video size 视频大小
         */

        TextView tvSize;

        RelativeLayout rlItem;

        TextView tvDate;

        public ViewHolder(View itemView) {
            super(itemView);
            rlItem = (RelativeLayout)itemView.findViewById(R.id.rl_item_video_grid);
            // The click handler goes on the root RelativeLayout, and only if a listener already
            // exists when this holder is built.
            if (null != mListener) {
            	rlItem.setOnClickListener(new View.OnClickListener() {
            		
            		@Override
            		public void onClick(View v) {
            			mListener.onItemClick(VideoGridAdapter.this, getPosition());
            		}
            	});
        	}
            ivIcon = (ImageView)itemView.findViewById(R.id.iv_item_video_grid_icon);
            tvDuration = (TextView)itemView.findViewById(R.id.tv_item_video_grid_duration);
            tvSize = (TextView)itemView.findViewById(R.id.tv_item_video_grid_size);
            
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
    	mListener = listener;
    }




}
