package com.pelnera.downhilldash.gplay;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
