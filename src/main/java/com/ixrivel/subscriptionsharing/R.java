package com.ixrivel.subscriptionsharing;

public final class R {

    private R() {
    }
}
