/*
 * Records a gesture twice and saves it when both drawings match. The first valid drawing is kept,
 * a mismatch starts over, and a match writes the pattern string and the lock flag to preferences
 * and updates the shared flags. The grid is cleared after every outcome except success.
 */
package com.rd.grcf.gustruelock;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.TextView;
import android.widget.Toast;

import com.rd.grcf.R;
import com.rd.grcf.common.BaseParam;
import com.rd.grcf.common.CommonActivity;

import java.util.List;

/**
 * 设置手势密码:绘制两次一致后保存
 */
public class LockSetupActivity extends CommonActivity implements LockPatternView.OnPatternListener {
	private LockPatternView lockPatternView;
	private TextView tip;
	private List<LockPatternView.Cell> firstPattern;
	private String isback;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lock_setup);
		// Read once here; only the value "3" changes what the back key does.
		isback = getIntent().getStringExtra("isback");
		tip = (TextView) findViewById(R.id.hzssmmTextView);
		tip.setText("请绘制手势密码");
		lockPatternView = (LockPatternView) findViewById(R.id.lock_pattern);
		lockPatternView.setOnPatternListener(this);
	}

	//返回时开关保持原状态
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// With isback "3", back sets isopen from the saved islock preference: "yes" if a pattern
		// was saved earlier, otherwise "no".
		if (keyCode == KeyEvent.KEYCODE_BACK && "3".equals(isback)) {
			String islock = getSharedPreferences("sp_user", MODE_PRIVATE).getString("islock", "");
			BaseParam.isopen = islock.equals("yes") ? "yes" : "no";
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onPatternStart() {
	}

	@Override
	public void onPatternCleared() {
	}

	@Override
	public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {
	}

	@Override
	public void onPatternDetected(List<LockPatternView.Cell> pattern) {
		// Fewer than 4 cells is rejected without discarding a stored first drawing.
		if (pattern.size() < 4) {
			tip.setText(R.string.lockpattern_recording_incorrect_too_short);
		} else if (firstPattern == null) {
			firstPattern = pattern;
			tip.setText("请再次绘制手势密码");
		} else if (!firstPattern.equals(pattern)) {
			firstPattern = null;
			tip.setText("两次绘制不一致，请重新绘制");
		} else {
			// Saves the pattern as digits, e.g. a top row then the bottom row through the centre
			// becomes "0124678". commit writes synchronously, before finish.
			SharedPreferences.Editor lock = getSharedPreferences("lock", MODE_PRIVATE).edit();
			lock.putString("lock_key", LockPatternView.patternToString(pattern));
			lock.commit();
			SharedPreferences.Editor editor = getSharedPreferences("sp_user", MODE_PRIVATE).edit();
			editor.putString("islock", "yes");
			editor.commit();
			BaseParam.islock = "yes";
			BaseParam.isopen = "yes";
			Toast.makeText(this, "手势密码设置成功", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		// Clears the grid so the next drawing starts empty.
		lockPatternView.clearPattern();
	}
}
