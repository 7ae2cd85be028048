/*
 * Stand-in for the uni-app runtime (a host program no registry serves): the page instance a
 * module is attached to. Only what this project's module uses.
 */
package com.taobao.weex;

import android.content.Context;

public class WXSDKInstance {
    private final Context context;

    public WXSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
