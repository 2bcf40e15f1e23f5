package com.efiAnalytics.ui;

import java.awt.Component;
import java.awt.GraphicsEnvironment;

import javax.swing.JOptionPane;

import util.TextTranslator;

/**
 * Stand-in for the outside UI library's message helpers: a translated message dialog (printed
 * when there is no screen).
 */
public class UiUtils {
	private static TextTranslator translator = null;

	public static void setTranslator(TextTranslator t) {
		translator = t;
	}

	public static void showMessage(String message, Component parent) {
		String text = translator == null ? message : translator.translate(message);
		if (GraphicsEnvironment.isHeadless()) {
			System.out.println(text);
		} else {
			JOptionPane.showMessageDialog(parent, text);
		}
	}
}
