/*
 * Stand-in for the uni-app runtime (a host program no registry serves): the base of a native
 * module. The runtime sets mWXSDKInstance and mUniSDKInstance and forwards the page's activity
 * results and resumes. Only what this project's module uses.
 */
package com.taobao.weex;

import android.content.Intent;

public class WXSDKEngine {

    public abstract static class DestroyableModule {
        public WXSDKInstance mWXSDKInstance;
        public WXSDKInstance mUniSDKInstance;

        public abstract void destroy();

        public void onActivityResult(int requestCode, int resultCode, Intent data) {
        }

        public void onActivityResume() {
        }
    }
}
