/*
 * Shows an image file in a GestureImageView, decoding it downsampled to the default display size.
 * setImagePath checks that the file exists and calls decodeImageFile, which reads the bounds,
 * picks a sample size with computeSampleSize, decodes and hands the bitmap to setImageBitmap. The
 * flags mIsLoadOver and mIsLoadSuccess link loading to onDraw: only when both are true does
 * drawing go to the parent view. Otherwise drawEmpty paints black with the loading tip or the
 * failure text.
 */
package com.polites.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.WindowManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * A GestureImageView that loads its bitmap from a file path, downsampled to
 * fit the screen.
 */
public class GestureImageByFile extends GestureImageView {
	// 载入提示文本
	static final String LOADTIP = "Loading……";
	static final String LOADFAIL = "Loading Fail!";
	private Bitmap mBitmap;
	private boolean mIsLoadOver = false; // 是否载入完成
	InputStream mIs = null;
	String strLoadTip = LOADTIP;
	/**
	 * Set only by decodeImageFile; it stays false if the file is missing, so drawEmpty then shows
	 * the failure text once loading is over.
	 */
	boolean mIsLoadSuccess = false;

	/**
	 * Constructor
	 * 
	 * @param context
	 *            Context
	 */
	public GestureImageByFile(Context context) {
		super(context);
		Log.d("GestureImageByFile","1499 - GestureImageByFile()");
	}

	public GestureImageByFile(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Log.d("GestureImageByFile","1499 - onDraw");
		// Either flag false sends drawing to the placeholder, so the parent never draws before a
		// decode has succeeded.
		if(mIsLoadOver && mIsLoadSuccess){
			Log.d("GestureImageByFile","1499 - onDraw - true - width = " +
					getWidth() + "height = " + getHeight());
			super.onDraw(canvas);
			Log.d("GestureImageByFile","1499 - mBitmap = " + mBitmap);
		}else{
			Log.d("GestureImageByFile","1499 - onDraw - false");
			drawEmpty(canvas);
		}
		
	}
	
	/**
	 * 设置图片路径，解码后用setImageBitmap显示。
	 */
	public void setImagePath(String filePath) {
		try {
			Log.d("GestureImageByFile", "1499 - setImagePath - filePath = " + filePath);
			File file = new File(filePath);
			if (!file.exists()) {
				return;		
			}
			// Cleared before decoding so a redraw during the decode shows the loading tip rather
			// than the old result.
			mIsLoadOver = false;
			decodeImageFile(filePath);
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("fbh","E/decode null");
		}finally{
			// A finally block runs even after the early return for a missing file, so every call
			// ends with the load marked over and a redraw requested.
			mIsLoadOver = true;
			Log.d("GestureImageByFile", "1499 - mIsLoadOver");
			// postInvalidate rather than invalidate allows this method to be called off the UI
			// thread.
			postInvalidate();
		}

	}

	private void decodeImageFile(String pathName) {
		try {
			InputStream fis = new FileInputStream(pathName);
			mIs = new BufferedInputStream(fis, 32768);
			// 用于在inputstream读取数据之前保存一个标记，重置的时候回到这个标记
			mIs.mark(32768);

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		try {

			BitmapFactory.Options opt = new BitmapFactory.Options();
			// 简单设置下
			opt.inJustDecodeBounds = true;
			opt.inPurgeable = true;
			opt.inInputShareable = true;
			// 只得到高和宽，不申请内存
			BitmapFactory.decodeFile(pathName, opt);

			WindowManager wm = (WindowManager) getContext().getSystemService(
					Context.WINDOW_SERVICE);
			// With inJustDecodeBounds set, the first decodeFile only filled outWidth and
			// outHeight, which computeSampleSize reads here.
			opt.inSampleSize = computeSampleSize(opt,
					wm.getDefaultDisplay().getWidth(),
					wm.getDefaultDisplay().getHeight());

			Log.d("fbh", "opt W:" + opt.outWidth + "opt H:" + opt.outHeight
					+ "size" + opt.inSampleSize);
			// RGB_565 uses 2 bytes per pixel instead of the default 4, halving memory for heavily
			// downsampled images.
			if (opt.inSampleSize >= 3) {
				opt.inPreferredConfig = Bitmap.Config.RGB_565;
			}
			// 需要返回bitmap 对象
			opt.inJustDecodeBounds = false;

			// The second decode uses the chosen sample size; it returns null if the file cannot be
			// decoded.
			mBitmap = BitmapFactory.decodeFile(pathName, opt);

			if (mBitmap != null) {
				mIsLoadSuccess = true;
				setImageBitmap(mBitmap);
			} else {
				mIsLoadSuccess = false;
			}

		} catch (Exception e) {
		} catch (OutOfMemoryError e) {
			Log.d("fbh","E/ decodeImageFile outmemrory");
		} finally {
			// Close the stream whether or not decoding succeeded.
			try {
				mIs.close();
			} catch (IOException e) {
				e.printStackTrace();
				Log.d("fbh","E/ decodeImageFile IOException");
			}
		}
	}

	/**
	 * Computes the sample size so that the decoded image is about the
	 * given width and height: the smaller of the rounded height and width
	 * ratios, or 1 if the image already fits.
	 * 
	 * @param options
	 * @param maxNumOfPixelsX target width
	 * @param maxNumOfPixelsY target height
	 * @return sample size value
	 */

	public static int computeSampleSize(BitmapFactory.Options options,
			int maxNumOfPixelsX, int maxNumOfPixelsY) {
		int originalHeight = options.outHeight;
		int originalWidth = options.outWidth;

		int sampleSize = 1;

		// 基于xy得到对应的比例
		if (originalHeight > maxNumOfPixelsY || originalWidth > maxNumOfPixelsX) {
			final int heightRatio = Math.round((float) originalHeight
					/ maxNumOfPixelsY);
			final int widthRatio = Math.round((float) originalWidth
					/ maxNumOfPixelsX);
			// 获得小的比例
			sampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
		}

		return sampleSize;
	}

	/**
	 * 绘制黑底和载入提示文字
	 */

	private void drawEmpty(Canvas canvas) {
		Paint paint = new Paint();
		paint.setColor(Color.BLACK);
		canvas.drawRect(0,0,getWidth(), getHeight(), paint);

		// Failure text only once loading has finished without success; before that the loading tip
		// is shown.
		if (!mIsLoadSuccess && mIsLoadOver) {
			// 载入失败
			drawText(canvas, LOADFAIL);
		} else {
			drawText(canvas, strLoadTip);
		}
	}

	private void drawText(Canvas canvas, String info) {
		Rect mScreenRect = new Rect(0, 0, getWidth(), getHeight()); // 设置绘制文字区域
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextSize(35);
		paint.setColor(Color.WHITE);

		Paint.FontMetricsInt fontMetrics = paint.getFontMetricsInt();
		// The baseline is offset by -fontMetrics.top, which is negative, so the text's full height
		// is centred vertically. For example, with height 800, top -37 and bottom 10, the baseline
		// is 0 + (800 - 10 - 37) / 2 + 37 = 413.
		int startPositionY = mScreenRect.top
				+ (mScreenRect.bottom - mScreenRect.top
						- fontMetrics.bottom + fontMetrics.top)
				/ 2 - fontMetrics.top; // 文字绘制起点Y值
		paint.setTextAlign(Paint.Align.CENTER);
		canvas.drawText(info, mScreenRect.centerX(), startPositionY, paint);
		// 此段操作实现了文字在矩形框居中出现
	}

}
