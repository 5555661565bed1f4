/*
 * Fills the payouts screen from MyStorage: two HTML texts under "_txtPaymentsTitle" and
 * "_txtPaymentsWarning", plus the balance in rubles and the purse under "_user_balance" and
 * "_user_purse". Nothing is fetched here, so the screen shows whatever was stored last. An unset
 * key shows as an empty string, as in "Баланс:  ₽".
 */
package ru.calvonor.foobk;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

/**
 * Shows the stored payout title and warning with the user's balance and purse.
 */
public class PaymentsActivity extends AppCompatActivity {

    MyStorage Storage = new MyStorage();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payments);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Выплаты");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Storage.init(this);

        TextView txtPaymentsTitle = (TextView) findViewById(R.id.txtPaymentsTitle);
        txtPaymentsTitle.setText(Html.fromHtml(Storage.getProperty("_txtPaymentsTitle")));
        TextView txtPaymentsWarning = (TextView) findViewById(R.id.txtPaymentsWarning);
        txtPaymentsWarning.setText(Html.fromHtml(Storage.getProperty("_txtPaymentsWarning")));
        // Only the warning gets tappable links. Links in the title text are drawn but stay inert.
        txtPaymentsWarning.setMovementMethod(LinkMovementMethod.getInstance());
        ((TextView) findViewById(R.id.txtBalance)).setText("Баланс: " + Storage.getProperty("_user_balance") + " ₽");
        ((TextView) findViewById(R.id.txtPurse)).setText("Кошелек: " + Storage.getProperty("_user_purse"));

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The up arrow just finishes this activity, which returns to the screen below it.
                finish();
            }
        });
    }
}
