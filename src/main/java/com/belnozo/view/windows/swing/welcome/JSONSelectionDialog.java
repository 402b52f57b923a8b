package com.belnozo.view.windows.swing.welcome;

/**
 * Name of the logger JSonProductParameter writes to when a product file cannot be read; the class
 * has no members because only its name is used.
 */
public class JSONSelectionDialog {
}
