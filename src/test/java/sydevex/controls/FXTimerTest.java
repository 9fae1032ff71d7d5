/*
 * Exercises FXTimer tiles end to end on the JavaFX thread, checking labels, images, state and the
 * strings the recorder listener collects. Each test opens a tile in its own stage and drives the
 * tile's children by index with synthetic mouse and key events. The fx helpers hand work to the FX
 * thread and block until it finishes, and poll retries a check until it holds. The click helper
 * returns a future because a confirmation dialog keeps the FX handler waiting; answer then presses
 * the dialog button from the test thread. After each test every window is hidden, while the
 * platform stays alive for the next test.
 */
package sydevex.controls;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.event.EventType;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.effect.SepiaTone;
import javafx.scene.image.Image;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.jfoenix.controls.JFXToggleButton;

/**
 * Drives real FXTimer tiles in real stages on the FX thread: clicks their child nodes, answers
 * their confirmation dialogs and waits for their timeline.
 */
class FXTimerTest
{
    /** Child indexes in the order FXTimer adds its nodes. */
    private static final int NAME = 0, TIME = 1, HOURS = 2, PLAY = 3, RESET = 4, DELETE = 5, TOGGLE = 6;

    /**
     * The listener adds on the FX thread while test methods read on the test thread, so a
     * thread-safe list is used.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Turns each callback into a short string, such as "tick 1" or "include false 3", so tests can
     * compare the whole call sequence.
     */
    private final FXTimer.FXTimerEventListener recorder = new FXTimer.FXTimerEventListener()
    {
        public void onDelete(FXTimer timer) { events.add("delete"); }
        public void onPlay(FXTimer timer) { events.add("play"); }
        public void onTick(FXTimer timer, int ticks) { events.add("tick " + ticks); }
        public void onReset(FXTimer timer, int secs) { events.add("reset " + secs); }
        public void onIncludeInTotalChanged(boolean included, int secs) { events.add("include " + included + " " + secs); }
    };

    @BeforeAll
    static void startFx()
    {
        // Platform.startup may run only once per JVM, so it sits in a per-class setup.
        Platform.startup(() -> { });
        // Without this, hiding every window after a test would shut the FX platform down and later
        // tests could not run.
        Platform.setImplicitExit(false);
    }

    @AfterEach
    void closeWindows() throws Exception
    {
        // Hiding a window removes it from Window.getWindows(), so the loop walks a copy to avoid
        // changing the list it iterates.
        fx(() -> new ArrayList<>(Window.getWindows()).forEach(Window::hide));
    }

    static <T> T fx(Callable<T> call) throws Exception
    {
        CompletableFuture<T> result = new CompletableFuture<>();
        // Any Throwable, including a failed assertion inside the callable, completes the future
        // exceptionally, so get rethrows it and the test fails.
        Platform.runLater(() -> { try { result.complete(call.call()); } catch (Throwable e) { result.completeExceptionally(e); } });
        // Blocks the calling thread, so this must not be called from the FX thread itself: the
        // queued work could not run and the call would time out after ten seconds.
        return result.get(10, TimeUnit.SECONDS);
    }

    static void fx(Runnable run) throws Exception
    {
        // Adapts a Runnable to the Callable form by returning null.
        fx(() -> { run.run(); return null; });
    }

    /** Polls the value on the FX thread until it is non-null and not false, for at most ten seconds. */
    static <T> T poll(Callable<T> value) throws Exception
    {
        // The deadline comes from nanoTime, and the loop sleeps 20 ms between checks.
        for (long end = System.nanoTime() + 10_000_000_000L; System.nanoTime() < end; Thread.sleep(20))
        {
            T v = fx(value);
            // Any other value counts as ready, so a caller can return a number once a condition
            // holds, as resetAsksThenClearsAndPlaysOn does, or null while it does not.
            if (v != null && !Boolean.FALSE.equals(v))
                return v;
        }
        return fail("timed out");
    }

    FXTimer show(FXTimer.FXTimerEventListener listener) throws Exception
    {
        return fx(() ->
        {
            // A null listener selects the no-argument constructor, which covers tiles built
            // without a listener.
            FXTimer timer = listener == null ? new FXTimer() : new FXTimer(listener);
            Stage stage = new Stage();
            stage.setScene(new Scene(timer));
            stage.show();
            return timer;
        });
    }

    static <N extends Node> N child(FXTimer timer, int index)
    {
        // The cast is unchecked, so a wrong index or type shows up as a ClassCastException where
        // the caller uses the node.
        @SuppressWarnings("unchecked")
        N node = (N) timer.getChildrenUnmodifiable().get(index);
        return node;
    }

