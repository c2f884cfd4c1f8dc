/*
 * Shows one image per row. setData copies the list of image paths. getView prefixes each path with
 * BaseParam.URL_GRCF and hands the full address to this adapter's ImageLoader, which fills the
 * row's ImageView from memory, the file cache or the network.
 */
package com.rd.grcf.homepage;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.rd.grcf.R;
import com.rd.grcf.common.BaseParam;
import com.rd.grcf.tools.ImageLoader;

import java.util.ArrayList;

public class DataProvingAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private ArrayList<DateProvingBean> list;
	private ImageLoader mImageLoader;

	public DataProvingAdapter(Context context) {
		inflater = LayoutInflater.from(context);
		// Each adapter has its own loader, but the loader's memory cache is static, so images
		// already loaded by another screen appear at once.
		mImageLoader = new ImageLoader(context);
	}

	@SuppressWarnings("unchecked")
	public void setData(ArrayList<DateProvingBean> relist) {
		// Null keeps the old rows. The shallow clone shields this adapter from later edits to the
		// caller's list.
		if (relist != null) {
			list = (ArrayList<DateProvingBean>) relist.clone();
			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.item_dataproving, null);
			holder.image = (ImageView) convertView.findViewById(R.id.image);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// img_array 为站内路径, 如 "/data/upfiles/1.jpg"
		mImageLoader.DisplayImage(BaseParam.URL_GRCF
				+ list.get(position).getImagepath(), holder.image, false);
		return convertView;
	}

	public final class ViewHolder {
		public ImageView image;
	}
}
