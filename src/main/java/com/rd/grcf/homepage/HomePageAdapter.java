/*
 * Draws the home page items into item_homepage rows, finding the child views only once per
 * inflated row and storing them in a ViewHolder on the row's tag. setData keeps a shallow copy of
 * the list it is given and notifies the list; getView then fills the title, amount, rate, term and
 * progress text, sizes the progress bar from the item's scale and the screen width in UserStatic,
 * and sets the badge icons from the item's codes. The credit level picture is loaded through
 * ImageLoader.
 */
package com.rd.grcf.homepage;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rd.grcf.R;
import com.rd.grcf.common.UserStatic;
import com.rd.grcf.tools.AppTool;
import com.rd.grcf.tools.ImageLoader;

import java.util.ArrayList;

public class HomePageAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	/**
	 * Null until setData gets a non-null list, so setData must be called before the list view asks
	 * for getCount.
	 */
	private ArrayList<HomePageBean> list;

	private ImageLoader mImageLoader;

	public HomePageAdapter(Context c) {
		inflater = LayoutInflater.from(c);
		this.mImageLoader = new ImageLoader(c);
	}

	private boolean mBusy = false;

	public void setFlagBusy(boolean busy) {
		this.mBusy = busy;
	}

	public ImageLoader getImageLoader() {
		return mImageLoader;
	}
	/**
	 * A null argument is ignored and the previous data kept; the clone means later changes to the
	 * caller's list are not seen until the next call.
	 */
	public void setData(ArrayList<HomePageBean> relist) {
		if (relist != null) {
			this.list = (ArrayList<HomePageBean>) relist.clone();
			this.notifyDataSetChanged();
		}
	}
	/**
	 * Appends to the stored copy without notifying, so the caller must call notifyDataSetChanged
	 * afterwards, and setData must have run first.
	 */
	public void AddData(ArrayList<HomePageBean> list) {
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
		// The position itself serves as the id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// A new row is inflated only when no recycled view is offered; otherwise the holder saved
		// on its tag is reused.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.item_homepage, null);
			holder.product_title = (TextView) convertView
					.findViewById(R.id.product_title);
			holder.tx_money = (TextView) convertView
					.findViewById(R.id.tx_money);
			holder.tx_yearrate = (TextView) convertView
					.findViewById(R.id.tx_yearrate);
			holder.tx_deadline = (TextView) convertView
					.findViewById(R.id.tx_deadline);
			holder.tx_progress = (TextView) convertView
					.findViewById(R.id.tx_progress);
			holder.progress = (ImageView) convertView
					.findViewById(R.id.progress);
			holder.mortgage_img = (ImageView) convertView
					.findViewById(R.id.mortgage_img);
			holder.award_img = (ImageView) convertView
					.findViewById(R.id.award_img);
			holder.listpassword_img = (ImageView) convertView
					.findViewById(R.id.listpassword_img);
			holder.credit_img = (ImageView) convertView
					.findViewById(R.id.credit_img);
			holder.day_img = (ImageView) convertView.findViewById(R.id.day_img);
			holder.creditlevel_img = (ImageView) convertView
					.findViewById(R.id.creditlevel_img);
			holder.dan_img = (ImageView) convertView.findViewById(R.id.dan_img);
			holder.liu_img = (ImageView) convertView.findViewById(R.id.liu_img);
			holder.jing_img = (ImageView) convertView
					.findViewById(R.id.jing_img);
			holder.miao_img = (ImageView) convertView
					.findViewById(R.id.miao_img);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.product_title.setText(list.get(position).getTitle());// 标题
		
		// The amount string is formatted by AppTool.addMoney1 and shown after a yuan sign.
		holder.tx_money.setText("¥"+AppTool.addMoney1(list.get(position).getAccount()));// 借款金额
		
		holder.tx_yearrate.setText(list.get(position).getApr() + "%");// 年利率
		
		if (list.get(position).getIsday().equals("1")
				|| list.get(position).getInvest_type().equals("1")) {// 判断是否按天还款
			
			// The term is shown in days when either isday or invest_type is "1", otherwise in
			// months, and the day badge follows the same choice.
			holder.tx_deadline.setText(list.get(position).getTime_limit_day()
					+ "天");// 贷款期限 按天还款
			
			holder.day_img.setVisibility(View.VISIBLE);
		}else{
			holder.tx_deadline.setText(list.get(position).getTime_limit()
					+ "个月");// 贷款期限 按月还款
			
			holder.day_img.setVisibility(View.GONE);
			
		}
		holder.tx_progress.setText(list.get(position).getScale() + "%");
		
		// A scale that is not a number makes Double.valueOf throw here.
		double scal = Double.valueOf(list.get(position).getScale());
		int scalInt = (int) scal;
		// Worked example: a screen width of 1080 and scale "45.6" give 45, then 1080 * 45 / 100 =
		// 486, minus 100 is a bar 386 pixels wide.
		int with = UserStatic.screenWidth * scalInt / 100;
		with = with - 100;
		int de = (int) (UserStatic.density * 50);

		ViewGroup.LayoutParams para = holder.progress.getLayoutParams();
		para.width = with;
		holder.progress.setLayoutParams(para);
		
		// Only the exact text "100.0" gets the smaller size; "100" would not match.
		if (list.get(position).getScale().equals("100.0")) {
			holder.tx_progress.setTextSize(10);
		} else {
			holder.tx_progress.setTextSize(12);
		}

		if (list.get(position).getAward().equals("bl")
				|| list.get(position).getAward().equals("gd")) {
			// 有加息
			holder.award_img.setVisibility(View.VISIBLE);
		} else {
			holder.award_img.setVisibility(View.GONE);
		}
		if (list.get(position).getIs_mb().equals("1")) {
			// 有密码
			holder.listpassword_img.setVisibility(View.VISIBLE);
		} else {
			holder.listpassword_img.setVisibility(View.GONE);
		}
		// 信用标
		if (list.get(position).getBiao_type().equals("5")) {
			
			// Every branch sets all six type badges, because a recycled row may still show the
			// badge of the item it held before.
			holder.credit_img.setVisibility(View.VISIBLE);
			
			holder.mortgage_img.setVisibility(View.GONE);
			holder.dan_img.setVisibility(View.GONE);
			holder.liu_img.setVisibility(View.GONE);
			holder.jing_img.setVisibility(View.GONE);
			holder.miao_img.setVisibility(View.GONE);
			
		} else if (list.get(position).getBiao_type().equals("2")) {
			holder.mortgage_img.setVisibility(View.GONE);
			holder.credit_img.setVisibility(View.GONE);
			holder.dan_img.setVisibility(View.GONE);
			holder.liu_img.setVisibility(View.GONE);
			holder.jing_img.setVisibility(View.VISIBLE);
			holder.miao_img.setVisibility(View.GONE);
			
		} else if (list.get(position).getBiao_type().equals("3")) {
			holder.mortgage_img.setVisibility(View.GONE);
			holder.credit_img.setVisibility(View.GONE);
			holder.dan_img.setVisibility(View.GONE);
			holder.liu_img.setVisibility(View.GONE);
			holder.jing_img.setVisibility(View.GONE);
			holder.miao_img.setVisibility(View.VISIBLE);
			
		} else if (list.get(position).getBiao_type().equals("4")) {
			holder.mortgage_img.setVisibility(View.GONE);
			holder.credit_img.setVisibility(View.GONE);
			holder.dan_img.setVisibility(View.GONE);
			holder.liu_img.setVisibility(View.VISIBLE);
			holder.jing_img.setVisibility(View.GONE);
			holder.miao_img.setVisibility(View.GONE);
		} else if (list.get(position).getBiao_type().equals("14")) {
			holder.mortgage_img.setVisibility(View.GONE);
			holder.credit_img.setVisibility(View.GONE);
			holder.dan_img.setVisibility(View.VISIBLE);
			holder.liu_img.setVisibility(View.GONE);
			holder.jing_img.setVisibility(View.GONE);
			holder.miao_img.setVisibility(View.GONE);
		} else if (list.get(position).getBiao_type().equals("13")) {
			holder.mortgage_img.setVisibility(View.VISIBLE);
			holder.credit_img.setVisibility(View.GONE);
			holder.dan_img.setVisibility(View.GONE);
			holder.liu_img.setVisibility(View.GONE);
			holder.jing_img.setVisibility(View.GONE);
			holder.miao_img.setVisibility(View.GONE);
		} else {
			holder.mortgage_img.setVisibility(View.GONE);
			holder.credit_img.setVisibility(View.GONE);
			holder.dan_img.setVisibility(View.GONE);
			holder.liu_img.setVisibility(View.GONE);
			holder.jing_img.setVisibility(View.GONE);
			holder.miao_img.setVisibility(View.GONE);
		}
		// 信用等级图片
		mImageLoader.DisplayImage(list.get(position).getCredit_pic(),
				holder.creditlevel_img, false);

		// The returned row may be the recycled view filled with this position's data.
		return convertView;
	}

	/**
	 * Holds the row's child views so a recycled row skips findViewById.
	 */
	public final class ViewHolder {
		public TextView product_title;
		public TextView tx_money;
		public TextView tx_yearrate;
		public TextView tx_deadline;
		public TextView tx_progress;
		public ImageView progress;
		public ImageView mortgage_img;
		public ImageView award_img;
		public ImageView listpassword_img;
		public ImageView credit_img;
		public ImageView day_img;
		public ImageView creditlevel_img;
		public ImageView dan_img;
		public ImageView liu_img;
		public ImageView jing_img;
		public ImageView miao_img;
	}
}
