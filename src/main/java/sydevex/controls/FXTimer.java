/*
 * Builds a self-contained stopwatch card with an editable name, an hh:mm:ss label, a
 * tenths-of-hours label, play/pause, reset and delete image buttons, and an include-in-total
 * toggle. A Timeline created on the first start adds 100 ms to time on every frame and redraws
 * both labels. Each time the hh:mm:ss text changes, it counts one second in accumulatedTimeSecs
 * and reports a tick to the optional FXTimerEventListener. Starting and pausing always go through
 * toggleTimerState, which flips paused and the play button's image together. Reset and delete
 * pause a running timer while their confirmation dialog is open.
 */
package sydevex.controls;

import com.jfoenix.controls.JFXToggleButton;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.event.EventTarget;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.effect.SepiaTone;
import javafx.scene.image.Image;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Color;
import javafx.util.Duration;

public class FXTimer extends AnchorPane
{
    /**
     * Added to the pane's style classes so rules in the user-agent stylesheet can target this
     * control.
     */
    private static final String DEFAULT_STYLE_CLASS = "fx-timer";
    /**
     * Resolved once when the class loads and handed to JavaFX through getUserAgentStylesheet.
     */
    private static final String USER_AGENT_STYLESHEET = FXTimer.class.getResource("/resources/css/controls/fx-timer.css").toExternalForm();
    /**
     * The image paths below are external URL strings, so they can be passed straight to the Image
     * constructor.
     */
    private static final String BASE_IMAGES_PATH = FXTimer.class.getResource("/resources/images").toExternalForm();
    private static final String PLAY_IMG_PATH = BASE_IMAGES_PATH + "/play.png";
    private static final String PAUSE_IMG_PATH = BASE_IMAGES_PATH + "/pause.png";
    private static final String RESET_IMG_PATH = BASE_IMAGES_PATH + "/reset.png";
    private static final String DELETE_IMG_PATH = BASE_IMAGES_PATH + "/delete.png";
    
    private final Label lblTimer = new Label();
    /**
     * Shows the play image while paused and the pause image while running; toggleTimerState flips
     * its active flag on every call.
     */
    private final ImageButton btnPlay = new ImageButton();
    private final ImageButton btnReset = new ImageButton();
    private final ImageButton btnDelete = new ImageButton();
    private final TextField timerName = new TextField();
    private final Label lblHours = new Label();
    /**
     * Starts selected, so a new timer counts toward the total until it is switched off.
     */
    private final JFXToggleButton tglIncludeInTotal = new JFXToggleButton();
    
    /**
     * Stays null until the timer is first started, by a click on the play button or by play().
     */
    private Timeline timeline;
    /**
     * Running elapsed time; it grows by 100 ms per timeline frame, and a confirmed reset sets it
     * back to zero.
     */
    private Duration time = Duration.ZERO;
    /**
     * Counted up once per whole second shown on the label.
     */
    private int accumulatedTimeSecs = 0;
    /**
     * True until the first start; toggleTimerState flips it after each play or pause.
     */
    private boolean paused = true;
    
    /**
     * Lets the anonymous handlers below pass or focus this control, since this inside them refers
     * to the handler.
     */
    private final FXTimer self = this;
    
    /**
     * Optional; every callback site checks it for null, so a timer built with the no-argument
     * constructor still runs but reports nothing.
     */
    private FXTimerEventListener eventListener = null;
 
    public FXTimer()
    {
        this.initialize();
    }
    
    public FXTimer(FXTimerEventListener eventListener)
    {
        this.eventListener = eventListener;
        this.initialize();
    }
    
    public String getTimerName()
    {
        return this.timerName.getText();
    }
    
    /**
     * Returns the elapsed time in seconds with the fraction from the 100 ms frames, e.g. 12.3
     * after 123 frames, and -1 only if time is null.
     */
    public double getCurrentTimeSecs()
    {
        double secs = -1;
        if (this.time != null)
            secs = this.time.toSeconds();
        return secs;
    }
    
