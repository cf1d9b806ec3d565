/*
 * Two no-argument callbacks: one for closing, one for going ahead with an update.
 */
package com.jalnelix.wdupdate.lib.ui;

public interface UpdateUiListener {
    void onClose();
    void onUpdate();
}
