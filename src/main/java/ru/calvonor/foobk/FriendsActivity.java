/*
 * Builds the invite-a-friend screen. onCreate fills the title, body, payment note, three promo
 * texts, the read-only promo code and the icon from values held in MyStorage. It then records a
 * screen view with the analytics tracker and wires the copy buttons. Each copy button sends an
 * analytics event and then calls copyCode, which puts the text on the clipboard and confirms with
 * a Snackbar. showButtons switches the go and check buttons and the completion card from a stored
 * status number, and appInstalledOrNot reports whether a package is installed.
 */
package ru.calvonor.foobk;

import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dd.CircularProgressButton;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class FriendsActivity extends AppCompatActivity {

    private static final String TAG = "LOG1";

    TextView friend_invite_title;
    TextView friend_invite_text;
    TextView text_text;
    TextView text_cashback;
    TextView friend_invite_1;
    TextView friend_invite_2;
    TextView friend_invite_3;

    EditText promocode;
    Button btnPromo1;
    Button btnPromo2;
    Button btnPromo3;

    String id_offer="0", name_url="", name="", is_mobile="0", id_magazine="", info_cashback="", info_cashback_old="", info_text="", info_text_promo="";

    TextView text_text_promo;
    String id_user, email, pass, token;
    TextView meta_name;
    TextView meta_rules;
    ImageView meta_icon;
    ListView listView;
    CardView cardComplete;
    TextView txtComplete;
    TextView payment;
    int idUser = 0, iPage=1;
    Boolean isLoading=false;
    int iAll=0;
    /**
     * Every text on this screen is read from this instance, which onCreate initialises with the
     * activity context before the first property read.
     */
    MyStorage Storage = new MyStorage();
    Button btnGo;
    Button btnCheck;
    ImageView friend_icon;

    private ProgressDialog pDialog;

    View parentLayout;
    View header;
    View menu;
    LinearLayout layout_nav;
    NavigationView navigationView;
    private SwipeRefreshLayout swipeRefreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friends);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Все задания");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The custom font is loaded from assets once and reused for the three promo texts and for
        // the title and body.
        Typeface font1 = Typeface.createFromAsset(getAssets(), "pnr.ttf");

        parentLayout = findViewById(R.id.friend_form);

        Storage.init(this);

        friend_invite_title = (TextView) findViewById(R.id.friend_invite_title);
        // The stored value is HTML: fromHtml renders its markup, and LinkMovementMethod makes
        // embedded links respond to taps instead of only being shown as styled text.
        friend_invite_title.setText(Html.fromHtml(Storage.getProperty("_friend_invite_title")));
        friend_invite_title.setMovementMethod(LinkMovementMethod.getInstance());

        friend_invite_text = (TextView) findViewById(R.id.friend_invite_text);
        friend_invite_text.setText(Html.fromHtml(Storage.getProperty("_friend_invite_text")));
        friend_invite_text.setMovementMethod(LinkMovementMethod.getInstance());

        payment = (TextView) findViewById(R.id.payment);
        // Set as a plain string, so any markup in this value is displayed literally rather than
        // rendered.
        payment.setText(Storage.getProperty("_friend_payment_text"));

        friend_invite_1 = (TextView) findViewById(R.id.friend_invite_1);
        friend_invite_1.setTypeface(font1);
        friend_invite_1.setText(Storage.getProperty("_friend_invite_1"));

        friend_invite_2 = (TextView) findViewById(R.id.friend_invite_2);
        friend_invite_2.setTypeface(font1);
        friend_invite_2.setText(Storage.getProperty("_friend_invite_2"));

        friend_invite_3 = (TextView) findViewById(R.id.friend_invite_3);
        friend_invite_3.setTypeface(font1);
        friend_invite_3.setText(Storage.getProperty("_friend_invite_3"));

        btnPromo1 = (Button) findViewById(R.id.btnPromo1);
        btnPromo2 = (Button) findViewById(R.id.btnPromo2);
        btnPromo3 = (Button) findViewById(R.id.btnPromo3);

        promocode = (EditText) findViewById(R.id.promocode);
        promocode.setText(Storage.getProperty("_promocode"));
        // A null key listener blocks keyboard input, so the user cannot edit the code, while btnGo
        // can still read and copy it.
        promocode.setKeyListener(null);

        meta_rules = (TextView) findViewById(R.id.meta_rules);
        friend_icon = (ImageView) findViewById(R.id.friend_icon);

        btnGo = (Button) findViewById(R.id.btnGo);
        btnCheck = (Button) findViewById(R.id.btnCheck);

        txtComplete = (TextView) findViewById(R.id.txtComplete);
        cardComplete = (CardView) findViewById(R.id.cardComplete);

        friend_invite_title.setTypeface(font1);
        friend_invite_text.setTypeface(font1);

        getIntent().getExtras();

        dataModels= new ArrayList<>();

        String icon="icon.png";
        // Falls back to the asset name icon.png when no icon value is stored.
        if (Storage.getProperty("_friend_icon").length() !=0){
            icon=Storage.getProperty("_friend_icon");
        }
        // Picasso loads the image asynchronously and shows the placeholder both while loading and
        // if the load fails.
        Picasso.with(getBaseContext())
                .load(icon)
                .placeholder(R.drawable.placeholder)
                .error(R.drawable.placeholder)
                .into(friend_icon);


        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The up arrow simply closes this activity and returns to whatever screen started
                // it.
                finish();
            }
        });

        AnalyticsApplication application = (AnalyticsApplication) getApplication();
        // The tracker must be assigned here, before any click listener below can fire, because
        // every listener sends an event through mTracker.
        mTracker = application.getDefaultTracker();
        mTracker.setScreenName("Пригласить друга");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        btnGo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG,"CLICK");
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Копировать промокод")
                        .setAction("Копировать промокод")
                        .build());
                // Copies only the raw code; the second argument is built from the same code.
                copyCode(promocode.getText().toString(), "Промокод "+promocode.getText().toString());
            }
        });

        btnPromo1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG,"CLICK 1");
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Копировать промотекст 1")
                        .setAction("Копировать промотекст 1")
                        .build());
                // Copies whatever friend_invite_1 currently shows, which is the _friend_invite_1
                // value set above; buttons 2 and 3 do the same for their own texts.
                copyCode(friend_invite_1.getText().toString(), "Промотекст 1");
            }
        });

        btnPromo2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG,"CLICK 1");
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Копировать промотекст 2")
                        .setAction("Копировать промотекст 2")
                        .build());
                copyCode(friend_invite_2.getText().toString(), "Промотекст 2");
            }
        });

        btnPromo3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG,"CLICK 1");
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Копировать промотекст 3")
                        .setAction("Копировать промотекст 3")
                        .build());
                copyCode(friend_invite_3.getText().toString(), "Промотекст 3");
            }
        });

    }

    private Tracker mTracker;
    CircularProgressButton circularButton1;

    /**
     * Writes the first argument to the system clipboard as plain text under the fixed label
     * "label", replacing the previous clip. It then shows a long Snackbar on the form layout
     * saying the text was copied.
     */
    public void copyCode(String promocode, String promo){
        ClipboardManager clipboard = (ClipboardManager) this.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("label", promocode);
        clipboard.setPrimaryClip(clip);

        Snackbar.make(parentLayout, "Скопировано в буфер обмена", Snackbar.LENGTH_LONG).setAction("No action", null).show();
    }

    /**
     * Maps a stored status to the visible controls: 0 hides the check button, 1 shows it, and 2
     * hides both buttons and reveals the completion card.
     */
    public void showButtons(){

        // The status is read under the key currently held in sKeyCurrent.
        int iStatus = Storage.getPropertyInt(sKeyCurrent);
        // The card is hidden first, so only status 2 shows it; any other status value leaves both
        // buttons as they were.
        cardComplete.setVisibility(View.GONE);

        if (iStatus==0){
            btnCheck.setVisibility(View.GONE);
        }
        else if (iStatus==1) {
            btnCheck.setVisibility(View.VISIBLE);
        }
        else if (iStatus==2) {
            btnGo.setVisibility(View.GONE);
            btnCheck.setVisibility(View.GONE);
            cardComplete.setVisibility(View.VISIBLE);
        }
    }

    String sKeyCurrent="";

    @Override
    public void onResume(){
        super.onResume();
        Log.d("LOG","onResume");
    }

    ArrayList<DataModelOffers> dataModels;
    DataModelOffers dataModel;

    /**
     * Treats a successful package lookup as installed and a NameNotFoundException as not
     * installed.
     */
    private boolean appInstalledOrNot(String uri) {
        PackageManager pm = getPackageManager();
        boolean app_installed = false;
        try {
            // The returned PackageInfo is discarded; only whether this call throws matters, and
            // GET_ACTIVITIES merely sets what the lookup would include.
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

}
