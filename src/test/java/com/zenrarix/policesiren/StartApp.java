/*
 * Plays the launcher and the system under Robolectric. The launch intent is opened first, then
 * each step acts on the top screen or its dialog. After each step the main looper is idled in
 * rounds: activities started by the top one are opened, and finished ones are closed with their
 * results passed down. The rounds stop when nothing changes, and then the top screen, with any
 * dialog over it, is saved as a numbered PNG. task holds controllers with the top first, and
 * requestCodes decides which closes deliver a result.
 */
package com.zenrarix.policesiren;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app under Robolectric as the launcher does, follows the activities it opens and
 * saves a PNG of each screen under target/screens. Not part of the default test run:
 *
 *   mvn -q test -Dtest=StartApp [-Dcountry=DE] [-Dsteps=Yes,sirenView,Settings,sirenType_spinner=1,Done]
 *
 * country: the SIM's country (DE, in the EEA, brings the consent question).
 * steps, one after the other on the dialog or screen on top: a view's id or text taps it; id=N
 * selects item N of a list or sets a bar's progress; back presses Back; wallpaper starts the
 * live wallpaper as the system does and saves what it draws.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
  /** The task, top first, and the request code each activity was started for. */
  private final Deque<ActivityController<? extends Activity>> task = new ArrayDeque<>();
  /**
   * -1 marks an activity not started for a result. close delivers results only for codes of 0 or
   * more.
   */
  private final Map<Activity, Integer> requestCodes = new HashMap<>();
  /**
   * Counts saved images, giving prefixes 01, 02 and so on, so the files sort in the order taken.
   */
  private int screens;

  @Test
  public void start() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    // Without the property the SIM country is empty, so GDPRCheckActivity falls back to the
    // locale.
    String country = System.getProperty("country", "").toLowerCase(Locale.ROOT);
    shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso(country);
    // The launch is not for a result, hence -1.
    open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), -1);
    // GDPRCheckActivity starts MainActivity and finishes, or shows its question, and follow
    // carries that out before the first picture.
    follow("launch");
    // Splitting an empty property gives one empty step, which is skipped.
    for (String step : System.getProperty("steps", "").split(",")) {
      Activity top = task.peek().get();
      // "sirenType_spinner=1" gives name and value. A step with two '=' signs gives three parts
      // and is taken as a tap target.
      String[] nameValue = step.split("=");
      if (step.isEmpty()) {
        continue;
      } else if (step.equals("back")) {
        top.onBackPressed();
      } else if (step.equals("wallpaper")) {
        showWallpaper(app);
        // The wallpaper step changes no activity and writes its own image, so follow and its
        // snapshot are skipped.
        continue;
      } else if (nameValue.length == 2) {
        View view = find(top, nameValue[0]);
        if (view instanceof AdapterView) {
          ((AdapterView<?>) view).setSelection(Integer.parseInt(nameValue[1]));
        } else {
          ((ProgressBar) view).setProgress(Integer.parseInt(nameValue[1]));
        }
      } else {
        // A tap finds its view by id name, or else by visible text such as a dialog button's
        // label.
        find(top, step).performClick();
      }
      follow(step);
    }
  }

  private void open(Intent intent, int requestCode) throws Exception {
    // The component must name an Activity class on the classpath. asSubclass throws
    // ClassCastException otherwise.
    Class<? extends Activity> type =
        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
    if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
      // Every activity down to an earlier one of the same class is finished.
      ArrayList<Activity> above = new ArrayList<>();
      // The walk goes top first and adds the matching activity before checking it. That activity
      // is finished as well, and the new instance takes its place. With no match, nothing is
      // finished.
      for (ActivityController<? extends Activity> controller : task) {
        above.add(controller.get());
        if (type.isInstance(controller.get())) {
          above.forEach(Activity::finish);
          break;
        }
      }
    }
    ActivityController<? extends Activity> below = task.peek();
    if (below != null) {
      // The one below is paused before the new activity is created and resumed, and stopped only
      // after, as in the system's order.
      below.pause();
    }
    ActivityController<? extends Activity> opened = Robolectric.buildActivity(type, intent).setup();
    if (below != null) {
      below.stop();
    }
    task.push(opened);
    // Keyed by instance, so close can look the code up once the activity has finished.
    requestCodes.put(opened.get(), requestCode);
    System.out.println("Started " + type.getSimpleName());
  }

  /** Does what the system does after a step: starts, finishes and returns results. */
  private void follow(String step) throws Exception {
    boolean changed = true;
    while (changed) {
      // Each round runs 500 ms of posted and delayed work before starts and finishes are checked.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
      changed = false;
      // Reading the entry consumes it. Plain startActivity entries carry -1, so they are never
      // given a result.
      ShadowActivity.IntentForResult next = shadowOf(task.peek().get()).getNextStartedActivityForResult();
      // Intents without a component, such as a store page, are only printed and never opened.
      if (next != null && next.intent.getComponent() != null) {
        open(next.intent, next.requestCode);
        changed = true;
      } else if (next != null) {
        System.out.println("Sent " + next.intent);
      }
      // A copy is walked because close removes entries from task.
      for (ActivityController<? extends Activity> controller : new ArrayList<>(task)) {
        if (controller.get().isFinishing()) {
          close(controller);
          changed = true;
        }
      }
    }
    save(step);
  }

  private void close(ActivityController<? extends Activity> controller) {
    Activity finished = controller.get();
    // Only the top activity pauses and hands the one below a restart, result and resume. A
    // finished activity lower down is just destroyed.
    boolean top = controller == task.peek();
    task.remove(controller);
    if (top) {
      controller.pause();
    }
    if (top && !task.isEmpty()) {
      // The result reaches the activity below after restart and before resume, the order in which
      // the system delivers it.
      ActivityController<? extends Activity> below = task.peek().restart();
      // Every activity in task has an entry, since open always puts one.
      int requestCode = requestCodes.get(finished);
      if (requestCode >= 0) {
        shadowOf(below.get()).callOnActivityResult(requestCode,
            shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
      }
      below.resume();
    }
    if (top) {
      controller.stop();
    }
    controller.destroy();
    System.out.println("Finished " + finished.getClass().getSimpleName());
  }

  /**
   * Returns the latest dialog only if it is showing and its context, unwrapped layer by layer, is
   * this activity. A dialog of another activity gives null.
   */
  private Dialog dialogOf(Activity activity) {
    Dialog dialog = ShadowDialog.getLatestDialog();
    Context context = dialog != null && dialog.isShowing() ? dialog.getContext() : null;
    while (context instanceof ContextWrapper && context != activity) {
      context = ((ContextWrapper) context).getBaseContext();
    }
    return context == activity ? dialog : null;
  }

  private View find(Activity activity, String name) {
    Dialog dialog = dialogOf(activity);
    View root = (dialog != null ? dialog.getWindow() : activity.getWindow()).getDecorView();
    // getIdentifier returns 0 when no id has that name, and the lookup then falls back to visible
    // text.
    int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    View view = id != 0 ? root.findViewById(id) : findByText(root, name);
    if (view == null) {
      throw new IllegalArgumentException("No view " + name + " on " + activity.getClass().getSimpleName());
    }
    return view;
  }

  private View findByText(View view, String text) {
    // Depth first, the first shown TextView whose text equals the name wins. Hidden views are
    // skipped.
    if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
      return view;
    }
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
      View found = findByText(((ViewGroup) view).getChildAt(i), text);
      if (found != null) {
        return found;
      }
    }
    return null;
  }

  private void save(String step) throws Exception {
    Activity activity = task.peek().get();
    View root = activity.getWindow().getDecorView();
    // The decor must already be laid out, since createBitmap rejects a width or height of 0.
    Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    root.draw(canvas);
    Dialog dialog = dialogOf(activity);
    if (dialog != null) {
      View window = dialog.getWindow().getDecorView();
      // The dialog is centred over the screen. A 400-wide dialog on a 480-wide screen starts 40 px
      // in.
      canvas.translate((bitmap.getWidth() - window.getWidth()) / 2f, (bitmap.getHeight() - window.getHeight()) / 2f);
      window.draw(canvas);
    }
    // The launch step over the siren screen gives, for example, "01-launch-MainActivity.png".
    write(bitmap, step + "-" + activity.getClass().getSimpleName() + (dialog != null ? "-dialog" : ""));
  }

  private void showWallpaper(Application app) throws Exception {
    // The service is only created, not bound, and the engine is taken straight from
    // onCreateEngine.
    WallpaperService service = Robolectric.buildService(SirenWallpaperService.class).create().get();
    WallpaperService.Engine engine = service.onCreateEngine();
    BitmapSurfaceHolder surface = BitmapSurfaceHolder.attach(engine, 480, 800);
    // The frame is written right after these calls, so it holds whatever the engine drew during
    // them.
    engine.onSurfaceChanged(surface, 0, 480, 800);
    engine.onVisibilityChanged(true);
    write(surface.frame, "wallpaper");
  }

  private void write(Bitmap bitmap, String name) throws Exception {
    // The path is relative to the working directory, and mkdirs creates target/screens when it is
    // missing.
    File file = new File("target/screens", String.format("%02d-%s.png", ++screens, name));
    file.getParentFile().mkdirs();
    try (FileOutputStream out = new FileOutputStream(file)) {
      // PNG is lossless, so the quality value 100 has no effect.
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("Saved " + file.getAbsolutePath());
  }
}
