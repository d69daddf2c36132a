/*
 * Backs an AdapterView with a list of File objects, showing each file's name in black text. When
 * the first entry's name ends in ".#", that row shows the back string resource instead of the
 * name. setList copies the given files into the adapter's own list and calls notifyDataSetChanged,
 * so later edits to the caller's list are not seen. Rows reuse convertView and keep their TextView
 * in a ViewHolder stored as the view's tag.
 */
package com.belnenex.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalletia.hisenseshare.R;
import com.belnenex.tools.FileManager;
import com.belnenex.tools.ImageLoader;
import com.zalletia.hisenseshare.MimeUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileAdater extends BaseAdapter{
	private FileManager fileManager;
	private Context mContext;
	private ArrayList<File> files = new ArrayList<File>();
	private LayoutInflater mInflater;
	private ImageLoader imgloader;
	
	public FileAdater(Context mContext){
		this.mContext = mContext;
		this.mInflater = LayoutInflater.from(mContext);
		fileManager = FileManager.getInstance(mContext);
		imgloader = ImageLoader.getInstance();
	}
	/**
	 * The list is cleared before copying, so the new list replaces the old contents instead of
	 * being added to them.
	 */
	public void setList(List<File> list){
		this.files.clear();
		this.files.addAll(list);
		notifyDataSetChanged();
	}
	
	/**
	 * Returns the adapter's internal list itself. Changing it without calling notifyDataSetChanged
	 * leaves the view out of step with the data.
	 */
	public ArrayList<File> getList(){
		return this.files;
	}
	@Override
	public int getCount() {
		return files.size();
	}

	@Override
	public Object getItem(int position) {
		return files.get(position);
	}

	/**
	 * The MIME string from MimeUtil is tested for "audio" and then "video", and after that the
	 * suffix checks run in order, with the first match deciding the icon. Many document and
	 * archive suffixes share the txt icon. For example, a path whose MIME string contains neither
	 * word and that ends in ".zip" gets txt, while one ending in ".bin" gets unknownfile. endsWith
	 * is case-sensitive, so ".PDF" does not match ".pdf".
	 */
	private int getDrawableId(String url) {

		int nIconId;
		if (MimeUtil.getMimeFromPath(url).contains("audio")) {
			nIconId = R.drawable.audio_x_generic;
		} else if (MimeUtil.getMimeFromPath(url).contains("video")) {
			nIconId = R.drawable.video_x_generic;
		} else if (url.endsWith(".apk")) {
			nIconId = R.drawable.apk;
		} else if (url.endsWith(".c") || url.endsWith(".cpp")
				|| url.endsWith(".cs")) {
			nIconId = R.drawable.txt;
		} else if (url.endsWith(".htm") || url.endsWith(".html")) {
			nIconId = R.drawable.txt;
		} else if (url.endsWith(".txt")) {
			nIconId = R.drawable.txt;
		} else if (url.endsWith(".epub")) {
			nIconId = R.drawable.txt;
		} else if (url.endsWith(".pdf")) {
			nIconId = R.drawable.txt;
		} else if (url.endsWith(".zip") || url.endsWith(".rar")) {
			nIconId = R.drawable.txt;
		} else if (url.endsWith(".doc") || url.endsWith(".docx")) {
			nIconId = R.drawable.txt;
		} else if (url.endsWith(".ppt") || url.endsWith(".pptx")) {
			nIconId = R.drawable.txt;
		} else if (url.endsWith(".xls") || url.endsWith(".xlsx")) {
			nIconId = R.drawable.txt;
		} else {
			nIconId = R.drawable.unknownfile;
		}

		return nIconId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder = null;
		// A new row is inflated only when no recycled view is offered. Otherwise the holder is
		// taken from the view's tag.
		if (null == convertView) {
			convertView = mInflater.inflate(R.layout.file_item, null);
			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.name.setTextColor(Color.BLACK);
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Visibility and color are reset on every call because a recycled view may still carry
		// state from its previous row.
		holder.name.setVisibility(View.VISIBLE);
		holder.name.setTextColor(Color.BLACK);
		File f = files.get(position);
		// Only position 0 is checked, so a ".#" file in any other position shows its own name. The
		// early return skips setting the file name.
		if (position == 0 && f.getName().endsWith(".#")) // 0返回
		{
			
			holder.name.setText(mContext.getResources().getString(R.string.back));
			return convertView;
		}
		holder.name.setText(f.getName());
		return convertView;
	}

	@Override
	public long getItemId(int position) {
		// The row ID is simply the position, so IDs shift whenever setList changes the order of
		// the list.
		return position;
	}

	class ViewHolder {
		TextView name;
	}

}
