/*
 * Lists the four intro screens; each constant bundles six resource ids: title text, button text,
 * promo image, promo text, promo subtitle and layout. Every screen uses the same layout,
 * view_screen_1, and differs only in its strings and image. Callers read the ids through the
 * getters. Because an enum has one instance per constant for the whole process, the single setter
 * changes that value for every user of the constant.
 */
package ru.calvonor.foobk;

public enum ResourcesModel {

    FIRST_SCREEN(R.string.txt_screen_1, R.string.txt_screen_b1, R.drawable.screen1, R.string.txt_promo1, R.string.txt_promo_sub1, R.layout.view_screen_1),
    SECOND_SCREEN(R.string.txt_screen_2, R.string.txt_screen_b2, R.drawable.screen2,R.string.txt_promo2, R.string.txt_promo_sub2, R.layout.view_screen_1),
    THIRD_SCREEN(R.string.txt_screen_3, R.string.txt_screen_b3, R.drawable.screen3, R.string.txt_promo3, R.string.txt_promo_sub3, R.layout.view_screen_1),
    FOUR_SCREEN(R.string.txt_screen_4,  R.string.txt_screen_b4,  R.drawable.screen4, R.string.txt_promo4, R.string.txt_promo_sub4, R.layout.view_screen_1);

    private int mTitleResourceId;
    private int mLayoutResourceId;
    private int mTitleButtonResourceId;
    private int mPromoImageResourceId;
    private int mTextPromoResourceId;
    private int mTextPromoSubResourceId;


    /**
     * The layout id comes last in the argument list, even though it is assigned second.
     */
    ResourcesModel(int titleResId, int titleButtonResId, int promoImageResourceId, int textPromoResourceId, int textPromoSubResourceId, int layoutResId) {
        mTitleResourceId = titleResId;
        mLayoutResourceId = layoutResId;
        mTitleButtonResourceId = titleButtonResId;
        mPromoImageResourceId = promoImageResourceId;
        mTextPromoResourceId = textPromoResourceId;
        mTextPromoSubResourceId = textPromoSubResourceId;
    }

    public int getTitleResourceId() {
        return mTitleResourceId;
    }

    public int getLayoutResourceId() {
        return mLayoutResourceId;
    }

    public int getmTitleButtonResourceId() {
        return mTitleButtonResourceId;
    }

    /**
     * This changes the shared enum constant itself, so every later reader in the process sees the
     * new id.
     */
    public void setmTitleButtonResourceId(int mTitleButtonResourceId) {
        this.mTitleButtonResourceId = mTitleButtonResourceId;
    }

    public int getmPromoImageResourceId() {
        return mPromoImageResourceId;
    }

    public int getmTextPromoResourceId() {
        return mTextPromoResourceId;
    }

    public int getmTextPromoSubResourceId() {
        return mTextPromoSubResourceId;
    }
}
