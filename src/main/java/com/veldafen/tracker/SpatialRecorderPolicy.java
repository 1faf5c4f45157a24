/*
 * Two pure predicates. Decoding never runs while saving, and otherwise runs when there is no
 * encoder or a decode is requested. Tracking needs a running, foreground renderer, and the bridge
 * gate blocks it unless forced.
 */
package com.veldafen.tracker;

final class SpatialRecorderPolicy {
    static boolean decode(boolean encoderExists, boolean requested, boolean saving) {
        return !saving && (!encoderExists || requested);
    }

    static boolean track(boolean stopped, boolean foreground, boolean renderer,
                         boolean forceWhenHidden, boolean bridgeGate) {
        return !stopped && foreground && renderer && (forceWhenHidden || !bridgeGate);
    }
}
