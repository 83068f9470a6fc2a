/*
 * Login dialog steps; the panes switch between them with setCurrentStage.
 */
package com.oe.common.ui.login;

public enum LoginStage {
	NONE,
	LICENSE_CHECK,
    EMAIL_CHECK,
    EMAIL_PASSWORD_CHECK,
    FORGOT_PASSWORD,
    RESET_PASSWORD,
    NEW_USER,
    LOGIN_REJECTED
}
