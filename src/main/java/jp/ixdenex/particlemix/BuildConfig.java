package jp.ixdenex.particlemix;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