    static void mouse(Node node, EventType<MouseEvent> type)
    {
        // Primary button, one click at (1,1), no modifier keys, and only the last flag
        // (stillSincePress) set; the event goes straight to the node without passing through the
        // scene.
        Event.fireEvent(node, new MouseEvent(node, node, type, 1, 1, 1, 1, MouseButton.PRIMARY, 1,
                false, false, false, false, false, false, false, false, false, true, null));
    }

    /** Clicks without waiting, since the handler may block in a dialog; the future ends with it. */
    static CompletableFuture<Object> click(FXTimer timer, int index)
    {
        CompletableFuture<Object> done = new CompletableFuture<>();
        // If the mouse handler throws, done is never completed and a later get times out instead
        // of reporting the exception.
        Platform.runLater(() -> { mouse(child(timer, index), MouseEvent.MOUSE_CLICKED); done.complete(null); });
        return done;
    }

    static void clickAndWait(FXTimer timer, int index) throws Exception
    {
        // Used only for clicks whose handler opens no dialog; a dialog would keep the future open
        // until the ten-second timeout.
        click(timer, index).get(10, TimeUnit.SECONDS);
    }

    /** Waits for the open confirmation dialog. */
    static DialogPane dialog() throws Exception
    {
        // The dialog appears some time after the click runnable starts, so the showing windows are
        // polled for one whose root is a DialogPane.
        return poll(() -> Window.getWindows().stream().filter(Window::isShowing)
                .map(w -> w.getScene().getRoot()).filter(r -> r instanceof DialogPane)
                .map(r -> (DialogPane) r).findFirst().orElse(null));
    }

    /** Presses the open dialog's button with that text and returns the dialog's message. */
    static String answer(String buttonText) throws Exception
    {
        DialogPane pane = dialog();
        return fx(() ->
        {
            // When no button text matches, nothing is pressed and the dialog stays open.
            for (ButtonType type : pane.getButtonTypes())
                if (type.getText().equals(buttonText))
                    ((Button) pane.lookupButton(type)).fire();
            // Read after the press; the pane object still holds its content text once the dialog
            // closes.
            return pane.getContentText();
        });
    }

    static String imageName(FXTimer timer, int index)
    {
        String url = ((ImageButton) child(timer, index)).getImage().getUrl();
        // Keeps only the file name after the last slash, e.g. ".../images/play.png" gives
        // "play.png".
        return url.substring(url.lastIndexOf('/') + 1);
    }

    static String label(FXTimer timer, int index)
    {
        return ((Label) child(timer, index)).getText();
    }

    /** Runs the action with standard output captured and returns what it printed. */
    static String printed(Callable<Object> action) throws Exception
    {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        // System.out is global, so output from any thread during the action is captured; the
        // finally block restores the stream even when the action throws.
        try { action.call(); } finally { System.setOut(out); }
        return buffer.toString();
    }

    @Test
    void showsNewTileWithStylesheetAndImages() throws Exception
    {
        // Runs the same checks for a tile built without a listener and for one built with the
        // recorder.
        for (FXTimer.FXTimerEventListener listener : new FXTimer.FXTimerEventListener[] { null, this.recorder })
        {
            FXTimer timer = show(listener);
            fx(() ->
            {
                assertEquals("New Timer", ((TextField) child(timer, NAME)).getText());
                assertEquals("00:00:00", label(timer, TIME));
                assertEquals("0.0", label(timer, HOURS));
                assertEquals(Color.WHITE, ((Label) child(timer, TIME)).getTextFill());
                assertEquals("play.png", imageName(timer, PLAY));
                assertEquals("reset.png", imageName(timer, RESET));
                assertEquals("delete.png", imageName(timer, DELETE));
                assertTrue(((JFXToggleButton) child(timer, TOGGLE)).isSelected());
                BackgroundFill fill = timer.getBackground().getFills().get(0);
                assertEquals(Color.web("#2b3a4a"), fill.getFill());
            });
        }
        // Building and showing a tile calls no listener method.
        assertTrue(this.events.isEmpty());
    }

