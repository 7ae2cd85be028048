/*
 * Stand-in for the customer-service chat SDK (a chat service no registry serves): it keeps the
 * signed-in user and opens a plain chat screen. No agent answers here, so nothing is ever unread.
 */
package com.qiyukf.unicorn.api;

import android.content.Context;
import android.content.Intent;

public class Unicorn {
    private static YSFUserInfo user;

    public static void openServiceActivity(Context context, String title, ConsultSource source) {
        Intent intent = new Intent(context, ChatStandInActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("source", source.title);
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static boolean setUserInfo(YSFUserInfo info, RequestCallback<Void> callback) {
        user = info;
        if (callback != null) {
            callback.onSuccess(null);
        }
        return true;
    }

    public static int getUnreadCount() {
        return 0;
    }

    public static void logout() {
        user = null;
    }
}
