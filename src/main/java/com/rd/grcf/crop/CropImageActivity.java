/*
 * Decodes the image at the given path at a reduced size, crops the centred square and shows it.
 * Save writes it to the cache directory and returns the new file; cancel returns nothing.
 */
package com.rd.grcf.crop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.rd.grcf.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 裁剪头像:取图片中间的正方形,确定后存为JPEG,以"path"返回新文件路径
 */
public class CropImageActivity extends Activity implements View.OnClickListener {
	private Bitmap bitmap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String path = getIntent().getStringExtra("path");
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		// The first decode reads only the size. The sample size is the shorter side divided by
		// 800, at least 1: 3000x2000 gives 2, so the real decode is 1500x1000.
		options.inSampleSize = Math.max(1, Math.min(options.outWidth, options.outHeight) / 800);
		options.inJustDecodeBounds = false;
		Bitmap source = BitmapFactory.decodeFile(path, options);
		// Null means the file could not be decoded as an image. The user is told and the activity
		// ends without setting a result.
		if (source == null) {
			Toast.makeText(this, getString(R.string.none_picture), Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		int size = Math.min(source.getWidth(), source.getHeight());
		// Crops the centred square: for 1500x1000 the side is 1000 and the offset is (250,0).
		bitmap = Bitmap.createBitmap(source, (source.getWidth() - size) / 2, (source.getHeight() - size) / 2, size, size);
		setContentView(R.layout.gl_modify_avatar);
		((ImageView) findViewById(R.id.gl_modify_avatar_image)).setImageBitmap(bitmap);
		findViewById(R.id.gl_modify_avatar_save).setOnClickListener(this);
		findViewById(R.id.gl_modify_avatar_cancel).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.gl_modify_avatar_save) {
			// A new file is written for every save, named after the current time, so earlier crops
			// are not overwritten.
			File file = new File(getCacheDir(), "crop_" + System.currentTimeMillis() + ".jpg");
			try {
				FileOutputStream out = new FileOutputStream(file);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
				out.close();
			} catch (IOException e) {
				// On failure the activity stays open, so the user can retry or cancel.
				Toast.makeText(this, "保存图片失败", Toast.LENGTH_SHORT).show();
				return;
			}
			Intent data = new Intent();
			data.putExtra("path", file.getAbsolutePath());
			setResult(RESULT_OK, data);
		}
		// Cancel finishes without setting a result, which the caller receives as RESULT_CANCELED.
		finish();
	}
}