    @Test
    void playButtonStartsPausesAndResumes() throws Exception
    {
        FXTimer timer = show(this.recorder);
        clickAndWait(timer, PLAY);
        assertEquals(List.of("play"), this.events);
        assertTrue(fx(() -> timer.isPlaying() && "pause.png".equals(imageName(timer, PLAY))));
        // Waits for the display to reach one second; the tick recorded just after "play" carries
        // 1.
        poll(() -> timer.getCurrentTimeStr().equals("00:00:01"));
        assertEquals("tick 1", this.events.get(1));
        clickAndWait(timer, PLAY);
        double stoppedAt = fx(() -> timer.getCurrentTimeSecs());
        assertTrue(fx(() -> timer.isPaused() && "play.png".equals(imageName(timer, PLAY))));
        // Waits 300 ms so that a timer still running would have moved its current time.
        Thread.sleep(300);
        assertEquals(stoppedAt, fx(() -> timer.getCurrentTimeSecs()));
        assertTrue(fx(() -> timer.getAccumulatedTimeSecs()) >= 1);
        clickAndWait(timer, PLAY);
        assertEquals("play", this.events.get(this.events.size() - 1));
        poll(() -> timer.getCurrentTimeSecs() > stoppedAt && timer.isPlaying());
    }

    @Test
    void playAndPauseFromCallerOnFreshTimer() throws Exception
    {
        FXTimer timer = show(this.recorder);
        // Calling play directly notifies the listener in the same way as clicking the play button.
        fx(() -> timer.play());
        assertEquals(List.of("play"), this.events);
        assertTrue(fx(() -> timer.isPlaying() && "pause.png".equals(imageName(timer, PLAY))));
        poll(() -> this.events.contains("tick 1") && label(timer, TIME).equals("00:00:01"));
        fx(() -> timer.pause());
        assertTrue(fx(() -> timer.isPaused() && "play.png".equals(imageName(timer, PLAY))));
    }

    @Test
    void countsSecondsWithoutListener() throws Exception
    {
        FXTimer timer = show(null);
        clickAndWait(timer, PLAY);
        // Current time is fractional, so 1.5 proves it runs past whole ticks without a listener.
        poll(() -> timer.getCurrentTimeSecs() >= 1.5);
        assertTrue(fx(() -> timer.getAccumulatedTimeSecs()) >= 1);
    }

    @Test
    void resetAsksThenClearsAndPlaysOn() throws Exception
    {
        FXTimer timer = show(this.recorder);
        // Never started: no dialog, nothing changes.
        clickAndWait(timer, RESET);
        assertTrue(this.events.isEmpty());

        clickAndWait(timer, PLAY);
        poll(() -> timer.getAccumulatedTimeSecs() >= 1);
        // Not waited on yet: the handler stays blocked in the dialog until answer presses a
        // button.
        CompletableFuture<Object> cancelled = click(timer, RESET);
        assertEquals("Reset timer \"New Timer\" ?", answer("Cancel"));
        cancelled.get(10, TimeUnit.SECONDS);
        assertTrue(fx(() -> timer.isPlaying() && timer.getAccumulatedTimeSecs() >= 1));
        assertFalse(this.events.stream().anyMatch(e -> e.startsWith("reset")));

        CompletableFuture<Object> confirmed = click(timer, RESET);
        // The timer pauses while the confirmation is open, so the accumulated seconds stay fixed
        // and can be compared with the count the reset event reports.
        int counted = poll(() -> timer.isPaused() ? timer.getAccumulatedTimeSecs() : null);
        answer("Yes");
        confirmed.get(10, TimeUnit.SECONDS);
        assertTrue(this.events.contains("reset " + counted));
        fx(() ->
        {
            assertEquals("00:00:00", label(timer, TIME));
            assertEquals("0.0", label(timer, HOURS));
            assertEquals(0, timer.getAccumulatedTimeSecs());
            // Under one second because the timer starts playing again straight after being
            // cleared.
            assertTrue(timer.getCurrentTimeSecs() < 1);
            assertTrue(timer.isPlaying());
        });
        assertEquals("play", this.events.get(this.events.size() - 1));
    }

    @Test
    void deleteAsksThenNotifiesAndStaysPaused() throws Exception
    {
        FXTimer timer = show(this.recorder);
        clickAndWait(timer, PLAY);
        CompletableFuture<Object> cancelled = click(timer, DELETE);
        assertEquals("Delete timer \"New Timer\" ?", answer("Cancel"));
        cancelled.get(10, TimeUnit.SECONDS);
        assertTrue(fx(() -> timer.isPlaying()));

        CompletableFuture<Object> confirmed = click(timer, DELETE);
        DialogPane pane = dialog();
        // The first button type of the delete dialog is styled with a red colour.
        assertTrue(fx(() -> pane.lookupButton(pane.getButtonTypes().get(0)).getStyle().contains("#c41010")));
        answer("Delete");
        confirmed.get(10, TimeUnit.SECONDS);
        assertEquals("delete", this.events.get(this.events.size() - 1));
        // Deleting notifies the listener and leaves the tile paused; removing it from its parent
        // is left to the listener.
        assertTrue(fx(() -> timer.isPaused()));

        FXTimer lone = show(null);
        String out = printed(() ->
        {
            CompletableFuture<Object> deleted = click(lone, DELETE);
            answer("Delete");
            return deleted.get(10, TimeUnit.SECONDS);
        });
        // Without a listener, a confirmed delete prints an error line instead of notifying.
        assertTrue(out.contains("[ERROR] Could not notify delete"), out);
    }

