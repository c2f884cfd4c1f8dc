/*
 * Feeds a ListView with investment records. setData stores a snapshot of the caller's list and
 * asks for a refresh, and getView binds one record's title, amount, time and status into a row.
 * Each row's child views are cached in a ViewHolder kept as the row's tag, so recycled rows are
 * only rebound.
 */
package com.rd.grcf.assetdetails;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rd.grcf.R;
import com.rd.grcf.tools.AppTool;

import java.util.ArrayList;

public class InvestMentAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private ArrayList<InvestMentbean> list;

	public InvestMentAdapter(Context context) {
		inflater = LayoutInflater.from(context);
	}

	/**
	 * A null argument is ignored and the old data stays. Otherwise a shallow clone is kept, so
	 * later adds or removes on the caller's list show only after the next setData.
	 */
	@SuppressWarnings("unchecked")
	public void setData(ArrayList<InvestMentbean> relist) {
		if (relist != null) {
			list = (ArrayList<InvestMentbean>) relist.clone();
			notifyDataSetChanged();
		}
	}

	/**
	 * list stays null until the first non-null setData, so data must be set before the ListView
	 * asks for its count.
	 */
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	/**
	 * The position doubles as the id, so ids are not stable across setData calls.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A new row is inflated and its views are looked up once; a recycled row brings its
		// ViewHolder back through getTag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.item_investment, null);
			holder.list_title = (TextView) convertView
					.findViewById(R.id.list_title);
			holder.money = (TextView) convertView.findViewById(R.id.money);
			holder.time = (TextView) convertView.findViewById(R.id.time);
			holder.state = (TextView) convertView.findViewById(R.id.state);
			holder.img_state = (ImageView) convertView
					.findViewById(R.id.img_state);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.list_title.setText(list.get(position).getTitle());// 标题
		holder.money.setText(AppTool.addMoney(list.get(position).getAccount()));// 投资金额
		holder.time.setText(AppTool.addTime(list.get(position).getAddtime()));
		// status 0 投标中, 1 投标成功, 2 投标失败
		if (list.get(position).getStatus().equals("1")) {
			holder.state.setText("投标成功");
			holder.img_state.setImageResource(R.drawable.log_status_succeed);
		} else if (list.get(position).getStatus().equals("2")) {
			holder.state.setText("投标失败");
			holder.img_state.setImageResource(R.drawable.log_status_failure);
		} else {
			// Reached for "0" and for every status other than "1" and "2".
			holder.state.setText("投标中");
			holder.img_state.setImageResource(R.drawable.log_status_waiting);
		}
		return convertView;
	}

	public final class ViewHolder {
		public TextView list_title;
		public TextView money;
		public TextView time;
		public TextView state;
		public ImageView img_state;
	}
}
