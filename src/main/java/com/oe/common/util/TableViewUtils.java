/*
 * Replaces a TableView's skin so that, after each header layout, the corner region at the right
 * end of the header row takes a caller-chosen width.
 */
package com.oe.common.util;

import javafx.scene.control.skin.TableHeaderRow;
import javafx.scene.control.skin.TableViewSkin;

import java.lang.reflect.Field;

import javafx.scene.control.TableView;
import javafx.scene.layout.Pane;

public class TableViewUtils {
	
	public static void setColumnButtonWidth(TableView tableView, double width) {
		tableView.setSkin(new TableViewSkin(tableView) {
			protected TableHeaderRow createTableHeaderRow() {
				return new TableHeaderRow(this) {
					@Override
					protected void layoutChildren() {
						try {
							super.layoutChildren();
							
							// The private fields cornerRegion and tableWidth are read by
							// reflection; if either is missing or inaccessible, the error is
							// printed and the default layout stays.
							Field field = TableHeaderRow.class.getDeclaredField("cornerRegion");
							field.setAccessible(true);
							Pane cornerRegion = (Pane) field.get(this);
							
							double prefHeight = getHeight() - snappedTopInset() - snappedBottomInset();
							
							double cornerWidth = snapSize(width);
							double prefWidth = cornerWidth;
							
							Field tableWidthField = TableHeaderRow.class.getDeclaredField("tableWidth");
							tableWidthField.setAccessible(true);
							double tableWidth = (Double) tableWidthField.get(this);
							
							// With tableWidth 500 and width 30, the region sits at x 470, 30 wide,
							// and as tall as the header minus its top and bottom insets.
							cornerRegion.resizeRelocate(tableWidth - cornerWidth, snappedTopInset(), prefWidth, prefHeight);
						} catch (NoSuchFieldException | IllegalAccessException e) {
							e.printStackTrace();
						}
					}
				};
			}
		});
	}

}
