/*
 * Runs a map screen where the user picks a location, for an AppCompatActivity that forwards its
 * lifecycle, dialog and menu calls here. IMapCore does the map work: building the map, zooming,
 * centering and turning screen points into coordinates. onCreate must run first, because it loads
 * the preferences, the start position, the zoom and the views that every later call uses. The
 * position is kept in coords, and each change made here is followed by set(), which writes it into
 * the activity result. onResume builds the map through init, and onPause and onDestroy recycle it;
 * load progress arrives as messages on loadHandler, which drive the progress bar and the
 * load-error dialog.
 */
package de.syrero.rain.core.config;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.appcompat.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gc.materialdesign.views.ProgressBarDeterminate;
import com.google.android.material.button.MaterialButton;

import de.syrero.mutil.MMath;
import de.syrero.rain.core.CoreMap;
import de.syrero.rain.core.MyVariant;
import de.syrero.rain.core.R;
import de.syrero.rain.core.RainAConstants;
import de.syrero.rain.core.util.Util;
import unnamed.LocationHelper;

public class MapCore implements RainAConstants
{
	/**
	 * Index 0 holds longitude and index 1 latitude. The same array goes to createMap and is
	 * returned by getCurrentLocation, so those holders see later updates.
	 */
	double				coords[]		= new double[ 2 ];

	/**
	 * Stays -1 until onCreate reads it from saved state or preferences and caps it at
	 * imain.getMaxZoom().
	 */
	private float		zoom			= -1;

	public static final String KEY_MAX_LOADING  = "maxLoading";
	public static final String KEY_OUT_OF_MEMORY  = "outOfMemory";
	/**
	 * Running sum of the msg.what deltas sent by the loader. It is reset to 0 whenever the map is
	 * replaced, in onPause and in onResume, so counts from a recycled map do not carry over.
	 */
	int loadingCount = 0;
	/**
	 * The Callback runs on the looper of the thread that constructs MapCore, which is also where
	 * progressBar and dialogs are touched.
	 */
	private Handler loadHandler = new Handler( new Handler.Callback() {
		
	    public boolean handleMessage( Message msg ) {
	    	
	    	Bundle data = msg.getData();
	    	
	    	if ( data != null && data.containsKey( KEY_MAX_LOADING ) )
	    	{
	    		// msg.what is a signed change to the pending count, not an absolute value.
	    		loadingCount += msg.what;    		
	    		int max = data.getInt( KEY_MAX_LOADING );
	    		// Stops a division by zero when the sender reports no maximum.
	    		if ( max == 0 ) max = 1;
	    		
	    		// The bar runs from 0 to 10000 and shows the fraction done. With loadingCount 3
	    		// and max 4: 10000 - 30000/4 = 2500. Multiplying before dividing keeps integer
	    		// precision.
	    		progressBar.setProgress( 10000 - (loadingCount * 10000 / max ) );
	    		
	    		// The loadException latch shows the dialog only once. Only the dialog's "yes"
	    		// button clears it, so after "no", a cancel, or a moment without window focus, no
	    		// further load-error dialog appears.
	    		if ( msg.arg1 >= msg.arg2 && !loadException )
		    	{
		    		loadException = true;
		    		
		    		if ( main.hasWindowFocus() )
		    			main.showDialog( DIALOG_LOAD_EXCEPTION );
		    	}
	    	}
	    	else if ( data != null && data.containsKey( KEY_OUT_OF_MEMORY ) )
	    	{
	    		// Turns an out-of-memory report from the loader into an Error thrown on this
	    		// handler's thread.
	    		throw new OutOfMemoryError( "out of memory" );
	    	}
	        
	    	// Visibility is reevaluated after every progress message, so the bar hides as soon as
	    	// the count drops to zero or below.
	    	if (loadingCount > 0)
	    		progressBar.setVisibility( View.VISIBLE );
	    	else
	    		progressBar.setVisibility( View.GONE );
	    	return true;
	    }
	} );
	
