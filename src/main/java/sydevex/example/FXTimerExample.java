package sydevex.example;

import javafx.application.Application;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import sydevex.controls.FXTimer;

/**
 * The library's example: a window with two FXTimer tiles. Each tile's listener prints every
 * callback, keeps the total of the timers included in the total, and takes a deleted tile out of
 * the window.
 */
public class FXTimerExample extends Application
{
    private final VBox tiles = new VBox(5.0);
    private final Label lblTotal = new Label();
    /**
     * Seconds counted by the timers that are included in the total.
     */
    private int totalSecs = 0;

    public static void main(String[] args)
    {
        launch(args);
    }

    @Override
    public void start(Stage stage)
    {
        this.addTimer();
        this.addTimer();
        this.addToTotal(0);
        VBox root = new VBox(5.0, this.tiles, this.lblTotal);
        root.setPadding(new Insets(5.0));
        stage.setTitle("FXTimer example");
        stage.setScene(new Scene(root));
        stage.show();
    }

    private void addTimer()
    {
        this.tiles.getChildren().add(new FXTimer(new FXTimer.FXTimerEventListener()
        {
            @Override
            public void onDelete(FXTimer timer)
            {
                System.out.println("onDelete(" + timer.getTimerName() + ")");
                if (timer.isIncludedInTotal())
                    addToTotal(-timer.getAccumulatedTimeSecs());
                tiles.getChildren().remove(timer);
            }

            @Override
            public void onPlay(FXTimer timer)
            {
                System.out.println("onPlay(" + timer.getTimerName() + ")");
            }

            @Override
            public void onTick(FXTimer timer, int ticks)
            {
                System.out.println("onTick(" + timer.getTimerName() + ", " + ticks + ")");
                if (timer.isIncludedInTotal())
                    addToTotal(ticks);
            }

            @Override
            public void onReset(FXTimer timer, int accumulatedSecs)
            {
                System.out.println("onReset(" + timer.getTimerName() + ", " + accumulatedSecs + ")");
                if (timer.isIncludedInTotal())
                    addToTotal(-accumulatedSecs);
            }

            @Override
            public void onIncludeInTotalChanged(boolean included, int accumulatedSecs)
            {
                System.out.println("onIncludeInTotalChanged(" + included + ", " + accumulatedSecs + ")");
                addToTotal(included ? accumulatedSecs : -accumulatedSecs);
            }
        }));
    }

    /**
     * Adds the seconds, negative to take them out, and shows the new total.
     */
    private void addToTotal(int secs)
    {
        this.totalSecs += secs;
        this.lblTotal.setText("Total: " + FXTimer.secondsToHms(this.totalSecs) + "  (" + FXTimer.secondsToHours(this.totalSecs) + " h)");
    }
}
