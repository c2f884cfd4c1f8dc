/*
 * Binds withdrawal records to list rows, one item_withdrawals layout per record. setData replaces
 * the adapter's private copy of the records, and getView formats each row's amounts through
 * AppTool, converts the seconds-based add time to a date string, maps the status code to a label
 * and icon, and shows the bank name with the account's last four digits. Views are recycled
 * through a ViewHolder stored as the row tag.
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class WithDrawalscAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private ArrayList<WithDrawalscBean> list;

	public WithDrawalscAdapter(Context context) {
		inflater = LayoutInflater.from(context);
	}

	/**
	 * Keeps a shallow copy, so later changes to the caller's list are not seen until setData is
	 * called again; a null list is ignored and the old rows stay.
	 */
	@SuppressWarnings("unchecked")
	public void setData(ArrayList<WithDrawalscBean> relist) {
		if (relist != null) {
			list = (ArrayList<WithDrawalscBean>) relist.clone();
			notifyDataSetChanged();
		}
	}

	/**
	 * Appends to the current copy without notifying the list view; needs a prior setData so list
	 * is not null.
	 */
	public void AddData(ArrayList<WithDrawalscBean> list) {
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
	 * Unlike setData, this adopts the caller's list itself rather than a copy.
	 */
	public void notifyDataSetChanged(ArrayList<WithDrawalscBean> list) {
		this.list = list;
		super.notifyDataSetChanged();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// New rows inflate the layout and cache their child views in a holder; recycled rows reuse
		// the holder from the tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.item_withdrawals, null);
			holder.withdrawmoney = (TextView) convertView
					.findViewById(R.id.withdrawmoney);
			holder.tx_money = (TextView) convertView
					.findViewById(R.id.tx_money);
			holder.state = (TextView) convertView.findViewById(R.id.state);
			holder.time = (TextView) convertView.findViewById(R.id.time);
			holder.img_state = (ImageView) convertView
					.findViewById(R.id.img_state);
			holder.tx_poundage = (TextView) convertView
					.findViewById(R.id.tx_poundage);
			holder.tx_bankaccount = (TextView) convertView
					.findViewById(R.id.tx_bankaccount);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.withdrawmoney.setText(AppTool.addMoney(list.get(position).getTotal())+"元");
		holder.tx_money.setText(AppTool.addMoney(list.get(position).getCredited()));
		// addtime is in seconds
		Long millis =Long.parseLong(list.get(position).getAddtime())*1000L;
		String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
		holder.time.setText(date);
		// Status strings "0" to "4" each set a label and matching icon; any other value sets
		// neither.
		if (list.get(position).getStatus().equals("1")) {
			holder.state.setText("提现成功");
			 holder.img_state.setImageResource(R.drawable.log_status_succeed);
		}else if (list.get(position).getStatus().equals("0")) {
			holder.state.setText("审核中");
			holder.img_state.setImageResource(R.drawable.log_status_waiting);
		}else if (list.get(position).getStatus().equals("2")) {
			holder.state.setText("提现失败");
			holder.img_state.setImageResource(R.drawable.log_status_failure);
		}else if (list.get(position).getStatus().equals("3")) {
			holder.state.setText("用户取消");
			holder.img_state.setImageResource(R.drawable.log_status_cancel);
		}else if (list.get(position).getStatus().equals("4")) {
			holder.state.setText("提现冻结");
			holder.img_state.setImageResource(R.drawable.log_status_freezing);
		}
		holder.tx_poundage.setText(AppTool.addMoney(list.get(position).getFee())+"元");
		String last4 = AppTool.addBanklast4(list.get(position).getAccount());
		String bankname =list.get(position).getBank_name();
		holder.tx_bankaccount.setText(bankname+"(尾号"+last4+")");
		return convertView;
	}

	/**
	 * Caches a row's child views so getView does not search the layout on every bind.
	 */
	public final class ViewHolder {
		public TextView withdrawmoney;
		public TextView state;
		public TextView time;
		public ImageView img_state;
		public TextView tx_money;
		public TextView tx_poundage;
		public TextView tx_bankaccount;
	}
}