	private LinearLayout mapHolder = null;
	MaterialButton		zoomInB;
	MaterialButton		zoomOutB;
	private SharedPreferences preferences;
	Handler				zoomHandler		= new Handler();
	/**
	 * Repeats one zoom step every 750 ms while a long-press flag is set, with plus checked before
	 * minus. When the button becomes disabled, it clears the pressed look and the flag and stops.
	 */
	Runnable			zoomHandlerR	= new Runnable()
	{
		public void run()
		{
			if ( zoomLong_plus )
			{
				if ( !zoomInB.isEnabled() )
				{
					zoomInB.setPressed( false );
					
					zoomLong_plus = false;
				}
				else
				{
					imain.onZoom( true );
					
					// Reposts itself without checking for release. After the flag is cleared, the
					// next run does nothing and does not repost, which ends the loop.
					zoomHandler.postDelayed( this, 750 );
				}
			}
			else if ( zoomLong_minus )
			{
				if ( !zoomOutB.isEnabled() )
				{
					zoomOutB.setPressed( false );
					
					zoomLong_minus = false;
				}
				else
				{
					imain.onZoom( false );
					
					zoomHandler.postDelayed( this, 750 );
				}
			}
		}
	};
	/**
	 * Set by the long-click listener. Cleared by touch up or cancel, by key-up of D-pad center or
	 * Enter, or when the matching button is disabled.
	 */
	boolean				zoomLong_plus, zoomLong_minus;

	/**
	 * When false, onCreate shows the move button and D-pad moving mode becomes available.
	 */
	private boolean		touchscreen		= false;
	boolean dark;
	/**
	 * True while the map holds focus in D-pad moving mode.
	 */
	boolean				moving			= false;
	private ImageButton move;
	ProgressBarDeterminate progressBar = null;
	ViewGroup additionalOverlay;

	AppCompatActivity main;
	IMapCore imain;

	private TextView bottomTicker;
	private GestureDetector gestureDetector;

	private static final int	DIALOG_LOAD_EXCEPTION	= 8;

	private static final int	MENU_CANCEL				= 7;
	private static final int MENU_OK = 8;

	public MapCore( AppCompatActivity main, IMapCore imain ) {
		this.main = main;
		this.imain = imain;
	}
	
	/**
	 * Both init and onWindowFocusChanged use this, so imain.center() calls are serialized on
	 * centeredLock.
	 */
	private void center()
	{
		synchronized ( centeredLock )
		{			
			imain.center();
		}
	}

	CoreMap			mapx;

	private void guard( boolean clos )
	{

		init();
	}

	private Object centeredLock = new Object();

	private int widgetId = -1;

	/**
	 * Needs onCreate to have run, since it reads preferences. Any existing map is recycled before
	 * a new one is made from coords, zoom, screen density and the stored transparency. Then the
	 * zoom buttons are rechecked.
	 */
	final void init()
	{
		if ( mapx != null )
		{
			mapx.recycle();
			mapx = null;
			// Loads from the recycled map will no longer report, so the count starts over.
			loadingCount = 0;
		}

		DisplayMetrics metrics = new DisplayMetrics();
		main.getWindowManager().getDefaultDisplay().getMetrics( metrics );

		mapx = imain.createMap( coords, loadHandler, metrics.density, zoom,
		preferences.getInt( "transparency", MyVariant.getInstance( main ).getDefaultTransparency() ) );

		imain.checkZoomButtons();

		// Without window focus, centering is left to onWindowFocusChanged.
		if ( main.hasWindowFocus() && main.getWindow() != null )
			center();
	}

