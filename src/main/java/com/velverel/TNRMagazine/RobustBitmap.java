/*
 * Decodes image files or streams into Bitmaps at a given inSampleSize, retrying after
 * OutOfMemoryError with System.gc() calls between attempts and returning null if every attempt
 * fails. ShrinkBitmap reads only the image bounds to pick a sample factor that fits a target size,
 * then decodes through decodeBitmap.
 */
package com.velverel.TNRMagazine;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.FileInputStream;

public class RobustBitmap {
	
	/**
	 * Up to seven attempts: the first, one immediate retry, then five more in the loop, which
	 * stops once bm is non-null.
	 */
	public static Bitmap decodeBitmap(String fileName, int sample) {
		Bitmap bm = null;
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		// A sample of 2 decodes at half width and height, a quarter of the pixels.
		options.inSampleSize = sample;
		try {
			bm = BitmapFactory.decodeFile(fileName, options);
		} catch (OutOfMemoryError e) {
			Log.i("MAGVIEW", "explodiu uma");
			try {
				bm = BitmapFactory.decodeFile(fileName, options);
			} catch (OutOfMemoryError ee) {
				System.gc();
				Log.i("MAGVIEW", "explodiu denovo");
				for (int i=1; bm == null && i<6; i++) {
					System.gc();
					System.gc();
					try {
						bm = BitmapFactory.decodeFile(fileName, options);
					} catch (OutOfMemoryError eee) {						
					}
				}
			}
		}		
		return bm;
	}

	public static Bitmap decodeStream(FileInputStream stream, int sample) {
		Bitmap bm = null;
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		try {
			bm = BitmapFactory.decodeStream(stream, null, options);
		} catch (OutOfMemoryError e) {
			System.gc();
			System.gc();
			System.gc();			
			Log.i("MAGVIEW", "explodiu uma");
			try {
				bm = BitmapFactory.decodeStream(stream, null, options);
			} catch (OutOfMemoryError ee) {				
				System.gc();	
				System.gc();	
				System.gc();	
				Log.i("MAGVIEW", "explodiu denovo");
				for (int i=1; bm == null && i<6; i++) {
					System.gc();
					System.gc();
					try {
						bm = BitmapFactory.decodeStream(stream, null, options);
					} catch (OutOfMemoryError eee) {						
					}
				}
			}
		}		
		return bm;
	}

	public static Bitmap ShrinkBitmap(String file, int width, int height){

		BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
		// Fills outWidth and outHeight without allocating pixels.
		bmpFactoryOptions.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file, bmpFactoryOptions);

		int inSampleSize = 1;
		// Ratios round up: a 1000x600 image into 400x400 gives heightRatio ceil(1.5)=2 and
		// widthRatio ceil(2.5)=3, and the larger, 3, is used.
		int heightRatio = (int)Math.ceil(bmpFactoryOptions.outHeight/(float)height);
		int widthRatio = (int)Math.ceil(bmpFactoryOptions.outWidth/(float)width);

		// An image that already fits both sides keeps sample 1, decoded at full size with no
		// upscaling.
		if (heightRatio > 1 || widthRatio > 1)
		{
			if (heightRatio > widthRatio)
			{
				inSampleSize = heightRatio;
			} else {
				inSampleSize = widthRatio;
			}
		}

		return decodeBitmap(file, inSampleSize);
	}

}
