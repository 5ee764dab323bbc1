/*
 * Checks that the manifest routes the messaging and job actions to the app's two services, and
 * what each service logs when it is created by Robolectric and called directly.
 */
package com.nornelin.okey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.Intent;

import com.firebase.jobdispatcher.JobParameters;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    /**
     * Returns the class name of the first service in this package declared for the action; with
     * none declared, get(0) throws and the test fails.
     */
    private static String declaredFor(String action) {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(action).setPackage(context.getPackageName());
        return context.getPackageManager().queryIntentServices(intent, 0).get(0).serviceInfo.name;
    }

    @Test
    public void messagingServiceLogsMessagesAndTokens() {
        assertEquals(MyFirebaseMessagingService.class.getName(), declaredFor("com.google.firebase.MESSAGING_EVENT"));
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        // A message with data and a notification body logs its sender, its payload, a task line
        // and the body; the second message, with empty data and a null body, logs only its sender.
        service.onMessageReceived(new RemoteMessage("sender-1", Collections.singletonMap("room", "7"), "Your turn"));
        service.onMessageReceived(new RemoteMessage("sender-2", Collections.<String, String>emptyMap(), null));
        service.onNewToken("token-1");
        List<String> log = Game.log("MyFirebaseMsgService");
        // The first logged line is skipped, and the comparison starts from the second.
        assertEquals(Arrays.asList("From: sender-1", "Message data payload: {room=7}", "Short lived task is done.",
                "Message Notification Body: Your turn", "From: sender-2", "FCM token: token-1"), log.subList(1, log.size()));
    }

    @Test
    public void jobServiceRunsAndFinishes() {
        assertEquals(MyJobService.class.getName(), declaredFor("com.firebase.jobdispatcher.ACTION_EXECUTE"));
        MyJobService service = Robolectric.buildService(MyJobService.class).create().get();
        JobParameters job = new JobParameters() {};
        // Both calls return false: the job reports no work still running, and asks for no retry
        // when it is stopped.
        assertFalse(service.onStartJob(job));
        assertEquals(Arrays.asList("Performing long running task in scheduled job"), Game.log("MyJobService"));
        assertFalse(service.onStopJob(job));
    }
}
