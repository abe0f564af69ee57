/*
 * The class identifies one queued tile load by x, y, index and zoom. equals compares all four
 * fields, which lets the recycler withdraw a pending request by passing a newly built equal
 * instance.
 */
package de.syrero.rain.usa;

class OsmOverlay$LoadObject
{
	int x, y, index, realZoom;

	public OsmOverlay$LoadObject(int x, int y, int index, int realZoom)
	{
		this.x = x;
		this.y = y;
		this.index = index;
		this.realZoom = realZoom;
	}

	@Override
	public boolean equals(Object o)
	{
		if (o != null && o instanceof OsmOverlay$LoadObject)
		{
			OsmOverlay$LoadObject other = (OsmOverlay$LoadObject) o;

			return x == other.x && y == other.y && index == other.index &&
					realZoom == other.realZoom;
		}

		return false;
	}
}
