package crash.liuyao;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app: the two stand-in servers from stubs/ on free loopback ports, the app pointed at
 * them (chart URL setting, backend URL saved as Settings saves it, no activation code), then
 * MainActivity under Robolectric with the manifest's GlobalApplication. Saves a screenshot of the
 * main screen to target/app-start.png. Run with: mvn test -Dtest=AppStart
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestBase {

    @Test
    public void start() throws Exception {
        // setup() runs create, start and resume, so the screen is live.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView credits = activity.findViewById(R.id.tvCreditsCost);
        waitFor(() -> credits.getText().toString().contains("120.00"));

        View root = activity.getWindow().getDecorView();
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // Measured and laid out by hand at screen size, so draw has real bounds.
        root.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, metrics.widthPixels, metrics.heightPixels);
        Bitmap bitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
        // Real pixels need the NATIVE graphics mode set on the class.
        root.draw(new Canvas(bitmap));
        File png = new File("target/app-start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Only checks that the file is not empty; the image itself is not inspected.
        assertTrue(png.length() > 0);
        System.out.println("Main screen saved to " + png.getAbsolutePath());
    }
}
