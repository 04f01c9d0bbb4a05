package com.melleria.tool;

public final class R {

    private R() {
    }
}
