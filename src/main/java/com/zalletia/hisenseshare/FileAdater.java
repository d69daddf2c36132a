/*
 * Feeds a list of files to a list view, one row per file showing a name and an icon. A row at
 * position 0 whose name ends in ".#" is drawn as a back entry. Other rows take an icon by MIME
 * type, then by file extension. For pictures, the row's icon view is also handed to ImageLoader
 * with the file's path. The internal-storage root is shown under a localized label instead of its
 * file name.
 */
package com.zalletia.hisenseshare;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalletia.escreen.util.FileManager;
import com.zalletia.escreen.util.ImageLoader;
import com.zalletia.escreen.util.StorageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileAdater extends BaseAdapter{
	
	private Context mContext;
	private LayoutInflater mInflater;
	/**
	 * The adapter keeps its own list. setList copies the given items, so later changes to the
	 * caller's list show only after another setList.
	 */
	private ArrayList<File> files = new ArrayList<File>();
	private FileManager fileManager;
	private ImageLoader imgloader;
	
	public FileAdater(Context context){
		this.mContext = context;
		this.mInflater = LayoutInflater.from(context);
		fileManager=FileManager.getInstance(mContext);
		imgloader = ImageLoader.getInstance();
	}
	
	public void setList(List<File> list){
		files.clear();
		files.addAll(list);
		notifyDataSetChanged();
	}
	
	/**
	 * Returns the internal list itself. Changes made through it need notifyDataSetChanged to be
	 * drawn.
	 */
	public ArrayList<File> getList(){
		return files;
	}
	
	@Override
	public int getCount() {
		return files.size();
	}

	@Override
	public Object getItem(int position) {
		return files.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so ids change whenever setList reorders the files.
		return position;
	}
	
	/**
	 * Audio and video are matched by MIME type first. The suffix checks that follow are
	 * case-sensitive, so "A.PDF" gets the unknown-file icon.
	 */
	private int getDrawableId(String name){
		int drawableId=R.drawable.unknownfile;
		if (MimeUtil.getMimeFromPath(name).contains("audio")) {
			drawableId=R.drawable.audio_x_generic;
		} else if (MimeUtil.getMimeFromPath(name).contains("video")) {
			drawableId=R.drawable.video_x_generic;
		} else  if(name.endsWith(".apk")){
			drawableId=R.drawable.apk;
		}else if(name.endsWith(".c")){
			drawableId=R.drawable.c;
		}else if(name.endsWith(".cpp")){
			drawableId=R.drawable.cpp;
		}else if(name.endsWith(".cs")){
			drawableId=R.drawable.cs;
		}else if(name.endsWith(".htm") || name.endsWith(".html")){
			drawableId=R.drawable.html;
		}else if(name.endsWith(".txt")){
			drawableId=R.drawable.txt;
		}else if(name.endsWith(".pdf")){
			drawableId=R.drawable.pdf;
		}else if(name.endsWith(".zip") || name.endsWith(".rar")){
			drawableId=R.drawable.zip;
		}else if(name.endsWith(".doc") || name.endsWith(".docx")){
			drawableId=R.drawable.doc;
		}else if(name.endsWith(".ppt") || name.endsWith(".pptx")){
			drawableId=R.drawable.ppt;
		}else if(name.endsWith(".xls") || name.endsWith(".xlsx")){
			drawableId=R.drawable.xls;
		}
		return drawableId;
	}
	
	public String getName(File file){
		if(StorageUtils.isInternalStorage(file)){
			return mContext.getString(R.string.str_internalstorage);
		}else{
			return file.getName();
		}
		
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.file_item, null);
			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.name.setTextColor(0xFF000000);
			holder.icon = (ImageView) convertView.findViewById(R.id.icon);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		// Recycled rows may come back with another state, so visibility and text colour are reset
		// on every bind.
		holder.name.setVisibility(View.VISIBLE);
		holder.name.setTextColor(0xFF000000);
		
		File file = files.get(position);
		// The ".#" back marker is honoured only in the first row; elsewhere it is shown as an
		// ordinary file.
		if (position == 0 && file.getName().endsWith(".#")) {
			holder.name.setText(mContext.getResources().getString(R.string.back));
			holder.icon.setImageResource(R.drawable.icon_button_back_normal);
		} else {
			String name = getName(file);
			// Directories get resource 0, which leaves the icon empty.
			holder.icon.setImageResource(file.isDirectory() ? 0 : getDrawableId(name));
			holder.name.setText(name);
			// Picture files get the generic icon first, then hand the same view and the absolute
			// path as a Uri to the image loader.
			if (fileManager.isPicFile(file)) {
				imgloader.loadImage(holder.icon, Uri.parse(file.getAbsolutePath()));
			}
		}
		
		return convertView;
	}
	
	/**
	 * Cached as the row's tag, so rebinding a recycled row needs no findViewById.
	 */
	class ViewHolder {
		TextView name;
		ImageView icon;
	}

}
