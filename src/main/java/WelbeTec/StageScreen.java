/*
 * Runs every screen state except the battle: title, level menu, score tables, credits, card
 * selection, the timeout countdown, game over and the result dialog. GameCanvas calls getResult
 * once to prepare the state in GameCore.screenState; it returns -1 to keep the screen or a state
 * id to jump straight on. While the screen runs, update handles the pending key once per tick, and
 * paintScreen draws. A state is left by setting GameCore.selectedIndex, which the canvas reads
 * after each update. Game progress is kept in GameCore byte storage through readByteBits and
 * writeByteBits at fixed offsets.
 */
package WelbeTec;

import javax.microedition.lcdui.Graphics;

public class StageScreen extends GameCore {
    
    /**
     * The key code last pressed, 0 when none is pending.
     */
    int pressedKey;
    
    /**
     * State of the pressed key: 0 - just pressed, 1 - processed, 2 - released before being processed.
     */
    int keyState;
    
   /**
     * Codes of the cards
     */
    byte[] codes;
    
    /**
     * Which of the two picks is being made (0 or 1).
     */
    int pick;

    /**
     * Level selector
     */
    Stage selector;
    
    /**
     * Cursor for card selection
     */
    int position;

    /**
     * Key codes typed on the title screen, accumulated to be checked against a secret sequence.
     */
    int token;
    
    //flow-control functions
    
    /**
     * Prepares the current screen state.
     *
     * @return -1 to run the screen, or the id of the next screen state
     */
    public int getResult() {
        
        // Set on every state entry, so each state prepared here ticks at 100 ms.
        GameCore.setFramePeriod( 100 );
        
        buildImages();
        
        GameCore.loadImage( 1, 115 );
        
        // Drops any key left over from the previous state, so the new state never acts on it.
        pressedKey = 0;
        
        switch ( GameCore.screenState ) {

        case 0:
            decodeStrings( 118 );
        
            setFlags( 6 );
        
            GameCore.playSound( 125 );
            
            break;
            
            
        case 1:
            
            // The menu sits 18 px below the emblem that paintScreen draws. Byte 299 restores the
            // last cursor; update stores it back when a choice is made.
            selector = new Stage( offsetX, offsetY+18, 121, 120, 119 );

            selector.setCursor( GameCore.readByteBits( 299, 1 ), true );
            
            break;
            
            
        // Each of these states shows one score table; drawScores reads its table from
        // screenState-2.
        case 2:
        case 3:
        case 4:
            setFlags( 5 );
            
            break;

        case 9:
        case 10:
        case 11:
        case 12:
            // States 9..12 start a game in mode 0..3 without running a screen. For example, state
            // 11 calls startStage(2), and the 20 it returns opens card selection directly.
            return startStage( GameCore.screenState-9 );
        case 13:
            setFlags( 5 );
            break;

        case 20:
            // The grid codes come from resource 122. The cursor starts on cell 1, or on the top
            // cell 0 when byte 280 is set (1-1 = 0).
            codes = GameCore.decodeAll( 122 );
            position = 1 - GameCore.readByteBits( 280, 1 );
            decodeStrings( Battle.RES_STRINGS );
            setFlags( 7 );
            pick = 0;
            break;

        case 40:
            GameCore.playSound( Battle.SOUND_WIN );
            // States 40 and 41 only play a sound and return the next state at once.
            return finishStage();
        case 41:
            GameCore.playSound( 126 );
            return chooseAfterGame();
            
        case 50:
            decodeStrings( 118 );
                    
            setFlags( 6 );

            break;
            
            
        case 51:
            GameCore.playSound( 126 );
                    
            setFlags( 0 );
                    
            break;
            
            
        case 52:
            GameCore.playSound( 124 );

            // Replaces codes with a three-entry summary that drawResult reads.
            initCodes();
            
            break;
            
        }

        // -1 tells GameCanvas to enter PHASE_RUN for this state.
        return -1;
    }
    
    /**
     * Releases dynamic data of the screen.
     *
     */
    public void releaseResources() {
        
        super.releaseResources();
        
        // selector exists only in state 1, and codes only in states 20 and 52.
        if ( selector != null ) {
            selector.releaseResources();
            selector = null;
        }

        codes = null;
        
    }

    //Action-event processors