	/**
	 * Needs the map as child 0 of mapHolder and a non-null move button, so it only applies on
	 * non-touchscreen devices. Setting the current value again is a no-op.
	 */
	final void setMoving( boolean m )
	{
		if ( m == moving )
			return;

		moving = m;

		View map = mapHolder.getChildAt( 0 );

		if ( moving )
		{
			// A click on the map leaves moving mode.
			map.setOnClickListener( new View.OnClickListener() {

				public void onClick( View v ) {
					setMoving( !MapCore.this.moving );
				}
			} );

			move.setBackgroundResource( R.drawable.btn_md_pressed );

			map.setFocusable( true );
			map.requestFocus();

			// Points every focus direction back at the map, so D-pad keys stay on it instead of
			// moving focus away.
			map.setNextFocusDownId( map.getId() );
			map.setNextFocusUpId( map.getId() );
			map.setNextFocusLeftId( map.getId() );
			map.setNextFocusRightId( map.getId() );

			// Takes the current center in pixels and converts it with onDoubleTap, so entering the
			// mode picks the point now in the middle.
			int[] ca = imain.getCurrentCenter();

			double[] l = imain.onDoubleTap( ca[ 0 ], ca[ 1 ] );

			if ( l != null )
			{
				coords[ 0 ] = l[ 0 ];
				coords[ 1 ] = l[ 1 ];

				set();
			}
		}
		else
		{
			// Restores the background that matches the theme chosen in setTimeDark.
			move.setBackgroundResource( dark ? R.drawable.btn_md_light : R.drawable.btn_md_dark );
			move.requestFocus();

			map.setFocusable( false );
		}
	}

	public ViewGroup getAdditionalOverlay()
	{
		return additionalOverlay;
	}

	public TextView getCopyrightHolder()
	{
		return bottomTicker;
	}

	/**
	 * Returns the live array, not a copy.
	 */
	public double[] getCurrentLocation()
	{
		return coords;
	}

	public GestureDetector getGestureDetector()
	{
		return gestureDetector;
	}

	public LinearLayout getMapHolder()
	{
		return mapHolder;
	}

	public SharedPreferences getPreferences()
	{
		return preferences;
	}

	public float getZoom()
	{
		return zoom;
	}

	public MaterialButton getZoomInButton()
	{
		return zoomInB;
	}

	public MaterialButton getZoomOutButton()
	{
		return zoomOutB;
	}

	/**
	 * A null location leaves both the position and the activity result unchanged.
	 */
	public void gotLocation( double[] loc )
	{
		if ( loc != null )
		{
			coords[ 0 ] = loc[ 0 ];
			coords[ 1 ] = loc[ 1 ];

			set();
		}
	}

