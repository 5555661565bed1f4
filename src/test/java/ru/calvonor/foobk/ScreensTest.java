/*
 * Robolectric tests that sign in through Device, make other accounts take the user's promo code
 * and complete offers by calling the api directly, then check what the friends and payments tabs
 * list and what the invite, payments, partners and FAQ screens show, copy and start. row and text
 * read views. waitForRows polls through Device.waitFor until the list's first numbered row, at
 * position 1, begins as expected. holdBackgroundSteps swaps the AsyncTask executor for a queue and
 * run() empties it, so a test decides when background work happens relative to the main-thread
 * steps.
 */
package ru.calvonor.foobk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

/** Jobs 11-15 and 18: the friends and payments tabs and the invite, payments, partners and FAQ screens. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Renders the row at this position afresh and joins name, payment and status with ' | '. The
     * status cell can span two lines, so expectations may hold '\n'.
     */
    static String row(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.meta_name)).getText() + " | " + ((TextView) row.findViewById(R.id.payment)).getText()
                + " | " + ((TextView) row.findViewById(R.id.status)).getText();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The first numbered row sits at position 1, so the count must pass 1 before row(list, 1) is
     * asked for. Matching its start also waits out rows left over from an earlier load.
     */
    static void waitForRows(final ListView list, final String first) throws Exception {
        Device.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() > 1 && row(list, 1).startsWith(first);
            }
        });
    }

    /** From now on the AsyncTasks' background steps wait in the list given back, until run. */
    static List<Runnable> holdBackgroundSteps() {
        // Every AsyncTask started from now on queues its background step here instead of running
        // it, so its onPostExecute cannot follow until run() executes the step.
        final List<Runnable> background = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            public void execute(Runnable step) {
                background.add(step);
            }
        });
        return background;
    }

    /** Runs the held steps, and those that they start. */
    static void run(List<Runnable> background) {
        // size() is read on every pass, so steps that the running ones queue are run too. A
        // for-each loop over the ArrayList would throw ConcurrentModificationException instead.
        for (int i = 0; i < background.size(); i++) {
            background.get(i).run();
        }
    }

    @Test
    public void friendsTabListsTheUsersWhoTookThePromoCode() throws Exception {
        // A second account takes this user's promo code and completes offer 1. The pause and
        // resume make the tabs load again, so they see the new friend.
        MainActivity activity = Device.signIn("anna@example.com");
        String session = "https://offers.example/api.php?" + OffersTabTest.session("boris@example.com");
        new HttpHandler().makeServiceCall(session + "&promocode=" + MyStorage.getProperty("_promocode"));
        new HttpHandler().makeServiceCall(session + "&id_offer=1&offer_complete&v=1");
        Device.controller.pause().resume();

        FriendsFragment friends = Device.tab(activity, FriendsFragment.class);
        assertEquals("Приглашай друзей и получай 10% их заработка", friends.friend_invite_title.getText().toString());
        // Backend.credit pays the friend 15.00 for offer 1 and gives the inviter PARTNER_SHARE of
        // it: 15 × 0.1 = 1.50, which ends the status cell after a line break.
        waitForRows(friends.listView, "1. Борис | 15.00 ₽ | ");
        assertTrue(row(friends.listView, 1).endsWith("\n1.50"));
        // Clicking the friend's row shows a message with name, balance, city and country from the
        // account data; Device.settle gives it time to appear.
        friends.listView.performItemClick(friends.listView, 1, 0);
        Device.settle();
        assertTrue(Device.shows(activity, "Борис с балансом 15.00 ₽. Самара Россия"));

        // Offer 2 raises the friend's balance from 15.00 to 25.00. The layout is set refreshing by
        // hand first, so the later check proves the load started by onRefresh turns it off.
        new HttpHandler().makeServiceCall(session + "&id_offer=2&offer_complete&v=1");
        ((SwipeRefreshLayout) friends.getView()).setRefreshing(true);
        friends.onRefresh();
        waitForRows(friends.listView, "1. Борис | 25.00 ₽");
        assertFalse(((SwipeRefreshLayout) friends.getView()).isRefreshing());

        // Clearing earlier started activities makes getNextStartedActivity return the one the
        // invite button starts.
        shadowOf(activity).clearNextStartedActivities();
        friends.btnInvite.performClick();
        assertEquals(FriendsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aReloadWhoseAnswerIsInKeepsTheShownRowsUntilItsMainThreadStep() throws Exception {
        // The first load shows one friend at position 1.
        MainActivity activity = Device.signIn("anna@example.com");
        String code = "&promocode=" + MyStorage.getProperty("_promocode");
        new HttpHandler().makeServiceCall("https://offers.example/api.php?" + OffersTabTest.session("boris@example.com") + code);
        Device.controller.pause().resume();
        ListView list = Device.tab(activity, FriendsFragment.class).listView;
        waitForRows(list, "1. Борис");

        // A third account takes the same code, so the next answer holds two friends and the list
        // should grow to three rows.
        new HttpHandler().makeServiceCall("https://offers.example/api.php?" + OffersTabTest.session("carl@example.com") + code);
        // the reload's background steps wait here, so that their answers are in before any onPostExecute runs
        List<Runnable> background = holdBackgroundSteps();
        // This reload queues its background steps. run() then performs them all, answers included,
        // while their main-thread steps are still pending.
        Device.controller.pause().resume();
        run(background);
        // A layout pass at a changed width makes the list read its adapter again. It still has two
        // rows and the old friend, so the new answer has not reached the adapter before its
        // main-thread step, which Device.settle then lets run.
        list.layout(0, 0, list.getWidth() + 1, list.getHeight());
        assertEquals(2, list.getAdapter().getCount());
        assertTrue(row(list, 1).startsWith("1. Борис"));
        Device.settle();
        assertEquals(3, list.getAdapter().getCount());
    }

    @Test
    public void loadsThatFailAfterTheAppIsClosedLeaveItClosedQuietly() throws Exception {
        // Moving to the middle page makes the pager also keep the pages on either side. All three
        // tabs then exist, and each starts a load on the resume below.
        MainActivity activity = Device.signIn("anna@example.com");
        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(1);
        Device.settle();
        // the session is no longer valid, so each tab's load fails; the loads run once the app is closed
        MyStorage.addProperty("token", "expired");
        // The three loads queue up. The app is paused, stopped and destroyed before any of them
        // runs, so their failures arrive after it is closed.
        List<Runnable> background = holdBackgroundSteps();
        Device.controller.pause().resume();
        Device.controller.pause().stop().destroy();
        // Running the steps and settling must not throw. The size still being 3 shows that the
        // failed loads queued no further background work.
        run(background);
        Device.settle();
        assertEquals(3, background.size());
    }

    @Test
    public void inviteScreenShowsTheTextsAndCopiesThem() throws Exception {
        Device.signIn("anna@example.com");
        // setup() takes the screen through create, start and resume.
        FriendsActivity invite = Robolectric.buildActivity(FriendsActivity.class).setup().get();
        assertEquals("Приглашай друзей и получай 10% их заработка", text(invite, R.id.friend_invite_title));
        // FB1001 is 'FB' + (1000 + id) from Backend.User.promocode, with id 1 for the first
        // account signed in since the reset. Backend.texts puts it in place of {promocode} in the
        // stored texts.
        assertEquals("FB1001", text(invite, R.id.promocode));
        assertEquals("Установи и введи промокод FB1001, получишь бонус.", text(invite, R.id.friend_invite_2));
        assertNotNull(invite.friend_icon.getDrawable());
        ClipboardManager clipboard = (ClipboardManager) invite.getSystemService(Context.CLIPBOARD_SERVICE);

        // btnGo copies the bare code, and after Device.settle a toast confirms it. btnPromo2 then
        // copies the whole invite sentence, replacing the clip.
        invite.btnGo.performClick();
        assertEquals("FB1001", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        Device.settle();
        assertTrue(Device.shows(invite, "Скопировано в буфер обмена"));
        invite.btnPromo2.performClick();
        assertEquals("Установи и введи промокод FB1001, получишь бонус.", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Device.up is expected to leave the screen finishing.
        Device.up(invite);
        assertTrue(invite.isFinishing());
    }

    @Test
    public void paymentsTabListsThePayouts() throws Exception {
        MainActivity activity = Device.signIn("anna@example.com");
        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(2);
        Device.settle();
        // The rows come from this account's payments list in the backend data. Each row shows
        // purse, amount with ₽, and the date over the status.
        PaymentsFragment payments = Device.tab(activity, PaymentsFragment.class);
        assertEquals("Выплаты от 100 ₽ на твой кошелек.", payments.txtPayments.getText().toString());
        waitForRows(payments.listView, "1. +79000000001 | 100 ₽ | 2026-11-20\nВыплачено");
        assertEquals("2. +79000000001 | 150 ₽ | 2026-12-10\nВ обработке", row(payments.listView, 2));
        // Clicking row 1 shows its amount, method and status in one message.
        payments.listView.performItemClick(payments.listView, 1, 0);
        Device.settle();
        assertTrue(Device.shows(activity, "100₽ на Qiwi. Статус: Выплачено"));

        // onRefresh loads again. Three rows afterwards, as before, show that the new answer
        // replaced the old rows instead of being added to them. Refreshing is off once the load is
        // done.
        payments.onRefresh();
        waitForRows(payments.listView, "1. +79000000001");
        assertEquals(3, payments.listView.getAdapter().getCount());
        assertFalse(((SwipeRefreshLayout) payments.getView()).isRefreshing());

        shadowOf(activity).clearNextStartedActivities();
        payments.btnInvite.performClick();
        assertEquals(PaymentsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void paymentsScreenShowsTheStoredTitleWarningBalanceAndPurse() throws Exception {
        Device.signIn("anna@example.com");
        PaymentsActivity screen = Robolectric.buildActivity(PaymentsActivity.class).setup().get();
        // The title and warning match what the app stored at sign-in. The balance is 0.00 because
        // no offer was completed in this test, and the purse is the account's own.
        assertEquals("Вывод денег", text(screen, R.id.txtPaymentsTitle));
        assertEquals("Проверь номер кошелька перед заказом выплаты.", text(screen, R.id.txtPaymentsWarning));
        assertEquals("Баланс: 0.00 ₽", text(screen, R.id.txtBalance));
        assertEquals("Кошелек: +79000000001", text(screen, R.id.txtPurse));
        Device.up(screen);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void partnersScreenEnablesItsButtonOnceTheAdIsFetchedAndShowsIt() throws Exception {
        Device.signIn("anna@example.com");
        // Only create() runs at first, so the button can be checked before the ad fetch: disabled
        // and showing the loading text.
        ActivityController<PartnersActivity> controller = Robolectric.buildActivity(PartnersActivity.class).create();
        PartnersActivity partners = controller.get();
        assertEquals("Задания партнеров", text(partners, R.id.txtPartnersTitle));
        assertEquals("Выполняй задания наших партнеров.", text(partners, R.id.txtPartnersText));
        assertFalse(partners.btnGo.isEnabled());
        assertEquals("идет загрузка...", partners.btnGo.getText().toString());
        // Start and resume lead to the fetch; after settling, the button is enabled with its final
        // text.
        controller.start().resume();
        Device.settle();
        assertTrue(partners.btnGo.isEnabled());
        assertEquals("Показать задания", partners.btnGo.getText().toString());
        partners.btnGo.performClick();
        // The click is checked through the first log line written under this tag.
        assertEquals("showing ad GoPartner", ShadowLog.getLogsForTag("NativeX").get(0).msg);

        // copyCode is called directly with the code and its label. The clip holds the code alone,
        // and a toast follows.
        partners.copyCode("FB1001", "Промокод FB1001");
        ClipboardManager clipboard = (ClipboardManager) partners.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("FB1001", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        Device.settle();
        assertTrue(Device.shows(partners, "Скопировано в буфер обмена"));
        // In this state showButtons leaves btnCheck GONE.
        partners.showButtons();
        assertEquals(View.GONE, partners.btnCheck.getVisibility());
    }

    @Test
    public void faqScreenShowsTheStoredFaq() throws Exception {
        Device.signIn("anna@example.com");
        // The expected FAQ text is the one stored at sign-in; up then finishes the screen.
        FAQActivity faq = Robolectric.buildActivity(FAQActivity.class).setup().get();
        assertEquals("Как заработать? Установи приложение из списка заданий и проведи в нем нужное время.", text(faq, R.id.txtFaq));
        Device.up(faq);
        assertTrue(faq.isFinishing());
    }
}