    /**
     * Saves the pressed key code.
     * 
     */
    public void onKey( int keyCode ) {
        
        pressedKey = keyCode;
        // keyState 0 marks a press that update has not yet seen.
        keyState = 0;
        
    }

    /**
     * Frees the system from the key-pressed event if necessary.
     * 
     */
    public void onKeyReleased() {
        
        // Once update has handled the key, a release clears it. A release that comes first is
        // recorded as state 2, so update still sees the key once and then drops it.
        if ( keyState == 1 ) // the key has already been processed
            pressedKey = 0;
        else
            keyState = 2;
        
    }

    /**
     * Processes the pressed key depending on the current screen state.
     * 
     */
    public void update() {

        switch ( GameCore.screenState ) {
        case 0: // screen-specific processors
            handleCode();
            break;
            
        case 1:
            selector.handleKey( pressedKey );

            // Every key except 12 is used for one tick only. Key 12 stays pending until it is
            // released, so the selector sees it on each tick.
            if ( pressedKey != 12 ) pressedKey = 0;
            
            // A value other than -1 means the selector chose a state, so its cursor is saved for
            // the next visit.
            if ( GameCore.selectedIndex != -1 ) 
                 GameCore.writeByteBits( 299, (1), selector.cursor );

            break;
            
        case 2:
        case 3:
        case 4:
            // Key -7 goes back to the menu state 1.
            if ( pressedKey == -7 ) GameCore.selectedIndex = 1;
            
            break;
            
        case 13:
            checkCredits();
            break;
            
            
        case 20:
            moveCursor();
            break;
            
            
        case 50:
            checkTimer();
            break;

        case 52:
            if ( pressedKey == -6 ) {
                saveScores( 1 );
                GameCore.selectedIndex = 0;
            }
            
            break;
            
            
        }
        
        // Clearing comes after the handlers have run, so a quick press and release is still acted
        // on once.
        if ( keyState == 2 ) pressedKey = 0;
        keyState = 1;
        
    }
    
    /**
     * Renders the screen.
     * 
     */
    public void paintScreen( Graphics g ) {

        g.fillRect( 0, 0, GameCore.screenWidth, GameCore.screenHeight );

        g.setFont( GameCore.font );

        switch ( GameCore.screenState ) {

        case 0:
            drawTitle( g );
            break;

        case 1:
            drawImageRegion( g, images[1], offsetX+5, offsetY+0,  0,0, 87, 16, 0 );
            selector.paint( g, true );

            break;

            
        case 2:
        case 3:
        case 4:
            drawScores( g );
            break;

        case 13:
            drawCredits( g );
            break;
            
        case 20:
            drawSelected( g );
            break;
            
        case 50:
            // Game timeout
            
            g.setColor( 0xFFFFFF );
            // The digit drops by one every 8 ticks of frameTick: 9 at ticks 0–7 and 0 at ticks
            // 72–79. checkTimer leaves the state at tick 78.
            drawText( g, 0, offsetY+24, -1, getString(5)+"\n       0"+(9-(GameCore.frameTick>>3)), 0, 1 );
            break;
            
        case 51:
            // Game over

            g.setColor( 0xFFFFFF );
            drawText( g, 0, offsetY+24, -1, "GAME OVER", 0, 1 );
            // The scores are saved once, at tick 32 exactly, and then the title state 0 opens.
            if ( GameCore.frameTick == 32 ) {
                saveScores( 0 );

                GameCore.selectedIndex = 0;
            }
            break;
            
        case 52:
            // game action dialog

            drawResult( g );
            break;
            
        }
        
    }

    //Action processors
    
    /**
     * Processes keys on the title: leaving the title and a secret key sequence.
     * 
     */
    void handleCode() {

        switch ( pressedKey ) {
        case -6:
        case 8:
            // State 1 is the level menu.
            GameCore.selectedIndex = 1;
            break;
            
        case 11: // check the entered sequence
            // Each earlier key was added to token after a 3-bit left shift. Key 11 compares the
            // total with a fixed value; a match sets byte 280, which unlocks grid cell 0. token is
            // cleared either way.
            if ( token == 4978 ) {
                GameCore.writeByteBits( 280, (1), 1 );
                GameCore.frameTick = 0;
                pressedKey = 0;
                GameCore.playSound( 123 );
            }
            token = 0;
            break;

        default:
            // Ticks without a new press end with keyState 1, so only real presses are shifted into
            // token.
            if ( keyState != 1 ) {
                token = ( token << 3 );
                token += pressedKey;
            }
            break;
        }
        
        pressedKey = 0;
        
    }

