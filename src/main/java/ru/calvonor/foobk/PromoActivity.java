/*
 * Steps through the ResourcesModel constants in declaration order. For each constant it replaces
 * the whole content view and fills the title, image, text, sub text and button from that
 * constant's resource ids. The index iScreen is the only state: the button advances it and
 * finishes the activity after the last constant.
 */
package ru.calvonor.foobk;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The first-run intro: the ResourcesModel screens one after another. Each screen's button moves
 * on, and the last one closes the intro.
 */
public class PromoActivity extends AppCompatActivity {

    int iScreen = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showScreen();
    }

    public void showScreen() {
        // iScreen stays below values().length here, because onCreate starts at 0 and the click
        // handler checks the bound before calling.
        ResourcesModel screen = ResourcesModel.values()[iScreen];
        setContentView(screen.getLayoutResourceId());
        ((TextView) findViewById(R.id.promo_title)).setText(screen.getTitleResourceId());
        ((ImageView) findViewById(R.id.promo_image)).setImageResource(screen.getmPromoImageResourceId());
        ((TextView) findViewById(R.id.promo_text)).setText(screen.getmTextPromoResourceId());
        ((TextView) findViewById(R.id.promo_sub)).setText(screen.getmTextPromoSubResourceId());
        Button button = (Button) findViewById(R.id.promo_button);
        button.setText(screen.getmTitleButtonResourceId());
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With n constants, the n-th click raises iScreen to n, so the check fails and the
                // activity finishes instead of redrawing.
                iScreen++;
                if (iScreen < ResourcesModel.values().length) {
                    showScreen();
                } else {
                    finish();
                }
            }
        });
    }
}
