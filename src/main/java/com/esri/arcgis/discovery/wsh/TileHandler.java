package com.esri.arcgis.discovery.wsh;

import java.io.File;

public class TileHandler {

	/**
	 * @return the absolute path of the cache directory when it exists on this machine, else null
	 */
	public static String getLocalCachePath(String cacheDir) {
		if (cacheDir == null || !new File(cacheDir).isDirectory()) {
			return null;
		}
		return new File(cacheDir).getAbsolutePath();
	}
}
