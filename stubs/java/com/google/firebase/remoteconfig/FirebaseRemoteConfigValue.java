// Stand-in for a Firebase Remote Config value and where it came from.
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigValue {
    private final int source;
    private final String value;

    FirebaseRemoteConfigValue(int source, String value) {
        this.source = source;
        this.value = value;
    }

    public int getSource() {
        return source;
    }

    public String asString() {
        return value;
    }
}
