/*
 * Lists offline bank options. setData keeps a shallow copy of the OutLineBank items. Each recycled
 * row shows the real name and the account, except that an account value of "1" is replaced by a
 * fixed label.
 */
package com.rd.grcf.usercenter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rd.grcf.R;

import java.util.ArrayList;

public class OutlinebankAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private ArrayList<OutLineBank> list;

	public OutlinebankAdapter(Context context) {
		inflater = LayoutInflater.from(context);
	}

	@SuppressWarnings("unchecked")
	public void setData(ArrayList<OutLineBank> relist) {
		if (relist != null) {
			// Null input is ignored and the old rows stay. list starts null, so it must be set
			// before getCount is used.
			list = (ArrayList<OutLineBank>) relist.clone();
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
			// Rows are inflated without a parent, and their holder is kept as the tag for reuse.
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.item_outlinebank, null);
			holder.bankrealname = (TextView) convertView
					.findViewById(R.id.bankrealname);
			holder.bankaccount = (TextView) convertView
					.findViewById(R.id.bankaccount);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// getAccount must return a non-null value here, because equals is called on it.
		holder.bankrealname.setText(list.get(position).getBank_realname());
		// 账号为"1"表示支付宝
		if (list.get(position).getAccount().equals("1")) {
			holder.bankaccount.setText("支付宝充值");
		} else {
			holder.bankaccount.setText(list.get(position).getAccount());
		}
		return convertView;
	}

	public final class ViewHolder {
		public TextView bankrealname;
		public TextView bankaccount;
	}
}
