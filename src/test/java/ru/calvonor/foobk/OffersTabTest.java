/*
 * Robolectric tests of the offers tab, PrimaryFragment. They sign in through Device, seed offer
 * states in MyStorage or call the backend directly through HttpHandler, and then check the list,
 * balances, refresh, promo-code block and row taps. A second account, signed in straight at the
 * backend, makes another user's actions visible to the first one.
 */
package ru.calvonor.foobk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.concurrent.Callable;

/** Jobs 5-8: the offers tab, its refresh, the promo code and tapping the offers. */
@RunWith(RobolectricTestRunner.class)
public class OffersTabTest {

    static String status(PrimaryFragment offers, int position) {
        // The row is built fresh from the adapter rather than taken from the laid-out list, so it
        // works for rows that are off screen. The result reads "name | status".
        View row = offers.listView.getAdapter().getView(position, null, offers.listView);
        return ((TextView) row.findViewById(R.id.meta_name)).getText() + " | " + ((TextView) row.findViewById(R.id.status)).getText();
    }

    /** Signs this account in straight at the backend, as its own phone would, and gives its session. */
    static String session(String email) throws Exception {
        // The email is sent as the login token. The answer's id and token become the query part
        // used to call the backend as that user.
        JSONObject answer = new JSONObject(new HttpHandler().makeServiceCall("https://api-server.example/ajax.php?task=users&sub_task=login_google&token=" + email + "&device=Android"));
        return "id_user=" + answer.getInt("id_user") + "&token=" + answer.getString("token");
    }