	/**
	 * The order matters: preferences come before the position and zoom, and set() runs right after
	 * the position is known so the result is valid even if the user leaves at once.
	 */
	public void onCreate( Bundle savedInstanceState )
	{
		Util.prepareCatcher( main );

		touchscreen = Util.hasTouchscreen( main );
		main.getSupportActionBar().setDisplayHomeAsUpEnabled( true );

		/* Inflate our UI from its XML layout description. */
		main.setContentView( R.layout.map_core );

		// Same bounds that set() checks.
		double maxlong = 180.0;
		double maxlat = 85.0;
		double minlong = -180.0;
		double minlat = -85.0;

		Intent intent = main.getIntent();
		if ( intent.hasExtra( "widgetId" ) )
			widgetId = intent.getIntExtra( "widgetId", widgetId );
		// Per-widget preferences; -1, the value widgetId keeps when no widget is given, gives the
		// app-wide set.
		preferences = Util.getPreferences( main, widgetId );

		float longitude, latitude;

		// 360 lies outside the valid range, so a missing stored value forces the fallback below.
		// The newer settings store the main location's manual place as text.
		double[] manual = LocationHelper.queryManualLocation( preferences );
		// Values are handled as floats from here on, matching the float keys used in saved state.
		longitude = (float)manual[ 0 ];
		latitude = (float)manual[ 1 ];

		// Saved state wins; otherwise the main location as LocationHelper reads it (the last
		// actual location, or the newer settings' manual place, as text or number) replaces the
		// stored one when a location provider is enabled (both default to true) or the stored
		// value is out of range; an unknown main location keeps the stored one.
		if ( savedInstanceState != null && savedInstanceState.containsKey( "longitude_new" ) &&
		savedInstanceState.containsKey( "latitude_new" ) )
		{

			longitude = savedInstanceState.getFloat( "longitude_new", longitude );
			latitude = savedInstanceState.getFloat( "latitude_new", latitude );
		}
		else
		{
			// Example: with both provider flags false and a stored value of (200, 40), the
			// out-of-range longitude still forces the query.
			if ( preferences.getBoolean( "gpsLocation", true ) ||
			preferences.getBoolean( "networkLocation", true ) || longitude > maxlong || latitude > maxlat ||
			longitude < minlong || latitude < minlat )
			{

				double[] xy = LocationHelper.queryCurrentLocation( main, null );
				// If the query fails, the stored value is kept even when out of range; set() then
				// reports RESULT_CANCELED.
				if ( LocationHelper.isValidLocation( xy ) )
				{
					longitude = (float)xy[ 0 ];
					latitude = (float)xy[ 1 ];
				}
			}
		}

		coords[ 0 ] = longitude;
		coords[ 1 ] = latitude;

		set();

		bottomTicker = main.findViewById( R.id.bottom_ticker );
		// A TextView must be selected for marquee scrolling to run.
		bottomTicker.setSelected( true );

		mapHolder = main.findViewById( R.id.mapmapmap );

		zoomInB = main.findViewById( R.id.zoomIn );
		zoomOutB = main.findViewById( R.id.zoomOut );

		zoomInB.setOnClickListener( new View.OnClickListener() {

			public void onClick( View view ) {
				imain.onZoom( true );
			}
		} );
		zoomOutB.setOnClickListener( new View.OnClickListener() {

			public void onClick( View view ) {
				imain.onZoom( false );
			}
		} );

		// Kept disabled until imain.checkZoomButtons() in init decides which zoom steps are
		// allowed.
		zoomInB.setEnabled( false );
		zoomOutB.setEnabled( false );

		// Starts the repeating zoom loop. Returning true consumes the long click, so the plain
		// click listener does not add another step.
		View.OnLongClickListener listen = new View.OnLongClickListener() {

			public boolean onLongClick( View v )
			{
				if ( v == zoomInB )
				{
					zoomLong_plus = true;
					zoomHandler.post( zoomHandlerR );
				}
				else if ( v == zoomOutB )
				{
					zoomLong_minus = true;
					zoomHandler.post( zoomHandlerR );
				}
				return true;
			}
		};
		zoomInB.setOnLongClickListener( listen );
		zoomOutB.setOnLongClickListener( listen );

		// Key-up of center or Enter ends a long-press loop. Returning false leaves normal key
		// handling in place.
		View.OnKeyListener keyListener = new View.OnKeyListener() {

			public boolean onKey( View v, int keyCode, KeyEvent event )
			{
				if ( event.getAction() == KeyEvent.ACTION_UP )
				{
					if ( keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
					keyCode == KeyEvent.KEYCODE_ENTER )
					{
						zoomLong_plus = false;
						zoomLong_minus = false;
					}
				}

				return false;
			}
		};
		zoomInB.setOnKeyListener( keyListener );
		zoomOutB.setOnKeyListener( keyListener );

		// Returning false keeps the button's own click and long-click processing.
		View.OnTouchListener touchListener = new View.OnTouchListener() {

			public boolean onTouch( View v, MotionEvent event ) {
				if ( event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP )
				{
					zoomLong_plus = false;
					zoomLong_minus = false;
				}
				return false;
			}
		};
		zoomInB.setOnTouchListener( touchListener );
		zoomOutB.setOnTouchListener( touchListener );

		additionalOverlay = main.findViewById( R.id.main_additionalOverlay );

		// The host must pass touch events to getGestureDetector() for this to fire. A double tap
		// converts the tapped pixel to coordinates only once a map exists, and a long press is
		// treated the same way.
		gestureDetector = new GestureDetector( main, new GestureDetector.SimpleOnGestureListener() {

			@Override
			public boolean onDoubleTap( MotionEvent e )
			{
				int x = MMath.round( e.getX() );
				int y = MMath.round( e.getY() );
				if ( mapx != null )
				{
					double[] loc = imain.onDoubleTap( x, y );

					gotLocation( loc );
				}
				return false;
			}

			@Override
			public void onLongPress( MotionEvent e )
			{
				onDoubleTap( e );
			}
		} );

		float zoomDefault = Util.getDefaultZoom( main );
		// Saved state wins over preferences, and both fall back to Util.getDefaultZoom. Example:
		// stored 20 with a maximum of 18 gives 18. There is no lower cap.
		if ( savedInstanceState != null && ( savedInstanceState.containsKey( "zoomF" ) ) )
		{
			zoom = savedInstanceState.getFloat( "zoomF", zoomDefault );
		}
		else
		{
			zoom = preferences.getFloat( "zoomF", zoomDefault );
		}
		
		if (zoom > imain.getMaxZoom())
			zoom = imain.getMaxZoom();

		// On touchscreen devices move stays null, which setTimeDark checks for.
		if ( !touchscreen )
		{
			move = main.findViewById( R.id.map_move );
			move.setVisibility( View.VISIBLE );
			move.setOnKeyListener( new View.OnKeyListener() {

				public boolean onKey( View v, int keyCode, KeyEvent event )
				{
					boolean handledHere = false;

					final int action = event.getAction();

					if ( action == KeyEvent.ACTION_DOWN )
					{
						int code = event.getKeyCode();
						// Toggles on key-down and consumes the event so the key does nothing else.
						if ( code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER )
						{
							setMoving( !moving );

							handledHere = true;
						}
					}

					return handledHere;
				}
			} );
			move.requestFocus();
		}

		progressBar = main.findViewById( R.id.progressDeterminate );

		main.setVolumeControlStream( preferences.getInt( "volumeStream", 5 ) );
	}

