package com.efiAnalytics.ui;

/**
 * Stand-in for the outside UI library: the content of a dialog, asked before the dialog closes.
 */
public interface DialogContent {
	boolean onAccept();

	boolean onCancel();
}
