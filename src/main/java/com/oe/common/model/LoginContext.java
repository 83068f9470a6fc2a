package com.oe.common.model;

import com.oe.common.services.IPropertyService;
import com.oe.common.util.ServiceUtil;

import java.time.Instant;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Used to store information on the currently logged in user. Is Singleton in
 * order to achieve easy access to the information.
 */
public class LoginContext {
    private static final Logger log = LoggerFactory.getLogger(LoginContext.class);

    /**
     * Created eagerly, so inst() never returns null.
     */
    private static LoginContext instance = new LoginContext();

    private String email;
    private UserState userState;
    private LoginData unAuthUser;
    /**
     * Observable, so listeners are notified on login, refresh and clear.
     */
    private ObjectProperty<LoginData> authUser = new SimpleObjectProperty<>(null);
    private AuthService authService;

    public static LoginContext inst() {
        return instance;
    }

    /**
     * Private constructor for Singleton pattern.
     */
    private LoginContext() {
    }

    public UserState getUserState() {
        return userState;
    }

    public void setUserState(UserState us) {
        this.userState = us;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public LoginData getUnAuthUser() {
        return unAuthUser;
    }

    public void setUnAuthUser(LoginData user) {
        this.unAuthUser = user;
    }

    public LoginData getAuthUser() {
        return authUser.get();
    }

    public void setAuthUser(LoginData user) {
        this.authUser.set(user);
    }

    public AuthService getAuthService() {
        return authService;
    }

    public ObjectProperty<LoginData> authUserProperty() {
        return authUser;
    }

    public void setAuthService(AuthService authService) {
        this.authService = authService;
    }

    /**
     * Returns a fixed value; it is not derived from any input.
     */
    public String calcUnauthenticatedUserPassword() {
        String d = "<UNAUTHENTICATED_USER_PASSWORD>";

        return d;
    }


    public String calcUnauthenticatedUserEmail() {
        IPropertyService propertyService = ServiceUtil.get(IPropertyService.class);

        // With no license key configured, the local part of the address is empty.
        String licenseKey = propertyService.getOrDefault("license.key", "");

        return licenseKey+"@unauthenticated-user.example";
    }

    public String calcUnauthenticatedUserEmail(String licenseKey) {
        return licenseKey+"@unauthenticated-user.example";
    }


    /**
     * Logged in means an auth user with a token is present; expiry is not checked here.
     */
    public boolean isLoggedIn() {
        return authUser.get() != null && authUser.get().getAuthToken() != null;
    }

    /**
     * Access token expiration and user login are two different things.
     *
     * @return true when the access token has expired, otherwise false. Note that when the user is not logged in, this will return true.
     */
    public boolean isExpired() {
        // Returns true when no user, or no expiry, is present.
        return authUser.get() == null || authUser.get().getAuthExpiration() == null || authUser.get().getAuthExpiration().isBefore(Instant.now());
    }

    public long getCurrentUserId() {
        if (authUser.get() == null) {
            // 0 means nobody is logged in.
            return 0L;
        }
        return authUser.get().getUser().getId();
    }

    /**
     * Clears and invalidates the login context.
     */
    public void clear() {
        this.email = null;
        this.userState = null;
        this.unAuthUser = null;
        this.authUser.set(null);
        this.authService = null;

        // Only a hint to the JVM; the references were already dropped above.
        System.gc();
    }
}
