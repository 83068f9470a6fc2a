package com.oe.common.ui.dialogs;

import com.oe.common.bundles.Res;
import com.oe.common.framework.workspace.CantUnloadPaneException;
import com.oe.common.framework.workspace.IWorkspaceController;
import com.oe.common.framework.workspace.WorkspaceManager;
import com.oe.common.services.IPropertyService;
import com.oe.common.services.RestClient;
import com.oe.common.ui.login.EmailPane;
import com.oe.common.ui.login.EmailPasswordPane;
import com.oe.common.ui.login.ForgotPasswordPane;
import com.oe.common.ui.login.LicenseKeyPane;
import com.oe.common.ui.login.LoginDialogPane;
import com.oe.common.ui.login.LoginRejectedPane;
import com.oe.common.ui.login.LoginStage;
import com.oe.common.ui.login.NewUserPane;
import com.oe.common.ui.login.PasswordResetPane;
import com.oe.common.util.ServiceUtil;
import com.oe.common.util.TaskUtil;

import java.util.Optional;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * Dialog for email and password.<br>
 * Bound with {@link #currentStageProperty()}.<br>
 * Call {@link #show()} to ask for login data and wait for user-input.<br>
 * Autologin is supported.
 */
public class LoginPasswordDialog extends VBox implements IWorkspaceController {

  /**
   * Button 'ok' for all inputs
   */
  private final Button ok;

  /**
   * Button 'back' at certain stages  of the login-progress
   */
  private final Button back;

  /**
   * Button 'cancel' at each stage
   */
  private final Button cancel;

  /**
   * Containing the property to autologin
   */
  private final IPropertyService propertyService;

  /**
   * Current stage of the login-progress.<br>
   * Bind at @{@link #currentStageProperty()}.<br>
   * This has an effect on the enabled state of the back-button and the presented content.
   */
  private ObjectProperty<LoginStage> currentStage = new SimpleObjectProperty<>(LoginStage.NONE);

  /**
   * Dialog stage
   */
  private Stage stage;

  /**
   * Contains a pane that is dependent on the {@link #currentStage} , see {@link #showPane(LoginDialogPane)}
   */
  private VBox content = new VBox();

  /**
   * Contains the dialog buttons ok, back and cancel
   */
  private HBox buttons = new HBox();

  /**
   * User can enter license key.<br>
   * Started on startup.
   */
  private final LicenseKeyPane licenseKeyPane = new LicenseKeyPane(this);

  /**
   * User can enter email.<br>
   * This is stage number 1 of the login-progress.
   */
  private final EmailPane emailPane = new EmailPane(this);

  /**
   * User can enter password.<br>
   * This is stage number 2 of the login-progress.
   */
  private final EmailPasswordPane emailPasswordPane = new EmailPasswordPane(this);

  /**
   * Hint about the procedure of "forgot password".
   */
  private final ForgotPasswordPane forgotPasswordPane = new ForgotPasswordPane(this);

  private final PasswordResetPane passwordResetPane = new PasswordResetPane(this);

  /**
   * Hint about the procedure of a new user.
   */
  private final NewUserPane newUserPane = new NewUserPane(this);

  /**
   * Hint on rejection of login data.
   */
  private final LoginRejectedPane loginRejectedPane = new LoginRejectedPane(this);

  /**
   * Current input of email
   */
  private String currentEmail;

  /**
   * Current input of password
   */
  private String currentPassword;

  /**
   * Current license key
   */
  private String currentLicense;

  /**
   * Builds its own modal stage around this box; closing the window or pressing cancel stops the
   * whole application, not just the dialog.
   */
  public LoginPasswordDialog() {
    setSpacing(10);
    setPadding(new Insets(10));

    buttons.setSpacing(10);

    Scene scene = new Scene(this);
    scene.getStylesheets().add("style.css");
    stage = new Stage(StageStyle.DECORATED);
    stage.initModality(Modality.APPLICATION_MODAL);
    stage.setResizable(true);
    stage.setMinWidth(450);
    stage.setScene(scene);
    // Closing the window is treated like cancel, so the login cannot be skipped by dismissing it.
    stage.setOnCloseRequest(event -> {
      TaskUtil.stopApp();
    });

    // Overrides the spacing of 10 set above; the last value, 20, is the one in effect.
    setSpacing(20);
    setMaxSize(500, 450);
    getChildren().addAll(getLogo(), content, buttons);
    setAlignment(Pos.CENTER);

    propertyService = ServiceUtil.get(IPropertyService.class);

    /** Load from autologin in properties */
    currentEmail = propertyService.getOrDefault("autologin.username", "");
    // When both autologin values are non-empty, show() returns them without opening the stage.
    currentPassword = propertyService.getOrDefault("autologin.password", "");


    /**
     * Create default buttons
     */
    ok = new Button(Res.get("common.ok"));
    ok.setDefaultButton(true);
    back = new Button(Res.get("common.back"));
    cancel = new Button(Res.get("common.cancel"));
    buttons.getChildren().addAll(ok, back, cancel);
    buttons.setAlignment(Pos.CENTER_RIGHT);
    cancel.setOnAction(event -> {
      TaskUtil.stopApp();
    });
    // OK and back are forwarded to the pane of the current stage; stages without a pane ignore the
    // click.
    ok.setOnAction(event -> {
      getPane(getCurrentStage()).ifPresent(pane -> {
        pane.ok();
      });
    });

    back.setOnAction(event -> {
      getPane(getCurrentStage()).ifPresent(pane -> {
        pane.back();
      });
    });

    /** Show the pane belonging to the new stage of the login-progress */
    currentStageProperty().addListener((observable, oldValue, newValue) -> {
      // Stages without a pane clear the content and show nothing.
      showPane(getPane(newValue).orElse(null));
    });

    // Must run after the buttons and listener exist, since it sets the stage and showPane then
    // toggles those buttons.
    checkLicense();

  }

  protected Node getLogo() {
    return new VBox();
  }

  /**
   * Checks if a license key is in the property service.
   */
  private void checkLicense() {
    /** With a valid-looking license key proceed to the email check, otherwise ask for the license key */
    currentLicense = propertyService.getOrDefault("license.key", "");
    // Keys shorter than 20 characters, including an empty one, send the user to license entry
    // first.
    if (currentLicense.isEmpty() || currentLicense.length() < 20) {
      setCurrentStage(LoginStage.LICENSE_CHECK);
    } else {
      setCurrentStage(LoginStage.EMAIL_CHECK);
    }
  }

  public LoginStage getCurrentStage() {
    return currentStage.get();
  }

  /**
   * Property of the current stage of the login-progress
   *
   * @return the current stage property
   */
  public ObjectProperty<LoginStage> currentStageProperty() {
    return currentStage;
  }

  /**
   * The progression of the login-process relies on the {@link #currentStage} upon which the displayed panes and the enabled
   * state of the back-button are dependent.
   *
   * @param currentStage the new stage
   */
  public void setCurrentStage(final LoginStage currentStage) {
    this.currentStage.set(currentStage);
  }

  public String getCurrentEmail() {
    return currentEmail;
  }

  public void setCurrentEmail(String currentEmail) {
    this.currentEmail = currentEmail;
  }

  public String getCurrentPassword() {
    return currentPassword;
  }

  public void setCurrentPassword(String currentPassword) {
    this.currentPassword = currentPassword;
  }

  public String getCurrentLicense() {
    return currentLicense;
  }


  /**
   * Maps each login stage to its pane; NONE and any other stage give an empty result.
   */
  private Optional<LoginDialogPane> getPane(LoginStage loginStage) {
    switch (loginStage) {
      case LICENSE_CHECK: {
        return Optional.of(licenseKeyPane);
      }
      case EMAIL_CHECK: {
        return Optional.of(emailPane);
      }
      case EMAIL_PASSWORD_CHECK: {
        return Optional.of(emailPasswordPane);
      }
      case FORGOT_PASSWORD: {
        return Optional.of(forgotPasswordPane);
      }
      case RESET_PASSWORD: {
        return Optional.of(passwordResetPane);
      }
      case NEW_USER: {
        return Optional.of(newUserPane);
      }
      case LOGIN_REJECTED: {
        return Optional.of(loginRejectedPane);
      }
      default:
        return Optional.empty();
    }
  }


  /**
   * Shows the given pane in the content area of the dialog {@link #stage}.<br>
   * The transition (and corresponding creation) of the views is determined by an internal automaton driven
   * by {@link #currentStageProperty()}.
   *
   * @param pane the pane to show, may be null
   */
  private void showPane(final LoginDialogPane pane) {
    // The old pane is removed and laid out first so the new pane's measured height is not affected
    // by it.
    content.getChildren().clear();
    content.applyCss();
    content.layout();
    if (pane != null) {
      content.getChildren().add(pane);
      content.applyCss();
      content.layout();
      // onShow runs only after CSS and layout, so the pane already has a real size.
      pane.onShow();

      // The window height follows the pane's laid-out height plus 100 for the logo, buttons and
      // spacing.
      stage.setHeight(pane.getHeight() + 100);
    }


    // Back is disabled on the first two steps and OK on the rejection hint; this also undoes any
    // setAllEnabled state.
    back.setDisable(pane == licenseKeyPane || pane == emailPane);
    ok.setDisable(pane == loginRejectedPane);
  }


  /**
   * Returns the autologin data if present, otherwise shows the dialog and waits for user input.
   *
   * @return the entered login data, or empty if no email was entered
   */
  public Optional<RestClient.LoginPassword> show() {
    // Autologin: with stored email and password the dialog is never shown.
    if (!currentEmail.isEmpty() && !currentPassword.isEmpty()) {
      return Optional.of(new RestClient.LoginPassword(currentEmail, currentPassword));
    } else {
      stage.centerOnScreen();
      stage.showAndWait();
      // Only the email decides success here; the password may still be empty.
      if (!currentEmail.isEmpty()) {
        return Optional.of(new RestClient.LoginPassword(currentEmail, currentPassword));
      } else {
        return Optional.empty();
      }
    }
  }

  /**
   * Toggles all three buttons and the current pane together, for example while a request is
   * running; a later showPane resets back and OK by its own rules.
   */
  public void setAllEnabled(boolean enabled) {
    ok.setDisable(!enabled);
    back.setDisable(!enabled);
    cancel.setDisable(!enabled);
    getPane(getCurrentStage()).ifPresent(p -> {
      p.setDisable(!enabled);
    });
  }

  public void close() {
    stage.close();
  }

  @Override
  public void setManager(WorkspaceManager mgr) {

  }

  @Override
  public void setRoot(Parent root) {

  }

  @Override
  public void onBeforeLoad() {
    // Restarts the flow at license or email entry each time the workspace loads this controller.
    checkLicense();
  }

  @Override
  public void onAfterLoad(Pane pane) {

  }

  @Override
  public void onBeforeUnload() throws CantUnloadPaneException {

  }

  @Override
  public void onAfterUnload() {

  }

}
