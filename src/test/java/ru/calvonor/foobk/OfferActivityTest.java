/*
 * Robolectric tests of the offer screen. Each test signs in, taps a row of the offers list and
 * builds OfferActivity from the intent that the tap started. It then registers the offer's app as
 * installed and simulates time spent in it by pausing and resuming the screen. Offer progress is
 * read from MyStorage under "status_offer_" plus the offer id, and money earned is read from the
 * backend's user record.
 */
package ru.calvonor.foobk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/** Jobs 9 and 10: the offer screen, its completion and the second-day open. */
@RunWith(RobolectricTestRunner.class)
public class OfferActivityTest {

    /** Signs in and opens the offer of that row of the list, as tapping it does. */
    static ActivityController<OfferActivity> open(int position) throws Exception {
        // Each call signs in again through Device, which starts a new backend and app.
        MainActivity main = Device.signIn("anna@example.com");
        PrimaryFragment offers = Device.tab(main, PrimaryFragment.class);
        shadowOf(main).clearNextStartedActivities();
        // performItemClick runs the list's item listener, which starts the offer screen with the
        // row's data in its intent.
        offers.listView.performItemClick(offers.listView, position, 0);
        return Robolectric.buildActivity(OfferActivity.class, shadowOf(main).getNextStartedActivity()).setup();
    }

    /** The device gets the app of the offer, with a launcher activity. */
    static void install(Activity activity, String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // A package entry alone does not make the app launchable. The ResolveInfo below lets a
        // main/launcher intent for this package resolve to an activity.
        shadowOf(activity.getPackageManager()).installPackage(info);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = packageName;
        launcher.activityInfo.name = packageName + ".Main";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName), launcher);
    }

    /** Leaves the offer screen for the launched app and comes back after that many seconds. */
    static void away(ActivityController<OfferActivity> offer, int seconds) throws InterruptedException {
        // The screen must have launched the offer's app by package just before it went to the
        // background.
        assertEquals("com.example.notes", shadowOf(offer.get()).getNextStartedActivity().getComponent().getPackageName());
        offer.pause();
        // Real time passes while the screen is paused, so the stay is measured from pause to
        // resume. The extra 100 ms keeps the gap over the whole number of seconds asked for.
        Thread.sleep(seconds * 1000 + 100);
        offer.resume();
    }

    @Test
    public void goCheckAndComingBackInTimeCompleteTheOffer() throws Exception {
        final ActivityController<OfferActivity> controller = open(1);
        final OfferActivity offer = controller.get();
        assertEquals("Заметки", offer.meta_name.getText().toString());
        assertEquals("15 ₽ → заработок", offer.payment.getText().toString());
        assertEquals("3 сек нужно провести в приложении Заметки.", offer.timer_text.getText().toString());
        assertEquals(View.GONE, offer.btnCheck.getVisibility());

        offer.btnGo.performClick();
        // Tapping go sets the offer's status to 1 and opens its tracking link.
        assertEquals(1, MyStorage.getPropertyInt("status_offer_1"));
        assertEquals("https://offers.example/go.php?go&id_user=1&id_offer=1&token=" + MyStorage.getProperty("token") + "&v=1",
                shadowOf(offer).getNextStartedActivity().getDataString());
        // Coming back to the screen after go reveals the check button.
        controller.pause().resume();
        assertEquals(View.VISIBLE, offer.btnCheck.getVisibility());

        offer.btnCheck.performClick();
        // Before the app is installed, check only shows a toast.
        assertEquals("Анна, ты еще не установил приложение. Читай внимательно инструкцию.", ShadowToast.getTextOfLatestToast());

        install(offer, "com.example.notes");
        offer.btnCheck.performClick();
        // A stay of about zero seconds is under the required 3, so a warning dialog appears. The
        // pattern accepts 0 or 1 to allow for timing.
        away(controller, 0);
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(warning.isShowing());
        assertTrue(((TextView) warning.findViewById(android.R.id.message)).getText().toString()
                .matches("Ты пробыл в приложении Заметки только [01] сек вместо нужных 3 сек\\..*"));

        offer.btnCheck.performClick();
        // A 3-second stay is long enough. The completion reaches the backend, which credits 15 to
        // the balance.
        away(controller, 3);
        Device.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return offer.cardComplete.getVisibility() == View.VISIBLE;
            }
        });
        // Status 2 marks the offer as completed on the device.
        assertEquals(2, MyStorage.getPropertyInt("status_offer_1"));
        assertEquals("Задание выполнено! +15 ₽", ShadowToast.getTextOfLatestToast());
        assertEquals(15.0, Device.backend.user("anna@example.com").balance, 0.001);

        // a later return to the screen sends no second completion and warns of nothing
        Dialog last = ShadowDialog.getLatestDialog();
        controller.pause().resume();
        Device.settle();
        // The same dialog is still the latest, so the later resume raised no new warning.
        assertSame(last, ShadowDialog.getLatestDialog());
    }

    @Test
    public void adsOfferGoesToItsOwnLink() throws Exception {
        // The tapped offer at position 5 goes to its own web link rather than the tracking link.
        OfferActivity offer = open(5).get();
        offer.btnGo.performClick();
        assertEquals("http://shop.example/promo", shadowOf(offer).getNextStartedActivity().getDataString());
    }

    @Test
    public void secondDayOpenPaysOnceAfterCompletion() throws Exception {
        final ActivityController<OfferActivity> controller = open(1);
        final OfferActivity offer = controller.get();
        install(offer, "com.example.notes");
        assertEquals(View.VISIBLE, offer.btnGoSecond.getVisibility());
        assertEquals("Открыть на второй день", offer.btnGoSecond.getText().toString());
        offer.btnGoSecond.performClick();
        // The second-day open is refused until the install check has passed.
        assertEquals("Анна, сначала проверь установку.", ShadowToast.getTextOfLatestToast());

        offer.btnGo.performClick();
        // The go intent is consumed so that away() sees the offer app's launch next.
        shadowOf(offer).getNextStartedActivity();
        offer.btnCheck.performClick();
        away(controller, 3);
        Device.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return MyStorage.getPropertyInt("status_offer_1") == 2;
            }
        });

        offer.btnGoSecond.performClick();
        away(controller, 3);
        Device.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return offer.btnGoSecond.getVisibility() == View.GONE;
            }
        });
        // The second-day open adds 5.00 to the 15 from completion, 20 in all, and its button is
        // then hidden.
        assertEquals("Повторный запуск засчитан! +5.00 ₽", ShadowToast.getTextOfLatestToast());
        assertEquals(20.0, Device.backend.user("anna@example.com").balance, 0.001);
    }
}
