/*
 * Native graphics mode and the 360×640 dp qualifier give real pixels at a phone's size. After
 * Device.signIn, the decor view is drawn and saved, then the toolbar title, every tab title, the
 * offers tab's three balance figures and each offer row are printed.
 */
package ru.calvonor.foobk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: runs the app as a device would, under Robolectric, with the backend stand-in, signs
 * in with the Google account given as -Daccount, writes target/main-screen.png and prints what
 * the main screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Start {

    @Test
    public void start() throws Exception {
        // Without -Daccount, the default test account is used.
        MainActivity activity = Device.signIn(System.getProperty("account", "anna@example.com"));
        View root = activity.getWindow().getDecorView();
        // createBitmap needs a width and height above zero, so the decor view must already be laid
        // out when signIn returns.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // FileOutputStream fails if the target directory does not exist; try-with-resources closes
        // the file even when compress throws.
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            // PNG is lossless, so the quality of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Toolbar: " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabs);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            System.out.println("Tab: " + tabs.getTabAt(i).getText());
        }
        PrimaryFragment offers = Device.tab(activity, PrimaryFragment.class);
        System.out.println("Balance: " + offers.textBalance.getText() + ", on friends: "
                + offers.textBalanceRef.getText() + ", paid: " + offers.textPaid.getText());
        ListAdapter adapter = offers.listView.getAdapter();
        // Position 0 is not an offer row, so printing starts at 1.
        for (int i = 1; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, offers.listView);
            System.out.println("Offer: " + ((TextView) row.findViewById(R.id.meta_name)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.status)).getText());
        }
        System.out.println("Screenshot: target/main-screen.png");
    }
}
