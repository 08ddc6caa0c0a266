package com.velvatro.com.classnote;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start (README): the stub servers with one account, the launcher activity, signing in as a
 * user does; prints the screen it reaches and writes a picture of it to target/start.png.
 * Run with: mvn -q test -Dtest=Start
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTest {

    @Test
    public void start() throws Exception {
        ActivityLogin login = launch();
        System.out.println("Launcher: " + login.getClass().getSimpleName() + "; signing in as " + NAME + " / " + PASSWORD);
        typeAndSignIn(login, NAME, PASSWORD);
        Activity screen = next(login, ActivityHome.class);
        waitUntil("the home screen to settle", () -> true);
        View root = screen.getWindow().getDecorView();
        // createBitmap throws if the decor view has not been laid out yet, since a width or height
        // of 0 is refused.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // The drawing holds real pixels only because the class runs in NATIVE graphics mode.
        root.draw(new Canvas(picture));
        // A relative path resolves against the working directory, which is the project directory
        // under mvn. That puts the file in target/.
        File file = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Reached: " + screen.getClass().getSimpleName() + " (" + screen.getTitle() + "); picture: " + file.getAbsolutePath());
    }
}
