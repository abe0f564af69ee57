/*
 * The class picks one of two map implementations from impl. A value of 1 selects the osm package
 * classes and a default transparency of 35; any other value selects the usa config and Maps
 * classes and 30. init reads impl from the preference mapsImpl, which defaults to 1 when
 * Util.isOSM is true and to 0 otherwise, and setImpl can change it afterwards.
 */
package de.syrero.rain.usa;

import android.content.Context;

import de.syrero.rain.core.MyVariant;
import de.syrero.rain.core.util.Util;
import de.syrero.rain.osm.Main;
import de.syrero.rain.osm.config.Map;
import de.syrero.rain.osm.config.MapRadius;
import de.syrero.rain.osm.config.MapSector;
import de.syrero.rain.usa.config.MapMaps;

public class MyVariantImpl extends MyVariant
{
	int impl = 0;

	@Override
	protected void init(Context context)
	{
		// Any exception while reading leaves impl at its previous value, which is 0 unless it was
		// already set.
		try
		{
			this.impl = Util.getPreferences(context, -1).getInt("mapsImpl", Util.isOSM(context)?1:0);
		}
		catch (Exception e)
		{
		}
	}

	@Override
	public Class getMainClass()
	{
		return this.impl==1 ? Main.class : MainMaps2.class;
	}

	@Override
	public Class getMainHomeClass()
	{
		return this.impl==1 ? Main.class : MainMaps.class;
	}

	@Override
	public Class getMapRadiusClass()
	{
		return this.impl==1 ? MapRadius.class : de.syrero.rain.usa.config.MapRadius.class;
	}

	@Override
	public Class getMapSectorClass()
	{
		return this.impl==1 ? MapSector.class : de.syrero.rain.usa.config.MapSector.class;
	}

	@Override
	public Class getMapsClass()
	{
		return this.impl==1 ? Map.class : MapMaps.class;
	}

	@Override
	public int getDefaultTransparency()
	{
		return impl==1 ? 35 : 30;
	}

	@Override
	public String getAttribution(Context context)
	{
		// The served Play services library carries no licence text of its own any more.
		String googlestr = null;

		// With googlestr null, the builder starts with capacity 50 and the Google licence check
		// below always passes.
		StringBuilder str = new StringBuilder(googlestr==null ? 50 : googlestr.length());

		// The Iconia licence comes first, and only for non-Plus or self-built apps; a raw file
		// that fails to load (null) is skipped.
		if (!Util.isPlus(context) || Util.isSelfBuild(context))
		{
			String a = Util.loadRawTextFile(context, R.raw.iconia_license);

			if (a != null)
			{
				str.append(a);
			}
		}

		if (googlestr == null ||
				googlestr.indexOf("Copyright (c) 2005-2008, The Android Open Source Project") < 0)
		{
			String a = Util.loadRawTextFile(context, R.raw.google_license);

			if (a != null)
			{
				str.append(a);
			}
		}

		if (googlestr != null)
		{
			str.append(googlestr);
		}

		return str.toString();
	}

	@Override
	public int getImpl()
	{
		return impl;
	}

	@Override
	public void setImpl(int impl)
	{
		this.impl = impl;
	}
}
