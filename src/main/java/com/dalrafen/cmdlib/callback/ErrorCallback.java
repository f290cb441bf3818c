/*
 * Single-method callback receiving a type string when an execution error is reported.
 */
package com.dalrafen.cmdlib.callback;

public interface ErrorCallback {
    /**
     * 执行报错时的反馈
     */
    void findError(String type);
}
