/*
 * attach swaps the engine's private holder for this one through reflection. The engine then draws
 * through lockCanvas into frame, which callers read after the drawing calls return. Every other
 * holder callback does nothing.
 */
package com.zenrarix.policesiren;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.service.wallpaper.WallpaperService;

import com.android.internal.view.BaseSurfaceHolder;

import java.lang.reflect.Field;

/**
 * The surface the system gives a wallpaper engine, as a bitmap: under Robolectric an engine has
 * no window, so its own holder never hands out a canvas.
 */
class BitmapSurfaceHolder extends BaseSurfaceHolder {
  final Bitmap frame;

  private BitmapSurfaceHolder(int width, int height) {
    // ARGB_8888 keeps full colour and alpha, so the saved PNG matches what was drawn.
    frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    // The frame size reported to the engine matches the bitmap, so the engine draws to its bounds.
    setSurfaceFrameSize(width, height);
  }

  /** Gives the engine a surface of that size, as getSurfaceHolder() returns it. */
  static BitmapSurfaceHolder attach(WallpaperService.Engine engine, int width, int height) throws Exception {
    BitmapSurfaceHolder holder = new BitmapSurfaceHolder(width, height);
    // The framework's field must be named mSurfaceHolder. If it is not, getDeclaredField throws
    // NoSuchFieldException and attach fails.
    Field field = WallpaperService.Engine.class.getDeclaredField("mSurfaceHolder");
    field.setAccessible(true);
    field.set(engine, holder);
    return holder;
  }

  @Override
  public Canvas lockCanvas() {
    // Each lock wraps the same bitmap, so pixels are already in frame and posting has nothing to
    // do.
    return new Canvas(frame);
  }

  @Override
  public void unlockCanvasAndPost(Canvas canvas) {
  }

  @Override
  public boolean onAllowLockCanvas() {
    // Locking is always allowed, otherwise the engine could not get a canvas.
    return true;
  }

  @Override
  public void onUpdateSurface() {
  }

  @Override
  public void onRelayoutContainer() {
  }

  @Override
  public boolean isCreating() {
    // false makes the surface count as already created rather than still being set up.
    return false;
  }

  @Override
  public void setKeepScreenOn(boolean screenOn) {
  }
}
