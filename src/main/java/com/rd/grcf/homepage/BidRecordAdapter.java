/*
 * Feeds a ListView with bid records. setData keeps its own copy of the list and refreshes the
 * view. getView fills one reused row per record with the bidder, the amount with thousands
 * separators and a yuan suffix, and the bid time.
 */
package com.rd.grcf.homepage;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rd.grcf.R;
import com.rd.grcf.tools.AppTool;

import java.util.ArrayList;

public class BidRecordAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private ArrayList<BidRecordBean> list;

	public BidRecordAdapter(Context context) {
		inflater = LayoutInflater.from(context);
	}

	@SuppressWarnings("unchecked")
	public void setData(ArrayList<BidRecordBean> relist) {
		if (relist != null) {
			list = (ArrayList<BidRecordBean>) relist.clone();
			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		// list starts null, so setData must get a non-null list before the ListView asks for the
		// count.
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
			convertView = inflater.inflate(R.layout.item_bidrecord, null);
			holder.list_title = (TextView) convertView
					.findViewById(R.id.list_title);
			holder.money = (TextView) convertView.findViewById(R.id.money);
			holder.time = (TextView) convertView.findViewById(R.id.time);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.list_title.setText(list.get(position).getUsername());// 投标人
		holder.money.setText(AppTool.addMoney(list.get(position).getMoney())
				+ "元");// 投标金额
		holder.time.setText(AppTool.addTime(list.get(position).getAddtime()));// 投标时间
		return convertView;
	}

	public final class ViewHolder {
		public TextView list_title;
		public TextView money;
		public TextView time;
	}
}
