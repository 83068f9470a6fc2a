package com.oe.common.util;

import com.sun.javafx.scene.NodeHelper;
import com.sun.javafx.scene.traversal.Direction;

import java.util.List;

import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;

public class UiUtil {

    public static void anchorAll(Node node, double distance) {
        AnchorPane.setBottomAnchor(node, distance);
        AnchorPane.setTopAnchor(node, distance);
        AnchorPane.setRightAnchor(node, distance);
        AnchorPane.setLeftAnchor(node, distance);

    }

    /**
     * remove first found starting from last
     */
    public static void removeMenuItemByUserData(List<MenuItem> items, Object userData) {
        // Searching from the end removes the last matching item; items with null user data never
        // match.
        for (int i = items.size() - 1; i >= 0; i--) {
            if (items.get(i).getUserData() != null && items.get(i).getUserData().equals(userData)) {
                items.remove(i);
                break;
            }
        }
    }

    public static MouseEvent createMouseClickedEvent() {
        // Synthetic primary click at coordinates 0,0 with a click count of 1.
        return new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1, false,
                false, false, false, false, false, false, true, false, true, null);
    }

    /**
     * Дефолтное поведение скролл-панели на нажатие keypad page down/page up неприятное
     * Они просто скачут на фиксированное значение. В то время как нам надо, чтобы они
     * скроллили  на всю высоту скролл-панели
     *  @param receiver    нода, где будет ловится.На ней надо поставить фокус, чтобы все работало
     * @param scrollPane  собственно скроллпанель
     * @param child       что скроллим - компонент в содержимом ScrollPane
     */
    public static void installPageUpDownBehavior(Node receiver, ScrollPane scrollPane, Pane child) {
        receiver.addEventFilter(KeyEvent.KEY_PRESSED, (event) -> {
            if (event.getCode() == KeyCode.PAGE_UP) {
                // Scrolls by one viewport height in Vvalue units, e.g. a 200 high pane over 1000
                // high content moves 0.2. Vvalue is assumed to run 0 to 1.
                double delta = scrollPane.getHeight() / child.getHeight();
                scrollPane.setVvalue(scrollPane.getVvalue() - delta);
                event.consume();
            } else if (event.getCode() == KeyCode.PAGE_DOWN) {
                double delta = scrollPane.getHeight() / child.getHeight();
                scrollPane.setVvalue(scrollPane.getVvalue() + delta);
                event.consume();
            }
        });
    }

    /**
     * Присоеденим таб к действию переключения фокуса. Убрав его из набора символов TextArea (в swing например так)
     */
    public static void installTabNextBehavior(final TextArea textarea) {
        textarea.addEventFilter(KeyEvent.KEY_PRESSED, new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent ke) {
                if (ke.getCode() == KeyCode.TAB) {
                    if (ke.isControlDown()) {
                        // Ctrl+Tab keeps the TextArea's own Tab action: a tab is typed.
                        textarea.replaceSelection("\t");
                    } else if (ke.isShiftDown()) {
                        NodeHelper.traverse(textarea, Direction.PREVIOUS);
                    } else {
                        NodeHelper.traverse(textarea, Direction.NEXT);
                    }
                    ke.consume();
                }
            }
        });
    }
}