    @Test
    void includeToggleNotifiesOrPrints() throws Exception
    {
        FXTimer timer = show(this.recorder);
        clickAndWait(timer, PLAY);
        poll(() -> timer.getAccumulatedTimeSecs() >= 1);
        // The second click pauses the timer so the accumulated seconds cannot change between the
        // two toggles.
        clickAndWait(timer, PLAY);
        JFXToggleButton toggle = child(timer, TOGGLE);
        fx(() -> toggle.fire());
        assertFalse(fx(() -> timer.isIncludedInTotal()));
        fx(() -> toggle.fire());
        int secs = fx(() -> timer.getAccumulatedTimeSecs());
        // Both events carry the same accumulated seconds, first for leaving the total and then for
        // rejoining it.
        assertEquals(List.of("include false " + secs, "include true " + secs), this.events.subList(this.events.size() - 2, this.events.size()));
        assertTrue(fx(() -> timer.isIncludedInTotal()));

        FXTimer lone = show(null);
        String out = printed(() -> { fx(() -> ((JFXToggleButton) child(lone, TOGGLE)).fire()); return null; });
        // Without a listener, the toggle prints an info line with the new state.
        assertTrue(out.contains("[INFO] Changed state to false"), out);
    }

    @Test
    void typingRenamesAndEnterOrClickEndsEditing() throws Exception
    {
        FXTimer timer = show(this.recorder);
        TextField name = child(timer, NAME);
        fx(() ->
        {
            name.requestFocus();
            name.selectAll();
            for (char c : "Writing the long report".toCharArray())
                Event.fireEvent(name, new KeyEvent(KeyEvent.KEY_TYPED, String.valueOf(c), "", KeyCode.UNDEFINED, false, false, false, false));
            assertEquals("Writing the long report", timer.getTimerName());
            assertEquals("Writing the long report", name.getTooltip().getText());
            // Releasing Enter moves focus from the name field to the tile itself.
            Event.fireEvent(name, new KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.ENTER, false, false, false, false));
            assertSame(timer, timer.getScene().getFocusOwner());
            name.requestFocus();
            // A click on the tile also takes focus away from the name field.
            mouse(timer, MouseEvent.MOUSE_CLICKED);
            assertSame(timer, timer.getScene().getFocusOwner());
        });
    }

    @Test
    void buttonsTurnSepiaWhileHovered() throws Exception
    {
        FXTimer timer = show(this.recorder);
        fx(() ->
        {
            for (int index : new int[] { PLAY, RESET, DELETE })
            {
                Node button = child(timer, index);
                mouse(button, MouseEvent.MOUSE_ENTERED);
                assertInstanceOf(SepiaTone.class, button.getEffect());
                mouse(button, MouseEvent.MOUSE_EXITED);
                assertNull(button.getEffect());
            }
        });
    }

    @Test
    void formatsTimes()
    {
        // 3725.4 s is 1 h, 2 min and 5.4 s; the fraction is dropped from the seconds field.
        assertEquals("01:02:05", FXTimer.secondsToHms(3725.4));
        // 366 / 3600 ≈ 0.102, shown with one decimal as "0.1"; 5400 / 3600 gives 1.5.
        assertEquals("0.1", FXTimer.secondsToHours(366));
        assertEquals("1.5", FXTimer.secondsToHours(5400));
    }

    @Test
    void imageButtonsShowBaseOrActiveImage()
    {
        Image base = new Image(FXTimer.class.getResource("/resources/images/play.png").toExternalForm());
        Image active = new Image(FXTimer.class.getResource("/resources/images/pause.png").toExternalForm());
        ImageButton button = new ImageButton();
        // The same checks run on the ImageButton in this package and on the one in sydevex.libs,
        // and both must behave alike.
        sydevex.libs.ImageButton libButton = new sydevex.libs.ImageButton();
        button.setBaseImage(base);
        button.setActiveImage(active);
        libButton.setBaseImage(base);
        libButton.setActiveImage(active);
        button.setActive(true);
        libButton.setActive(true);
        assertSame(active, button.getImage());
        assertSame(active, libButton.getImage());
        button.setActive(false);
        libButton.setActive(false);
        assertSame(base, button.getImage());
        assertSame(base, libButton.getImage());
    }
}
