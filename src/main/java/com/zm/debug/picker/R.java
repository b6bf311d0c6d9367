package com.zm.debug.picker;

public final class R {

    private R() {
    }
}
