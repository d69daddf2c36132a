/*
 * Blurs a bitmap with a stack blur: a horizontal pass over every row, then a vertical pass over
 * every column. Each pass keeps running weighted sums over a circular buffer, so each output pixel
 * costs the same work whatever the radius. The two other overloads first shrink the source, by an
 * integer ratio or to a cropped thumbnail, and then blur it. Only red, green and blue are
 * averaged; alpha is kept.
 */
package com.zalletia.escreen.util;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;

/**
 * Stack blur implementation.
 * <p>
 * Does not perform color channel separation for RGBA pixels.
 */

public class BlurUtilss {

	private static final String TAG = "BlurUtilss";

	/**
	 * 
	 * @param bitmap
	 *            The image needs to be blurred.
	 * @param radius
	 *            Blur Radius
	 * @param canReuseInBitmap
	 *            If true, the source image is blurred in place.
	 * @return Blurred image, or null if the radius is less than 1.
	 */
	public static Bitmap doBlur(Bitmap bitmap, int radius,
			boolean canReuseInBitmap) {
		Bitmap bitmapFinal;

		if (canReuseInBitmap) { // check source bitmap
			bitmapFinal = bitmap;
		} else {
			// create copy bitmap of source
			bitmapFinal = bitmap.copy(bitmap.getConfig(), true);
		}

		if (radius < 1) {
			return null;
		}

		int w = bitmapFinal.getWidth();
		int h = bitmapFinal.getHeight();

		int wh = w * h;
		int[] pix = new int[wh];
		bitmapFinal.getPixels(pix, 0, w, 0, 0, w, h);

		int wPixelsIndex = w - 1;
		int hPixelsIndex = h - 1;

		int radiusDouble = radius + radius + 1;

		// per-pixel channel values after the horizontal pass
		int[] rChannel = new int[wh];
		int[] gChannel = new int[wh];
		int[] bChannel = new int[wh];

		// Kernel weights are radius+1-|i| and sum to (radius+1)^2; for radius 2 that is 1,2,3,2,1
		// = 9, and divsum also comes out as ((5+1)>>1)^2 = 9.
		int divsum = (radiusDouble + 1) >> 1;
		divsum *= divsum;

		// Lookup table that turns a weighted sum into its average, e.g. dv[18] = 2 when divsum is
		// 9.
		int dv[] = new int[256 * divsum];
		for (int i = 0; i < 256 * divsum; i++) {
			dv[i] = (i / divsum);
		}

		// Circular stack of the 2r+1 pixels now under the kernel, one RGB triple each.
		int rgbOut[][] = new int[radiusDouble][3];
		int yiw = 0, yw = 0;

		int heightSub_1 = h - 1;
		int widthSub_1 = w - 1;
		int radiusPlus_1 = radius + 1;

		int[] indexes = new int[Math.max(w, h)];
		int pix_index, rsum, gsum, bsum, x, y, i, p, stackpointer;
		int[] rgbInSum = new int[3];

		for (y = 0; y < h; y++) {
			rgbInSum[0] = rgbInSum[1] = rgbInSum[2] = rsum = gsum = bsum = 0;
			int pr = 0, pg = 0, pb = 0, rbs;

			for (i = -radius; i <= radius; i++) {
				// Clamps to the row's first and last pixel, so edge pixels repeat outside the
				// image.
				p = pix[yiw + Math.min(wPixelsIndex, Math.max(i, 0))];
				int[] sir = rgbOut[i + radius];
				sir[0] = (p & 0xff0000) >> 16;
				sir[1] = (p & 0x00ff00) >> 8;
				sir[2] = (p & 0x0000ff);

				rbs = radiusPlus_1 - Math.abs(i);
				rsum += sir[0] * rbs;
				gsum += sir[1] * rbs;
				bsum += sir[2] * rbs;

				// pr/pg/pb sum the left half including the centre, whose weights fall as the
				// window slides; rgbInSum sums the right half, whose weights rise.
				if (i > 0) {
					rgbInSum[0] += sir[0];
					rgbInSum[1] += sir[1];
					rgbInSum[2] += sir[2];
				} else {
					pr += sir[0];
					pg += sir[1];
					pb += sir[2];
				}
			}
			stackpointer = radius;

			for (x = 0; x < w; x++) {
				rChannel[yiw] = dv[rsum];
				gChannel[yiw] = dv[gsum];
				bChannel[yiw] = dv[bsum];

				rsum -= pr;
				gsum -= pg;
				bsum -= pb;

				int stackstart = stackpointer - radius + radiusDouble;
				int[] sir = rgbOut[stackstart % radiusDouble];

				pr -= sir[0];
				pg -= sir[1];
				pb -= sir[2];

				if (y == 0) {
					// Right-edge indices are computed on the first row only and reused for every
					// later row.
					indexes[x] = Math.min(x + radius + 1, widthSub_1);
				}

				p = pix[yw + indexes[x]];

				sir[0] = (p & 0xff0000) >> 16;
				sir[1] = (p & 0x00ff00) >> 8;
				sir[2] = (p & 0x0000ff);

				rgbInSum[0] += sir[0];
				rgbInSum[1] += sir[1];
				rgbInSum[2] += sir[2];

				rsum += rgbInSum[0];
				gsum += rgbInSum[1];
				bsum += rgbInSum[2];

				stackpointer = (stackpointer + 1) % radiusDouble;
				sir = rgbOut[stackpointer % radiusDouble];

				pr += sir[0];
				pg += sir[1];
				pb += sir[2];

				rgbInSum[0] -= sir[0];
				rgbInSum[1] -= sir[1];
				rgbInSum[2] -= sir[2];

				yiw++;
			}
			yw += w;
		}
		for (x = 0; x < w; x++) {
			pix_index = x;
			rgbInSum[0] = rgbInSum[1] = rgbInSum[2] = rsum = gsum = bsum = 0;
			int pr = 0, pg = 0, pb = 0, rbs;
			int yp = -radius * w;

			for (i = -radius; i <= radius; i++) {
				int yi = Math.max(0, yp) + x;
				int[] sir = rgbOut[i + radius];
				sir[0] = rChannel[yi];
				sir[1] = gChannel[yi];
				sir[2] = bChannel[yi];

				rbs = radiusPlus_1 - Math.abs(i);
				rsum += rChannel[yi] * rbs;
				gsum += gChannel[yi] * rbs;
				bsum += bChannel[yi] * rbs;

				if (i > 0) {
					rgbInSum[0] += sir[0];
					rgbInSum[1] += sir[1];
					rgbInSum[2] += sir[2];
				} else {
					pr += sir[0];
					pg += sir[1];
					pb += sir[2];
				}

				// Stops advancing at the last row, so a kernel that reaches past the bottom reuses
				// that row.
				if (i < heightSub_1) {
					yp += w;
				}
			}
			stackpointer = radius;
			for (y = 0; y < h; y++) {
				// Writes the blurred colour back and keeps the pixel's original alpha byte.
				pix[pix_index] = ((pix[pix_index] & 0xff000000))
						| (dv[rsum] << 16) | (dv[gsum] << 8) | dv[bsum];

				rsum -= pr;
				gsum -= pg;
				bsum -= pb;

				int stackstart = stackpointer - radius + radiusDouble;
				int[] sir = rgbOut[stackstart % radiusDouble];

				pr -= sir[0];
				pg -= sir[1];
				pb -= sir[2];

				if (x == 0) {
					// Stores row offsets (row times width) so p is a direct index; they are filled
					// only for the first column.
					indexes[y] = Math.min(y + radiusPlus_1, heightSub_1) * w;
				}

				p = x + indexes[y];

				sir[0] = rChannel[p];
				sir[1] = gChannel[p];
				sir[2] = bChannel[p];

				rgbInSum[0] += sir[0];
				rgbInSum[1] += sir[1];
				rgbInSum[2] += sir[2];

				rsum += rgbInSum[0];
				gsum += rgbInSum[1];
				bsum += rgbInSum[2];

				stackpointer = (stackpointer + 1) % radiusDouble;
				sir = rgbOut[stackpointer];

				pr += sir[0];
				pg += sir[1];
				pb += sir[2];

				rgbInSum[0] -= sir[0];
				rgbInSum[1] -= sir[1];
				rgbInSum[2] -= sir[2];

				pix_index += w;
			}
		}

		bitmapFinal.setPixels(pix, 0, w, 0, 0, w, h);

		return bitmapFinal;
	}

	/**
	 * Shrinks by integer division first, e.g. 1080x720 at ratio 4 becomes 270x180, then blurs a
	 * copy and recycles the shrunken bitmap.
	 */
	public static Bitmap doBlur(Bitmap bitmap, int scaleRatio, int radius) {
		Bitmap inputBmp = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth()
				/ scaleRatio, bitmap.getHeight() / scaleRatio, false);

		Bitmap bmp = BlurUtilss.doBlur(inputBmp, radius, false);
		inputBmp.recycle();

		return bmp;
	}

	public static Bitmap doBlur(Bitmap bitmap, int width, int height, int radius) {
		// Scales and centre-crops the source to exactly width by height, then blurs that thumbnail
		// in place.
		Bitmap inputBmp = ThumbnailUtils.extractThumbnail(bitmap, width, height);

		Bitmap bmp = BlurUtilss.doBlur(inputBmp, radius, true);
		// the thumbnail is blurred in place, so it must not be recycled when returned
		if (bmp != inputBmp) {
			inputBmp.recycle();
		}

		return bmp;
	}

}
