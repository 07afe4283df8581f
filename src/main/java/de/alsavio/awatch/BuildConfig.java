package de.alsavio.awatch;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
