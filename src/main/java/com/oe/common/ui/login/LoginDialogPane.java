/*
 * Base for each login step pane: a spaced, left-aligned VBox holding the owning dialog and the
 * property service, with hooks for showing, going back and confirming.
 */
package com.oe.common.ui.login;

import com.oe.common.services.IPropertyService;
import com.oe.common.ui.dialogs.LoginPasswordDialog;
import com.oe.common.util.ServiceUtil;

import javafx.geometry.Pos;
import javafx.scene.layout.VBox;

public abstract class LoginDialogPane extends VBox {
    protected LoginPasswordDialog dialog;
    /**
     * Looked up once per pane, at construction.
     */
    protected final IPropertyService prop = ServiceUtil.get(IPropertyService.class);

    public LoginDialogPane(LoginPasswordDialog dialog) {
        this.dialog=dialog;
        setSpacing(10);
        setAlignment(Pos.CENTER_LEFT);
	}

    public abstract void onShow();

    public abstract void back();

    public abstract void ok();


}
