package com.renridor.dlnalib.dms.model;

import org.fourthline.cling.support.model.container.Container;

/**
 * A plain container that lists music tracks.
 */
public class TrackContainer extends Container {
    public static final Class CLASS = new Class("object.container");

    public TrackContainer() {
        setClazz(CLASS);
    }
}