	/**
	 * Only builds DIALOG_LOAD_EXCEPTION and returns null for any other id. "Yes" clears the latch
	 * and reloads, resetting the current map or building a new one.
	 */
	public Dialog onCreateDialog( int id )
	{
		AlertDialog.Builder builder;
		AlertDialog alert;
		switch ( id )
		{
		case DIALOG_LOAD_EXCEPTION:
			builder = new AlertDialog.Builder( main );
			builder.setMessage( R.string.main_loadException ).setPositiveButton( android.R.string.yes,
			new DialogInterface.OnClickListener() {

				public void onClick( DialogInterface dialog, int id )
				{
					// Removing the dialog drops the activity's cached copy, so the next showDialog
					// builds a fresh one.
					main.removeDialog( DIALOG_LOAD_EXCEPTION );
					loadException = false;
					if ( mapx != null )
					{
						mapx.reset();
					}
					else
					{
						init();
					}
					if ( dialog != null )
						dialog.dismiss();
				}
			} ).setNegativeButton( android.R.string.no, new DialogInterface.OnClickListener() {

				public void onClick( DialogInterface dialog, int id )
				{
					main.removeDialog( DIALOG_LOAD_EXCEPTION );
					if ( dialog != null )
						dialog.dismiss();
				}
			} ).setOnCancelListener( new DialogInterface.OnCancelListener() {

				public void onCancel( DialogInterface dialog )
				{
					main.removeDialog( DIALOG_LOAD_EXCEPTION );
					if ( dialog != null )
						dialog.dismiss();
				}
			} ).setTitle( android.R.string.dialog_alert_title ).setIcon( android.R.drawable.ic_dialog_alert );
			alert = builder.create();
			return alert;
		}
		return null;
	}

	/**
	 * OK uses order 0 and Cancel order 1, so OK is listed first.
	 */
	public boolean onCreateOptionsMenu( Menu menu )
	{
		MenuItem item;

		item = menu.add( 0, MENU_CANCEL, 1, android.R.string.cancel );
		item.setIcon( android.R.drawable.ic_menu_close_clear_cancel );
		Util.setShowAsAction( item, Util.SHOW_AS_ACTION_IF_ROOM );

		item = menu.add( 0, MENU_OK, 0, android.R.string.ok );
		item.setIcon( android.R.drawable.ic_menu_save );
		Util.setShowAsAction( item, Util.SHOW_AS_ACTION_IF_ROOM );

		return true;
	}

	public void onDestroy()
	{
		if ( mapx != null )
		{
			mapx.recycle();
		}
		mapx = null;
	}

	private boolean cancel = false;

