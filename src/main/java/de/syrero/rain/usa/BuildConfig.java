package de.syrero.rain.usa;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
