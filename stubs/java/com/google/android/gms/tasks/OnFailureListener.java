// Stand-in for a Google Play services task's failure listener.
package com.google.android.gms.tasks;

import android.support.annotation.NonNull;

public interface OnFailureListener {
    void onFailure(@NonNull Exception e);
}
