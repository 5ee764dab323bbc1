// Stand-in for the Google Mobile Ads mediation test suite: launching it starts its activity's intent.
package com.google.ads.mediation.testsuite;

import android.content.Context;
import android.content.Intent;

public class TestSuite {
    public static final String ACTION_LAUNCH = "com.google.ads.mediation.testsuite.LAUNCH";

    public static void launch(Context context, String applicationId) {
        context.startActivity(new Intent(ACTION_LAUNCH).putExtra("applicationId", applicationId));
    }
}