    /**
     * Draws the title page of the program.
     * 
     */
    void drawTitle( Graphics g ) {

        g.fillRect( 0, 0, GameCore.screenWidth, GameCore.screenHeight );
        
        // draw emblem
        drawImageRegion( g, images[1], (GameCore.screenWidth-87)>>1, offsetY, 0,0, 87, 16, 0 );

        
        // draw description
        
        String infoStr = getString( 0 );

        // The description blinks: it shows on 5 of every 8 ticks.
        if ( (GameCore.frameTick & 0x7) < 5 ) {
            
            drawCenteredText( g, infoStr, offsetY+40 );
            
        }
        
        g.setColor( 0xFF0000 );
        drawText( g, 0, offsetY+54, -1, "©NORTHWIND 2004", 0, 1 );
        
    }

    /**
     * Processes a select-action (move the cursor or complete the selection).
     * 
     */
    void moveCursor() {
        
        // Keys 2 and 5 move one cell, and keys 1 and 6 move one row of three. Cell 0 sits above
        // cells 1..6.
        int shift = 0;
        
        switch ( pressedKey ) {
        
        case -7:
            GameCore.selectedIndex = 1;
            break;
        
        case -6:
        case 8:
            selectCell();
            break;

        case 5:
            shift = 1;
            break;
        case 2:
            shift = -1;
            break;
        case 1:
            shift = -3;
            break;
        case 6:
            shift = 3;
            break;
        }

        if ( shift != 0 ) {
            // From cell 0, a step of 3 would land on cell 3, so it becomes 1, the start of the
            // first row.
            if ( position == 0 && shift == 3 ) shift = 1;
            position = nextPosition( shift );
        }
        
    }

    /**
     * Steps by shift until the cell is allowed. Cell 0 is skipped while byte 280 is 0. On the
     * second pick, the cell whose code equals the first pick in byte 3 is skipped. Going past cell
     * 6 leaves the cursor where it is. Going below 0 lands on cell 0 when unlocked, otherwise cell
     * 1. Example: position 2, shift -3, unlocked gives -1, which becomes 0.
     */
    int nextPosition( int shift ) {
        int next = position;
        boolean skip;
        int secretUnlocked = GameCore.readByteBits( 280, (1) );

        do {
            next += shift;

            skip = false;

            if ( next < 0 ) {
                next = 1 - secretUnlocked;
                if ( codes[next] == GameCore.readByteBits( 3, (1) ) )
                    next = position;
            }

            if ( next >= 7 ) next = position;
            if ( next == 0 ) if ( secretUnlocked == 0 ) skip = true;

            if ( pick == 1 )
                if ( codes[next] == GameCore.readByteBits( 3, (1) ) ) skip = true;

        } while ( skip );

        return next;
    }

    void selectCell() {
        GameCore.writeByteBits( 1, (1), 0 );
        // The previous code in byte 3 is read before the write below may replace it, so
        // replaceCode can use it.
        int type = GameCore.readByteBits( 3, (1));
        byte code = codes[position];
        // The first pick goes to byte 3, and the second to byte 4.
        GameCore.writeByteBits( 3+pick, (1), code );

        // Mode 0 takes two picks. After the first, the cursor restarts from -1, so nextPosition
        // finds the lowest allowed cell.
        if ( GameCore.readByteBits( 2, (1)) == 0 ) {
            if ( pick == 0 ) {
                pick = 1;
                position = -1;
                position = nextPosition( 1 );
                return;
            }
        } else {
            // Byte 18 is set by startStage, so the first pick of a game draws a new opponent
            // order. Later picks swap the new code for the old one in the remaining order.
            if ( GameCore.readByteBits( 18, 1) == 1 ) {
                shuffleCodes();
            } else {
                replaceCode( type, code );
            }

            updateRecord();
        }

        // State 30 makes GameCanvas open a Battle.
        GameCore.selectedIndex = 30;
    }

