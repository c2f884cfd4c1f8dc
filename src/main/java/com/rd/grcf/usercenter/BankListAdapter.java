/*
 * Lists banks, each with an icon chosen from its name by AppTool.BankIcon2 and the name as text.
 * Unlike the other adapters, it keeps the caller's list itself, not a copy.
 */
package com.rd.grcf.usercenter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rd.grcf.R;
import com.rd.grcf.tools.AppTool;

import java.util.List;

public class BankListAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private List<Bank> list;

	public BankListAdapter(Context context, List<Bank> list) {
		inflater = LayoutInflater.from(context);
		// The list is held by reference, so the caller can change it and then call
		// notifyDataSetChanged. It must not be null, because getCount reads its size.
		this.list = list;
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
			convertView = inflater.inflate(
					R.layout.fragment_finance_bank_list_item, null);
			holder.bank_icon = (ImageView) convertView
					.findViewById(R.id.bank_icon);
			holder.bank_name = (TextView) convertView
					.findViewById(R.id.bank_name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// An unknown or null name still gets the default icon.
		holder.bank_icon.setImageResource(AppTool.BankIcon2(list.get(position)
				.getName()));
		holder.bank_name.setText(list.get(position).getName());
		return convertView;
	}

	public final class ViewHolder {
		public ImageView bank_icon;
		public TextView bank_name;
	}
}