    static void waitForToast(final String text) throws Exception {
        Device.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Only the latest toast is compared, so the wait ends as soon as the expected text
                // is the one most recently shown.
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    @Test
    public void offersTabShowsTheBalancesPromoTextsAndEachOfferWithItsStatus() throws Exception {
        MainActivity activity = Device.start();
        // Statuses are stored before sign-in so that the list built afterwards reads them. For the
        // first two offers, 2 shows as installed and 1 as in progress.
        MyStorage.addPropertyInt("status_offer_1", 2);
        MyStorage.addPropertyInt("status_offer_2", 1);
        MyStorage.addPropertyInt("status_offer_4", 3);
        MyStorage.addPropertyInt("status_offer_5", 3);
        PrimaryFragment offers = Device.tab(Device.answerSignIn(activity, "anna@example.com"), PrimaryFragment.class);
        assertEquals("0.00", offers.textBalance.getText().toString());
        assertEquals("0.00", offers.textBalanceRef.getText().toString());
        assertEquals("100.00", offers.textPaid.getText().toString());
        assertEquals("Выполняй задания и получай деньги. Новые задания каждый день!", offers.txtPromo.getText().toString());
        assertEquals("Есть промокод друга? Введи его:", offers.txtPromocode.getText().toString());
        // The adapter has six rows, while the refresh test expects five offers in dataModels. So
        // row 0 is not an offer, and offers fill rows 1 to 5.
        assertEquals(6, offers.listView.getAdapter().getCount());
        assertEquals("Заметки | установлено", status(offers, 1));
        assertEquals("Погода | в процессе", status(offers, 2));
        assertEquals("Пригласи друзей | активно", status(offers, 3));
        assertEquals("Задания партнеров | недоступно", status(offers, 4));
        assertEquals("Магазин скидок | Реклама: акции недели", status(offers, 5));
    }

    @Test
    public void pullToRefreshReloadsTheUserAndTheOffersAndStopsTheSpinner() throws Exception {
        final PrimaryFragment offers = Device.tab(Device.signIn("anna@example.com"), PrimaryFragment.class);
        String session = "id_user=" + MyStorage.getPropertyInt("id_user") + "&token=" + MyStorage.getProperty("token");
        // Completing offer 1 as this user credits 15, which the refresh must show. Completing
        // offer 2 as the other account makes that offer unavailable.
        new HttpHandler().makeServiceCall("https://offers.example/api.php?" + session + "&id_offer=1&offer_complete&v=1");
        new HttpHandler().makeServiceCall("https://offers.example/api.php?" + session("boris@example.com") + "&id_offer=2&offer_complete&v=1");
        // Before the refresh, the list still holds offer 2's old availability.
        assertEquals(1, offers.dataModels.get(1).getAvailable());

        // The spinner is turned on by hand, as a pull would do, so the test can check that the
        // reload turns it off.
        offers.swipeRefreshLayout.setRefreshing(true);
        offers.onRefresh();
        Device.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return offers.textBalance.getText().toString().equals("15.00") && offers.dataModels.size() == 5
                        && offers.dataModels.get(1).getAvailable() == 0;
            }
        });
        assertFalse(offers.swipeRefreshLayout.isRefreshing());
    }

    @Test
    public void promoCodeIsCheckedByTheBackendAndNoCodeHidesTheBlockForGood() throws Exception {
        PrimaryFragment offers = Device.tab(Device.signIn("anna@example.com"), PrimaryFragment.class);
        // Signing in the second account makes sure it exists at the backend before its code is
        // derived.
        session("boris@example.com");
        // A promo code is "FB" followed by 1000 plus the account id, so an id of 2 gives FB1002.
        String borisCode = "FB" + (1000 + Device.backend.user("boris@example.com").id);
        View button = offers.layoutPromocode.findViewById(R.id.btnPromocode);

        offers.inputPromocode.setText("FB");
        button.performClick();
        // A two-character code is rejected on the device, and no dialog is left showing.
        assertEquals("Слишком короткий промокод.", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        offers.inputPromocode.setText("ZZZ999");
        button.performClick();
        // An unknown code is answered by the backend, and the block stays so that another code can
        // be tried.
        waitForToast("Такого промокода нет.");
        assertEquals(View.VISIBLE, offers.layoutPromocode.getVisibility());

        offers.inputPromocode.setText(borisCode);
        button.performClick();
        waitForToast("Промокод принят! Вас пригласил Борис.");
        // An accepted code hides the block.
        assertEquals(View.GONE, offers.layoutPromocode.getVisibility());

        // Clearing the hide flag makes the next start show the block again.
        MyStorage.addPropertyInt("hide_layout_promocode", 0);
        offers = Device.tab(Device.start(), PrimaryFragment.class);
        // Tapping the "no code" button hides the block at once. The next start reads the stored
        // flag and keeps the block hidden.
        offers.btnPromocodeNo.performClick();
        assertEquals(View.GONE, offers.layoutPromocode.getVisibility());
        offers = Device.tab(Device.start(), PrimaryFragment.class);
        assertEquals(View.GONE, offers.layoutPromocode.getVisibility());
    }

    @Test
    @Config(qualifiers = "h800dp")
    public void offerInfoSaysWhetherTheOfferIsAvailableAndWarnsWhenItIsNot() throws Exception {
        MainActivity activity = Device.start();
        // The other account completes offer 2 before sign-in, so its info reports the offer as
        // unavailable.
        new HttpHandler().makeServiceCall("https://offers.example/api.php?" + session("boris@example.com") + "&id_offer=2&offer_complete&v=1");
        PrimaryFragment offers = Device.tab(Device.answerSignIn(activity, "anna@example.com"), PrimaryFragment.class);
        Device.settle();

        // getChildAt counts laid-out rows, and these match adapter positions while the list is
        // scrolled to its top.
        offers.listView.getChildAt(1).findViewById(R.id.item_info).performClick();
        Device.settle();
        // An available offer shows its status in a snackbar and opens no dialog.
        assertTrue(Device.shows(activity, "Статус: Доступен"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        offers.listView.getChildAt(2).findViewById(R.id.item_info).performClick();
        Device.settle();
        assertTrue(Device.shows(activity, "Статус: Недоступен"));
        // An unavailable offer also raises an alert titled "Оффер недоступен".
        assertEquals("Оффер недоступен", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void tappingAnOfferOpensItsScreenOrSaysItWasInstalled() throws Exception {
        MainActivity activity = Device.signIn("anna@example.com");
        PrimaryFragment offers = Device.tab(activity, PrimaryFragment.class);
        shadowOf(activity).clearNextStartedActivities();
        // Row 0 is not an offer, so tapping it starts no screen.
        offers.listView.performItemClick(offers.listView, 0, 0);
        assertNull(shadowOf(activity).getNextStartedActivity());
        MyStorage.addPropertyInt("status_offer_1", 3);
        // With status 3 on offer 1, the tap shows an "already installed" message instead of
        // opening the offer screen.
        offers.listView.performItemClick(offers.listView, 1, 0);
        Device.settle();
        assertTrue(Device.shows(activity, "Вы уже установили это приложение ранее :)"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        offers.listView.performItemClick(offers.listView, 3, 0);
        // The invite row opens the friends screen, and the partners row opens the partners screen.
        assertEquals(FriendsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        offers.listView.performItemClick(offers.listView, 4, 0);
        assertEquals(PartnersActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        offers.listView.performItemClick(offers.listView, 2, 0);
        Intent offer = shadowOf(activity).getNextStartedActivity();
        assertEquals(OfferActivity.class.getName(), offer.getComponent().getClassName());
        // The offer screen gets the row position and the whole serialized offer list, and position
        // 2 maps to index 1 of that list.
        assertEquals(2, offer.getIntExtra("position", 0));
        assertEquals("Погода", ((ArrayList<DataModelOffers>) offer.getSerializableExtra("dataModels")).get(1).getMeta_name());
    }
}
