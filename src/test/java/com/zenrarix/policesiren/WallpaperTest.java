/*
 * Robolectric tests that the manifest declares the live wallpaper service and that its engine
 * paints wall.png stretched over the surface, also after a rotated surface replaces it. The engine
 * draws into a BitmapSurfaceHolder's frame bitmap, which the assertions sample. Native graphics
 * mode makes Robolectric render real pixels there.
 */
package com.zenrarix.policesiren;

import static org.junit.Assert.assertEquals;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.PixelFormat;
import android.service.wallpaper.WallpaperService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperTest {
  @Test
  public void systemFindsWallpaperAndEngineDrawsWallScaledToSurface() throws Exception {
    // Takes the first service that answers the wallpaper intent; get throws if the manifest
    // declares none.
    ServiceInfo declared = RuntimeEnvironment.getApplication().getPackageManager()
        .queryIntentServices(new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA)
        .get(0).serviceInfo;
    assertEquals(SirenWallpaperService.class.getName(), declared.name);
    assertEquals(Manifest.permission.BIND_WALLPAPER, declared.permission);
    assertEquals(R.xml.wallpaper, declared.metaData.getInt(WallpaperService.SERVICE_META_DATA));

    WallpaperService service = Robolectric.buildService(SirenWallpaperService.class).create().get();
    WallpaperService.Engine engine = service.onCreateEngine();
    BitmapSurfaceHolder surface = BitmapSurfaceHolder.attach(engine, 480, 800);
    engine.onSurfaceChanged(surface, PixelFormat.RGBA_8888, 480, 800);
    // Clears the frame to transparent, so the colours checked next can only come from the draw
    // that becoming visible triggers.
    surface.frame.eraseColor(0);
    engine.onVisibilityChanged(true);
    // wall.png: a dark field with a blue and a red band across its upper part
    assertEquals(0xFF1E50FF, surface.frame.getPixel(100, 150));
    assertEquals(0xFFFF2020, surface.frame.getPixel(400, 150));
    assertEquals(0xFF101820, surface.frame.getPixel(240, 600));
  }

  @Test
  public void rotatedSurfaceGetsWallScaledToItsNewSize() throws Exception {
    WallpaperService.Engine engine =
        Robolectric.buildService(SirenWallpaperService.class).create().get().onCreateEngine();
    // This first surface only gives the engine an old size to change from; nothing on it is
    // checked.
    engine.onSurfaceChanged(BitmapSurfaceHolder.attach(engine, 480, 800), PixelFormat.RGBA_8888, 480, 800);
    BitmapSurfaceHolder rotated = BitmapSurfaceHolder.attach(engine, 800, 480);
    engine.onSurfaceChanged(rotated, PixelFormat.RGBA_8888, 800, 480);
    engine.onVisibilityChanged(true);
    assertEquals(0xFFFF2020, rotated.frame.getPixel(700, 100));
    // (790, 470) lies outside the old 480 by 800 area, so finding the dark field there shows the
    // wall was scaled to the new size.
    assertEquals(0xFF101820, rotated.frame.getPixel(790, 470));
  }
}
