package ru.calvonor.foobk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.support.v7.widget.Toolbar;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

import ru.calvonor.foobk.backend.Backend;

/** Starts the backend stand-in and the app as a device does, and waits for their work. */
class Device {

    static Backend backend;
    static ActivityController<MainActivity> controller;

    static MainActivity start() throws Exception {
        backend = Backend.start();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        return controller.get();
    }

    /** Starts the app, walks past the intro and answers the sign-in picker with this account. */
    static MainActivity signIn(String email) throws Exception {
        return answerSignIn(start(), email);
    }

    /** Comes back to the started app from its intro and answers the sign-in picker. */
    static MainActivity answerSignIn(MainActivity activity, String email) throws Exception {
        controller.pause().resume();
        shadowOf(activity).receiveResult(started(activity, GoogleSignInApi.ACTION_SIGN_IN), Activity.RESULT_OK,
                new Intent().putExtra(GoogleSignInApi.EXTRA_ACCOUNT, email));
        final PrimaryFragment offers = tab(activity, PrimaryFragment.class);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return offers.listView.getAdapter().getCount() > 1 && offers.textBalance.getText().length() > 1
                        && MyStorage.getProperty("_promocode").length() > 0;
            }
        });
        return activity;
    }

    /** The next intent that this activity started with the given action, skipping others. */
    static Intent started(Activity activity, String action) {
        Intent intent;
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
            if (action.equals(intent.getAction()) || action.equals(intent.getComponent() == null ? null : intent.getComponent().getClassName())) {
                return intent;
            }
        }
        throw new AssertionError("not started: " + action);
    }

    static <T extends Fragment> T tab(MainActivity activity, Class<T> type) {
        Fragment tabs = activity.getSupportFragmentManager().findFragmentById(R.id.mainFrame);
        for (Fragment fragment : tabs.getChildFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("no tab " + type.getSimpleName());
    }

    /** Whether the activity's window shows a text view with this text, a snackbar's say. */
    static boolean shows(Activity activity, String text) {
        return shows(activity.getWindow().getDecorView(), text);
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /** Taps the toolbar's up arrow. */
    static void up(Activity activity) {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
    }

    /** Runs the main looper until the condition holds, for about ten seconds at most. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    /** Runs the main looper for a while, so that the requests under way come back. */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
