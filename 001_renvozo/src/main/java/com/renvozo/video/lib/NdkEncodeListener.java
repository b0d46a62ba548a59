/*
 * One shared Observable through which the native encoder's task events reach every registered
 * observer, with each call always delivered.
 */
package com.renvozo.video.lib;

import java.util.Observable;

/**
 * The process-wide channel of the native encoder's task events (NdkCallback); every event
 * reaches every observer.
 */
public final class NdkEncodeListener extends Observable {

    private static final NdkEncodeListener instance = new NdkEncodeListener();

    public static NdkEncodeListener getInstance() {
        return instance;
    }

    @Override
    public void notifyObservers(Object data) {
        // Observable skips notification unless it has been marked changed, so marking it on every
        // call is what lets each event reach the observers.
        setChanged();
        super.notifyObservers(data);
    }
}
