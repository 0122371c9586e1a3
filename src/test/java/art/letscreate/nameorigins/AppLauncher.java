/*
 * Starts Name Roots in its host, Robolectric, as a phone would: builds MainActivity, lets the
 * library load, prints the texts that the screen shows and writes a PNG of the window to
 * target/name-roots.png. With -Dreveal=<name> it first types the name and taps Reveal the name,
 * as a user would. Its name keeps it out of surefire's default patterns, so `mvn test` leaves it
 * out; the README's start command runs it with -Dtest=AppLauncher.
 */
package art.letscreate.nameorigins;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    @Test
    public void start() throws Exception {
        AppScreen screen = AppScreen.start();
        String name = System.getProperty("reveal");
        if (name != null) {
            screen.type(name);
            screen.tap("Reveal the name");
            screen.waitFor("MEANING & ROOTS", "ROOTS NOT ESTABLISHED", "Sources for", "Try reference lookup again");
            if (AppScreen.toast() != null) System.out.println(AppScreen.toast());
        }
        for (String text : screen.texts()) System.out.println(text);
        View window = screen.activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/name-roots.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote target/name-roots.png");
    }
}
