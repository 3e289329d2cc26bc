/*
 * Callback for UI commands carrying a type, data and two integers.
 */
package com.qualavik.mylittlepet.core;

public interface UICommandListener {
    void onUICommand(int type, Object data, int arg1, int arg2);
}