    void drawSelected( Graphics g ) {

        drawFrame( g, offsetX, offsetY, 96, 12 );
        // The header string depends on which pick is being made.
        drawText( g, offsetX, offsetY+2+2, -1, getString( 14+pick ), 1, 1 );
        
        drawFrame( g, offsetX, offsetY+12, 96, 52 );

        drawCard( g, codes[position], offsetX+10, offsetY+12+8 );

        drawGrid( g, offsetX+48, offsetY+12+7 );
        
    }

    void drawCard( Graphics g, int card, int k, int j ) {

        drawSlot( g, k, j, card, 1 );
        drawText( g, k-3, j+13*2, -1, getString( 0+card ), 1, 0 );
        drawText( g, k-3, j+13*2+7, -1, getString( 7+card ), 1, 0 );
        
        // The badge marks a card already recorded in bytes 281.. by initCodes.
        if ( GameCore.readByteBits( 281 + card, 1)==1 ) 
            drawImageRegion( g, images[0], k+24, j+13, 100,0,11,10, 0 );

        
    }
    
    void drawHighlight( Graphics g, int i, int k, int j ) {
        // The four corners around the cell under the cursor blink on 2 of every 4 ticks.
        if ( i == position )
            if ( (GameCore.frameTick & 0x3) < 2 ) {
                g.drawRect( k-3, j-3, 5, 5 );
                g.drawRect( k-3+10, j-3, 5, 5 );
                g.drawRect( k-3, j-3+10, 5, 5 );
                g.drawRect( k-3+10, j-3+10, 5, 5 );
            }
    }

    /**
     * Draws the first card centred above a grid of two rows of three cards.
     * 
     */
    void drawGrid( Graphics g, int k, int j ) {

        int i = 0;
        // Cell 0 is drawn 14 px right of k, which centres it over the columns at k, k+14 and k+28.
        int l = k + 14;
        int c = codes[i];

        // Code 6 in the top cell is drawn as icon 7, or as icon 6 once byte 280 is 1.
        if ( c == 6 ) c = 7 - GameCore.readByteBits( 280, (1) );

        drawHighlight( g, i, l, j );
        drawIcon( g, 0, l, j, c );
        g.drawRect( l-1, j-1, 11, 11 );
        i++;
        j += 14;

        for ( int row=0; row<2; row++ ) {
            l = k;
            for ( int ti=0; ti<3; ti++ ) {
                byte code = codes[i];
                drawHighlight( g, i, l, j );
                drawIcon( g, 0, l, j, code );
                g.drawRect( l-1, j-1, 11, 11 );
                l += 14;
                i++;
            }
            j += 14;
        }

    }

    /**
     * Concludes the game including results. The game can require
     * a new screen or continuing.
     * 
     * @return the id of the next screen state
     * 
     */
    int finishStage() {
        // Byte 2 holds the mode, and byte 19 counts the battles in the current order.
        int state = GameCore.readByteBits( 2, (1));
        int count = GameCore.readByteBits( 19, (1));
        
        if ( state == 0 ) return 20;
        
        // Every sixth battle (count 5, 11, …) ends a round. It ends the game with a saved state
        // and result state 52 unless the mode is 2 and count is below 132; in that case a new
        // order is drawn and play goes on.
        if ( (count%6) == 5 ) {
            if ( state != 2 || count >= 132 ) {
                Battle.saveGame( state );
                return 52;
            }
            shuffleCodes();
        }
        
        GameCore.writeByteBits( 19, (1), count+1 );
        
        // Loads the next opponent into byte 4 before Battle opens.
        updateRecord();
        
        return 30;
    }
    
    /**
     * Chooses the screen state that follows a game, depending on the game mode.
     * 
     * @return the id of the next screen state
     * 
     */
    int chooseAfterGame() {
        
        // Mode 0 returns to selection, mode 2 ends the game, and the other modes show the
        // countdown state 50.
        switch ( GameCore.readByteBits( 2, (1)) ) {
        case 0:
            return 20;
        case 2:
            return 51;
        default:
            return 50;
        }
        
    }
    
    void checkTimer() {

        // Reaching tick 78 without continuing ends the game.
        if ( GameCore.frameTick >= 78 ) {
            GameCore.selectedIndex = 51;
            
            return;
        }
        
        switch ( pressedKey ) {

        case -6:
        case 8:
            GameCore.selectedIndex = 20;

            return;
        }

        // Any other key jumps frameTick to the next multiple of 8, taking one digit off the
        // countdown; for example, 13 becomes 13+8-5 = 16.
        if ( pressedKey != 0 )
            if ( GameCore.frameTick < 78-6 ) {
              GameCore.frameTick += 8-(GameCore.frameTick&7);
            }

    }


