package WelbeTec;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The canvas and main thread. The canvas hosts any mode of the screen, e.g. the title, main menu, record table, etc. The thread is the main cycle of ticks, 
 * separated frame periods. It switches between modes and controls their displaying.
 */
public class GameCanvas extends FullCanvas implements Runnable {
    
    /**
     * The period of the main ticking cycle in milliseconds.
     */
    static int framePeriod;
    
    /**
     * A phase of running the screen. A new screen is created for the selected state and prepared.
     */
    private final static int PHASE_NONE = 0;
    /**
     * A phase of running the screen. The screen is still being prepared and paints its overlay.
     */
    private final static int PHASE_PAUSE = 1;
    /**
     * A phase of running the screen. The screen is active; displaying and key event processing are performed in this phase only.
     */
    private final static int PHASE_RUN = 2;
    /**
     * A phase of running the screen. The screen must be closed.
     */
    private final static int PHASE_CLOSE = 3;
    /**
     * A phase of running the screen. The screen has been closed.
     */
    private final static int PHASE_QUIT = 4;
    
    /**
     * The id of the screen state to open next, or -1 while a screen runs.
     */
    private static int stageId;
    
    /**
     * The screen that is active.
     */
    private static GameCore screen;
    
    /**
     * The phase of running the screen, one of the PHASE_ values.
     */
    static int phase;
    
    /**
     * The containing MIDlet.
     */
    static MIDlet midlet;
    
    /**
     * Constructs the canvas and launches the main screen.
     * 
     * @param midlet the containing MIDlet
     */
    public GameCanvas( MIDlet midlet ) {
        
        // The MIDlet field is static and shared by all instances, so this assignment sets the one
        // that updateScreen uses to exit.
        this.midlet = midlet;
        
        // Runs before the thread starts, so stageId and phase are set before the first tick reads
        // them.
        init();

        (new Thread( this )).start();
    
    }

    protected void showNotify() {
        
        // Showing the canvas clears the pause bit, except while state 30 is the one being opened.
        if ( stageId != 30 ) GameCore.writeByteBits( Battle.CTL_PAUSE, (1), 0 );
        
    }
    
    protected void hideNotify() {

        // A null sound throws here, and the catch ignores it, so hiding works with or without a
        // playing sound.
        GameCore.writeByteBits( Battle.CTL_PAUSE, (1), 1 );
        
        try {
            GameCore.sound.stop();
            GameCore.sound = null;
        } catch ( Exception err ) {}
        
    }
    
    public void run() {
    
        while ( true ) {
            
            // The tick time is subtracted from the sleep, e.g. a period of 100 and a 30 ms tick
            // sleep 70 ms. A tick longer than the period starts the next one at once.
            long frameStartTime = System.currentTimeMillis();
            
            tick();
            
            long dt = System.currentTimeMillis() - frameStartTime;
            if ( dt < framePeriod ) {
                
                try {
                    Thread.sleep( framePeriod - dt );
                } catch ( Exception err ) {}
                
            }
            
        }
        
    }
    
    /**
     * A single tick of the main gameplay. Performs as necessary for the screen mode and accordingly updates the canvas.
     * 
     */
    public void tick() {
        
        // Counts in every phase, not only while running; screens use its low bits for blinking and
        // timing.
        GameCore.frameTick++;
        
        switch ( phase ) {

            
        // Falls through on purpose. updateScreen builds a screen only in PHASE_NONE, so in
        // PHASE_PAUSE it just polls getResult again.
        case PHASE_PAUSE:
            
        case PHASE_NONE:
            
            // create or poll the screen of the selected state

            updateScreen();

            break;
            
            
        case PHASE_RUN:
            
            // act as required by the current screen state 

            screen.update();

            // -1 keeps the screen running. Any other value is the next state id, and the screen
            // closes on the next tick.
            stageId = GameCore.selectedIndex;
            
            // launch a new screen

            if ( stageId != -1 ) phase = PHASE_CLOSE;

            break;

            
        case PHASE_CLOSE:
            
            // close the current screen

            closeScreen();
            
            break;
        
        // Closing and opening take separate ticks; the new screen is built on the tick after this
        // one.
        case PHASE_QUIT:
            
            // return to screen-change processing
            
            phase = PHASE_NONE;
        
            break;
            
        }
        
       
        // update the canvas
       
        repaint();
        // Forces paint to finish inside this tick, so paint sees the same phase and screen as
        // tick.
        serviceRepaints();
            
    }
    
