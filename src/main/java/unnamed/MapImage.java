package unnamed;

import com.google.android.gms.maps.GoogleMap;

import de.syrero.rain.core.CoreMap;
import de.syrero.rain.core.ICore;

/**
 * The radar overlay on a Google map, as RainOverlay and RainOverlay2 implement it: the map of the
 * core (CoreMap) for a list of locations. The two overlays name several members differently; each
 * pair below defaults to its partner, so an overlay implements one name of each pair.
 */
public interface MapImage extends CoreMap {

	void first();

	void last();

	void next();

	void previous();

	void pause();

	int index();

	boolean isRunning();

	void reset();

	void recycle();

	float getDensity();

	void setIndex(int index);

	void showTempMarker(String title, double[] location);

	void removeTempMarker();

	default void start(boolean forceCurrent) {
		startAnimation(forceCurrent);
	}

	default void startAnimation(boolean resetFrame) {
		start(resetFrame);
	}

	default void attach(GoogleMap map, GoogleMap.OnCameraChangeListener cl, GoogleMap.OnMarkerDragListener dl, ICore core) {
		attachMap(map, cl, dl, core);
	}

	default void attachMap(GoogleMap map, GoogleMap.OnCameraChangeListener cl, GoogleMap.OnMarkerDragListener dl, ICore core) {
		attach(map, cl, dl, core);
	}

	default void attachMap(GoogleMap map, GoogleMap.OnCameraChangeListener cl, GoogleMap.OnMarkerDragListener dl) {
		setMapListeners(map, cl, dl);
	}

	default void setMapListeners(GoogleMap map, GoogleMap.OnCameraChangeListener cl, GoogleMap.OnMarkerDragListener dl) {
		attachMap(map, cl, dl);
	}

	default void attachMapSimple(GoogleMap map, GoogleMap.OnCameraChangeListener cl) {
		setMap(map, cl);
	}

	default void setMap(GoogleMap map, GoogleMap.OnCameraChangeListener cl) {
		attachMapSimple(map, cl);
	}

	default double[] getLocation(int index) {
		return getPosition(index);
	}

	default double[] getPosition(int index) {
		return getLocation(index);
	}

	default void setLocations(double[][] locations, int location) {
		setPositions(locations, location);
	}

	default void setPositions(double[][] locations, int location) {
		setLocations(locations, location);
	}

	default void selectLocation(int location) {
		setCurrentLocation(location);
	}

	default void setCurrentLocation(int location) {
		selectLocation(location);
	}

	default void setExtraText(String text) {
		setSuffixText(text);
	}

	default void setSuffixText(String text) {
		setExtraText(text);
	}

	default void refreshTiles() {
		onRefreshRequested();
	}

	default void onRefreshRequested() {
		refreshTiles();
	}

	default int getTimeStep() {
		return getCurrentInterval();
	}

	default int getCurrentInterval() {
		return getTimeStep();
	}

	/**
	 * Minutes between the frames at the current zoom.
	 */
	default int getZoomInterval() {
		return getTimeStep();
	}

	default int getLayerCount() {
		return getMaxIndex();
	}

	default int getMaxIndex() {
		return getLayerCount();
	}

	default void setAccuracy(float radius, int strokeAlpha, int startAngle, int endAngle, int locationIndex) {
		updateCircle(radius, strokeAlpha, startAngle, endAngle, locationIndex);
	}

	default void updateCircle(float radius, int strokeAlpha, int startAngle, int endAngle, int locationIndex) {
		setAccuracy(radius, strokeAlpha, startAngle, endAngle, locationIndex);
	}

	default void removeAccuracy(int locationIndex) {
		removePolygon(locationIndex);
	}

	default void removePolygon(int locationIndex) {
		removeAccuracy(locationIndex);
	}

	default void setSourceShown(boolean showSource) {
		setShowSource(showSource);
	}

	default void setShowSource(boolean showSource) {
		setSourceShown(showSource);
	}

	/**
	 * Dark mode draws dark strokes, for light map backgrounds.
	 */
	default void setDarkMode(boolean mode) {
		setDarkTheme(mode);
	}

	default void setDarkTheme(boolean mode) {
		setDarkMode(mode);
	}

	default void setLightBackground(boolean light) {
		setDarkMode(light);
	}

	// CoreMap, for the core that drives the overlay like its older maps

	default void refresh() {
		refreshTiles();
	}

	default void refreshCertainly() {
		refreshTiles();
	}

	/**
	 * The map asks for the tiles it shows, so there is nothing to load ahead.
	 */
	default void loadAll() {
	}

	default boolean isLoading() {
		return false;
	}

	default void ff() {
		next();
	}

	default void rew() {
		previous();
	}

	/**
	 * The overlays draw no viewing direction.
	 */
	default void setViewingDirection(boolean viewingDirection) {
	}

	default void viewRadius(float radius, int alpha, int sectorFrom, int sectorTo) {
		setAccuracy(radius, alpha, sectorFrom, sectorTo, 0);
	}

	default void hideRadius() {
		removeAccuracy(0);
	}

	/**
	 * The overlay's radius is set in km already, so nothing is converted.
	 */
	default double convertRadius(int progress) {
		return progress;
	}

	default void setLocation(double[] center) {
		setLocations(new double[][] { center }, 0);
	}

	default double[] getLocation() {
		return getLocation(0);
	}
}
