/*
 * Supplies the staff gallery: each item shows a staff id and name from a VipMMBean list and loads
 * that person's avatar image. The list is held by reference, set through setData or
 * notifyDataSetChanged(list). getView reuses item views through a ViewHolder stored as each view's
 * tag.
 */
package com.rd.grcf.usercenter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rd.grcf.R;
import com.rd.grcf.common.BaseParam;
import com.rd.grcf.common.RoundImageView;
import com.rd.grcf.tools.ImageLoader;

import java.util.ArrayList;

public class VipSureAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private ArrayList<VipMMBean> list;
	private boolean mBusy = false;
	private ImageLoader mImageLoader;
	
	public VipSureAdapter(Context context) {
		inflater = LayoutInflater.from(context);
        mImageLoader = new ImageLoader(context);
	}
	

	  public void setFlagBusy(boolean busy) {
	       this.mBusy = busy;
	   }
		public ImageLoader getImageLoader() {
	       return mImageLoader;
	   }
	/**
	 * Keeps the caller's list object, not a copy, so later additions by the caller show when the
	 * view next refreshes.
	 */
	public void setData(ArrayList<VipMMBean> list) {
		this.list = list;
	}

	/**
	 * Appends to whatever list is currently held, which is the caller's own list after setData.
	 */
	public void AddData(ArrayList<VipMMBean> list) {
		this.list.addAll(list);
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
		// The position doubles as the item id.
		return position;
	}

	public void notifyDataSetChanged(ArrayList<VipMMBean> list) {
		this.list = list;
		super.notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		// A new view inflates item_vipmm and caches its three child views in a tagged holder; a
		// recycled view skips the inflate and the lookups.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.item_vipmm, null);
			holder.tx_id = (TextView) convertView.findViewById(R.id.tx_id);
			holder.tx_mm = (TextView) convertView.findViewById(R.id.tx_mm);
			holder.mm_head = (RoundImageView)convertView.findViewById(R.id.mm_head);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// tx_id carries the staff id that VipSureActivity reads back when an item is selected.
		holder.tx_id.setText(list.get(position).getVipmm_id());
		holder.tx_mm.setText(list.get(position).getVipmm_name());
		// For example, id "25" gives URL_GRCF + "/data/avatar/25_avatar_middle.jpg".
		String url = BaseParam.URL_GRCF+"/data/avatar/"+list.get(position).getVipmm_id()+"_avatar_middle.jpg";
		mImageLoader.DisplayImage(url,holder.mm_head,false);
		return convertView;
	}

	public final class ViewHolder {
		public TextView tx_id, tx_mm;
		public RoundImageView mm_head;

	}

}
