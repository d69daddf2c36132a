/*
 * Produces 200x200 circular bitmaps: a filled disc is drawn first, then an image is drawn over it
 * with SRC_IN so only the pixels inside the disc remain. mergeThumbnailBitmap then draws a second
 * bitmap on top without the mask. createBlurredImageFromBitmap shrinks a bitmap by re-encoding it
 * as JPEG and decoding it with a sample size. The methods share no state.
 */
package com.zalletia.escreen.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.renderscript.RenderScript;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class MergeImage {

	public static Bitmap mergeThumbnailBitmap(Bitmap bitmap, Bitmap thumBitmap) {
		bitmap.getWidth();
		bitmap.getHeight();
		
		// 缩略图缩放操作
		int w = 200;
		int h = 200;
		// The thumbnail is stretched to exactly 200x200 whatever its aspect ratio, with filtering
		// on.
		Bitmap scaleThumbBitmap = Bitmap.createScaledBitmap(thumBitmap, w, h, true);

		Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		
		Canvas canvas = new Canvas(output);
		
		final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// A disc centred at (100,100) with radius 100 touches all four edges and is the opaque
		// destination that SRC_IN keeps; the corners stay transparent.
		canvas.drawCircle(w / 2, h / 2, w / 2, paint);
		
		paint.reset();
		
		// SRC_IN keeps source pixels only where the destination already has alpha, so the
		// thumbnail is clipped to the disc.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(scaleThumbBitmap, 0, 0, paint);
		
		paint.reset();
		// With a null paint there is no xfermode, so this bitmap is drawn unclipped over the
		// circle from the top-left at its own size, and the 200x200 canvas cuts off anything
		// larger.
		canvas.drawBitmap(bitmap, 0, 0, null);
		
		
		return output;
		
	}
	
	public static Drawable createBlurredImageFromBitmap(Bitmap bitmap, Context mContext, int inSampleSize) { 

		RenderScript.create(mContext).destroy();
	
		BitmapFactory.Options options = new BitmapFactory.Options();
		// For example, an inSampleSize of 4 on an 800x600 image decodes to 200x150; values of 1 or
		// less keep full size.
		options.inSampleSize = inSampleSize;
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// JPEG has no alpha channel, so transparency does not survive this round trip.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos );
		byte[] btyeArray = baos.toByteArray();
		bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(btyeArray), null, options);
		return new BitmapDrawable(mContext.getResources(), bitmap);
	}
	
	/**
	 * Uses the same disc mask as mergeThumbnailBitmap but draws no overlay.
	 */
	public static Bitmap drawCircleView02(Bitmap bitmap) {
		int width = 200, height = 200;
		Bitmap scaleThumbBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
		
		Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		
		final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		
		canvas.drawCircle(width/2, height/2, width/2, paint);
		paint.reset();
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(scaleThumbBitmap, 0, 0, paint);
		
		return output;
	}

}
