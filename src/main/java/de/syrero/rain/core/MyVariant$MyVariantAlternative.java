/*
 * Holds the classes that MyVariant.alternative resolved by name and hands them out through the
 * variant getters, with a fixed default transparency of 110 and no setup work in init.
 */
package de.syrero.rain.core;

import android.content.Context;

class MyVariant$MyVariantAlternative extends MyVariant {
	private Class<?> maps = null;
	private Class<?> main = null;
	private Class<?> mapRadius = null;
	private Class<?> mapSector = null;
	private Class<?> mainHome = null;

	/**
	 * Takes mainHome third, before mapRadius; the de.syrero.rain.usa fallback passes MainMaps2 as
	 * main and MainMaps as mainHome, and other packages pass null.
	 */
	public MyVariant$MyVariantAlternative(Class<?> maps, Class<?> main, Class<?> mainHome, Class<?> mapRadius, Class<?> mapSector) {
		this.maps = maps;
		this.main = main;
		this.mainHome = mainHome;
		this.mapRadius = mapRadius;
		this.mapSector = mapSector;
	}

	/**
	 * Does nothing, since every class arrives through the constructor.
	 */
	@Override
	protected void init(Context c) {
	}

	@Override
	public Class<?> getMainClass() {
		return main;
	}

	@Override
	public Class<?> getMainHomeClass() {
		// mainHome is null for packages outside de.syrero.rain.usa, so home falls back to main.
		return mainHome != null ? mainHome : getMainClass();
	}

	@Override
	public Class<?> getMapsClass() {
		return maps;
	}

	@Override
	public int getDefaultTransparency() {
		return 110;
	}

	@Override
	public Class<?> getMapRadiusClass() {
		return mapRadius;
	}

	@Override
	public Class<?> getMapSectorClass() {
		return mapSector;
	}
}
