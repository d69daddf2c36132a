/*
 * Fills a RecyclerView with eight help menu rows whose titles are the string resources in mItems,
 * in array order. Binding hides each row's extra views, then shows the version label on the
 * upgrade row (position 4) and the zh/en labels on the language row (position 6), colouring the
 * current locale's label black and the other gray. A click reaches the OnItemClickListener only if
 * the listener was registered before that row's ViewHolder was built. The view fields are
 * reassigned on every create and bind, so they point at the most recently handled row.
 */
package com.belnenex.adapter;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalletia.escreen.util.SpUtil;
import com.zalletia.hisenseshare.HisenseClientActivity;
import com.zalletia.hisenseshare.R;
import com.belnenex.callback.OnItemClickListener;

public class helpAdpter extends RecyclerView.Adapter<helpAdpter.ViewHolder> {

    private Context mContext;
    /**
     * Row order comes from this array: onBindViewHolder tests positions 4 (help_upgrade) and 6
     * (tv_switch_language) by number, so adding or moving an entry changes which row gets the
     * version or language labels.
     */
    private int[] mItems = {
        R.string.help_use_guide,
        R.string.help_faq,
        R.string.help_clean_cache,
        R.string.help_feedback,
        R.string.help_upgrade,
            R.string.help_nfc,
            R.string.tv_switch_language,
            R.string.help_about
    };

    /**
     * Read only in the ViewHolder constructor, so holders built before setOnItemClickListener
     * never get a click handler.
     */
    private OnItemClickListener mListener;
    /**
     * These view fields keep no per-row state; each create or bind overwrites them with the views
     * of the row it is handling.
     */
    private TextView version;
    private String app_langae;
    private String language;
    private TextView en, zh;
    private ImageView help_arrow_item;
    private String size_cache;
    private TextView tv_size;

    public helpAdpter(Context context) {
        super();
        mContext = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; passing parent still
        // lets the XML layout params apply.
        View viewItem = LayoutInflater.from(mContext).inflate(
                R.layout.help_layout_item, parent, false);
        en = (TextView) viewItem.findViewById(R.id.en);
        zh = (TextView) viewItem.findViewById(R.id.zh);
        help_arrow_item = (ImageView) viewItem.findViewById(R.id.help_arrow_item);
        version = (TextView) viewItem.findViewById(R.id.version);
        String language = mContext.getResources().getConfiguration().locale.getLanguage();
        if (language != null) {
            // getLanguage returns only the language part, so zh_CN and zh_TW both give "zh" and
            // turn the Chinese label black, while en_US gives "en" and turns the English label
            // black.
            if (language.equals("zh")) {
                zh.setTextColor(mContext.getResources().getColor(R.color.tv_black));
                en.setTextColor(mContext.getResources().getColor(R.color.tv_gray));
            } else {
                zh.setTextColor(mContext.getResources().getColor(R.color.tv_gray));
                en.setTextColor(mContext.getResources().getColor(R.color.tv_black));
            }
        }
        return new ViewHolder(viewItem);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        int titleInt = mItems[position];
        // The fields below name the views of the row being bound, which may have shown another
        // row before; each starts as the layout has it, with only the arrow shown.
        version = (TextView) holder.itemView.findViewById(R.id.version);
        zh = (TextView) holder.itemView.findViewById(R.id.zh);
        en = (TextView) holder.itemView.findViewById(R.id.en);
        help_arrow_item = holder.ivIcon;
        version.setVisibility(View.GONE);
        zh.setVisibility(View.GONE);
        en.setVisibility(View.GONE);
        help_arrow_item.setVisibility(View.VISIBLE);
        // Both literals are fixed, so this test always holds and the upgrade row is handled on
        // every build.
        if ("hisensecommon".toLowerCase().equals("hisensecommon")) {
            if (position == 4) {
                version.setVisibility(View.VISIBLE);
                // INVISIBLE keeps the arrow's space so the row does not shift, unlike the GONE
                // used for the language row.
                help_arrow_item.setVisibility(View.INVISIBLE);
                // The static flag is read at bind time, so the label changes only when this row is
                // bound again.
                if (HisenseClientActivity.isUpate) {
                    version.setText(mContext.getString(R.string.have_latest_version));
                    // Runs on every bind of row 4 while the flag is set, writing false under
                    // update_config each time.
                    SpUtil.putBoolean(mContext, "update_config", false);
                } else {
                    version.setText(mContext.getString(R.string.no_latest_version));
                }
            }
        }
        // && binds tighter than ||; the second clause compares two different literals and never
        // holds, so only position 6 shows the language labels.
        if (position == 6 && "hisensecommon".toLowerCase().equals("hisensecommon")
                || position == 5 && "hisensecommon".toLowerCase().equals("hisensegoogle")) {
            zh.setVisibility(View.VISIBLE);
            en.setVisibility(View.VISIBLE);
            help_arrow_item.setVisibility(View.GONE);
            String language = mContext.getResources().getConfiguration().locale.getLanguage();
            if (language != null) {
                if (language.equals("zh")) {
                    zh.setTextColor(mContext.getResources().getColor(R.color.tv_black));
                    en.setTextColor(mContext.getResources().getColor(R.color.tv_gray));
                } else {
                    zh.setTextColor(mContext.getResources().getColor(R.color.tv_gray));
                    en.setTextColor(mContext.getResources().getColor(R.color.tv_black));
                }
            }
        }
        // getText returns a CharSequence, so styling in the string resource is kept.
        holder.tvTitle.setText(mContext.getText(titleInt));
    }

    @Override
    public int getItemCount() {
        return mItems.length;
    }

    /**
     * Set item click event listener.
     */
    public void setOnItemClickListener(OnItemClickListener listener) {
        // Call this before the RecyclerView creates its rows; each ViewHolder checks the listener
        // once, when it is built.
        mListener = listener;
    }

    /**
     * Inner (non-static) so it can read mListener and pass helpAdpter.this to the listener.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        TextView tvTitle;
        ImageView ivIcon;

        public ViewHolder(View itemView) {
            super(itemView);
            if (mListener != null) {
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // getPosition is read at click time, so a recycled holder reports the row
                        // it currently shows.
                        Log.d("belnenex", "help adapter click " + getPosition());
                        mListener.onItemClick(helpAdpter.this,
                                getPosition());
                    }

                });
            }
            tvTitle = (TextView) itemView.findViewById(R.id.help_title_item);
            ivIcon = (ImageView) itemView.findViewById(R.id.help_arrow_item);
        }

    }
    private String getVersionName() {
        PackageManager packageManager = mContext.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(mContext.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
