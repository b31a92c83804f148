/*
 * The rule must start the stub server before the activity is built, because the screen asks the
 * server for data. The method then waits for the list to fill, lays the window out at a fixed size
 * and renders it into a bitmap.
 */
package sk.talberel.recommendedapps;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import sk.talberel.recommendedapps.activities.MessengerActivity;

/**
 * Starts the app as its user would (README, "Run"): the stub server on this machine, two messengers
 * installed, then the launcher activity. Prints the texts it shows and writes a picture of it to
 * target/recommendedapps-screen.png. Not one of the tests: run it with -Dtest=Launch.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Rule
    public StubServerRule rule = new StubServerRule();

    @Test
    public void launch() throws Exception {
        StubServerRule.install("org.telegram.messenger", "Telegram");
        StubServerRule.install("com.whatsapp", "WhatsApp");
        Activity screen = Robolectric.buildActivity(MessengerActivity.class).setup().get();
        // The rows are added only after the main looper has run, and await idles it between
        // checks. The count of 2 matches the two messengers installed above.
        StubServerRule.await(() -> ((ViewGroup) screen.findViewById(R.id.app_list)).getChildCount() == 2);

        View root = screen.getWindow().getDecorView();
        // The decor view needs a measure and layout pass at the bitmap's size before draw. With
        // EXACTLY specs of 1080×1920, the drawing fills the bitmap exactly.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        System.out.println("Screen: " + screen.getClass().getSimpleName() + " \"" + screen.getTitle() + "\"");
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target", "recommendedapps-screen.png");
        // Creates the target folder if absent, so that the FileOutputStream can open the file.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // A hidden or gone view stops the walk, so texts inside it are never printed. Empty
        // TextViews are skipped, and Buttons count as TextViews.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
