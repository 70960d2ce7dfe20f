/*
 * Custom view that draws a two-light siren and plays a looping siren sound while toggled on by a
 * tap. A tap starts AnimationTicker, which reposts itself every 25 ms, advances the phase timer by
 * the elapsed wall time and invalidates; onDraw then paints either three alpha-blended bitmaps
 * (IMAGE) or flat colored rectangles (COLORED) from that state. Sound runs through a single-stream
 * SoundPool that initSound must create and releaseSound frees; without it playback commands do
 * nothing. applySettings changes the blink duration and style, and mainActivity must be set before
 * the first tap because start and stop both use it.
 */
package com.zenrarix.policesiren;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.AttributeSet;
import android.view.View;

public class SirenView extends View implements View.OnClickListener {

   public enum SirenStyle {
      IMAGE, COLORED
   }

   public enum FadeState {
      LEFTLIGHT_FADEIN, LEFTLIGHT_FADEOUT, RIGHTLIGHT_FADEIN, RIGHTLIGHT_FADEOUT
   }

   public enum LightPhase {
      LEFTLIGHT_ON, RIGHTLIGHT_ON
   }

   private enum PlaybackCommand {
      PLAY, PAUSE
   }

   /**
    * Drives one animation step per run. In IMAGE style one full cycle has four phases of
    * blinkDuration each (blue fades in then out, then red fades in then out); in COLORED style it
    * has two phases (left on, then right on).
    */
   public class AnimationTicker implements Runnable {
      @Override
      public void run() {
         long currentTime = System.currentTimeMillis();
         int deltaTime = (int) (currentTime - lastFrameTime);
         lastFrameTime = currentTime;
         // A clock jump backward gives no progress, and a long stall counts as at most 500 ms, so
         // the lights never skip far ahead.
         if (deltaTime < 0) {
            deltaTime = 0;
         } else if (deltaTime > 500) {
            deltaTime = 500;
         }
         // Time left over after a phase ends is carried into the next phase by subtracting
         // blinkDuration instead of resetting to 0, so the rhythm does not drift.
         elapsedInPhase += deltaTime;
         switch (style) {
            case IMAGE:
               switch (fadeState) {
                  case LEFTLIGHT_FADEIN:
                     if (elapsedInPhase >= blinkDuration) {
                        elapsedInPhase -= blinkDuration;
                        fadeState = FadeState.LEFTLIGHT_FADEOUT;
                        blueAlpha = 255;
                     } else {
                        // Linear fade, e.g. blinkDuration 400 and 100 ms in gives 255*100/400 = 63
                        // with integer division.
                        blueAlpha = 255 * elapsedInPhase / blinkDuration;
                     }
                     break;
                  case LEFTLIGHT_FADEOUT:
                     if (elapsedInPhase >= blinkDuration) {
                        elapsedInPhase -= blinkDuration;
                        fadeState = FadeState.RIGHTLIGHT_FADEIN;
                        blueAlpha = 0;
                     } else {
                        blueAlpha = 255 - 255 * elapsedInPhase / blinkDuration;
                     }
                     break;
                  case RIGHTLIGHT_FADEIN:
                     if (elapsedInPhase >= blinkDuration) {
                        elapsedInPhase -= blinkDuration;
                        fadeState = FadeState.RIGHTLIGHT_FADEOUT;
                        redAlpha = 255;
                     } else {
                        redAlpha = 255 * elapsedInPhase / blinkDuration;
                     }
                     break;
                  case RIGHTLIGHT_FADEOUT:
                     if (elapsedInPhase >= blinkDuration) {
                        elapsedInPhase -= blinkDuration;
                        fadeState = FadeState.LEFTLIGHT_FADEIN;
                        redAlpha = 0;
                     } else {
                        redAlpha = 255 - 255 * elapsedInPhase / blinkDuration;
                     }
                     break;
               }
               break;
            case COLORED:
               // COLORED only switches which side is lit; onDraw paints that side solid.
               switch (lightState) {
                  case LEFTLIGHT_ON:
                     if (elapsedInPhase >= blinkDuration) {
                        elapsedInPhase -= blinkDuration;
                        lightState = LightPhase.RIGHTLIGHT_ON;
                     }
                     break;
                  case RIGHTLIGHT_ON:
                     if (elapsedInPhase >= blinkDuration) {
                        elapsedInPhase -= blinkDuration;
                        lightState = LightPhase.LEFTLIGHT_ON;
                     }
                     break;
               }
         }
         invalidate();
         // Reposting itself keeps the loop running until removeCallbacks stops it in onClick or
         // resetState.
         postDelayed(this, 25);
      }
   }

