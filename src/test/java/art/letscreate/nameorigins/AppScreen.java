/*
 * Drives MainActivity under Robolectric as a user does: starts it, waits for work that the app
 * posts back to the main looper, reads the views on screen and taps buttons found by their text.
 * The launcher and the tests share it.
 */
package art.letscreate.nameorigins;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

final class AppScreen {
    final ActivityController<MainActivity> controller;
    MainActivity activity;

    private AppScreen(ActivityController<MainActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
    }

    /** Starts the activity and waits until the startup has shown the Search screen or Retry. */
    static AppScreen start() {
        AppScreen screen = new AppScreen(Robolectric.buildActivity(MainActivity.class).setup());
        screen.waitFor("origins offline", "Retry");
        return screen;
    }

    /** Creates and starts the activity from a saved state, leaving its startup still running. */
    static AppScreen opening(Bundle state) {
        return new AppScreen(Robolectric.buildActivity(MainActivity.class).create(state).start());
    }

    /** Recreates the activity, as a rotation does, and waits for its startup again. */
    void recreate() {
        controller.recreate();
        activity = controller.get();
        waitFor("origins offline", "Retry", "MEANING & ROOTS", "Your favourites");
    }

    /** Runs the main looper, letting worker threads post, until one of the texts is on screen. */
    void waitFor(String... anyOf) {
        long deadline = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            for (String text : anyOf) if (shows(text)) return;
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        throw new AssertionError("None of " + List.of(anyOf) + " appeared in " + texts());
    }

    /** The texts of the visible text views and buttons, in screen order. */
    List<String> texts() {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts, new ArrayList<>());
        return texts;
    }

    /** The visible buttons, text fields and web views below the root, in screen order. */
    private static List<View> controls(View root) {
        List<View> controls = new ArrayList<>();
        collect(root, new ArrayList<>(), controls);
        return controls;
    }

    boolean shows(String part) {
        for (String text : texts()) if (text.contains(part)) return true;
        return false;
    }

    /** Taps the first visible, enabled button whose text starts with the label. */
    void tap(String label) {
        button(label).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    Button button(String label) {
        for (View view : controls(activity.getWindow().getDecorView())) {
            if (view instanceof Button && view.isEnabled()
                    && ((Button) view).getText().toString().startsWith(label)) return (Button) view;
        }
        throw new AssertionError("No button " + label + " in " + texts());
    }

    /** Types into the name field, replacing what it held. */
    void type(String text) {
        field().setText(text);
        shadowOf(Looper.getMainLooper()).idle();
    }

    EditText field() {
        for (View view : controls(activity.getWindow().getDecorView())) {
            if (view instanceof EditText) return (EditText) view;
        }
        throw new AssertionError("No name field in " + texts());
    }

    /** The in-app reference viewer's WebView, or null when none is on screen. */
    WebView webView() {
        for (View view : controls(activity.getWindow().getDecorView())) {
            if (view instanceof WebView) return (WebView) view;
        }
        return null;
    }

    /** The address the WebView was last asked to load. */
    String webAddress() {
        return shadowOf(webView()).getLastLoadedUrl();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /** Picks an item of the latest list dialog by its text. */
    void choose(String item) {
        ShadowAlertDialog dialog = shadowOf(dialog());
        CharSequence[] items = dialog.getItems();
        for (int i = 0; i < items.length; i++) {
            if (items[i].toString().startsWith(item)) {
                dialog.clickOnItem(i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("No item " + item + " in " + List.of(items));
    }

    /** Presses one of the latest dialog's buttons, such as AlertDialog.BUTTON_POSITIVE. */
    static void press(int which) {
        dialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Fills the latest dialog's text fields, in their order on screen. */
    void fillDialog(String... values) {
        int next = 0;
        for (View view : controls(dialog().getWindow().getDecorView())) if (view instanceof EditText) ((EditText) view).setText(values[next++]);
    }

    /** The next intent the app started, unwrapping a share chooser. */
    Intent started() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return Intent.ACTION_CHOOSER.equals(intent.getAction())
                ? intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class) : intent;
    }

    private static void collect(View view, List<String> texts, List<View> controls) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof Button || view instanceof EditText || view instanceof WebView) controls.add(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), texts, controls);
        }
    }
}
