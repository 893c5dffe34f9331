/*
 * Declares a single no-argument callback for implementers to supply.
 */
package com.elnodex.minytoy.views.interfaces;

public interface DialogsInterface {
	public void updataThemeAction();
}