    void initCodes() {
        decodeStrings( 118 );

        // codes[1] is the player's code, now marked in bytes 281... codes[0] becomes 7 minus the
        // marked count. codes[2] picks the message: 1 when codes[0] is 0, 2 when it is 1,
        // otherwise 0.
        codes = new byte[3];
        codes[1] = (byte) (GameCore.readByteBits( 3 , (1) ));
        GameCore.writeByteBits(281+codes[1],(1), 1 );
        codes[0] = 7;
        for (int i = 0; i < 7; i++) codes[0] -= GameCore.readByteBits( 281 +i,(1) );
        if ( codes[0] == 0 ) codes[2] = 1;
        if ( codes[0] == 1 ) codes[2] = 2;

        setFlags( 6 );
    }

    void drawResult( Graphics g ) {

        drawSlot( g, (GameCore.screenWidth-19)>>1, 5, codes[1], 1 );

        drawText( g, 0, 31, -1, getString(1), 1, 1 );
        String endState = getString(2+codes[2]);
        // Message 0 adds codes[0]-1; for example, three codes marked gives codes[0] 4, and " 3" is
        // shown.
        if ( codes[2] == 0 ) endState += " " + (codes[0]-1);
        drawText( g, 0, 42, -1, endState, 1, 1 );

    }

    int startStage( int state ) {
        // Clears the game record from byte 2 first, so the fields written next are not wiped by
        // it.
        GameCore.writeByteBits( 2, 26, 0 );
        
        GameCore.writeByteBits( 2, (1), state );

        GameCore.writeByteBits( 13, (1), 60 );

        // Byte 5 is 1 for even modes and 2 for odd modes; mode 1 gives 2.
        GameCore.writeByteBits( 5, (1), 1+(state&1) );
        GameCore.writeByteBits( 18, (1), 1 );

        return 20;
    }

    void shuffleCodes() {
        // Starts from a random value in 0..5 and writes the next five values mod 6 to bytes
        // 20..24, stepping over the player's code. Example: start 3 with player 5 gives 4, 0, 1,
        // 2, 3.
        int r = ( nextRandom() & 0xFF )  % 6;
        int playerCharacter = GameCore.readByteBits( 3, (1) );
        for ( int i=0; i<5; i++ ) {
            r++;
            r %= 6;
            if ( r == playerCharacter ) {
                r++;
                r %= 6;
            }
            GameCore.writeByteBits( 20+i, (1), r );
        }

        GameCore.writeByteBits( 25, (1), 6 );
        GameCore.writeByteBits( 19,(1), 0 );
        GameCore.writeByteBits( 18, (1), 0 );
    }

    void replaceCode( int k, int l ) {
        // Only entries from the current index in byte 19 onward change, so opponents already
        // fought stay as they are.
        for ( int r = GameCore.readByteBits( 19, (1) ); r<5; r++ )
            if ( GameCore.readByteBits( 20 + r, (1) ) == l )
                GameCore.writeByteBits( 20 + r, (1), k );

    }

    void updateRecord() {
        // Byte 4 gets the opponent at index byte19 mod 6; index 5 reads byte 25, which
        // shuffleCodes sets to 6.
        GameCore.writeByteBits( 4, (1), GameCore.readByteBits( 20 + (GameCore.readByteBits(19, (1))%6), (1)));
    }

