/*
 * Tests NarutoActivity, the SDL host that the launcher starts. start() runs the real launcher flow
 * to obtain its intent, then builds the game activity from that intent. gamepad() replaces the
 * GamepadView's public listener with one that records each pad state in sent and then forwards it,
 * so tests can touch buttons at their laid-out centres and compare the recorded arrays. Each array
 * holds buttons, left X and Y, right X and Y, left trigger and right trigger, in the order
 * onPadChanged receives them. Other tests cover where the arguments come from, broken libraries,
 * and the StatsOverlay's polling, dragging and collapsing.
 */
package com.solsarex.port;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.View;

import app.gamepad.Button;
import app.gamepad.Callback;
import app.gamepad.GamepadView;
import app.gamepad.StatsOverlay;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsdl.app.SDLActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NarutoActivityTest {
    /**
     * Masks matched against Button.mask to find buttons; A is also expected to appear as this
     * value in the buttons word.
     */
    private static final int A = 0x1000;
    private static final int LEFT_TRIGGER = 0x10000;

    /** The pad states that reached the game, in order. */
    private final List<int[]> sent = new ArrayList<>();
    private SharedPreferences prefs;
    private String folder;

    /** SDL's host with a library that isn't there. */
    public static class WithoutLibrary extends NarutoActivity {
        @Override
        public String[] getLibraries() {
            // A library name that can't be loaded, so SDLActivity sets mBrokenLibraries.
            return new String[]{"ausente"};
        }
    }

    @Before
    public void setUp() {
        ShadowEnvironment.addExternalDir("sdcard");
        ShadowChoreographer.setPaused(true);
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("naruto", Activity.MODE_PRIVATE);
    }

    /** Opens the launcher with a game folder, presses JOGAR and starts what it starts. */
    private ActivityController<NarutoActivity> start() throws Exception {
        // gameFolder must run before open, so the launcher finds a valid folder and the tap starts
        // the game.
        folder = LauncherActivityTest.gameFolder("Jogo");
        LauncherActivity launcher = LauncherActivityTest.open();
        Ui.tap(launcher.actionText);
        // 800 ms covers the launcher's delay before it starts the game, as
        // playWritesTheConfigAndStartsTheGame shows.
        Ui.wait(800);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        ActivityController<NarutoActivity> game = Robolectric.buildActivity(NarutoActivity.class, intent).setup();
        Ui.wait(20);
        return game;
    }

    /** The game's gamepad, with what it sends to the game recorded on the way. */
    private GamepadView gamepad(NarutoActivity game) throws Exception {
        GamepadView gamepad = Ui.find(game.getWindow().getDecorView(), GamepadView.class).get(0);
        // The original callback is kept, so the game still receives every change while
        // onPadChanged is recorded on the way. getField finds only public fields.
        Callback toGame = gamepad.listener;
        Field listener = GamepadView.class.getField("listener");
        listener.setAccessible(true);
        listener.set(gamepad, new Callback() {
            @Override public void onStretchChanged(boolean stretch) {
                toGame.onStretchChanged(stretch);
            }
            @Override public void onPadChanged(int buttons, int leftX, int leftY, int rightX, int rightY, int leftTrigger, int rightTrigger) {
                sent.add(new int[]{buttons, leftX, leftY, rightX, rightY, leftTrigger, rightTrigger});
                toGame.onPadChanged(buttons, leftX, leftY, rightX, rightY, leftTrigger, rightTrigger);
            }
        });
        return gamepad;
    }

    private static Button button(GamepadView gamepad, int mask) {
        // A linear search by mask that throws an AssertionError carrying the mask when no button
        // matches.
        for (Button button : gamepad.buttons) if (button.mask == mask) return button;
        throw new AssertionError(mask);
    }

    private static void press(GamepadView gamepad, Button button) {
        // Touches the centre that layout computed, so the gamepad must already be laid out.
        Ui.touch(gamepad, MotionEvent.ACTION_DOWN, button.centerX, button.centerY);
    }

    private static void release(GamepadView gamepad, Button button) {
        Ui.touch(gamepad, MotionEvent.ACTION_UP, button.centerX, button.centerY);
    }

    @Test
    public void startsFromTheLaunchersIntentWithGamepadAndHiddenStats() throws Exception {
        NarutoActivity game = start().get();
        assertFalse(SDLActivity.mBrokenLibraries);
        // The game takes the folder as its only argument, adds one GamepadView to the content, and
        // keeps the stats overlay invisible until its first poll.
        assertArrayEquals(new String[]{folder}, game.getArguments());
        View content = game.findViewById(android.R.id.content);
        assertEquals(1, Ui.find(content, GamepadView.class).size());
        assertSame(game.statsView, Ui.find(content, StatsOverlay.class).get(0));
        assertEquals(View.INVISIBLE, game.statsView.getVisibility());
    }

    @Test
    public void argumentsComeFromTheIntentElseThePreferencesElseNone() {
        // An intent extra wins over the saved preference. With neither, an empty array comes back;
        // clearing the preferences changes the same activity's answer, so getArguments reads them
        // on every call.
        prefs.edit().putString("gameDirectory", "/salva").commit();
        NarutoActivity fromIntent = Robolectric.buildActivity(NarutoActivity.class,
                new Intent().putExtra("gameDirectory", "/enviada")).get();
        assertArrayEquals(new String[]{"/enviada"}, fromIntent.getArguments());
        NarutoActivity fromPreferences = Robolectric.buildActivity(NarutoActivity.class).get();
        assertArrayEquals(new String[]{"/salva"}, fromPreferences.getArguments());
        prefs.edit().clear().commit();
        assertEquals(0, fromPreferences.getArguments().length);
    }

    @Test
    public void brokenLibrariesStopTheSetup() {
        NarutoActivity game = Robolectric.buildActivity(WithoutLibrary.class).setup().get();
        // 1500 ms lets posted work run after the failed load; no stats view or gamepad is ever
        // added.
        Ui.wait(1500);
        assertTrue(SDLActivity.mBrokenLibraries);
        assertNull(game.statsView);
        assertTrue(Ui.find(game.getWindow().getDecorView(), GamepadView.class).isEmpty());
    }

    @Test
    public void aButtonPressAndReleaseReachTheGameOnceEach() throws Exception {
        GamepadView gamepad = gamepad(start().get());
        Button a = button(gamepad, A);
        press(gamepad, a);
        // A 2-pixel move within the button sends nothing, so the press and the all-zero release
        // are the only states sent.
        Ui.touch(gamepad, MotionEvent.ACTION_MOVE, a.centerX + 2, a.centerY);
        Ui.touch(gamepad, MotionEvent.ACTION_UP, a.centerX + 2, a.centerY);
        assertEquals(2, sent.size());
        assertArrayEquals(new int[]{A, 0, 0, 0, 0, 0, 0}, sent.get(0));
        assertArrayEquals(new int[7], sent.get(1));
    }

    @Test
    public void theLeftStickFloatsWithADeadZoneAndTriggersAreAxes() throws Exception {
        GamepadView gamepad = gamepad(start().get());
        // A touch at 0.6 and 0.75 of the height, from the top-left corner, is expected to land in
        // the floating left-stick area, where the base jumps to the touch.
        float x = gamepad.getHeight() * 0.6f, y = gamepad.getHeight() * 0.75f;
        Ui.touch(gamepad, MotionEvent.ACTION_DOWN, x, y);
        assertEquals(x, gamepad.leftStick.baseX, 0f);
        // The touch-down already sent one state; a move of 5% of stickRadius stays inside the dead
        // zone and sends none.
        Ui.touch(gamepad, MotionEvent.ACTION_MOVE, x + gamepad.stickRadius * 0.05f, y);
        assertEquals(1, sent.size());
        // A drag of two radii to the left gives full -32767 on X, and the base follows to stay one
        // radius behind the finger, at x - stickRadius.
        Ui.touch(gamepad, MotionEvent.ACTION_MOVE, x - gamepad.stickRadius * 2, y);
        assertArrayEquals(new int[]{0, -32767, 0, 0, 0, 0, 0}, sent.get(1));
        assertEquals(x - gamepad.stickRadius, gamepad.leftStick.baseX, 0.01f);
        Ui.touch(gamepad, MotionEvent.ACTION_UP, x - gamepad.stickRadius * 2, y);
        assertArrayEquals(new int[7], sent.get(2));

        // The left trigger button drives the trigger axis to 255 and sets no bit in the buttons
        // word.
        press(gamepad, button(gamepad, LEFT_TRIGGER));
        assertArrayEquals(new int[]{0, 0, 0, 0, 0, 255, 0}, sent.get(3));
    }

    @Test
    public void theMenuButtonSendsNoButtonsWhileOpen() throws Exception {
        GamepadView gamepad = gamepad(start().get());
        Button a = button(gamepad, A);
        Button menu = gamepad.leftStickButton;
        press(gamepad, a);
        // A second finger at index 1 goes down on the menu button while A is held; the pointer
        // index is shifted into the action value.
        Ui.touch(gamepad, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT,
                a.centerX, a.centerY, menu.centerX, menu.centerY);
        assertTrue(gamepad.menuOpen);
        Ui.touch(gamepad, MotionEvent.ACTION_MOVE, a.centerX, a.centerY, menu.centerX, menu.centerY);
        Ui.touch(gamepad, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT,
                a.centerX, a.centerY, menu.centerX, menu.centerY);
        release(gamepad, a);
        press(gamepad, a);
        release(gamepad, a);
        // While the menu is open, releasing and pressing A send nothing, so only A's press and one
        // all-zero state reached the game.
        assertEquals(2, sent.size());
        assertArrayEquals(new int[7], sent.get(1));

        // Pressing and releasing the menu button again closes it, and A reaches the game once
        // more.
        press(gamepad, menu);
        release(gamepad, menu);
        assertFalse(gamepad.menuOpen);
        press(gamepad, a);
        assertArrayEquals(new int[]{A, 0, 0, 0, 0, 0, 0}, sent.get(sent.size() - 1));
    }

    @Test
    public void theStretchButtonFlipsAndSavesStretchOnEachPress() throws Exception {
        GamepadView gamepad = gamepad(start().get());
        Button stretch = gamepad.rightStickButton;
        assertFalse(gamepad.stretch);
        press(gamepad, stretch);
        // A move during the press doesn't cancel it; each completed press flips stretch and saves
        // it.
        Ui.touch(gamepad, MotionEvent.ACTION_MOVE, stretch.centerX + 1, stretch.centerY);
        release(gamepad, stretch);
        assertTrue(gamepad.stretch);
        assertTrue(prefs.getBoolean("stretch", false));
        press(gamepad, stretch);
        release(gamepad, stretch);
        assertFalse(gamepad.stretch);
        assertFalse(prefs.getBoolean("stretch", true));
    }

    @Test
    public void statsShowAfterAPollAndMoveCollapseAndExpand() throws Exception {
        StatsOverlay stats = start().get().statsView;
        View screen = (View) stats.getParent();
        // The overlay starts centred horizontally at its expanded width of 230 dp, one sixth of
        // the way down the screen.
        assertEquals((screen.getWidth() - Math.round(230 * stats.density)) / 2f, stats.getX(), 0.5f);
        assertEquals(screen.getHeight() / 6f, stats.getY(), 0.5f);
        // It turns visible once the first poll, about a second in, fills five values.
        Ui.wait(1000);
        assertEquals(View.VISIBLE, stats.getVisibility());
        assertEquals(5, stats.values.length);

        Ui.touch(stats, MotionEvent.ACTION_DOWN, stats.getX() + 20, stats.getY() + 20);
        // A drag far past the corner clamps the overlay to the bottom-right edge, and the clamped
        // position is saved as stats_x and stats_y.
        Ui.touch(stats, MotionEvent.ACTION_MOVE, 10000, 10000);
        Ui.touch(stats, MotionEvent.ACTION_UP, 10000, 10000);
        assertEquals(screen.getWidth() - stats.getWidth(), stats.getX(), 0f);
        assertEquals(screen.getHeight() - stats.getHeight(), stats.getY(), 0f);
        assertEquals(stats.getX(), prefs.getFloat("stats_x", -1), 0f);
        assertEquals(stats.getY(), prefs.getFloat("stats_y", -1), 0f);

        // A tap near the top-right corner collapses the overlay to 74 dp; a tap at the top-left
        // expands it again and clamps X again, so the wider overlay still ends at the right edge.
        Ui.tap(stats, stats.getWidth() - 10, 10);
        assertTrue(stats.collapsed);
        assertEquals(Math.round(74 * stats.density), stats.getWidth());
        Ui.tap(stats, 5, 5);
        assertFalse(stats.collapsed);
        assertEquals(Math.round(230 * stats.density), stats.getWidth());
        assertEquals(screen.getWidth() - stats.getWidth(), stats.getX(), 0f);
    }

    @Test
    public void aSavedStatsPositionIsRestoredInsideTheScreen() throws Exception {
        // A saved Y of 5000 lies below the screen and is pulled back in using a height of 100 dp,
        // while the saved X of 40 is kept.
        prefs.edit().putFloat("stats_x", 40).putFloat("stats_y", 5000).commit();
        StatsOverlay stats = start().get().statsView;
        View screen = (View) stats.getParent();
        assertEquals(40, stats.getX(), 0f);
        assertEquals(screen.getHeight() - Math.round(100 * stats.density), stats.getY(), 0f);
    }

    @Test
    public void statsArePolledEverySecondUntilDestroyed() throws Exception {
        ActivityController<NarutoActivity> controller = start();
        StatsOverlay stats = controller.get().statsView;
        Ui.wait(1000);
        float[] shown = stats.values;
        Ui.wait(1000);
        // Each poll replaces the values array instead of refilling it, so assertNotSame proves a
        // new poll ran, and the later assertSame proves polling stopped after destroy.
        assertNotSame(shown, stats.values);
        controller.pause().stop().destroy();
        shown = stats.values;
        Ui.wait(3000);
        assertSame(shown, stats.values);
    }
}