   private Context context;
   private AnimationTicker ticker;
   private long lastFrameTime;
   private int blueAlpha, redAlpha;
   /**
    * elapsedInPhase is milliseconds spent in the current phase; blinkDuration is the length of one
    * phase in milliseconds.
    */
   private int elapsedInPhase, blinkDuration;
   private Paint fillPaint, bitmapPaint;
   private Bitmap backgroundBitmap, redLightBitmap, blueLightBitmap;
   private Resources resources;
   private boolean playing;
   private Rect bitmapRect, drawRect, fullRect, middleRect, leftRect, rightRect;
   private SirenStyle style;
   private FadeState fadeState;
   private LightPhase lightState;
   /**
    * Used by onClick without a null check, so it must be assigned before the first tap.
    */
   public MainActivity mainActivity;
   private SoundPool soundPool;
   private int sirenSoundId;
   private int streamId;

   public SirenView(Context context, AttributeSet attrs) {
      super(context, attrs);
      this.context = context;
      this.resources = context.getResources();
      this.style = SirenStyle.IMAGE;
      blinkDuration = resources.getInteger(R.integer.sirenblinkduration_defaultvalue);
      ticker = new AnimationTicker();
      bitmapPaint = new Paint();
      fillPaint = new Paint();
      fillPaint.setStyle(Paint.Style.FILL);
      backgroundBitmap = ((BitmapDrawable) resources.getDrawable(R.drawable.mainview_bg)).getBitmap();
      blueLightBitmap = ((BitmapDrawable) resources.getDrawable(R.drawable.mainview_bluelight)).getBitmap();
      redLightBitmap = ((BitmapDrawable) resources.getDrawable(R.drawable.mainview_redlight)).getBitmap();
      setSoundEffectsEnabled(false);
      setOnClickListener(this);
   }

   private void layoutRects() {
      fullRect = new Rect(0, 0, getWidth(), getHeight());
      int middleWidth = resources.getDimensionPixelSize(R.dimen.sirencolored_middle_width);
      // Centers the middle strip, e.g. width 1080 with a 200-pixel strip gives left edge 440 and
      // right edge 640; the side rectangles fill the rest.
      int middleLeft = ((getWidth() - middleWidth) >> 1);
      int middleRight = middleLeft + middleWidth;
      middleRect = new Rect(middleLeft, 0, middleRight, getHeight());
      leftRect = new Rect(0, 0, middleLeft, getHeight());
      rightRect = new Rect(middleRight, 0, getWidth(), getHeight());
      // The source rectangle is taken from the background bitmap and is used for all three bitmaps
      // in onDraw.
      bitmapRect = new Rect(0, 0, backgroundBitmap.getWidth(), backgroundBitmap.getHeight());
      drawRect = new Rect(0, 0, getWidth(), getHeight());
   }

   private void resetState() {
      playing = false;
      blueAlpha = redAlpha = 0;
      elapsedInPhase = 0;
      lastFrameTime = 0;
      removeCallbacks(ticker);
      fadeState = FadeState.LEFTLIGHT_FADEIN;
      lightState = LightPhase.LEFTLIGHT_ON;
      // Pauses the current stream but keeps streamId, so the next PLAY resumes it rather than
      // starting a new stream.
      controlSound(PlaybackCommand.PAUSE);
   }

