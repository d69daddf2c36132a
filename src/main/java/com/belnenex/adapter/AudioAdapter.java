/*
 * Shows a list of AudioItem records in a RecyclerView, with each row bound to the item's title,
 * its artist and a track number that starts at 1. Clicks on a row go to an OnItemClickListener
 * along with the adapter and the row position. The list given to the constructor is kept by
 * reference, so a caller that changes it must notify the adapter itself. The click handler is
 * attached when each ViewHolder is built, so setOnItemClickListener must be called before the
 * RecyclerView creates its rows. getPosition and getLetter map between a section letter and a row
 * index.
 */
package com.belnenex.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalletia.hisenseshare.R;
import com.belnenex.callback.OnItemClickListener;
import com.belnenex.client.bean.AudioItem;

import java.util.List;

public class AudioAdapter extends RecyclerView.Adapter<AudioAdapter.ViewHolder> {

    private Context mContext;

    private List<AudioItem> mAudioItems;

    private OnItemClickListener mListener;

    public AudioAdapter(Context context, List<AudioItem> audioItems, List<String> mSections) {
        mContext = context;
        mAudioItems = audioItems;
    }

    /**
     * Positions at or past the end return null instead of throwing, but negative positions are
     * passed straight to the list.
     */
    public AudioItem getAudioItem(int position) {
        if (position >= mAudioItems.size())
            return null;

        return mAudioItems.get(position);
    }
    public List<AudioItem> getAudioItems(){
    	return mAudioItems;
    }
    
    /**
     * Scans from the start and returns the first item whose letter equals header. With letters A,
     * A, B and header "B" the result is 2. A header that matches nothing falls back to the last
     * index, which is 2 here and -1 on an empty list.
     */
    public int getPosition(String header) {
		for(int i = 0;i< mAudioItems.size();i++){
			if(mAudioItems.get(i).getLetter().equals(header)){
				return i;
			}
		}
		return mAudioItems.size()-1;
    }
    
    public String getLetter(int position) {
		return mAudioItems.get(position).getLetter();
    }
    
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The view is inflated without a parent, so layout params declared on the root of
        // item_audio are not applied.
        View view = View.inflate(mContext, R.layout.item_audio, null);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = mAudioItems.get(position);
        holder.tvName.setText(item.getTitle());
        holder.tvArtist.setText(item.getArtist());
        // The shown number is the position plus one, so row 0 displays "1".
        holder.tvNumber.setText(String.valueOf(position + 1));
    }

    @Override
    public int getItemCount() {
        return mAudioItems.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout rlItem;
        TextView tvName;
        TextView tvNumber;
        TextView tvArtist;

        public ViewHolder(View itemView) {
            super(itemView);
            rlItem = (RelativeLayout)itemView.findViewById(R.id.rl_item_audio);
            // A listener set after this holder was built is never wired to it.
            if (null != mListener) {
            	rlItem.setOnClickListener(new View.OnClickListener() {
            		
            		@Override
            		public void onClick(View v) {
            			mListener.onItemClick(AudioAdapter.this, getPosition());
            		}
            	});
            }
            tvName = (TextView)itemView.findViewById(R.id.tv_item_audio_title);
            tvNumber = (TextView)itemView.findViewById(R.id.tv_item_audio_number);
            tvArtist = (TextView)itemView.findViewById(R.id.tv_item_audio_artist);
            
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
    	mListener = listener;
    }


}
