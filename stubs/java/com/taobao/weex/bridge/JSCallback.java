/*
 * Stand-in for the uni-app runtime (a host program no registry serves): hands a module's answer
 * back to the page's JavaScript.
 */
package com.taobao.weex.bridge;

public interface JSCallback {
    void invoke(Object data);
}
