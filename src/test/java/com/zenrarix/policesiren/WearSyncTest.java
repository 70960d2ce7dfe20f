/*
 * Robolectric test that a state the watch puts on the Wearable data layer starts and stops the
 * phone's siren with no Play services connection. watchPuts builds the event the data layer would
 * deliver and hands it straight to MainActivity's stateNotifier listener. It then drains the main
 * looper, so anything the listener posted has run before the assertions.
 */
package com.zenrarix.policesiren;

import static com.zenrarix.policesiren.TestSupport.idle;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.data.DataHolder;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataItemAsset;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WearSyncTest {
  /** Hands MainActivity's WearSync what the data layer gives it when the watch puts its state. */
  private static void watchPuts(MainActivity main, String path, int state) {
    // The item below returns this request's uri and serialised bytes, so the listener sees the
    // path and the DataMap as the library encodes them.
    PutDataMapRequest request = PutDataMapRequest.create(path);
    request.getDataMap().putInt("com.zenrarix.policesiren.state", state);
    final PutDataRequest put = request.asPutDataRequest();
    final DataItem item = new DataItem() {
      public Uri getUri() { return put.getUri(); }
      public byte[] getData() { return put.getData(); }
      public DataItem setData(byte[] data) { return this; }
      public Map<String, DataItemAsset> getAssets() { return Collections.emptyMap(); }
      public DataItem freeze() { return this; }
      public boolean isDataValid() { return true; }
    };
    final DataEvent event = new DataEvent() {
      public int getType() { return DataEvent.TYPE_CHANGED; }
      public DataItem getDataItem() { return item; }
      public DataEvent freeze() { return this; }
      public boolean isDataValid() { return true; }
    };
    // Only iterator is overridden, so the event reaches the listener through iteration alone; the
    // wrapped holder itself is empty.
    main.stateNotifier.onDataChanged(new DataEventBuffer(DataHolder.empty(0)) {
      @Override
      public Iterator<DataEvent> iterator() {
        return Collections.singletonList(event).iterator();
      }
    });
    // Lets whatever the listener posted to the main looper run before the caller asserts.
    idle(0);
  }

  @Test
  public void watchStateStartsAndStopsSirenWithoutPlayServices() {
    TestSupport.newProcess();
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    SirenView siren = main.findViewById(R.id.sirenView);
    idle(0);
    GoogleApiClient client = TestSupport.field(main.stateNotifier, "apiClient");
    // With the client neither connected nor connecting, the siren changes below can come only from
    // the hand-delivered events.
    assertFalse(client.isConnected() || client.isConnecting());

    // Trace: 0 on /state_phone starts the siren, a repeated 0 keeps it playing rather than
    // toggling it, 1 stops it, and 0 on /state_wearable leaves it stopped.
    watchPuts(main, "/state_phone", 0);
    assertTrue(siren.isPlaying());
    watchPuts(main, "/state_phone", 0);
    assertTrue(siren.isPlaying());
    watchPuts(main, "/state_phone", 1);
    assertFalse(siren.isPlaying());
    watchPuts(main, "/state_wearable", 0);
    assertFalse(siren.isPlaying());
  }
}
