package com.igaworks.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.VideoView;

import adserver.AdServer;
import com.igaworks.adpopcorn.activity.dialog.VideoCampaignDialog;
import com.qualavik.mylittlepet.AppHost;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The ad library's example (README): the ad-server stand-in, then ExampleHostActivity under Robolectric. It taps the
 * activity's buttons and what each job then shows as a person does, and prints the texts on screen after each step.
 * Where the video plays it also does the media player's part (the video is ready, then plays to its end).
 * Not part of the test suite (its name matches no test pattern): run it with
 * mvn -q test -Dtest=AdExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AdExample {
    private final AppHost host = new AppHost();
    private ExampleHostActivity screen;

    @Test
    public void run() throws IOException {
        AdServer server = AdServer.start();
        try {
            screen = Robolectric.buildActivity(ExampleHostActivity.class).setup().get();

            screen.loadVideo.performClick();
            host.runUntil(() -> screen.showVideo.isEnabled(), 5000);
            show("video ad loaded");

            screen.showVideo.performClick();
            host.runUntil(() -> Screens.dialog(VideoCampaignDialog.class) != null, 5000);
            show("video ad shown");
            VideoView player = Screens.find(Screens.dialog(VideoCampaignDialog.class).getWindow().getDecorView(), VideoView.class);
            host.run(700);
            shadowOf(player).getOnPreparedListener().onPrepared(null);
            shadowOf(player).getOnCompletionListener().onCompletion(null);
            host.runUntil(() -> Screens.latestToast() != null, 5000);
            show("video played to its end; toast: " + Screens.latestToast());
            Screens.dialog(VideoCampaignDialog.class).onBackPressed();
            host.run(200);
            show("video closed");

            screen.history.performClick();
            host.run(1000);
            show("participation history, with the PlusLock gauge");
            closeDialogs();

            screen.support.performClick();
            host.run(1000);
            show("customer support");
            Screens.tap("Select inquiry type");
            host.run(300);
            show("inquiry types");
            Screens.tap("Reward not received");
            host.run(300);
            Screens.field("Email").setText("pet.owner");
            Screens.field("Describe").setText("My coins did not arrive.");
            Screens.tap("Send");
            host.run(1000);
            show("inquiry sent");
            Screens.tap("OK");
            host.run(300);

            screen.plusLockHelp.performClick();
            host.run(1000);
            show("PlusLock help");
            Screens.tap("OK");
            host.run(300);
            show("PlusLock help confirmed");

            screen.offerwall.performClick();
            host.runUntil(() -> screen.cards.getChildCount() > 0, 5000);
            host.run(500);
            show("offer cards of page 1");
        } finally {
            server.stop();
        }
    }

    private void closeDialogs() {
        for (Dialog d : Screens.dialogs())
            d.dismiss();
        host.run(200);
    }

    /** The host screen's status line and offer cards, then the texts of the dialogs on screen. */
    private void show(String step) {
        System.out.println("== " + step);
        System.out.println("   [host] " + screen.status.getText());
        for (String text : AppHost.texts(screen.cards))
            System.out.println("   [card] " + text);
        for (String text : Screens.texts())
            System.out.println("   " + text.replace('\n', ' '));
    }
}
