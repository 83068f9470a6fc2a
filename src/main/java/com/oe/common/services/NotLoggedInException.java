/*
 * Checked exception that checkLogin throws when the login dialog is cancelled.
 */
package com.oe.common.services;

public class NotLoggedInException extends Exception {
}
