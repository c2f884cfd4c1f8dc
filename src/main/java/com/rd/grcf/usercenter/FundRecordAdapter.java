/*
 * Binds fund record beans to rows of item_fundrecord, reusing recycled rows through a ViewHolder
 * stored in each row's tag. The list is null until setData or notifyDataSetChanged(list) is
 * called, and getCount needs it set. setData keeps a shallow copy, while the notifyDataSetChanged
 * overload keeps the caller's list.
 */
package com.rd.grcf.usercenter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rd.grcf.R;
import com.rd.grcf.tools.AppTool;

import java.util.ArrayList;

public class FundRecordAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private ArrayList<FundRecordBean> list;// 查询的数据

	public FundRecordAdapter(Context context) {
		inflater = LayoutInflater.from(context);
	}

	public void setData(ArrayList<FundRecordBean> relist) {
		if (relist != null) {
			// clone copies the list but shares the bean objects; later changes to the caller's
			// list are not seen until setData is called again. A null argument leaves the current
			// list and view as they were.
			list = (ArrayList<FundRecordBean>) relist.clone();
			notifyDataSetChanged();
		}
	}

	/**
	 * Caches the row's child views so findViewById runs only when a row is first inflated.
	 */
	public final class ViewHolder {
		public RelativeLayout rel_red;
		public RelativeLayout rel_item;
		public TextView tx_year;
		public TextView tx_day;
		public TextView tx_time;
		public TextView tx_money;
		public TextView tx_use;
	}

	/**
	 * Appends to the held copy without notifying the view, so the list view does not redraw until
	 * a notify follows.
	 */
	public void AddData(ArrayList<FundRecordBean> list) {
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
		return position;
	}

	/**
	 * Unlike setData, this keeps the caller's list itself, so later changes to that list show up
	 * on the next redraw.
	 */
	public void notifyDataSetChanged(ArrayList<FundRecordBean> list) {
		this.list = list;
		super.notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.item_fundrecord, null);
			holder.rel_red = (RelativeLayout) convertView
					.findViewById(R.id.rel_red);

			holder.rel_item = (RelativeLayout) convertView
					.findViewById(R.id.rel_item);
			holder.tx_year = (TextView) convertView.findViewById(R.id.tx_year);
			holder.tx_day = (TextView) convertView.findViewById(R.id.tx_day);
			holder.tx_time = (TextView) convertView.findViewById(R.id.tx_time);
			holder.tx_money = (TextView) convertView
					.findViewById(R.id.tx_money);
			holder.tx_use = (TextView) convertView.findViewById(R.id.tx_use);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// 仅第一项显示
		if (position == 0) {
			holder.rel_red.setVisibility(View.VISIBLE);
		} else {
			holder.rel_red.setVisibility(View.GONE);
		}
		// 底色灰／白
		if (position % 2 == 0) {
			holder.rel_item.setBackgroundResource(R.color.background);
		} else {
			holder.rel_item.setBackgroundResource(R.color.white);
		}

		// The same addtime string is split by AppTool helpers into year, day and time for three
		// text views.
		holder.tx_year.setText(AppTool.addyear(list.get(position).getAddtime()));// 年
		holder.tx_day.setText(AppTool.addday(list.get(position).getAddtime()));// 月
		holder.tx_time
				.setText(AppTool.addhours(list.get(position).getAddtime()));// 时
		holder.tx_use.setText(list.get(position).getType());// 描述
		holder.tx_money.setText(AppTool.addMoney(list.get(position).getMoney())
				+ "元");// 金额
		return convertView;
	}
}
