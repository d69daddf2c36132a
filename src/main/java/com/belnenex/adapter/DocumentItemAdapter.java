/*
 * Shows DocumentItem entries in a RecyclerView, with each row showing the item's title. Row clicks
 * go to an OnItemClickListener with the adapter and the row position. The list is kept by
 * reference and read directly by getItem. Click handlers are attached only while each ViewHolder
 * is being built, so the listener must be set before the RecyclerView creates rows.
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
import com.belnenex.client.bean.DocumentItem;

import java.util.List;

public class DocumentItemAdapter extends RecyclerView.Adapter<DocumentItemAdapter.ViewHolder> {

    private Context mContext;

    private List<DocumentItem> mList;

    private OnItemClickListener mListener;

    public DocumentItemAdapter(Context context, List<DocumentItem> list) {
        mContext = context;
        mList = list;
    }
    
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    	LayoutInflater inflater = LayoutInflater.from(mContext);
    	// Inflating with parent and attachToRoot false keeps the layout params of document_item's
    	// root.
    	View itemView = inflater.inflate(R.layout.document_item, parent,
    			false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
    	DocumentItem item = mList.get(position);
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
            // Holders built before setOnItemClickListener is called stay without a click handler.
            if (null != mListener) {
            	itemView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						mListener.onItemClick(DocumentItemAdapter.this, getPosition());
					}
				});
			}
            tvTitle = (TextView)itemView.findViewById(R.id.docment_item_title);
        }
    }

    /**
     * Positions are not range-checked; invalid ones go straight to the list.
     */
    public DocumentItem getItem(int position) {
		return mList.get(position);
	}
    
    public void setOnItemClickListener(OnItemClickListener listener) {
    	mListener = listener;
    }
    
}
