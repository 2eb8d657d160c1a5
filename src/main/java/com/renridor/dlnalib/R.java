package com.renridor.dlnalib;

public final class R {
    private R() {}
}
