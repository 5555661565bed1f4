/*
 * Shows the FAQ, an HTML text kept in MyStorage under "_txtFaq", in a text view whose links can be
 * tapped. The toolbar's up arrow closes the screen.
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
 * Shows the stored FAQ text.
 */
public class FAQActivity extends AppCompatActivity {

    MyStorage Storage = new MyStorage();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Вопросы и ответы");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The storage must be opened before the read below. An absent key reads as "", which
        // leaves the view empty.
        Storage.init(this);

        TextView txtFaq = (TextView) findViewById(R.id.txtFaq);
        txtFaq.setText(Html.fromHtml(Storage.getProperty("_txtFaq")));
        // Without the link movement method, the anchors in the HTML are drawn but do not respond
        // to taps.
        txtFaq.setMovementMethod(LinkMovementMethod.getInstance());

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
