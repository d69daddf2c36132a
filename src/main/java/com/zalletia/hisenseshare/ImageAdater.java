/*
 * Adapter that shows a list of image files and image folders. setList replaces the contents and
 * refreshes the view, and getView reuses rows through a ViewHolder stored in the row's tag. A
 * folder row shows its first image as the thumbnail and its name with the image count, while a
 * file row shows only its own image.
 */
package com.zalletia.hisenseshare;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalletia.escreen.util.FileManager;
import com.zalletia.escreen.util.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ImageAdater extends BaseAdapter{

		private Context mContext;
		/**
		 * setList copies the elements in, so later changes to the caller's list do not reach the
		 * adapter. getList returns this internal list itself, and changes made through it show
		 * only after notifyDataSetChanged.
		 */
		private ArrayList<File>files=new ArrayList<File>();
		private LayoutInflater mInflater;
		private ImageLoader imgloader;
		private FileManager fileManager;
		
		public ImageAdater(Context mContext) {
			this.mContext = mContext;
			mInflater=LayoutInflater.from(this.mContext);
			fileManager=FileManager.getInstance(mContext);
			imgloader=ImageLoader.getInstance();
		}
	
		public void setList(List<File> data) {
			files.clear();
			files.addAll(data);
			notifyDataSetChanged();
		}
		
		public ArrayList<File> getList()
		{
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
			// The position doubles as the id, so ids do not stay with a file after setList changes
			// the order.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// get display object
			ViewHolder holder;
			// A recycled row already carries its holder in the tag, so findViewById runs only when
			// a row is first inflated.
			if (convertView != null) {
				holder = (ViewHolder) convertView.getTag();
			} else {
				convertView = mInflater.inflate(R.layout.imagesort_item, null);
				holder = new ViewHolder();
				holder.name = (TextView) convertView.findViewById(R.id.image_name1);
				holder.icon = (ImageView) convertView.findViewById(R.id.icon_one);
				convertView.setTag(holder);
			}
			// set content for object
			File temp = files.get(position);
			if (temp.isDirectory()) {
				// The thumbnail comes from the folder's first image. The label joins the name and
				// count with two tabs, so a folder named Camera holding 12 images shows
				// "Camera\t\t12".
				ArrayList<File> imgs=fileManager.getImagesInDir(temp);
				imgloader.loadImage(holder.icon,Uri.parse(imgs.get(0).getAbsolutePath()));
				holder.name.setVisibility(View.VISIBLE);
				holder.name.setTextColor(Color.WHITE);
				String value=temp.getName()+"\t\t"+Integer.toString(imgs.size());
				holder.name.setText(value);
			} else {
				// Visibility is set in both branches because a recycled row may come from a folder
				// row where the name was visible.
				holder.name.setVisibility(View.GONE);
				imgloader.loadImage(holder.icon,Uri.parse(temp.getAbsolutePath()));
			}
			return convertView;
		}
	
		class ViewHolder {
			ImageView icon;
			TextView name;
		}
	}
