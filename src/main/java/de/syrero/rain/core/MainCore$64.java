/*
 * Invocation handler that treats the first argument as an AlertDialog and gives its neutral button
 * (-3) a HowToOnClick listener bound to that dialog.
 */
package de.syrero.rain.core;

import android.app.AlertDialog;
import android.content.DialogInterface;

import de.syrero.rain.core.util.HowToOnClick;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

class MainCore$64 implements InvocationHandler {
	final MainCore mainCore;

	MainCore$64(MainCore mainCore) {
		this.mainCore = mainCore;
	}

	public Object invoke(Object proxy, Method m, Object[] args) {
		// Calls with no arguments are ignored. Null is returned in every case.
		if (args != null && args.length >= 1) {
			DialogInterface dialog = (DialogInterface) args[0];
			((AlertDialog) dialog).getButton(-3).setOnClickListener(new HowToOnClick(dialog));
		}
		return null;
	}
}
