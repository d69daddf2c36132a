/*
 * Shows DocumentFolderItem entries in a RecyclerView, one row per item displaying its extension
 * text. Row clicks go to an OnItemClickListener with the adapter and the row position. The list is
 * kept by reference, and getItem reads directly from it. The click handler is attached in the
 * ViewHolder constructor only if a listener is already set, so setOnItemClickListener must run
 * before any rows are created.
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
import com.belnenex.client.bean.DocumentFolderItem;

import java.util.List;

public class DocumentFolderAdapter extends RecyclerView.Adapter<DocumentFolderAdapter.ViewHolder> {

    private Context mContext;

    private List<DocumentFolderItem> mList;

    private OnItemClickListener mListener;

    public DocumentFolderAdapter(Context context, List<DocumentFolderItem> list) {
        mContext = context;
        mList = list;
    }
    
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    	LayoutInflater inflater = LayoutInflater.from(mContext);
    	// The view is inflated against parent with attachToRoot false. This keeps the item root's
    	// layout params and leaves attaching the view to RecyclerView.
    	View itemView = inflater.inflate(R.layout.document_folder_item, parent,
    			false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
    	DocumentFolderItem item = mList.get(position);
        String text = String.format("%s(%d)", item.getExtention(), item.getCount());
        // The title shows only the extension string from the item.
        holder.tvTitle.setText(item.getExtention());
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
            if (null != mListener) {
            	itemView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The position is read when the click happens, so a recycled holder
						// reports the row it currently shows.
						mListener.onItemClick(DocumentFolderAdapter.this, getPosition());
					}
				});
			}
            tvTitle = (TextView)itemView.findViewById(R.id.docment_folder_title);
        }
    }
    
    /**
     * No bounds check is done here; an out-of-range position reaches the list unchanged.
     */
    public DocumentFolderItem getItem(int position) {
		return mList.get(position);
	}
    
    

    public void setOnItemClickListener(OnItemClickListener listener) {
    	mListener = listener;
    }
}
