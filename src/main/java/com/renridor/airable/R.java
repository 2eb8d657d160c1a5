package com.renridor.airable;

public final class R {
    private R() {
        // hide constructor
    }
}
