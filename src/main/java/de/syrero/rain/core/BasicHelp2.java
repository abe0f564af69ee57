/*
 * Opens AdsConsentFragment as the privacy screen inside MainFragmentActivity, passing it under the
 * same "class" and "className" keys that SimpleFragmentActivity reads, and expects a result with
 * request code 99.
 */
package de.syrero.rain.core;

import android.content.Intent;

import de.syrero.android.core.widget.MainFragmentActivity;

import unnamed.AdsConsentFragment;

public class BasicHelp2 extends Help2 {
    
    @Override
    public void showPrivacy() {
        Intent intent = new Intent(this, MainFragmentActivity.class);
        intent.setAction("none");
        intent.putExtra("class", AdsConsentFragment.class);
        intent.putExtra("className", AdsConsentFragment.class.getName());
        startActivityForResult(intent, 99);    
    }
}
