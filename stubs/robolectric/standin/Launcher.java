/*
 * Stand-in for the phone's launcher (not a test): starts the app from its launcher entry under
 * Robolectric on the phone of Phone.java, follows the screen it opens, prints what the tag list
 * shows and saves a picture of the screen to target/launch.png.
 * Run: mvn -q test -Dtest=Launcher [-Dtag=NAME to have one tag saved before the start]
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorsavik.android.premiumkeyfinder.R;
import com.dorsavik.android.premiumkeyfinder.database.BleConnectedRecordDBManager;
import com.dorsavik.android.premiumkeyfinder.domain.BleConnStateData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void launch() throws Exception {
        String tag = System.getProperty("tag");
        if (tag != null && !tag.isEmpty()) {
            BleConnectedRecordDBManager records = new BleConnectedRecordDBManager(RuntimeEnvironment.getApplication());
            records.saveNewRtrivr(new BleConnStateData("C0:FF:EE:00:00:01", tag));
            records.closeDB();
        }
        Phone phone = Phone.start();
        Activity screen = phone.launch();
        phone.idle();
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        ListView list = screen.findViewById(R.id.features_listview);
        if (list != null) {
            System.out.println("Tags: " + list.getCount());
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                ImageView state = row.findViewById(R.id.listview_dev_state);
                int icon = shadowOf(state.getDrawable()).getCreatedFromResId();
                boolean connected = icon == R.drawable.bt_connect_white || icon == R.drawable.bt_connect_yellow;
                System.out.println("  " + ((TextView) row.findViewById(R.id.listview_dev_name)).getText()
                        + "  [" + (connected ? "connected" : "disconnected") + "]");
            }
        }
        View root = screen.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/launch.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved: target/launch.png");
        phone.shutDown();
    }
}