    void saveScores( int completed ) {

        // Mode 3 saves only on a completed game, called with 1 from the result dialog.
        if ( GameCore.readByteBits( 2, (1) ) == 3 && completed != 1 ) return;

        // Each mode has three entries of 6 bytes: a 4-byte score and a 1-byte icon. Mode 1 starts
        // at 100, mode 2 at 118 and mode 3 at 136.
        int k = 100 + ( ( GameCore.readByteBits( 2,(1) ) - 1 ) * 18 );

        int[] scores = new int[3];
        int[] icons = new int[3];

        for ( int i=0; i<3; i++ ) {
            scores[i] = GameCore.readByteBits( k + i * 6, (4) );
            icons[i] = GameCore.readByteBits( k + i * 6 + 4, (1) );
        }

        // Table 136 ranks lower scores first; init fills it with 60*60. The other tables rank
        // higher scores first. The new score goes in at the first place it qualifies for, the
        // entries below move down, and the third entry is dropped.
        if ( k == 136 ) {
            for ( int i=0; i<3; i++ )
                if ( GameCore.readByteBits( 14, (4) ) <= scores[i] ) {

                    System.arraycopy( scores, i, scores, i + 1, 3 - i - 1 );
                    scores[i] = GameCore.readByteBits( 14, (4) );

                    System.arraycopy( icons, i, icons, i + 1, 3 - i - 1 );
                    icons[i] = GameCore.readByteBits( 3, (1) );

                    break;
                }
        } else {
            for ( int i=0; i<3; i++ )
                if ( GameCore.readByteBits( 14, (4) ) >= scores[i] ) {

                    System.arraycopy( scores, i, scores, i + 1, 3 - i - 1 );
                    scores[i] = GameCore.readByteBits( 14, (4) );

                    System.arraycopy( icons, i, icons, i + 1, 3 - i - 1 );
                    icons[i] = GameCore.readByteBits( 3, (1) );

                    break;
                }
        }

        
        for ( int i=0; i<3; i++ ) {
            GameCore.writeByteBits( k + i * 6, (4), scores[i] );
            GameCore.writeByteBits( k + i * 6 + 4, (1), icons[i] );
        }
        
    }

    void drawScores( Graphics g ) {

        int k;
    
        drawFrame( g, 0, 0, GameCore.screenWidth, GameCore.screenHeight );
        
        
        // draw the High scores: Title
        
        String title = GameCore.decodeText( 119, 1+GameCore.screenState-2 );
        drawText( g, offsetX, offsetY+3, -1, title, 0, 1 );
        
        g.fillRect( GameCore.screenWidth>>2, offsetY+13, GameCore.screenWidth>>1, 1 );
        
        StringBuffer score = new StringBuffer( 6 );

        for ( k=1; k<=3; k++ ) {
            drawText( g, offsetX, offsetY+(k<<4)+1, -1, ""+k, 1, 1 );

            score.delete( 0, 6 );

            // Uses the same offsets as saveScores, with screenState 2..4 matching modes 1..3.
            int offset = 100 + ((GameCore.screenState-2)*18) + ((k-1) * 6);        
            int scoreValue = GameCore.readByteBits( offset, (4) );
            int scoreIcon = GameCore.readByteBits( offset + 4, (1) );

            switch ( (GameCore.screenState-2)+1 ) {

            case 1:
            case 2:
                score.append( formatNumber( scoreValue, 6 ) );
                break;

            case 3:
                // Table 3 splits its value into /60 and %60; for example, 3600 splits into 60 and
                // 0.
                score.append( formatNumber( scoreValue/60, 2 ) );
                score.append( ':' );
                score.append( formatNumber( scoreValue%60, 2 ) );
                score.append( ';' );
                break;

            }
            
            drawText( g, offsetX, offsetY+(k<<4)+7, -1, score.toString(), 1, 1 );
            drawIcon( g, 0, offsetX+5, offsetY+(k<<4)+2, scoreIcon );
            
        }
        
    }

    void checkCredits() {
        // Key -7 goes back to the menu state 1.
        if ( pressedKey == -7 ) GameCore.selectedIndex = 1;
    }

    void drawCredits( Graphics g ) {
        
        g.setColor( 0, 0, 0 );
        g.fillRect( (GameCore.screenWidth-87)>>1, 1, 87, 31 );

        // draw the emblem interlaced, alternating every frame
        int k = GameCore.frameTick & 1;
        // On even ticks, the 16 emblem rows go on every second line (y 2, 4, …, 32). On odd ticks,
        // each row is drawn on two consecutive lines (y 1..32).
        for ( int i=0; i<16<<k; i++ ) drawImageRegion( g, images[1], (GameCore.screenWidth-87)>>1, (1+i)<<(1-k), 0,0+(i>>k), 87, 1, 0 );
        g.setColor( 0xFF0000 );
                drawText( g, 0, 35, -1, "WWW.NORTHWIND.EXAMPLE\n  ©NORTHWIND 2004", 0, 1 );
        
    }

}
