/*
 * Links the phone app to a paired wearable through the Wearable Data API. connect builds and
 * connects a GoogleApiClient and, once it is connected, registers this object as a data listener.
 * Items arriving at /state_phone become a boolean passed to the activity, while sendState
 * publishes an int at /state_wearable. The activity and client fields are set only by connect, so
 * connect must run before sendState, stop or disconnect do anything.
 */
package com.zenrarix.policesiren;

import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;

public class WearSync implements DataApi.DataListener {
    private MainActivity activity;
    private GoogleApiClient apiClient;

    public void stop() {
        // Removes the listener only while connected; disconnect below closes the client without
        // removing the listener.
        if (apiClient != null && apiClient.isConnected()) {
            Wearable.DataApi.removeListener(apiClient, this);
            apiClient.disconnect();
        }
    }

    @Override
    public void onDataChanged(DataEventBuffer events) {
        // Only changed items are handled and deleted ones are skipped. Items written by sendState
        // sit at /state_wearable, so this path filter ignores them.
        for (DataEvent event : events) {
            if (event.getType() == DataEvent.TYPE_CHANGED) {
                DataItem item = event.getDataItem();
                if (item.getUri().getPath().compareTo("/state_phone") == 0) {
                    DataMap dataMap = DataMapItem.fromDataItem(item).getDataMap();
                    if (activity != null) {
                        // Passes true only when the stored state is 0: a state of 0 gives true and
                        // 1 gives false.
                        activity.onWearableStateChanged(dataMap.getInt("com.zenrarix.policesiren.state") == 0);
                    }
                }
            }
        }
    }

    public void sendState(int state) {
        PutDataMapRequest request = PutDataMapRequest.create("/state_wearable");
        request.getDataMap().putInt("com.zenrarix.policesiren.state", state);
        // Marked urgent so the item is synced right away rather than batched.
        request.setUrgent();
        Wearable.DataApi.putDataItem(this.apiClient, request.asPutDataRequest());
    }

    public void connect(MainActivity mainActivity) {
        this.activity = mainActivity;
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(mainActivity);
        builder.addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
            @Override
            public void onConnected(Bundle bundle) {
                // The listener is registered only after a successful connection, so no data events
                // arrive before that.
                Wearable.DataApi.addListener(WearSync.this.apiClient, WearSync.this);
            }

            @Override
            public void onConnectionSuspended(int cause) {
                Logger.log("Wearable API connection suspended. Cause: " + cause);
            }
        });
        builder.addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
            @Override
            public void onConnectionFailed(ConnectionResult connectionResult) {
                Logger.log("Wearable API connection failed: Has resolution? " + connectionResult.hasResolution());
            }
        });
        builder.addApi(Wearable.API);
        this.apiClient = builder.build();
        this.apiClient.connect();
    }

    public void disconnect() {
        if (apiClient != null) {
            apiClient.disconnect();
        }
    }
}