	/**
	 * Home and OK finish with whatever result set() last wrote; Cancel overrides it with
	 * RESULT_CANCELED.
	 */
	public boolean onOptionsItemSelected( MenuItem item )
	{
		if ( item.getItemId() == Util.HOME )
		{
			main.finish();
		}
		else
		{
			switch ( item.getItemId() )
			{
			case MENU_OK:
				cancel = false;
				main.finish();
				break;
			case MENU_CANCEL:
				cancel = true;
				main.setResult( Activity.RESULT_CANCELED );
				main.finish();
				break;
			default:
				return false;
			}
		}
		return true;
	}

	public void onPause()
	{
		if ( main.isFinishing() )
		{
			if ( !cancel )
				;
		}

		// The map is released on every pause and rebuilt by onResume through guard and init.
		if ( mapx != null )
		{
			mapx.recycle();
		}
		mapx = null;

		loadingCount = 0;

		// Leaves moving mode so focus and the move button's look are reset.
		if ( !touchscreen )
			setMoving( false );
	}

	public void onResume()
	{
		loadingCount = 0;

		guard( true );
	}

	public void onSaveInstanceState( Bundle outState )
	{
		// These keys match the ones onCreate reads back.
		outState.putFloat( "longitude_new", (float)coords[ 0 ] );
		outState.putFloat( "latitude_new", (float)coords[ 1 ] );
		outState.putFloat( "zoomF", zoom );
	}

	public void onWindowFocusChanged( boolean hasFocus )
	{
		if ( hasFocus )
		{
			center();
		}
	}

	private Intent	result	= new Intent();

	/**
	 * Example: (190, 40) gives RESULT_CANCELED, while (10, 50) gives RESULT_OK with both extras.
	 * The one result Intent is reused, and its extras are overwritten on each call.
	 */
	void set()
	{
		if ( coords[ 0 ] > 180.0 || coords[ 1 ] > 85.0 )
			main.setResult( Activity.RESULT_CANCELED );
		else if ( coords[ 0 ] < -180.0 || coords[ 1 ] < -85.0 )
			main.setResult( Activity.RESULT_CANCELED );
		else
		{
			result.putExtra( "latitude_new", (float)coords[ 1 ] );
			result.putExtra( "longitude_new", (float)coords[ 0 ] );

			main.setResult( Activity.RESULT_OK, result );
		}
	}

	boolean loadException = false;

	public boolean isCentered()
	{
		return centered;
	}

	/**
	 * Only stored here; callers set and read it through setCentered and isCentered.
	 */
	private boolean	centered = false;

	public void setCentered( boolean ce )
	{
		this.centered = ce;
	}

	/**
	 * Needs the views from onCreate. While moving, the move button keeps its pressed background in
	 * either theme.
	 */
	public void setTimeDark( boolean dark )
	{
		this.dark = dark;

		if ( dark )
		{
			zoomInB.setBackgroundResource( R.drawable.btn_md_up_light );
			zoomOutB.setBackgroundResource( R.drawable.btn_md_down_light );
			zoomInB.setIconResource( R.drawable.zoom_plus_black );
			zoomOutB.setIconResource( R.drawable.zoom_minus_black );

			if ( move != null )
			{
				move.setBackgroundResource( moving ? R.drawable.btn_md_pressed : R.drawable.btn_md_light );
				move.setImageResource( R.drawable.move_black );
			}

		}
		else
		{
			zoomInB.setBackgroundResource( R.drawable.btn_md_up_dark );
			zoomOutB.setBackgroundResource( R.drawable.btn_md_down_dark );
			zoomInB.setIconResource( R.drawable.zoom_plus_white );
			zoomOutB.setIconResource( R.drawable.zoom_minus_white );

			if ( move != null )
			{
				move.setBackgroundResource( moving ? R.drawable.btn_md_pressed : R.drawable.btn_md_dark );
				move.setImageResource( R.drawable.move_white );
			}
		}
	}

	/**
	 * Not capped at imain.getMaxZoom() here. The value is saved by onSaveInstanceState and used by
	 * the next init.
	 */
	public void setZoom( float zoom )
	{
		this.zoom = zoom;
	}
}
