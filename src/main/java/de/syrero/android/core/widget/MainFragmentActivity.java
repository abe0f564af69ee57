package de.syrero.android.core.widget;

/**
 * The fragment host under the name the newer screens start it by.
 */
public class MainFragmentActivity extends SimpleFragmentActivity {
}