   public void releaseSound() {
      if (soundPool != null) {
         soundPool.release();
         soundPool = null;
         // Zeroing streamId makes the next PLAY call play again on a new pool instead of resuming
         // an id from the released one.
         sirenSoundId = 0;
         streamId = 0;
      }
   }

   public void initSound() {
      if (soundPool == null) {
         // One simultaneous stream is enough because only the siren loop is ever played.
         soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
         sirenSoundId = soundPool.load(context, R.raw.siren, 1);
      }
      resetState();
   }

   public boolean isPlaying() {
      return playing;
   }

   @Override
   public void onClick(View v) {
      // Stopping clears the alphas and phase time so the idle view shows only the background, then
      // tells the activity; state 1 is sent on stop and 0 on start.
      if (playing) {
         playing = false;
         removeCallbacks(ticker);
         controlSound(PlaybackCommand.PAUSE);
         blueAlpha = redAlpha = 0;
         elapsedInPhase = 0;
         invalidate();
         mainActivity.onSirenStopped();
         if (mainActivity.stateNotifier != null) {
            mainActivity.stateNotifier.sendState(1);
         }
      } else {
         playing = true;
         // Starting the clock now makes the first tick's delta small instead of counting the time
         // since the last stop.
         lastFrameTime = System.currentTimeMillis();
         post(ticker);
         controlSound(PlaybackCommand.PLAY);
         if (mainActivity.stateNotifier != null) {
            mainActivity.stateNotifier.sendState(0);
         }
      }

   }

   @Override
   public void onDraw(Canvas canvas) {
      switch (style) {
         case COLORED:
            fillPaint.setColor(resources.getColor(R.color.sirencolored_bg));
            canvas.drawRect(fullRect, fillPaint);
            fillPaint.setColor(resources.getColor(R.color.sirencolored_middle));
            canvas.drawRect(middleRect, fillPaint);
            // When stopped, COLORED shows only the background and the middle strip.
            if (playing) {
               switch (lightState) {
                  case LEFTLIGHT_ON:
                     fillPaint.setColor(resources.getColor(R.color.sirencolored_leftlight));
                     canvas.drawRect(leftRect, fillPaint);
                     break;
                  case RIGHTLIGHT_ON:
                     fillPaint.setColor(resources.getColor(R.color.sirencolored_rightlight));
                     canvas.drawRect(rightRect, fillPaint);
                     break;
               }
            }
            break;
         case IMAGE:
            // Draw layer 1
            bitmapPaint.setAlpha(255);
            canvas.drawBitmap(backgroundBitmap, bitmapRect, drawRect, bitmapPaint);
            // Draw layer 2
            bitmapPaint.setAlpha(redAlpha);
            canvas.drawBitmap(redLightBitmap, bitmapRect, drawRect, bitmapPaint);
            // Draw layer 3
            bitmapPaint.setAlpha(blueAlpha);
            canvas.drawBitmap(blueLightBitmap, bitmapRect, drawRect, bitmapPaint);
            break;
      }
   }

   @Override
   public void onLayout(boolean changed, int left, int top, int right, int bottom) {
      super.onLayout(changed, left, top, right, bottom);
      layoutRects();
   }

   /**
    * Only stores the values and redraws; the current phase and timer are kept, so a new duration
    * takes effect at the next phase check.
    */
   public void applySettings(SirenSettings settings) {
      blinkDuration = settings.blinkDuration;
      style = settings.sirenState;
      invalidate();
   }

   private void controlSound(PlaybackCommand command) {
      if (soundPool != null) {
         switch (command) {
            case PLAY:
               // A nonzero streamId means a paused stream exists and can be resumed.
               if (streamId != 0) {
                  soundPool.resume(streamId);
               } else {
                  // Loop count -1 makes SoundPool repeat the sound until it is paused or released.
                  streamId = soundPool.play(sirenSoundId, 1.0f, 1.0f, 1, -1, 1.0f);
               }
               break;
            case PAUSE:
               soundPool.pause(streamId);
               break;
         }
      }
   }

}
