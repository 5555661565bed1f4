/*
 * Robolectric tests drive the main screen through Device, which starts the app, walks past the
 * intro and answers the sign-in picker. They then check the toolbar, tabs, drawer, help button and
 * logout. MyStorage is read directly to check the saved session, and the backend's user records
 * are read to check what the app sent.
 */
package ru.calvonor.foobk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.concurrent.Callable;

/** Jobs 1-4, 16, 17 and 19: the start, push registration, intro, sign-in, drawer, help, logout. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsToolbarDrawerHelpAndThreeTabsAndStartsRegistration() throws Exception {
        // Device.start runs setup and idles the looper, so onCreate through onResume have run
        // before any view is checked.
        MainActivity activity = Device.start();
        assertEquals("Foobk", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        assertTrue(activity.findViewById(R.id.fab).isShown());
        assertTrue(activity.findViewById(R.id.drawer_layout) instanceof DrawerLayout);
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabs);
        assertEquals(3, tabs.getTabCount());
        assertEquals("Задания", tabs.getTabAt(0).getText());
        assertEquals("Друзья", tabs.getTabAt(1).getText());
        assertEquals("Выплаты", tabs.getTabAt(2).getText());
        assertEquals(0, tabs.getSelectedTabPosition());
        // Robolectric only records that the registration service was started; nothing runs the
        // service in this test.
        assertEquals(RegistrationService.class.getName(),
                shadowOf(activity.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void pushTokenIsSentOnceAndKeptAsTheDeviceId() throws Exception {
        MainActivity activity = Device.start();
        Intent service = shadowOf(activity.getApplication()).getNextStartedService();
        // The recorded intent is replayed into a real service instance so that its work actually
        // runs. startCommand with flags 0 and start id 1 runs one onStartCommand.
        Robolectric.buildService(RegistrationService.class, service).create().startCommand(0, 1);
        Device.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Until the service writes the token, the key reads as "", so a length of at least
                // 30 shows that the token has arrived.
                return MyStorage.getProperty("push_token").length() >= 30;
            }
        });
        final String token = MyStorage.getProperty("push_token");
        Device.answerSignIn(activity, "anna@example.com");
        Device.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Sign-in passes the stored token to the backend, which keeps it as the account's
                // deviceId.
                return token.equals(Device.backend.user("anna@example.com").deviceId);
            }
        });
        // the next info call returns the token, so a reload registers no other one
        MyStorage.addProperty("push_token", "another-token-of-this-device-0000000");
        // Refreshing the offers tab reloads the user. After settling, the backend must still hold
        // the first token.
        Device.tab(activity, PrimaryFragment.class).onRefresh();
        Device.settle();
        assertEquals(token, Device.backend.user("anna@example.com").deviceId);
    }

    @Test
    public void introOpensOnTheFirstResumeOnlyAndWalksItsFourScreens() throws Exception {
        MainActivity activity = Device.start();
        // The first resume performed by start opens the intro. started() removes that intent from
        // the queue, so the next check sees only later starts.
        Device.started(activity, PromoActivity.class.getName());
        Device.controller.pause().resume();
        // The next started intent has no component, so the second resume opened an intent by
        // action rather than the intro class again.
        assertNull(shadowOf(activity).peekNextStartedActivity().getComponent());

        // PromoActivity is built on its own here, since it reads nothing from its intent.
        ActivityController<PromoActivity> promo = Robolectric.buildActivity(PromoActivity.class).setup();
        String[] titles = {"Зарабатывай на приложениях", "Выполняй задания", "Приглашай друзей", "Получай выплаты"};
        for (String title : titles) {
            assertEquals(title, ((TextView) promo.get().findViewById(R.id.promo_title)).getText().toString());
            promo.get().findViewById(R.id.promo_button).performClick();
        }
        // After the last screen's button, the intro has called finish.
        assertTrue(promo.get().isFinishing());
    }

    @Test
    public void signInStoresTheSessionAndFillsTheDrawer() throws Exception {
        MainActivity activity = Device.signIn("anna@example.com");
        // The stored id and token must match the ones the backend issued for this account.
        assertEquals(Device.backend.user("anna@example.com").id, MyStorage.getPropertyInt("id_user"));
        assertEquals(Device.backend.user("anna@example.com").token, MyStorage.getProperty("token"));
        View header = ((NavigationView) activity.findViewById(R.id.nav_view)).getHeaderView(0);
        // The header line joins "Мой ID: " and the user id with the email, separated by a newline.
        assertEquals("Мой ID: 1\nanna@example.com", ((TextView) header.findViewById(R.id.name)).getText().toString());
        assertEquals("Привет, Анна", ((TextView) header.findViewById(R.id.text_welcome)).getText().toString());
        // Once signed in, the header's sign-in buttons are hidden.
        assertEquals(View.GONE, header.findViewById(R.id.layout_buttons).getVisibility());
        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        // Each menu title puts the number before the arrow and its label, with sums shown to two
        // decimals.
        assertEquals("0.00 → Баланс", menu.findItem(R.id.nav_balance).getTitle().toString());
        assertEquals("100.00 → Выплачено", menu.findItem(R.id.nav_balance_ref).getTitle().toString());
        assertEquals("2 → Выплаты", menu.findItem(R.id.nav_count_pay).getTitle().toString());
    }

    @Test
    public void cancelledSignInLeavesTheAppSignedOut() throws Exception {
        MainActivity activity = Device.start();
        Device.controller.pause().resume();
        // A cancelled picker comes back with no data intent.
        shadowOf(activity).receiveResult(Device.started(activity, "com.google.android.gms.auth.GOOGLE_SIGN_IN"),
                Activity.RESULT_CANCELED, null);
        Device.settle();
        // id_user stays 0, the default for an absent key, so the app is still signed out.
        assertEquals(0, MyStorage.getPropertyInt("id_user"));
        View header = ((NavigationView) activity.findViewById(R.id.nav_view)).getHeaderView(0);
        assertEquals(View.VISIBLE, header.findViewById(R.id.layout_buttons).getVisibility());
        assertFalse(((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_balance).isVisible());

        // back on the screen, the sign-in is asked for in a dialog, not started again
        shadowOf(activity).clearNextStartedActivities();
        // A resume after a cancel must not start the picker on its own.
        Device.controller.pause().resume();
        assertNull(shadowOf(activity).getNextStartedActivity());
        AlertDialog login = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Выход", login.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // The dialog's positive button is what starts the picker again.
        login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.settle();
        Device.started(activity, "com.google.android.gms.auth.GOOGLE_SIGN_IN");
    }

    @Test
    public void drawerItemsOpenTheirScreensAndStarsAreSentAndOpenTheStore() throws Exception {
        MainActivity activity = Device.signIn("anna@example.com");
        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        shadowOf(activity).clearNextStartedActivities();
        // performIdentifierAction goes through the navigation listener, just as a tap on the item
        // would.
        menu.performIdentifierAction(R.id.nav_friend, 0);
        assertEquals(FriendsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The held-balance item opens the same friends screen as the friends item.
        menu.performIdentifierAction(R.id.nav_balance_hold, 0);
        assertEquals(FriendsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        menu.performIdentifierAction(R.id.nav_faq, 0);
        assertEquals(FAQActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        menu.performIdentifierAction(R.id.star5, 0);
        assertEquals("https://play.google.com/store/apps/details?id=ru.calvonor.foobk",
                shadowOf(activity).getNextStartedActivity().getDataString());
        // The analytics hit is taken from the last log line under the "Tracker" tag. It must carry
        // both the review category and the five-star action.
        String hit = ShadowLog.getLogsForTag("Tracker").get(ShadowLog.getLogsForTag("Tracker").size() - 1).msg;
        assertTrue(hit, hit.contains("category=Отзыв") && hit.contains("action=5 звезд"));

        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        // With the drawer open, back closes the drawer instead of leaving the activity.
        activity.onBackPressed();
        // The looper and computeScroll are advanced in 100 ms steps so that the drawer's closing
        // animation finishes before the check.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            drawer.computeScroll();
        }
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(activity.isFinishing());
        // With the drawer closed, back finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void helpDialogOpensTheHelpPageWithTheSessionWhenSignedIn() throws Exception {
        MainActivity activity = Device.start();
        shadowOf(activity).clearNextStartedActivities();
        activity.findViewById(R.id.fab).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Device.settle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        activity.findViewById(R.id.fab).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.settle();
        // While signed out, the help page opens with no session in its query.
        assertEquals("http://support.example/help.php?help", shadowOf(activity).getNextStartedActivity().getDataString());

        activity = Device.answerSignIn(activity, "anna@example.com");
        Device.controller.pause().resume();
        shadowOf(activity).clearNextStartedActivities();
        activity.findViewById(R.id.fab).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.settle();
        // Once signed in, the user's id and token are appended to the help page's query.
        assertEquals("https://support.example/help.php?help&id_user=1&token=" + MyStorage.getProperty("token"),
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void logoutClearsTheSessionAndTheDrawerHeader() throws Exception {
        MainActivity activity = Device.signIn("anna@example.com");
        // logout is called directly rather than through the drawer item.
        activity.logout();
        assertEquals(0, MyStorage.getPropertyInt("id_user"));
        // The token reads as "", the absent-key default, once logout has cleared it.
        assertEquals("", MyStorage.getProperty("token"));
        NavigationView nav = (NavigationView) activity.findViewById(R.id.nav_view);
        // After logout the header's whole user block is hidden, not only its texts.
        assertEquals(View.GONE, nav.getHeaderView(0).findViewById(R.id.layout_user).getVisibility());
        assertFalse(nav.getMenu().findItem(R.id.nav_balance).isVisible());
    }
}
