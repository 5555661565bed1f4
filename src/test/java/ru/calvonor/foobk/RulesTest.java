/*
 * Robolectric unit tests for the rules the screens build on: how the data models read JSON, how
 * offer rows pick their status text, how list rows are numbered, what storage gives for absent
 * keys, and that a failed request gives null. Before each test, setUp hands MyStorage the
 * application context. offer() supplies a complete offer JSON. text() renders one adapter row and
 * reads a single view's text, so each call runs the adapter's getView again.
 */
package ru.calvonor.foobk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import ru.calvonor.foobk.backend.Backend;

/** The rules the jobs rest on: parsing, row status and numbering, storage defaults, failed requests. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    Context context;

    @Before
    public void setUp() {
        // Robolectric builds a new application for each test, so MyStorage is bound to it here
        // before any test reads or writes storage.
        context = RuntimeEnvironment.getApplication();
        MyStorage.init(context);
    }

    /**
     * Builds a full offer with every key the model reads, varying only the id, the package name in
     * meta_id and is_ads. Payment '15' with currency '₽' is what the '15 ₽' cell expects.
     * org.json's lenient parser accepts the unquoted keys and single-quoted values.
     */
    static JSONObject offer(String id, String metaId, int isAds) throws Exception {
        return new JSONObject("{id_offer:'" + id + "', platform:'Android', meta_name:'N', meta_id:'" + metaId + "', meta_icon:'i',"
                + " meta_rules:'', meta_link:'', date_add:'', date_valid:'', payment:'15', currency:'₽', geo:'RU', limit_count:'1',"
                + " completed_count:'0', active:'1', subtitle:'Реклама', available:1, is_ads:" + isAds + ", text_warning:'',"
                + " button:'Go', task_open:3, task_open_payment:5.0, task_open_btn:'B'}");
    }

    /**
     * Asks the adapter for a new row, with no recycled view and a throwaway FrameLayout as parent,
     * and reads one view's text. Each call runs getView again, so anything getView stores is
     * stored once per call.
     */
    static String text(android.widget.ArrayAdapter<?> adapter, int position, int id) {
        return ((TextView) adapter.getView(position, null, new FrameLayout(adapter.getContext())).findViewById(id)).getText().toString();
    }

    @Test
    public void dataModelsStopAtTheFirstMissingKey() throws Exception {
        JSONObject json = offer("1", "a.b", 0);
        // With geo removed, the model is expected to keep what it read before geo (payment). Geo
        // and every later field stay at their defaults even though those keys are present: null
        // for object fields, 0 for the int available.
        json.remove("geo");
        DataModelOffers offer = new DataModelOffers(json);
        assertEquals("15", offer.getPayment());
        assertNull(offer.getGeo());
        assertEquals(0, offer.getAvailable());
        assertNull(offer.getTask_open_payment());

        // This friend has no photo key, so reading stops there. name_first is set, balance stays
        // null although present, and getPhoto gives the model's own default, 'hello'.
        DataModelFriends friend = new DataModelFriends(new JSONObject("{id_user:'2', name_first:'Борис', date_reg:'d', balance:'1'}"));
        assertEquals("Борис", friend.getName_first());
        assertNull(friend.getBalance());
        assertEquals("hello", friend.getPhoto());

        // There is no status key here. method, read before it, is set, while status and the later
        // currency stay null although currency is in the JSON.
        DataModelPayments payment = new DataModelPayments(new JSONObject("{id_user:'2', id_payment:'1', money:'100', r_purse:'p', date_pay:'d', notify:'0', method:'Qiwi', currency:'₽'}"));
        assertEquals("Qiwi", payment.getMethod());
        assertNull(payment.getStatus());
        assertNull(payment.getCurrency());
    }

    @Test
    public void offerStatusTakesTheLastMatchingStoredStateAndAdsShowTheirSubtitle() throws Exception {
        // An installed package whose name matches the meta_id of offers 1 and 2 makes those two
        // count as installed; offer 3 names a package that is not installed.
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.installed";
        shadowOf(context.getPackageManager()).installPackage(installed);
        // Stored state 2 goes to offers 2 and 3. Offer 1 has nothing stored, which reads as 0.
        MyStorage.addPropertyInt("status_offer_2", 2);
        MyStorage.addPropertyInt("status_offer_3", 2);
        CustomAdapterOffers adapter = new CustomAdapterOffers(new ArrayList<>(Arrays.asList(new DataModelOffers(offer("1", "com.example.installed", 0)),
                new DataModelOffers(offer("2", "com.example.installed", 0)), new DataModelOffers(offer("3", "a.b", 1)))), context);
        // The first render of offer 1 (installed, state 0) shows one status and stores 3 under
        // status_offer_1. The next render of the same row reads that 3 and shows another status,
        // so the text depends on what earlier renders stored.
        assertEquals("было установлено", text(adapter, 0, R.id.status));
        assertEquals(3, MyStorage.getPropertyInt("status_offer_1"));
        assertEquals("недоступно", text(adapter, 0, R.id.status));
        // Offer 2, installed with state 2, shows a third status. Offer 3 is an ad (is_ads 1), so
        // its status cell shows the subtitle although state 2 is stored for it. Its payment cell
        // joins payment and currency with a space.
        assertEquals("установлено", text(adapter, 1, R.id.status));
        assertEquals("Реклама", text(adapter, 2, R.id.status));
        assertEquals("15 ₽", text(adapter, 2, R.id.payment));
    }

    @Test
    public void friendsAndPaymentsRowsAreNumberedFromOne() throws Exception {
        // JSONObject.put changes this same object and returns it, so the second model differs only
        // in the name. The first row still showing the first name proves each model took its
        // values when it was built.
        JSONObject friend = new JSONObject("{id_user:'2', name_first:'Борис', photo:'', date_reg:'d', balance:'1', ip_country:'', ip_city:'', currency:'₽', balance_you:'0.10'}");
        CustomAdapterFriends friends = new CustomAdapterFriends(new ArrayList<>(Arrays.asList(new DataModelFriends(friend),
                new DataModelFriends(friend.put("name_first", "Вера")))), context);
        // Numbering follows position: position 0 gives '1. ' and position 1 gives '2. ', each
        // followed by the name.
        assertEquals("1. Борис", text(friends, 0, R.id.meta_name));
        assertEquals("2. Вера", text(friends, 1, R.id.meta_name));
        JSONObject payment = new JSONObject("{id_user:'2', id_payment:'1', money:'100', r_purse:'P1', date_pay:'d', notify:'0', method:'Qiwi', status:'s', currency:'₽', icon:'i'}");
        CustomAdapterPayments payments = new CustomAdapterPayments(new ArrayList<>(Arrays.asList(new DataModelPayments(payment),
                new DataModelPayments(payment.put("r_purse", "P2")))), context);
        // Payment rows are numbered the same way, with the purse after the number.
        assertEquals("1. P1", text(payments, 0, R.id.meta_name));
        assertEquals("2. P2", text(payments, 1, R.id.meta_name));
    }

    @Test
    public void storageReadsAbsentKeysAsEmptyAndZero() {
        // Absent keys read as an empty string, 0 and 0L rather than null or an exception; a stored
        // long reads back unchanged.
        assertEquals("", MyStorage.getProperty("absent"));
        assertEquals(0, MyStorage.getPropertyInt("absent"));
        assertEquals(0L, MyStorage.getPropertyLong("absent"));
        MyStorage.addPropertyLong("promo_time", 1797459285L);
        assertEquals(1797459285L, MyStorage.getPropertyLong("promo_time"));
    }

    @Test
    public void failedRequestsGiveNull() throws Exception {
        // Backend.start brings up the local server if needed and resets its state. missing.php is
        // none of the paths Backend.answer knows, so the server replies 404. The second call
        // cannot connect at all. makeServiceCall gives null in both cases.
        Backend.start();
        assertNull(new HttpHandler().makeServiceCall("https://api-server.example/missing.php"));
        assertNull(new HttpHandler().makeServiceCall("http://unknown.example/api.php"));
    }
}
