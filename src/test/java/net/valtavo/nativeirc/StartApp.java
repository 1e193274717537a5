// Start host for a local run: opens MainActivity under Robolectric, lets it run ~5 s, prints the
// texts on screen and saves target/start-app.png; like the system, it hands started service
// intents to IrcService. Run: mvn -q test -Dtest=StartApp
package net.valtavo.nativeirc;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp-xxhdpi")
public class StartApp {
    @Test public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        IrcService service = null; int startId = 0;
        // 25 rounds of 200 ms give the ~5 s run. The looper's clock advances by idleFor, while the
        // real sleep lets background threads make progress.
        for (int i = 0; i < 25; i++) {
            // The host's part: started service intents are delivered to the one IrcService.
            for (Intent started; (started = shadowOf(activity.getApplication()).getNextStartedService()) != null; ) {
                // Created once, on the first intent. Later intents reach the same instance, as the
                // system would deliver them.
                if (service == null) service = Robolectric.setupService(IrcService.class);
                service.onStartCommand(started, 0, ++startId);
            }
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200)); Thread.sleep(200);
        }
        View root = activity.getWindow().getDecorView();
        // 1080 × 2400 px is 360 × 800 dp at xxhdpi (3×), matching the configured qualifiers.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY));
        // The view must be laid out before draw, or it renders nothing.
        root.layout(0, 0, 1080, 2400);
        print(root);
        Bitmap bitmap = Bitmap.createBitmap(1080, 2400, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start-app.png")) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
    }

    private static void print(View view) {
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Empty fields print their hint in brackets, so the output shows what each field is.
            System.out.println(text.length() > 0 || text.getHint() == null ? text.getText() : "[" + text.getHint() + "]");
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }
}
