/*
 * Live wallpaper that shows one fixed drawable scaled to exactly the surface size. Each engine
 * reloads the bitmap when the surface size changes, redraws it when it becomes visible, and drops
 * it when the surface is destroyed. Loading first decodes at a reduced sample size to save memory,
 * then scales to the exact size; drawLock keeps a draw from reading the bitmap while a load
 * replaces it.
 */
package com.zenrarix.policesiren;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

public class SirenWallpaperService extends WallpaperService {

   private static Bitmap decodeScaledBitmap(Resources res, int resId, int reqWidth,
         int reqHeight) {
      final BitmapFactory.Options options = new BitmapFactory.Options();
      // First pass reads only the image dimensions into options, without allocating pixels, so the
      // sample size can be chosen before the real decode.
      options.inJustDecodeBounds = true;
      BitmapFactory.decodeResource(res, resId, options);
      options.inSampleSize = calculateSampleSize(options, reqWidth, reqHeight);
      options.inJustDecodeBounds = false;
      return BitmapFactory.decodeResource(res, resId, options);
   }

   public static Bitmap loadScaledBitmap(Resources res, int resId, int reqWidth, int reqHeight) {
      Bitmap b = decodeScaledBitmap(res, resId, reqWidth, reqHeight);
      // Stretches to exactly reqWidth by reqHeight, so the aspect ratio of the source is not kept.
      return Bitmap.createScaledBitmap(b, reqWidth, reqHeight, true);
   }

   @Override
   public Engine onCreateEngine() {
      return new SirenEngine();
   }

   private static int calculateSampleSize(BitmapFactory.Options options, int reqWidth,
         int reqHeight) {
      final int height = options.outHeight;
      final int width = options.outWidth;
      int inSampleSize = 1;
      // The ratio is taken on the shorter source side, e.g. a 3000x2000 image for a 1000x500
      // target uses height: round(2000/500) = 4. A source no larger than the target keeps sample
      // size 1.
      if (height > reqHeight || width > reqWidth) {
         if (width > height) {
            inSampleSize = Math.round((float) height / (float) reqHeight);
         } else {
            inSampleSize = Math.round((float) width / (float) reqWidth);
         }
      }
      return inSampleSize;
   }

   private class SirenEngine extends Engine
   {
      private Bitmap wallpaper;
      private int surfaceHeight, surfaceWidth;
      private int wallpaperResId;
      /**
       * Guards the wallpaper field between loadWallpaper and drawFrame.
       */
      private Object drawLock = new Object();

      public SirenEngine() {
      }

      private void drawFrame() {
         final SurfaceHolder holder = getSurfaceHolder();
         Canvas canvas = null;
         try {
            // lockCanvas can return null, for example when the surface is not ready, so drawing
            // and unlocking are both skipped then.
            canvas = holder.lockCanvas();
            synchronized (drawLock) {
               if (canvas != null) {
                  if (wallpaper != null) {
                     canvas.drawBitmap(wallpaper, 0, 0, null);
                  }
               }
            }
         } finally {
            if (canvas != null) {
               holder.unlockCanvasAndPost(canvas);
            }
         }
      }

      @Override
      public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
         surfaceWidth = width;
         surfaceHeight = height;
         // A reload happens only when there is no bitmap or its size no longer matches the
         // surface, so a repeat call with the same size costs nothing.
         if (wallpaper == null || wallpaper.getWidth() != width
               || wallpaper.getHeight() != height) {
            loadWallpaper(wallpaperResId);
         }
         super.onSurfaceChanged(holder, format, width, height);
      }

      @Override
      public void onSurfaceDestroyed(SurfaceHolder holder) {
         super.onSurfaceDestroyed(holder);
         wallpaper = null;
         System.gc();
      }

      @Override
      public void onVisibilityChanged(boolean visible) {
         if (visible) {
            drawFrame();
         }
      }

      private void loadWallpaper(int resId) {
         // Always decodes R.drawable.wall at the last surface size stored by onSurfaceChanged,
         // then draws the result right away.
         synchronized (drawLock) {
            wallpaper = loadScaledBitmap(getResources(), R.drawable.wall, surfaceWidth,
                  surfaceHeight);
         }
         drawFrame();
      }
   }
}
