package com.fennetia.HappyTrip;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
