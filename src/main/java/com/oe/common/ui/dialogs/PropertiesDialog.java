/*
 * Edits three global settings kept in the property service: two flags as check boxes and the
 * report preview page limit as a slider. Each control starts from the stored value; pressing OK
 * writes all three back as strings and saves them, while any other button writes nothing. The
 * dialog's result is null in both cases.
 */
package com.oe.common.ui.dialogs;

import com.oe.common.bundles.Res;
import com.oe.common.services.IPropertyService;
import com.oe.common.ui.Forms;
import com.oe.common.util.ServiceUtil;

import javafx.geometry.Pos;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * Dialog Preferences for global configuration
 */
public final class PropertiesDialog extends Dialog {

    /**
     * Property config
     */
    private final IPropertyService props;


    /**
     * Creates dialog
     */
    public PropertiesDialog() {
        props = ServiceUtil.get(IPropertyService.class);

        setTitle(Res.get("dialog.properties.title"));
        VBox box = Forms.createVBox();

        CheckBox scaling = new CheckBox(Res.get("dialog.properties.scaling"));
        scaling.setSelected(props.isTrue("scaling.enabled"));

        CheckBox confirm = new CheckBox(Res.get("dialog.properties.confirm.before.exit"));
        confirm.setSelected(props.isTrue("appcontrol.confirm.exit"));

        HBox hboxPreview = new HBox();
        hboxPreview.setAlignment(Pos.TOP_LEFT);
        hboxPreview.setSpacing(10);
        // When the key is not set, the limit falls back to 20, which becomes the slider's starting
        // position.
        int initialPreviewPages = props.getOrDefault("max.report.preview.pages", 20);

        Slider previewPages = new Slider(0, 100, initialPreviewPages);
        previewPages.setShowTickLabels(true);
        previewPages.setShowTickMarks(true);
        previewPages.setMajorTickUnit(20);
        previewPages.setBlockIncrement(5);
        previewPages.setPrefWidth(200);
        previewPages.setSnapToTicks(true);

        hboxPreview.getChildren().addAll(previewPages, new Label(Res.get("dialog.properties.report.preview.pages")));

        box.getChildren().addAll(scaling, confirm, hboxPreview);

        getDialogPane().setContent(box);
        getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        setResultConverter(button -> {
            if (button == ButtonType.OK) {
                props.put("scaling.enabled", String.valueOf(scaling.isSelected()));
                props.put("appcontrol.confirm.exit", String.valueOf(confirm.isSelected()));
                // The cast truncates toward zero, so a value of 37.8 is stored as 37.
                int nPreviewPages = (int) previewPages.getValue();
                // A slider left at 0 is stored as 1, so the saved limit is never below one page.
                if (nPreviewPages < 1) {
                    nPreviewPages = 1;
                }
                props.put("max.report.preview.pages", String.valueOf(nPreviewPages));
                // Saving once after all three puts persists them together; Cancel skips this block
                // and leaves the stored values unchanged.
                props.save();
            }
            return null;
        });

    }

}
