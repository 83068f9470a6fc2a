/*
 * Holds only string constants: directory and file names, plus the keys under which client settings
 * are stored, so code that reads or writes a setting can share one spelling. With no methods, the
 * interface keeps no state and needs no call order. Each field is implicitly public, static and
 * final, and each is a compile-time constant.
 */
package com.oe.common.services;

/**
 * Compile-time constants are inlined into the classes that use them, so after changing a value
 * here those classes must be recompiled as well.
 */
public interface ClientProperties {

    /**
     * DIRNAME and the two filenames below are bare names with no path separators.
     */
    String DIRNAME = "conf";
    String FILENAME = "client.properties";
    String DEMO_FILENAME = "demo.properties";
    String KEY_DEBUG_SHOW_EXTRA_POPUPS = "debug.show.extra.popups";
    String KEY_DEBUG_TASK_DELAY = "debug.task.delay";
    /**
     * Unlike FILENAME, this value carries two directory segments joined by forward slashes.
     */
    String OLD_FILENAME = "target/classes/client.properties";
    String KEY_ACCOUNT_CONFIG_PATH = "account.config.path";
    String KEY_API_URL = "api.url";
    String KEY_WHATSNEW_URL = "whatsnew.url";
    String KEY_AUTH_URL = "auth.url";
    String KEY_APPCONTROL_CONFIRM_EXIT = "appcontrol.confirm.exit";
    String KEY_AUTOLOGIN_PASSWORD = "autologin.password";
    String KEY_AUTOLOGIN_USERNAME = "autologin.username";
    String KEY_DOWNLOAD_URL = "download.url";
    /**
     * The stored key ("last.whatsnew") is shorter than the constant name, so searching stored
     * settings for "info" will not find it.
     */
    String KEY_LAST_WHATSNEW_INFO = "last.whatsnew";
    String KEY_EMAIL_GENERATOR_STRATEGY = "email.generator.strategy";
    String KEY_EMAIL_GENERATOR_SUB_SEARCH = "email.generator.sub.search";
    String KEY_EMAIL_GENERATOR_SUB_REPLACE = "email.generator.sub.replace";
    String KEY_EMAIL_GENERATOR_COUNTER_PREFIX = "email.generator.counter.prefix";
    String KEY_EMAIL_GENERATOR_COUNTER_START = "email.generator.counter.start";
    String KEY_EMAIL_GENERATOR_COUNTER_SUFFIX = "email.generator.counter.suffix";
    String KEY_EMAIL_GENERATOR_UNIQUE_SUFFIX = "email.generator.unique.suffix";
    String KEY_EMAIL_GENERATOR_DIRECT_MANAGER_ENABLED = "email.generator.direct.manager.enabled";
    String KEY_EMAIL_GENERATOR_DIRECT_MANAGER_EMAIL = "email.generator.direct.manager.email";
    String KEY_EMAIL_GENERATOR_LAST_DIR = "email.generator.last.dir";
    /**
     * These two keys sit under the email.generator prefix, although their constant names do not
     * say so.
     */
    String KEY_EMAIL_SEND_NEW_USER_REQUESTS = "email.generator.send";
    String KEY_EMAIL_APPROVE_NEW_USER_REQUESTS = "email.generator.approve";
    String KEY_EULA_ACCEPTED = "eula.accepted";
    String KEY_FEATURE_AUTO_UPDATE = "feature.auto.update";
    String KEY_FEATURE_DEVTOOLS = "feature.devtools";
    String KEY_FEATURE_MESSAGES = "feature.messages";
    String KEY_FEATURE_SETTINGS_GENERAL = "feature.settings.general";
    String KEY_FEATURE_SETTINGS_ROLES = "feature.settings.roles";
    String KEY_FEATURE_SETTINGS_FORMS = "feature.settings.forms";
    String KEY_FEATURE_SETTINGS_MESSAGES = "feature.settings.messages";
    String KEY_FEATURE_SETTINGS_LOGIN = "feature.settings.login";
    String KEY_FEATURE_SETTINGS_PASSWORD = "feature.settings.password";
    String KEY_FEATURE_SETTINGS_AUDIT = "feature.settings.audit";
    String KEY_HELP_URL = "help.url";
    String KEY_QUICKSTART_URL = "quickstart.url";
    /**
     * The help prefix exists only in the constant names; none of the stored keys from here to
     * KEY_HELP_CONTACT contains "help".
     */
    String KEY_HELP_SHOW_UPDATE = "show.update.url";
    /**
     * This key is in mixed case, unlike most keys here, so a lookup must match that exact case.
     */
    String KEY_HELP_ONLINE_COURSE = "onlineCourse.url";
    String KEY_HELP_ACADEMY = "academy.url";
    String KEY_HELP_VIDEOS = "videos.url";
    String KEY_HELP_CONTACT = "contact.url";
    String KEY_LAST_CLIENT_DOCUMENT_OPENED = "last.client.document.opened";
    String KEY_LAST_CLIENT_DOCUMENT_OPENED_LIST = "last.client.document.opened.list";
    String KEY_LICENSE_KEY = "license.key";
    String KEY_NEW_USER_REQUEST_URL = "new.user.request.url";
    String KEY_PROJECT_HOME_PATH = "project.home.path";
    String KEY_PROJECT_TREE_DEBUG = "debug.project.tree";
    String KEY_REPORT_SERVICE_CACHE_SIZE = "report.service.cache.size";
    String KEY_SCALING_ENABLED = "scaling.enabled";
    String KEY_LAST_LOGIN = "last.login";
    String KEY_ASSESSMENT_CHART_SCALE = "assessmentchart.scale";
    String KEY_SOFTWARE_VERSION = "software.version";
    String KEY_SOFTWARE_BUILD = "software.build";
    String KEY_TRAJECTORY_TABLE_CONFIG = "trajectory.table.config";
    String KEY_MAX_REPORT_PREVIEW_PAGES = "max.report.preview.pages";

    /**
     * The key string itself gives milliseconds as the unit of the timeout.
     */
    String KEY_REST_CLIENT_TIMEOUT = "client.timeout.ms";

    String KEY_USE_SSL = "use.ssl";
    /**
     * This is another mixed-case key, so it must be spelled with the capital S.
     */
    String KEY_TRUST_STORE_PATH = "trustStore.path";
}