    protected void paint( Graphics g ) {

        // Nothing is drawn in the none, close or quit phases.
        switch ( phase ) {

        case PHASE_RUN:

            // draw the screen and the icons over it

            screen.paintScreen( g );

            screen.drawIcons( g );
            break;

        case PHASE_PAUSE:
            
            // draw the overlay of the screen being prepared

            screen.paintOverlay( g );
            break;

        }
        
    }

    protected void keyPressed( int keyCode ) {
        
        switch ( phase ) {

        case PHASE_RUN:

            // A key with no game action is passed as its raw code, so screens get both kinds of
            // value.
            int key = super.getGameAction( keyCode );
            if ( key == 0 ) key = keyCode;
            
            screen.onKey( key );
            break;

        }
        
    }
    
    protected void keyReleased( int keyCode ) {
        
        switch ( phase ) {

        case PHASE_RUN:
            
            screen.onKeyReleased();
            break;

        }
        
    }
    
    /**
     * Initialises resources, the core and default settings and selects the first screen state.
     * 
     */
    public void init() {

        // set pack directory
        ResourcePack.packDir = "WelbeTec";
        ResourcePack.loadIndex();
            
        // set meters of the GameCore

        GameCore.init( getWidth(), getHeight() );
                
        GameCore.writeByteBits( 1, (1), 0 );

        GameCore.writeByteBits( 299, (1), 0 );
        
        phase = PHASE_NONE;

        // Defaults are written only while byte 60 is 0. Storing 2 there keeps this block from
        // running on later launches.
        if ( GameCore.readByteBits( 60, (1) ) == 0 ) {

            GameCore.writeByteBits( 60, (1), 2 );
            
            GameCore.writeByteBits( Battle.CTL_SPEED,(1), 1);
            GameCore.writeByteBits( 62,(1), 1);

            // 60*60 = 3600 in each entry of the table at 136. That table ranks lower values higher
            // and shows 3600 as 60:00.
            GameCore.writeByteBits( 136, (4), 60*60 );
            GameCore.writeByteBits( 142, (4), 60*60 );
            GameCore.writeByteBits( 148, (4), 60*60 );

        }

        
        // set the frame period

        GameCore.setFramePeriod( 100 );
        GameCore.writeByteBits( 2, 1, 1);
                

        // start with the title screen state

        stageId = 0;
                        
    }
    
    /**
     * Creates the screen of the selected state if needed, prepares it and acts on the result.
     * 
     */
    private void updateScreen() {
    
        if ( phase == PHASE_NONE ) {
            
            // form and send a new screen
            
            switch ( stageId ) {

            // Ends the MIDlet; no screen is created or prepared.
            case 8:
            case 99:
                midlet.notifyDestroyed();
                return;

            case 30:
                screen = new Battle();
                break;
                
            default:
                screen = new StageScreen();
                
            }

            screen.setScreen( stageId );
            
        }
        
        // process the result
        
        int result = screen.getResult();
        
        // -2 keeps preparing and paints the overlay. -1 starts running. Any other value is a state
        // to jump to without running this screen.
        switch ( result ) {

        case -2: 
            phase = PHASE_PAUSE;
            break;

        case -1: 
            phase = PHASE_RUN;
            stageId = -1;
            GameCore.reset();
            break;

        default:
            stageId = result;
            closeScreen();
            
        }
        
    }
    
    /**
     * Releases the current screen and moves to the quit phase.
     *
     */
    private static void closeScreen() {

        // Always leaves the quit phase, so the next tick returns to PHASE_NONE and builds the
        // screen for stageId.
        screen.releaseResources();
        
        phase = PHASE_QUIT;
                
    }
    
}
