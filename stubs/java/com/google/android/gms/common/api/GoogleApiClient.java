// Stand-in for Google Play services' API client (a sign-in service, not rebuilt): connect()
// connects at once and calls onConnected; the APIs refuse a client that is not connected.
package com.google.android.gms.common.api;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {
    public interface ConnectionCallbacks {
        void onConnected(android.os.Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private final List<ConnectionCallbacks> callbacks;
    private boolean connected;

    private GoogleApiClient(List<ConnectionCallbacks> callbacks) {
        this.callbacks = callbacks;
    }

    public boolean isConnected() {
        return connected;
    }

    public void connect() {
        Log.d("GoogleApiClient", "connect");
        connected = true;
        // Calls each callback at once, on the caller's thread and with a null hint, whereas the
        // real client connects asynchronously.
        for (ConnectionCallbacks callback : callbacks)
            callback.onConnected(null);
    }

    public void disconnect() {
        Log.d("GoogleApiClient", "disconnect");
        connected = false;
    }

    /** Logs a call of an API through this client, which must be connected. */
    public void call(String what) {
        if (!connected)
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        Log.d("GoogleApiClient", what);
    }

    public static class Builder {
        private final List<ConnectionCallbacks> callbacks = new ArrayList<ConnectionCallbacks>();

        public Builder(Context context) {
        }

        public Builder addApi(Api api) {
            return this;
        }

        public Builder addScope(Scope scope) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callback) {
            callbacks.add(callback);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            // This stub drops the listener, so onConnectionFailed is never called.
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(callbacks);
        }
    }
}
