/*
 * Lists entries that have a title and a time. setData keeps a shallow copy of the beans and
 * refreshes. getView fills a recycled row with the title and with addtime formatted by
 * AppTool.addTime as yyyy-MM-dd HH:mm.
 */
package com.rd.grcf.more;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rd.grcf.R;
import com.rd.grcf.tools.AppTool;

import java.util.ArrayList;

/**
 * 公告、发标预告、常见问题列表共用
 */
public class InvitationAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private ArrayList<InvitationBean> list;

	public InvitationAdapter(Context context) {
		inflater = LayoutInflater.from(context);
	}

	@SuppressWarnings("unchecked")
	public void setData(ArrayList<InvitationBean> relist) {
		if (relist != null) {
			list = (ArrayList<InvitationBean>) relist.clone();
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
		// Only a freshly inflated row looks up its TextViews. Its holder is stored as the view's
		// tag, so recycled rows skip findViewById.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.item_invitation, null);
			holder.list_title = (TextView) convertView
					.findViewById(R.id.list_title);
			holder.time = (TextView) convertView.findViewById(R.id.time);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.list_title.setText(list.get(position).getTitle());
		holder.time.setText(AppTool.addTime(list.get(position).getAddtime()));
		return convertView;
	}

	public final class ViewHolder {
		public TextView list_title;
		public TextView time;
	}
}
