/*
 * Callbacks the recorder code uses to report status and stop.
 */
package com.valrelin.vttvfullpro.gral.services.grabadora;

interface RecorderNotifier {
    void showStatus(String text);
    void onNotificationStop();
}
