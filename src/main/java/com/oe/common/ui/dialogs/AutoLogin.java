/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.oe.common.ui.dialogs;

class AutoLogin {}