    /**
     * Get the total seconds elapsed since the timer was created or last reset
     */
    public int getAccumulatedTimeSecs()
    {
        // Whole seconds only: the count rises when the hh:mm:ss text changes, so 12.3 s of running
        // gives 12.
        return this.accumulatedTimeSecs;
    }
    
    /**
     * Returns the label text rather than formatting time, so it reflects the last frame or reset.
     */
    public String getCurrentTimeStr()
    {
        return this.lblTimer.getText();
    }
    
    public boolean isPlaying()
    {
        return !this.paused;
    }
    
    public boolean isPaused()
    {
        return this.paused;
    }
    
    /**
     * Does nothing when already paused; otherwise it pauses through toggleTimerState so the button
     * image follows.
     */
    public void pause()
    {
        if (!this.paused)
        {
            this.toggleTimerState();
        }
    }
    
    /**
     * Does nothing when already running; otherwise it starts or resumes, creating the timeline on
     * first use and firing onPlay.
     */
    public void play()
    {
        if (this.paused)
        {
            this.toggleTimerState();
        }
    }
    
    public boolean isIncludedInTotal()
    {
        return this.tglIncludeInTotal.isSelected();
    }
    
    /**
     * Builds the child nodes at fixed positions inside the anchor pane and wires every handler;
     * each constructor calls it once.
     */
    private void initialize()
    {
        this.getStyleClass().add(DEFAULT_STYLE_CLASS);
        
        // Lets clicks on empty or transparent parts of the pane reach the handler below, which
        // takes focus away from the name field.
        this.setPickOnBounds(true);
        
        this.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                self.requestFocus();
            }
        });
        
        this.timerName.setLayoutX(5.0);
        this.timerName.setLayoutY(5.0);
        this.timerName.setPrefHeight(40.0);
        this.timerName.setPrefWidth(210.0);
        this.timerName.setStyle("-fx-background-color: #ffffff00; -fx-text-fill: #ffffff; -fx-font-family: 'Arial Black', Arial, sans-serif; -fx-font-size: 18px;");
        this.timerName.setText("New Timer");
        this.timerName.setPromptText("New Timer");
        
        Tooltip timerNameTooltip = new Tooltip();
        // Bound, not copied, so the tooltip shows the current name even when the field is too
        // narrow to display all of it.
        timerNameTooltip.textProperty().bind(timerName.textProperty());
        this.timerName.setTooltip(timerNameTooltip);
        
        this.timerName.setOnKeyReleased(new EventHandler<KeyEvent>()
        {
            @Override
            public void handle(KeyEvent event)
            {
                KeyCode code = event.getCode();
                // Enter ends editing by moving focus to the pane; the text is already in the field
                // and needs no commit.
                if (code.equals(KeyCode.ENTER))
                    self.requestFocus();
            }
        });
        
        // Matches secondsToHms(0), so the frames from 0.1 to 0.9 s leave the text unchanged and
        // produce no tick.
        this.lblTimer.setText("00:00:00");
        this.lblTimer.setLayoutX(15.0);
        this.lblTimer.setLayoutY(40.0);
        this.lblTimer.setPrefHeight(32.0);
        this.lblTimer.setPrefWidth(195.0);
        this.lblTimer.setTextFill(Color.WHITE);
        this.lblTimer.setStyle("-fx-font-family: 'Arial Black', Arial, sans-serif; -fx-font-size: 22px;");
        
        Image playImg = new Image(PLAY_IMG_PATH);
        Image pauseImg = new Image(PAUSE_IMG_PATH);
        // setBaseImage alone does not change what is shown, so the initial image is set directly;
        // setActive later swaps between play and pause.
        this.btnPlay.setImage(playImg);
        this.btnPlay.setBaseImage(playImg);
        this.btnPlay.setActiveImage(pauseImg);
        this.btnPlay.setLayoutX(220.0);
        this.btnPlay.setLayoutY(25.0);
        this.btnPlay.setPickOnBounds(true);
        this.btnPlay.setPreserveRatio(true);
        this.btnPlay.setSmooth(true);
        Tooltip.install(this.btnPlay, new Tooltip("Play timer"));
        
        this.btnPlay.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent t) {
                // Focus moves off the name field first, then the timer starts or pauses.
                self.requestFocus();
                toggleTimerState();
            }
        });
        
        // Change image sepia toned when mouse enters
        this.btnPlay.setOnMouseEntered(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                handleMouseOver(event);
            }
        });
        // Revert changes when mouse exits
        this.btnPlay.setOnMouseExited(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                handleMouseExit(event);
            }
        });
        
        this.btnReset.setLayoutX(260.0);
        this.btnReset.setLayoutY(25.0);
        this.btnReset.setPickOnBounds(true);
        this.btnReset.setPreserveRatio(true);
        this.btnReset.setSmooth(true);
        Image resetImg = new Image(RESET_IMG_PATH);
        this.btnReset.setImage(resetImg);
        this.btnReset.setBaseImage(resetImg);
        // The same image serves both states, so a change of activation would not alter how the
        // reset button looks.
        this.btnReset.setActiveImage(resetImg);
        Tooltip.install(this.btnReset, new Tooltip("Reset timer"));
        
        this.btnReset.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                self.requestFocus();
                // Does nothing before the first start, when time and accumulatedTimeSecs are still
                // zero.
                if (timeline != null)
                {
                    boolean wasPlaying = !paused;
                    // Pausing first keeps the clock from advancing while the modal dialog waits.
                    if (wasPlaying)
                        toggleTimerState();
                    Alert alert = new Alert(Alert.AlertType.CONFIRMATION, "Reset timer \"" + timerName.getText() + "\" ?", ButtonType.YES, ButtonType.CANCEL);
                    alert.showAndWait();
                    if (alert.getResult().equals(ButtonType.YES))
                    {
                        if (eventListener != null)
                            eventListener.onReset(self, accumulatedTimeSecs);
                        time = Duration.ZERO;
                        accumulatedTimeSecs = 0;
                        // The labels are redrawn here because no frame runs while paused; with
                        // time at zero they read 00:00:00 and 0.0.
                        if (paused)
                        {
                            double baseSeconds = time.toSeconds();
                            lblTimer.setText(secondsToHms(baseSeconds));
                            lblHours.setText(secondsToHours(baseSeconds));
                        }
                    }
                    // A timer that was running resumes whether or not the reset was confirmed.
                    if (wasPlaying)
                        toggleTimerState();
                }
            }
        });
        
        // Change image sepia toned when mouse enters
        btnReset.setOnMouseEntered(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                handleMouseOver(event);
            }
        });
        // Revert changes when mouse exits
        btnReset.setOnMouseExited(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                handleMouseExit(event);
            }
        });
        
        this.btnDelete.setLayoutX(300.0);
        this.btnDelete.setLayoutY(25.0);
        Image deleteImg = new Image(DELETE_IMG_PATH);
        this.btnDelete.setImage(deleteImg);
        this.btnDelete.setBaseImage(deleteImg);
        this.btnDelete.setActiveImage(deleteImg);
        this.btnDelete.setPickOnBounds(true);
        this.btnDelete.setPreserveRatio(true);
        Tooltip.install(this.btnDelete, new Tooltip("Delete timer"));
        
        this.btnDelete.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                self.requestFocus();
                boolean wasPlaying = !paused;
                if (wasPlaying)
                    toggleTimerState();
                // ButtonData.YES marks it as the affirmative button, and it is looked up before
                // showing so it can be styled red.
                ButtonType deleteType = new ButtonType("Delete", ButtonBar.ButtonData.YES);
                Alert alert = new Alert(Alert.AlertType.CONFIRMATION, "Delete timer \"" + timerName.getText() + "\" ?", deleteType, ButtonType.CANCEL);
                Node deleteButton = alert.getDialogPane().lookupButton(deleteType);
                deleteButton.setStyle("-fx-base: #c41010; -fx-text-fill: #ffffff;");
                alert.showAndWait();
                // The control does not remove itself; a confirmed delete only notifies onDelete
                // and leaves the timer paused.
                if (alert.getResult().equals(deleteType))
                {
                    if (eventListener != null)
                        eventListener.onDelete(self);
                    else
                        System.out.println("[ERROR] Could not notify delete. Notifer not specified.");
                }
                else if (wasPlaying)
                    toggleTimerState();
            }
        });
        
        btnDelete.setOnMouseEntered(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                handleMouseOver(event);
            }
        });
        btnDelete.setOnMouseExited(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                handleMouseExit(event);
            }
        });
        
        this.lblHours.setLayoutX(15.0);
        this.lblHours.setLayoutY(70.0);
        this.lblHours.setPrefHeight(32.0);
        this.lblHours.setPrefWidth(195.0);
        this.lblHours.setText("0.0");
        this.lblHours.setTextFill(Color.WHITE);
        this.lblHours.setTooltip(new Tooltip("Total hours"));
        this.lblHours.setStyle("-fx-font-family: 'Arial Black', Arial, sans-serif; -fx-font-size: 22px;");
        
        this.tglIncludeInTotal.setAlignment(Pos.CENTER_LEFT);
        this.tglIncludeInTotal.setContentDisplay(ContentDisplay.RIGHT);
        this.tglIncludeInTotal.setLayoutX(210.0);
        this.tglIncludeInTotal.setLayoutY(60.0);
        this.tglIncludeInTotal.setPrefHeight(60.0);
        this.tglIncludeInTotal.setPrefWidth(132.0);
        this.tglIncludeInTotal.setSelected(true);
        this.tglIncludeInTotal.setText("Include in Total");
        this.tglIncludeInTotal.setTextFill(Color.WHITE);
        this.tglIncludeInTotal.setWrapText(true);
        this.tglIncludeInTotal.setStyle("-fx-font-family: 'Arial Black', Arial, sans-serif; -fx-font-size: 11px;");
        this.tglIncludeInTotal.setTooltip(new Tooltip("Toggle whether to include this timer in the total time aggregation"));
        
        this.tglIncludeInTotal.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // Reads the state after the toggle has switched and passes it along with the
                // current accumulated seconds.
                boolean include = self.tglIncludeInTotal.isSelected();
                if (eventListener != null)
                {
                    eventListener.onIncludeInTotalChanged(include, accumulatedTimeSecs);
                }
                else
                {
                    System.out.println("[INFO] Changed state to " + include + ", but no configured event listener. Nothing to do.");
                }
            }
        });
        
        // The children are added in this order, so later ones such as the buttons and the toggle
        // paint above earlier ones where they overlap.
        this.getChildren().addAll(
                this.timerName,
                this.lblTimer,
                this.lblHours,
                this.btnPlay,
                this.btnReset,
                this.btnDelete,
                this.tglIncludeInTotal
        );
    }
    
    /**
     * Change image sepia toned when mouse enters
     * @param event
     */
    private void handleMouseOver(MouseEvent event)
    {
        // Uses the event target, which for enter events is the button entered, so one method
        // serves all three buttons.
        EventTarget target = event.getTarget();
        if (target instanceof ImageButton)
        {
            ImageButton button = (ImageButton) target;
            SepiaTone tone = new SepiaTone(1.0);
            button.setEffect(tone);
        }
    }
    
    /**
     * Revert image changes when mouse exits
     * @param event
     */
    private void handleMouseExit(MouseEvent event)
    {
        EventTarget target = event.getTarget();
        if (target instanceof ImageButton)
        {
            ImageButton button = (ImageButton) target;
            // Setting null removes any effect on the button, not just the sepia tone.
            button.setEffect(null);
        }
    }
    
    /**
     * Formats seconds as hh:mm:ss and drops the fraction, because the cast binds before %.
     * Example: 3725.4 becomes 3725, giving 5 s, 62 total minutes, then 2 min and 1 h, so 01:02:05.
     * Hours are padded to two digits but not capped, so 360000 s gives 100:00:00.
     */
    public static final String secondsToHms(double baseSeconds)
    {
        int seconds = (int) baseSeconds%60;
        // Holds total minutes at this point; the next two lines split it into minutes and hours.
        int hours = (int) baseSeconds/60;
        int minutes = hours%60;
        hours /= 60;
        
        return String.format("%02d:%02d:%02d", hours, minutes, seconds);
    }
    
    /**
     * Returns formatted string of hours to be displayed in accumulated time label
     * 
     * @param baseSeconds init time in seconds
     * @return 0.1 for 366 seconds
     */
    public static final String secondsToHours(double baseSeconds)
    {
        // 366/3600 = 0.1016
        double hours = baseSeconds/3600;
        // Multiplying by 10, rounding and dividing back keeps one decimal: 0 s gives 0.0, matching
        // the label's initial text, and 5400 s gives 15 before division, so 1.5.
        double roundToNearest = 10;
        // rounded hours to nearest 1/10
        double hoursRounded = Math.round(hours*roundToNearest)/roundToNearest;
        // String.valueOf on a double shows at least one decimal, e.g. 2.0 for 7200 s.
        return String.valueOf(hoursRounded);
    }
    
    /**
     * Creates the timeline on the first start, from a click or from play(). Also keeps paused and
     * the button's active image in step.
     */
    private void toggleTimerState()
    {
        // Created lazily on the first start; later calls reuse it, so pausing and resuming
        // continue from the same position.
        if (this.timeline == null)
        {
            // One 100 ms key frame with indefinite cycles makes the handler run every 100 ms while
            // playing.
            this.timeline = new Timeline(new KeyFrame(
                    Duration.millis(100),
                    new EventHandler<ActionEvent>()
                    {

                        @Override
                        public void handle(ActionEvent t)
                        {
                            // Takes the step from the key frame itself, 100 ms here, so the
                            // increment follows the frame duration.
                            Duration duration = ((KeyFrame) t.getSource()).getTime();
                            time = time.add(duration);
                            double baseSeconds = time.toSeconds();
                            String prevHms = lblTimer.getText();
                            String currHms = secondsToHms(baseSeconds);
                            String hourStr = secondsToHours(baseSeconds);
                            lblTimer.setText(currHms);
                            lblHours.setText(hourStr);
                            // Counts a second only when the visible text changes, so the frame at
                            // 5.0 s, which turns 00:00:04 into 00:00:05, is the one that ticks.
                            if (!prevHms.equals(currHms))
                            {
                                if (eventListener != null)
                                    eventListener.onTick(self, 1);
                                accumulatedTimeSecs++;
                            }
                        }
                    }
            ));
            this.timeline.setCycleCount(Timeline.INDEFINITE);
        }
        if (paused)
        {
            // Fires on the first start and on each resume, including the resume after a reset or a
            // cancelled delete dialog.
            if (eventListener != null)
                eventListener.onPlay(self); // on first start and on resume
            timeline.play();
        }
        else
        {
            timeline.pause();
        }
        this.paused = !this.paused;
        // Flipped together with paused; since it starts inactive while paused is true, active
        // stays equal to !paused.
        this.btnPlay.setActive(!this.btnPlay.isActive());
    }
    
    /**
     * Returns the stylesheet resolved at class load, which JavaFX applies beneath any author
     * stylesheets.
     */
    @Override
    public String getUserAgentStylesheet()
    {
        return USER_AGENT_STYLESHEET;
    }
    
    
    /**
     * Callbacks from this control, all invoked on the JavaFX application thread because they come
     * from mouse, action and Timeline handlers.
     */
    public interface FXTimerEventListener
    {
        void onDelete(FXTimer timer);
        
        void onPlay(FXTimer timer);
        
        /**
         * ticks is always 1 here, sent once per whole second shown.
         */
        void onTick(FXTimer timer, int ticks);
        
        /**
         * accumulatedSecs is the value just before it is zeroed.
         */
        void onReset(FXTimer timer, int accumulatedSecs);
        
        void onIncludeInTotalChanged(boolean included, int accumulatedSecs);
    }
}
