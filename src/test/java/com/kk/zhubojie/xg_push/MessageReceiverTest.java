/*
 * Sends XG push broadcasts into the app under Robolectric and inspects the notifications
 * MessageReceiver posts. The custom JSON decides which screen each notification's intent opens and
 * which extras it carries. Registration stores the device token, and the receiver's onLogout
 * clears every notification.
 */
package com.kk.zhubojie.xg_push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.kk.zhubojie.utils.ZhuBoJiePrefs;
import com.tencent.android.tpush.XGPushManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** XG's token and pushed messages reach the app through the manifest's MessageReceiver. */
@RunWith(RobolectricTestRunner.class)
public class MessageReceiverTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final NotificationManager manager =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    /**
     * Sends the push action to this package only, idles the main looper so the receiver runs, and
     * returns the intent saved in the newest notification's content PendingIntent, which is the
     * screen a tap would open.
     */
    private Intent push(String content, String customContent) {
        context.sendBroadcast(new Intent(XGPushManager.ACTION_PUSH_MESSAGE).setPackage(context.getPackageName())
                .putExtra(XGPushManager.EXTRA_TITLE, "主播街").putExtra(XGPushManager.EXTRA_CONTENT, content)
                .putExtra(XGPushManager.EXTRA_CUSTOM_CONTENT, customContent));
        shadowOf(Looper.getMainLooper()).idle();
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        return shadowOf(shown.get(shown.size() - 1).contentIntent).getSavedIntent();
    }

    @Test
    public void registrationStoresTheToken() {
        XGPushManager.registerPush(context);
        shadowOf(Looper.getMainLooper()).idle();
        // The token from XG registration is stored as 40 lowercase hex characters.
        assertTrue(ZhuBoJiePrefs.getDeviceToken().matches("[0-9a-f]{40}"));
    }

    @Test
    public void pushedMessageOpensItsScreenWithTheExtrasItReads() {
        // A reply with nav_page, msg_type and is_passed opens MainActivity, with those ints as int
        // extras and the message content as msg_content.
        Intent main = push("审核通过", "{\"nav_page\":0,\"msg_type\":1,\"is_passed\":1}");
        assertEquals("com.kk.zhubojie.main.MainActivity", main.getComponent().getClassName());
        assertEquals(0, main.getIntExtra("nav_page", -1));
        assertEquals(1, main.getIntExtra("msg_type", 0));
        assertEquals(1, main.getIntExtra("is_passed", 0));
        assertEquals("审核通过", main.getStringExtra("msg_content"));

        // A reply with notice_id opens the show preview, with the ids in its extras.
        Intent preview = push("开播了", "{\"notice_id\":5,\"anchor_id\":7,\"account_id\":9}");
        assertEquals("com.kk.zhubojie.mine.ShowPreviewActivity", preview.getComponent().getClassName());
        assertEquals(5, preview.getExtras().getInt("notice_id"));
        assertEquals(9, preview.getExtras().getInt("account_id"));

        // A reply with only come_from opens the comment screen.
        Intent comments = push("新评论", "{\"come_from\":\"push\"}");
        assertEquals("com.kk.zhubojie.mine.CommentActivity", comments.getComponent().getClassName());
        assertTrue(comments.getExtras().containsKey("come_from"));
        // Each push shows a notification of its own; the logout takes them all away.
        assertEquals(3, shadowOf(manager).size());

        // onLogout cancels every notification the pushes left.
        MessageReceiver.onLogout();
        assertEquals(0, shadowOf(manager).size());
    }
}
