/*
 * Test helpers that let JUnit code drive Swing components on the event dispatch thread and wait
 * for what those components do. onEdtGet is the single route onto that thread, and onEdt, find,
 * rows, select, click, await and answer all go through it, so component state is read and changed
 * on the dispatch thread. Lookups walk the component tree depth-first and take the first match.
 * Waiting is done by polling: await re-checks a condition on the dispatch thread until it holds or
 * fifteen seconds pass, and awaitDialog and answer build on it to find and close modal dialogs.
 */
package com.rentarix.browser;

import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/** Drives the program's own Swing components from a test thread. */
final class SwingSupport {

    static <T> T onEdtGet(Callable<T> task) {
        // Already on the dispatch thread, invokeAndWait would throw, so the task runs in place
        // instead.
        if (SwingUtilities.isEventDispatchThread()) {
            try {
                return task.call();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        // The one-element list carries the lambda's result out, because a lambda cannot assign a
        // local variable.
        List<T> result = new ArrayList<>();
        try {
            SwingUtilities.invokeAndWait(() -> {
                try {
                    result.add(task.call());
                } catch (Exception e) {
                    // A checked exception from the task is wrapped here, and invokeAndWait then
                    // wraps it again, so callers may see it two levels deep.
                    throw new RuntimeException(e);
                }
            });
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return result.get(0);
    }

    static void onEdt(Runnable task) {
        onEdtGet(() -> { task.run(); return null; });
    }

    /**
     * Recursion is depth-first in child order, so a parent's match comes before its descendants'.
     * It does not switch threads itself, so callers outside the dispatch thread go through find.
     */
    static <T extends Component> List<T> findAll(Container root, Class<T> type, Predicate<T> test) {
        List<T> found = new ArrayList<>();
        for (Component child : root.getComponents()) {
            if (type.isInstance(child) && test.test(type.cast(child))) found.add(type.cast(child));
            if (child instanceof Container) found.addAll(findAll((Container) child, type, test));
        }
        return found;
    }

    static <T extends Component> T find(Container root, Class<T> type, Predicate<T> test) {
        List<T> found = onEdtGet(() -> findAll(root, type, test));
        // Zero matches fails the test with a message rather than returning null.
        if (found.isEmpty()) fail("No " + type.getSimpleName() + " found in " + root);
        return found.get(0);
    }

    static AbstractButton button(Container root, String text) {
        // Text must match exactly, and the first button in tree order wins.
        return find(root, AbstractButton.class, b -> text.equals(b.getText()));
    }

    /** The rows of the first list under root, as shown. */
    static List<String> rows(Container root) {
        JList<?> list = find(root, JList.class, l -> true);
        return onEdtGet(() -> {
            List<String> rows = new ArrayList<>();
            // String.valueOf turns a null element into the text "null" instead of throwing.
            for (int i = 0; i < list.getModel().getSize(); i++) rows.add(String.valueOf(list.getModel().getElementAt(i)));
            return rows;
        });
    }

    static void select(Container root, int index) {
        JList<?> list = find(root, JList.class, l -> true);
        onEdt(() -> list.setSelectedIndex(index));
    }

    static void click(Container root, String text) {
        AbstractButton button = button(root, text);
        // doClick runs through invokeAndWait, so a click that opens a modal dialog would block the
        // test here; clickLater exists for that case.
        onEdt(button::doClick);
    }

    /** Clicks on a later event, so a modal dialog that the click opens does not block the test. */
    static void clickLater(Container root, String text) {
        AbstractButton button = button(root, text);
        SwingUtilities.invokeLater(button::doClick);
    }

    static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15_000;
        // The condition is checked before the deadline, so one that already holds returns at once
        // even after a stall.
        while (!onEdtGet(condition::getAsBoolean)) {
            if (System.currentTimeMillis() > end) fail("Timed out waiting for " + what);
            try { Thread.sleep(50); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    static JDialog awaitDialog(String title) {
        List<JDialog> found = new ArrayList<>();
        await("dialog \"" + title + "\"", () -> {
            for (Window window : Window.getWindows()) {
                // Only a showing JDialog whose title is exactly equal counts, so disposed or
                // hidden dialogs with the same title are skipped.
                if (window instanceof JDialog && window.isShowing() && title.equals(((JDialog) window).getTitle())) {
                    found.add((JDialog) window);
                    return true;
                }
            }
            return false;
        });
        return found.get(0);
    }

    /** Fills the dialog's text fields in order, then clicks the button; returns the dialog's message. */
    static String answer(String title, String buttonText, String... texts) {
        JDialog dialog = awaitDialog(title);
        String message = onEdtGet(() -> {
            List<JTextComponent> fields = findAll(dialog, JTextComponent.class, JTextComponent::isEditable);
            // Texts go to editable fields in depth-first order. Passing more texts than fields
            // throws, wrapped by onEdtGet.
            for (int i = 0; i < texts.length; i++) fields.get(i).setText(texts[i]);
            List<JOptionPane> panes = findAll(dialog, JOptionPane.class, p -> true);
            // Reads the first option pane's message, or an empty string if the dialog has none,
            // before the click closes it.
            return panes.isEmpty() ? "" : String.valueOf(panes.get(0).getMessage());
        });
        click(dialog, buttonText);
        return message;
    }

    static void disposeAllWindows() {
        onEdt(() -> {
            for (Window window : Window.getWindows()) window.dispose();
        });
    }

    /** Empties the data folder (user.home points under target/ in tests). */
    static void resetDataDirectory() throws IOException {
        Path dir = DataDirectory.getDataDirectory().toPath();
        try (Stream<Path> paths = Files.walk(dir)) {
            // Reverse path order puts each child before its parent, so folders are already empty
            // when they are deleted. The root itself is kept. A failed delete is ignored, and a
            // missing root makes Files.walk throw.
            paths.sorted(Comparator.reverseOrder()).filter(p -> !p.equals(dir)).forEach(p -> p.toFile().delete());
        }
    }
}
