package net.talletor.iceplayer;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
