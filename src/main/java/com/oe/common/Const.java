/*
 * Gathers application-wide settings: screen and document ids, log naming, library folder names,
 * test directories, layout sizes, JavaFX style class names, name validation limits and date
 * patterns. Most are compile-time constants, but class initialization also reads the debug flag
 * through the property service and the samples project name from the resource bundle, so the first
 * use of any non-constant member depends on both being available. showDebugInfo and
 * UNIV_DATE_FORMATTER are non-final statics that any code can reassign.
 */
package com.oe.common;

import com.oe.common.bundles.Res;
import com.oe.common.model.ClientDocumentId;
import com.oe.common.services.IPropertyService;
import com.oe.common.util.ServiceUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class Const {

	/**
	 * Holds the parsed debug.project.tree property; being non-final, it can be reassigned after
	 * initialization.
	 */
	public static boolean showDebugInfo;

	static {
		// parseBoolean yields true only for "true" in any letter case; an absent property falls
		// back to "false", and values such as "yes" or "1" also give false.
		showDebugInfo = Boolean.parseBoolean(ServiceUtil.get(IPropertyService.class).getOrDefault("debug.project.tree", "false"));
	}

	// Log settings
	public static final String LOG_PREFIX = "traj";
	/**
	 * Uses "HH", the 24-hour clock, so a log started at 01:00 and one started at 13:00 on the same
	 * day format as "...-01-.." and "...-13-..".
	 */
	public static final String LOG_DATE_PATTERN = "yyyy-MM-dd-HH-mm-ss";
	public static final String LOG_DIR = "logs";
	public static final String LOG_SUFFIX = ".log";

	// Home screen
	public static final String FXML_HOME = "home.fxml";
	/**
	 * Screen identifiers; SCREEN_HOME also keys DOC_ID_HOME below.
	 */
	public static final String SCREEN_HOME = "home";
	public static final String SCREEN_MAIN = "main";
	public static final String SCREEN_MAIN_PANE = "mainPane";
	public static final String SCREEN_EMPLOYEES = "employeeView";
	public static final String SCREEN_MESSAGES = "messagesView";
	public static final String SCREEN_NOTIFICATIONS = "notificationsView";
	public static final String SCREEN_EMPLOYEE_ADD = "employeeAdd";
	public static final String SCREEN_SYSTEM = "system";
	public static final String SCREEN_VIEW_ASSESSMENT = "viewAssessment";
	public static final String SCREEN_REPORTS = "reports";

	/**
	 * SCREEN_HOME is a compile-time constant, so this id wraps "home" regardless of declaration
	 * order.
	 */
	public static final ClientDocumentId DOC_ID_HOME = new ClientDocumentId(Const.SCREEN_HOME);

	// Suffix appended to the name of an attachment folder
	public static final String ATTACH_FOLDER_SUFFIX = "-attach";

	/** "Library/Custom" folder name */
	public static final String CUSTOM_LIBRARY_NAME = "Custom";

	/** "Library/Active" folder name */
	public static final String ACTIVE_LIBRARY_NAME = "Active";

	/** Name of the samples project */
	public static final String SAMPLES_PROJECT_NAME = Res.get("collaboration.samplesProjectName");

	/** Current software version identifier. */
	public static final int SOFTWARE_VERSION_CURRENT = 1;

	/** Software build identifier. */
	public static final int SOFTWARE_BUILD = 1;

	/**
	 * Relative paths, resolved against the process working directory.
	 */
	public static final String DIR_DOC4J_TMP = "src/test/doc4jTemplates";
	public static final String DIR_TEST_TMP = "src/test/testtmp";
	public static final String DIR_TEST_SAMPLES = "src/test/samples";

	// Common layout variables
	public static final double TAB_PAD = 5;
	/**
	 * Plain doubles so they can be passed straight to JavaFX Insets, spacing and size setters,
	 * which take double values.
	 */
	public static final double PANEL_PAD = 20;
	public static final double WIDGET_PAD = 10;
	public static final double WIDGET_MAX = 5000;
	public static final double WIDGET_ROW_HEIGHT = 40;

	public static final int TOOLTIP_WIDE_WIDTH = 60;
	public static final int TOOLTIP_NARROW_WIDTH = 40;

	// Css
	public static final String STYLE_CSS = "style.css";
	/**
	 * JavaFX style class names; a node given one of these is matched by a stylesheet selector such
	 * as .border-pane-form.
	 */
	public static final String CSS_BORDER_PANE_FORM = "border-pane-form";
	public static final String CSS_BUTTON_BIG_TEXT_FIELD = "button-big-text-field";
	public static final String CSS_BUTTON_BIG_TEXT_PAD = "button-big-text-pad";
	public static final String CSS_BUTTON_FORM = "button-form";
	public static final String CSS_BUTTON_LIBRARY = "button-library";
	public static final String CSS_BUTTON_LIBRARY_ADD = "button-library-add";
	public static final String CSS_BUTTON_LIBRARY_DELETE = "button-library-delete";
	public static final String CSS_BUTTON_LIBRARY_EDIT = "button-library-edit";
	public static final String CSS_BUTTON_LIBRARY_LEFT = "button-library-left";
	public static final String CSS_BUTTON_LIBRARY_RIGHT = "button-library-right";
	public static final String CSS_BUTTON_LIBRARY_VIEW = "button-library-view";
	public static final String CSS_DIALOG_PANE_UNDECORATED = "dialog-pane-undecorated";
	public static final String CSS_FORMS_HINT = "forms-hint";
	public static final String CSS_FORMS_HINT_OBJECTIVES = "forms-hint-objectives";
	public static final String CSS_FORMS_SUBTITLE = "subtitle-form";
	public static final String CSS_FORMS_TITLE = "title-form";
	public static final String CSS_HBOX_CONTROLS = "hbox-controls";
	public static final String CSS_HBOX_FORM = "hbox-form";
	public static final String CSS_IMAGE_HELP = "image-help";
	public static final String CSS_LABEL_DRAG_OVER = "label-drag-over";
	public static final String CSS_LABEL_FORM = "label-form";
	public static final String CSS_LABEL_OVERFLOW = "label-overflow";
	public static final String CSS_LABEL_PAGENO = "label-pageno";
	public static final String CSS_MENU_BUTTON_ANNO = "menu-button-anno";
	public static final String CSS_MENU_ITEM_ANNO = "menu-item-anno";
	public static final String CSS_TABLE_VIEW_ANNO = "table-view-anno";
	public static final String CSS_TABLE_VIEW_ANNO_DRAG_OVER = "table-view-anno-drag-over";
	public static final String CSS_VBOX_FORM = "vbox-form";

	// Validators
	public static final int MAX_BASEOBJECT = 10_000;
	/**
	 * Maximum lengths in characters for names; group names are held to 64, the others to 200.
	 */
	public static final int MAX_FILENAME_LENGTH = 200;
	public static final int MAX_PROJNAME_LENGTH = 200;
	public static final int MAX_TRAJNAME_LENGTH = 200;
	public static final int MAX_GROUPNAME_LENGTH = 64;

	/**
	 * File and project names may use only ASCII letters, digits and underscore, so spaces and
	 * hyphens are excluded.
	 */
	public static final String ALLOWED_FILENAME = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_";
	public static final String ALLOWED_PROJNAME = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_";
	/**
	 * Trajectory and group names additionally accept hyphen, space and the hash sign.
	 */
	public static final String ALLOWED_TRAJNAME = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_- #";
	public static final String ALLOWED_GROUPNAME = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_- #";

	/**
	 * MMM prints the month as a short name from the default locale, so formatted text and parsing
	 * both depend on that locale; HH is the 0 to 23 hour.
	 */
	public static final String DATE_TIME_FMT = "dd-MMM-yyyy HH:mm";
	public static final String DATE_ONLY_FMT = "dd-MMM-yyyy";
	public static final String TIME_ONLY_FMT = "HH:mm";

	/**
	 * Shared and mutable; SimpleDateFormat keeps internal state, so concurrent use from several
	 * threads can garble results. "HH" is the 0 to 23 hour, so midnight prints as 00:00.
	 */
	public static DateFormat UNIV_DATE_FORMATTER = new SimpleDateFormat("dd-MMM-yyyy HH:mm");

	/**
	 * One shared property instance holding an empty string; because it is a mutable property, a
	 * set() on it would change the value for every place bound to it.
	 */
	public static final StringProperty EMPTY = new SimpleStringProperty("");

	// Preferences
	public static final Integer LAST_OPENED_FILES_LIST_SIZE = 5;
}
