/*
 * Static helpers shared across screens. They format money, server timestamps, bank accounts and
 * emails for display, compute the expected return of an investment, check input, test the network,
 * show a short toast and hold the pull-up paging flag. Most formatters return their input
 * unchanged when it cannot be parsed, so callers always have something to show.
 */
package com.rd.grcf.tools;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.rd.grcf.R;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AppTool {

	// 上拉加载更多时为"1"
	public static String islistmore = "";

	/**
	 * A pull-up that brought no page gives its page number back and clears islistmore, so the next
	 * pull-up asks for the same page. Returns the page number to keep.
	 */
	public static int undoPullUp(int currentPage) {
		// With the flag set, page 3 becomes 2 and the flag is cleared. Without the flag, page 3 is
		// kept as it is.
		if (islistmore.equals("1")) {
			islistmore = "";
			return currentPage - 1;
		}
		return currentPage;
	}

	public static void Log(String msg) {
		android.util.Log.d("grcf", msg);
	}

	/**
	 * 金额：千分位，两位小数，如 12,345.60
	 */
	public static String addMoney(String money) {
		try {
			// Parsing goes through a double, so "1000" becomes "1,000.00". Null or non-numeric
			// input throws inside the try and is returned unchanged.
			return new DecimalFormat("#,##0.00").format(Double.parseDouble(money));
		} catch (Exception e) {
			return money;
		}
	}

	/**
	 * 金额：千分位，取整，如 12,346
	 */
	public static String addMoney1(String money) {
		try {
			// DecimalFormat rounds half-even, so "2.5" gives "2" and "3.5" gives "4".
			return new DecimalFormat("#,##0").format(Double.parseDouble(money));
		} catch (Exception e) {
			return money;
		}
	}

	public static String addBanklast4(String account) {
		return account.length() > 4 ? account.substring(account.length() - 4) : account;
	}

	public static int BankIcon2(String bankname) {
		// 先查名称更长的，"中国银行"放最后
		String[] names = { "工商", "农业", "建设", "交通", "招商", "邮政", "光大", "广发", "华夏", "民生",
				"平安", "浦发", "浦东", "兴业", "中信", "北京", "渤海", "成都", "重庆", "东亚", "南京",
				"宁波", "上海农", "上海", "中国银行" };
		int[] icons = { R.drawable.gongshang, R.drawable.nongye, R.drawable.jianshe,
				R.drawable.jiaotong, R.drawable.zhaoshang, R.drawable.youzheng, R.drawable.guangda,
				R.drawable.guangfa, R.drawable.huaxia, R.drawable.mingsheng, R.drawable.pingan,
				R.drawable.pufa, R.drawable.pufa, R.drawable.xingye, R.drawable.zhongxin,
				R.drawable.beijing, R.drawable.bohai, R.drawable.chengdu, R.drawable.chongqin,
				R.drawable.dongya, R.drawable.nanjing, R.drawable.ningbo,
				R.drawable.shanghainongshang, R.drawable.shanghai, R.drawable.zhongguo };
		// Names match by substring and the first hit wins, so the two arrays must stay aligned by
		// index. "上海农商银行" contains both "上海农" and "上海" and gets the first one's icon because it
		// comes earlier. A null name or no match gives the default icon.
		for (int i = 0; bankname != null && i < names.length; i++) {
			if (bankname.contains(names[i])) {
				return icons[i];
			}
		}
		return R.drawable.moren;
	}

	/**
	 * 卡号只显示前4位和后4位
	 */
	public static String replacebankaccount(String account) {
		// A 16-digit number keeps its first four and last four digits, with two masked groups
		// between them.
		if (account.length() <= 8) {
			return account;
		}
		return account.substring(0, 4) + " **** **** " + account.substring(account.length() - 4);
	}

	/**
	 * 邮箱@前只显示前2位
	 */
	public static String replaceemail(String email) {
		int at = email.indexOf("@");
		if (at < 0) {
			return email;
		}
		return email.substring(0, Math.min(2, at)) + "****" + email.substring(at);
	}

	/**
	 * 服务器时间（秒）格式化
	 */
	private static String formatTime(String time, String pattern) {
		try {
			// Server times are in seconds, hence the factor of 1000. A null or non-numeric value
			// is returned as given. SimpleDateFormat uses the device's default time zone.
			return new SimpleDateFormat(pattern).format(new Date(Long.parseLong(time) * 1000L));
		} catch (Exception e) {
			return time;
		}
	}

	public static String addTime(String time) {
		return formatTime(time, "yyyy-MM-dd HH:mm");
	}

	public static String addyear(String time) {
		return formatTime(time, "yyyy");
	}

	public static String addday(String time) {
		return formatTime(time, "MM-dd");
	}

	public static String addhours(String time) {
		return formatTime(time, "HH:mm:ss");
	}

	/**
	 * 毫秒 -> yyyy年MM月dd日
	 */
	public static String addchineseTime(String millis) {
		return new SimpleDateFormat("yyyy年MM月dd日").format(new Date(Long.parseLong(millis)));
	}

	/**
	 * 预期收益（利息加奖励）
	 * repayment_type: 3 按月分期（等额本息），4 每月还息到期还本，其他 到期一次还本付息（按天）
	 * award: "bl" 奖励为投资额的maward%，"gd" 奖励为maward元
	 */
	public static String calculate(String apr, String day, String money, int repayment_type,
			String award, Double maward) {
		double rate = Double.parseDouble(apr) / 100;
		double days = Double.parseDouble(day);
		double account = Double.parseDouble(money);
		// Days become whole months by rounding, so 45 days count as 2 months and 44 days as 1.
		int months = (int) Math.round(days / 30);
		double interest;
		// Worked case with apr "12", day "90" and money "10000": months is 3, r is 0.01, the
		// monthly payment is about 3400.22 and interest is 200.66. A type-3 term under 15 days
		// rounds to 0 months and falls through to the per-day formula.
		if (repayment_type == 3 && months > 0) {
			double r = rate / 12;
			double pow = Math.pow(1 + r, months);
			// A zero rate would make the annuity formula divide by zero, so the principal is
			// simply split evenly.
			double monthpay = r == 0 ? account / months : account * r * pow / (pow - 1);
			interest = monthpay * months - account;
		} else if (repayment_type == 4) {
			// With the same numbers, type 4 gives 10000 × 0.12 / 12 × 3 = 300.00, and the per-day
			// branch gives 10000 × 0.12 / 360 × 90 = 300.00.
			interest = account * rate / 12 * months;
		} else {
			interest = account * rate / 360 * days;
		}
		// "bl" with maward 1 adds 100 on 10000. Any other award adds nothing, and maward is
		// unboxed only when award matches.
		if ("bl".equals(award)) {
			interest += account * maward / 100;
		} else if ("gd".equals(award)) {
			interest += maward;
		}
		return new DecimalFormat("0.00").format(interest);
	}

	/**
	 * 纯数字或纯字母时为false
	 */
	public static boolean checkpassword(String password) {
		return !password.matches("^[0-9]+$") && !password.matches("^[a-zA-Z]+$");
	}

	/**
	 * 全为汉字时为true（长度由调用处检查）
	 */
	public static boolean checkNameChese(String name) {
		return name.matches("^[\u4e00-\u9fa5]+$");
	}

	public static boolean hasInternet(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static void getToast(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}
}
