/*
 * Plays a snake game on a 20-by-20 board whose edges wrap: run() on its own thread advances the
 * snake each step, handleKey() from the UI changes its heading, and paint() draws the grid and
 * score. The game thread and the UI thread share the grid, state, heading and score fields without
 * locking. restart() resets every field, places a first fruit and sets state MENU, which releases
 * run() from its wait; once run() has ended, restart() also starts a fresh thread for it. When the
 * head runs into the body, run() sends the score over ChatHandler's connection and stopGame()
 * closes the tone players.
 */
package unnamed;

import app.AppState;
import app.ChatHandler;
import app.MessageEncoder;
import app.max99;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.ToneControl;

/**
 * Runs the game loop on its own thread. The board is the 20x20 grid, where 0 is empty, 1
 * is body, 2 is head, 3 is fruit and 4 is bonus fruit. run() waits while state is NEW, then steps
 * once every speed ms until died or stopped is set.
 */
public final class SnakeGame implements Runnable{
    
    /**
     * Recomputed each step from AppState.snakeActive and AppState.menuOpen; while true, run()
     * closes the music and sleeps 5 s per pass instead of moving.
     */
    private boolean paused = false;
    /**
     * Set by stopGame(); restart() starts a new game thread when it finds this true together with
     * state GAMEOVER, which run() leaves after calling stopGame().
     */
    private boolean stopped = false;
    /**
     * Loops the song; it is created and closed as a pair with toner, and the code that closes the
     * pair tests only player for null.
     */
    private Player player;
    /**
     * playMusic() realizes this player and sets its short sequence, but starts only player.
     */
    private Player toner;
    private short fruit_available,bonusfruit_counter,length; //fruit_available: 1 while a fruit is on the board
    /**
     * state holds one of the NEW..GAMEOVER constants; heading holds one of RIGHT, LEFT, UP, DOWN.
     */
    private byte state,heading;
    private short i,j;
    /**
     * Board origin in pixels and the square cell size, computed from the screen in run() and
     * restart().
     */
    private int screen_x,screen_y,x_change,y_change;
    /**
     * Per-segment x, y and heading: index 0 is the head and indexes 1..length are the body, with
     * index length next to the head and index 1 the tail. 400 entries cover every board cell;
     * unused slots hold -1.
     */
    private byte[] x_block,y_block,direction;
    
    
    /**
     * speed is the step delay in ms; bonusfruit_x and bonusfruit_y keep the bonus fruit's cell so
     * run() can expire it.
     */
    private int score,speed,bonusfruit_x,bonusfruit_y;
    /**
     * Indexed [x][y], with the cell codes listed in the class comment.
     */
    private byte[][] grid = new byte[20][20];
    /**
     * grew marks that the head reached a fruit this step, so the snake grows instead of moving
     * its body. got_direction_change allows one heading change per step, so two quick presses
     * cannot turn the head back into its neck.
     */
    private boolean grew,got_direction_change;
    
    /**
     * Only allocates the segment arrays; run() or restart() must reset the board before play.
     */
    public SnakeGame()
    {
        x_block= new byte[20 * 20];    
        y_block= new byte[20 * 20];
        direction= new byte[20 * 20];
    }

    /**
     * Called from the UI with a raw key code, which the Canvas maps to a game action. A turn
     * straight back is refused unless the snake is a head alone: with heading RIGHT and length 3,
     * LEFT is ignored, and since got_direction_change stays false, an UP in the same step is still
     * applied.
     */
    public final void handleKey(int keyCode) {

        int action = max99.canv.getGameAction(keyCode);
        
        // Any key pressed in state MENU starts play.
        if(state==MENU)
        {
            state = INGAME;
        }
        
         if(!got_direction_change)
            switch(action )
            {
                case Canvas.UP:
                    if(heading != DOWN || length == 0 ) { heading = UP; got_direction_change=true; }
                    break;
                
                case Canvas.DOWN:
                    if(heading !=  UP || length == 0 ) { heading = DOWN; got_direction_change=true; }
                    break;
                    
                case Canvas.LEFT:
                    if(heading !=  RIGHT || length == 0 ) { heading = LEFT; got_direction_change=true; }
                    break;

                case Canvas.RIGHT:
                    if(heading !=  LEFT || length == 0 ) { heading = RIGHT; got_direction_change=true; }
                    break;
            }
    }

    /**
     * Draws only from the grid and score, so it shows whatever run() last wrote; cell (i, j) lands
     * at screen_x + i*x_change, screen_y + j*y_change.
     */
    public final void paint(Graphics g) {
        String scrstr = String.valueOf(score);
        short i,j; // paint runs on the UI thread: the i of run()'s segment loop must not move here
        
        // Painting in state MENU also starts play, as a key press does.
        if(state== MENU) state = INGAME;
        if(state==INGAME)
        {
            for(i=0;i<=19;i++)
            for(j=0;j<=19;j++)
            switch(grid[i][j])
            {
                case 0:    
                g.setColor(0,0,204);
                g.fillRect( screen_x+i*x_change,screen_y+j*y_change, x_change,y_change );
                break;

                case 1:
                g.setColor(204,0,41); 
                g.fillRect( screen_x+i*x_change,screen_y+j*y_change, x_change,y_change );
                g.setColor(255,0,0);
                // After death, body cells are filled again in bright red over the dark red.
                if(died) g.fillRect( screen_x+i*x_change,screen_y+j*y_change, x_change,y_change );
                break;
                
                case 2:
                g.setColor(150,150,50); 
                g.fillRect( screen_x+i*x_change,screen_y+j*y_change, x_change,y_change );
                
                g.setColor(0,0,0);
                break;
                    
                case 3:
                g.setColor(0,255,100);   
                g.fillRect( screen_x+i*x_change,screen_y+j*y_change, x_change,y_change );
                g.setColor(0,0,0);
                break;
                
                case 4:
                g.setColor(0,100,255);   
                g.fillRect( screen_x+i*x_change,screen_y+j*y_change, x_change,y_change );
                g.setColor(0,0,0);
                break;
            }
                
            g.setColor(0,0,0);
      
            // The score is right-aligned at the bottom right, inset by the board margins.
            g.drawString(scrstr,AppState.screenWidth-screen_x-1,AppState.screenHeight-screen_y-1, g.RIGHT|g.BASELINE);
            
        }
        
        // ENDED only sets a colour; run() replaces it with GAMEOVER at once.
        if( state==ENDED)
        {
                g.setColor(153, 102, 0);
        }
        
        // GAMEOVER shows text alone, without the board, because the grid is drawn only in INGAME.
        if( state == GAMEOVER)
            {
                Font bigfont = (Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
                g.setColor(0,0,255);
                g.setFont(bigfont);
                g.drawString("GAME OVER",AppState.screenWidth/2,AppState.screenHeight/2,g.HCENTER|g.BASELINE );
                g.drawString("Score: "+ scrstr,AppState.screenWidth/2,AppState.screenHeight/2 + 28,g.HCENTER|g.BASELINE );   
            }
        
    }
    /**
     * Closes both tone players when they exist and pauses 200 ms afterwards, then marks the game
     * stopped and over. run() calls it after its loop ends; when it is called during play, run()
     * sees stopped at its next unpaused step.
     */
    public final void stopGame() {
        if(player != null) {    
            player.close();
            player=null;
            toner.close();
            toner = null;
            
            try {
                Thread.sleep(200);
            } catch(Exception e){}
        }
        stopped = true;
        state = GAMEOVER;
    }
    /**
     * Plays only when AppState checkbox entry 2 is nonzero, the game is not paused and it is not
     * over. A pair that is already open is closed first with the same 200 ms pause, then both
     * players are rebuilt on the tone device.
     */
    public final void playMusic() {

        if(AppState.checkboxStates[2]!= 0 && !paused && state!=GAMEOVER )
        {
        final byte[] song = {
        ToneControl.VERSION,0x01,ToneControl.SET_VOLUME,0x28,0x4C,0x08,0x51,0x18,0x4C,0x08,0x58,0x18,0x51,0x08,0x55,0x10,
        0x53,0x08,0x55,0x08,0x51,0x10,0x4C,0x10,0x51,0x10,0x5A,0x10,0x58,0x10,0x55,0x08,
        0x56,0x08,0x58,0x30,ToneControl.SILENCE,8,76,8,81,16,90,16,88,16,85,8,86,8,88,16,
        83,8,85,8,81,16,76,16,81,16,85,8,86,8,83,24,
        81,8,81,32};

        final  byte [] toneseq =
        {
	        ToneControl.VERSION,0x01,0x40,0x04,0x41,0x04,
	        0x42,0x04};
        

        if(player !=null)
        {
            
            player.close();
            player = null;
            toner.close();
            toner = null;
            try {
                Thread.sleep(200);
            } catch(Exception e){}
        }
        
        try {
		      toner = Manager.createPlayer(Manager.TONE_DEVICE_LOCATOR);
		      toner.realize();
		     
		      ToneControl toneCtrl = (ToneControl)toner.getControl("ToneControl");
		      toneCtrl.setSequence(toneseq);
                      
                      player = Manager.createPlayer(Manager.TONE_DEVICE_LOCATOR); 
		      // A loop count of -1 repeats the song until the player is closed.
		      player.setLoopCount(-1);
		      player.realize();
                      
		      ToneControl songCtrl = (ToneControl)player.getControl("ToneControl");
		      songCtrl.setSequence(song); 
		      player.start();
	} catch (Exception pe) { 
            
                  	// On failure the game keeps running without music; a toner opened without its
                  	// player is closed here, as stopGame only closes the pair.
                  	pe.printStackTrace(); 
                  	if(player == null && toner != null) { toner.close(); toner = null; }
	}
        }
    }
   
    /**
     * Moves one segment a cell in the given direction, clearing its old cell first and wrapping at
     * the edges, so x 0 moving LEFT becomes 19. The fruit and collision tests always read the
     * head's cell: for segment 0 that is the new cell before code 2 is written there, while for a
     * body segment it already holds 2 and no test matches.
     */
    private void moveSegment(int snakenum,int orientation )
    {
        switch(orientation)
        {
            case LEFT:
                grid[x_block[snakenum]][ y_block[snakenum]]=0;
                
                x_block[snakenum]--;
                if(x_block[snakenum] <0) {
                    x_block[snakenum] = 19;
                }
                // Normal fruit scores 10 and clears fruit_available, so run() places another on
                // its next step; bonus fruit below scores 20.
                if(grid[x_block[0]][y_block[0]]==3) {
                        score+=10;
                        fruit_available = 0;
                        grew = true;
                }
                if(grid[x_block[0]][y_block[0]]==4) {
                    score += 20;
                    grew = true;
                }
                // Entering any cell still coded 1 sets died; the body has not moved yet this step,
                // so the tail's current cell counts as well.
                if(grid[x_block[0]][y_block[0]]==1) {
                    died=true;
                }
                // Segment 0 is written as the head, any other segment as body.
                if(snakenum == 0) grid[x_block[0]][y_block[0]]=2;
                else
                    grid[x_block[snakenum]][y_block[snakenum]]=1;
               break;
               
            case RIGHT:
                grid[x_block[snakenum]][ y_block[snakenum]]=0;
                
                x_block[snakenum]++;
                if(x_block[snakenum]>19) {
                    x_block[snakenum]= 0;
                }
                if(grid[x_block[0]][y_block[0]]==3) {
                        score+=10;
                        fruit_available = 0;
                        grew = true;
                }
                if(grid[x_block[0]][y_block[0]]==4) {
                    score += 20;
                    grew = true;
                }
                if(grid[x_block[0]][y_block[0]]==1) {
                    died=true;
                }
                if(snakenum == 0) grid[x_block[0]][y_block[0]]=2;
                else
                    grid[x_block[snakenum]][y_block[snakenum]]=1;
               break;
               
            case UP:
                grid[x_block[snakenum]][ y_block[snakenum]]=0;
                
                y_block[snakenum]--;
                if(y_block[snakenum] < 0 ) {
                    y_block[snakenum] = 19;
                }
                if(grid[x_block[0]][y_block[0]]==3) {
                        score+=10;
                        fruit_available = 0;
                        grew = true;
                }
                if(grid[x_block[0]][y_block[0]]==4) {
                    score += 20;
                    grew = true;
                }
                if(grid[x_block[0]][y_block[0]]==1) {
                    died=true;
                }
                if( snakenum == 0) grid[x_block[0]][y_block[0]]=2;
                else
                    grid[x_block[snakenum]][y_block[snakenum]]=1;
               break;
               
            case DOWN:
                grid[x_block[snakenum]][ y_block[snakenum]]=0;
                
                y_block[snakenum]++;
                if((y_block[snakenum]) > 19 ) {
                    y_block[snakenum] = 0;
                }
                if(grid[x_block[0]][y_block[0]]==3) {
                        score+=10;
                        fruit_available = 0;
                        grew = true;
                }
                if(grid[x_block[0]][y_block[0]]==4) {
                    score += 20;
                    grew = true;
                }
                if(grid[x_block[0]][y_block[0]]==1 ) {
                    died=true;
                }
                if(snakenum == 0) grid[x_block[0]][y_block[0]]=2;
                else
                    grid[x_block[snakenum]][y_block[snakenum]]=1;
               break;
          
        }
    }
    
    /**
     * Draws random cells until an empty one is found; this never returns if no cell is empty.
     * bonus 0 places a normal fruit; any other value places a bonus fruit, records its cell
     * and restarts its lifetime count.
     */
    private void spawnFruit(int bonus) {
        
            Random ran_num = new Random();
            boolean found = false;
            
            short fruit_x=0,fruit_y=0;
            while(!(found))
            {
                fruit_x =(short) (Math.abs(ran_num.nextInt())/107374182);
                fruit_y = (short) (Math.abs(ran_num.nextInt())/107374182) ;

                if(grid[fruit_x][fruit_y] == 0) found = true;
            }
            // Only a normal fruit sets fruit_available; a bonus fruit leaves it alone, so both
            // kinds can be on the board at once.
            if(bonus == 0) {
                grid[fruit_x][fruit_y]=3;
                fruit_available=1;
                
            } else {
                    bonusfruit_x = fruit_x;
                    bonusfruit_y = fruit_y;
                    grid[fruit_x][fruit_y]=4;
                    bonusfruit_counter = 0;
                }
    }
   
    //game states and movement directions
    private final static byte NEW=0,MENU=1,INGAME=2,ENDED=3,GAMEOVER=4,RIGHT=1,LEFT=2,UP=3,DOWN=4;
    /**
     * Set only by moveSegment() on self-collision and cleared on reset; it ends run()'s loop.
     */
    private boolean died;
    
    /**
     * Resets the board and snake, waits for restart() to move state off NEW, then loops one step
     * per speed ms: check for pause, place fruit, move the head, grow or shift the body, repaint.
     * On death it reports the score and stops the music.
     */
    public final void run() 
    {
        byte fruit_counter = 0; //fruits eaten since the last bonus fruit
        fruit_available = 0;
        bonusfruit_counter = 0;
        length = 0; //game length increment
        score = 0;         //user score
        
        speed = 100; //game delay length (ms)
        heading = RIGHT;
        
        // Cells are square and sized from the shorter screen side: a 240x320 screen gives 240/20 =
        // 12 px, a 240 px board and screen_x = (240 - 240)/2 = 0.
        if( AppState.screenWidth > AppState.screenHeight ) {
            x_change = AppState.screenHeight / 20;
            
        } else {
            x_change = AppState.screenWidth / 20; 
        }
         y_change = x_change;
        
        screen_x = (AppState.screenWidth - x_change*20) /2;
        // The board starts two text lines below the top of the screen.
        screen_y = AppState.lineHeight <<1;
        

        
        state = NEW;
        grew = false;
       
        died = false;
        got_direction_change=false;
        //clear all snake elements on the board
        for (i=0; i <= 19; i++)
        {
        for (j=0; j <= 19; j++)
        {
            grid[i][j]=0;
        }
        }
        
        for(i=0; i <= 399; i++ )
            {   
                x_block[i] = -1;
                y_block[i] = -1;
                direction[i] = -1;
            }
        // The snake starts as a head alone at x 0, y 10, heading right.
        grid[0][10]=2; //place new snake
        
        x_block[0] = 0;
        y_block[0] = 10;
        direction[0] = RIGHT;
        
        max99.canv.repaint();
        // Polls every speed*5 = 500 ms; only another thread assigning a new state, such as
        // restart() setting MENU, ends the wait.
        while( state == NEW ) //wait until restart() starts the game
        {
            try{
                Thread.sleep(speed*5); //saves CPU time while waiting
            }
            catch(InterruptedException e){ System.out.println(e.toString()); }
        }
        
        while(!died) //snake alive
        {
            if( (AppState.snakeActive) == true ) {
                paused = false;
            } else {
                paused = true;
            }
            if(AppState.menuOpen == 1) paused = true;
            
            // Counts every pass, paused ones included, and is reset when a bonus fruit appears.
            bonusfruit_counter++;
            try{
                Thread.sleep(speed); //game delay
            }
            catch(InterruptedException e){ System.out.println(e.toString()); }
            if(paused) {
                if(player != null ) {    
                    player.close();
                    player=null;
                    toner.close();
                    toner = null;
                    try {
                        Thread.sleep(200);
                    } catch(Exception e){}
                }
                try{
                    Thread.sleep(5000); //wait while paused
                }
                catch(InterruptedException e){ System.out.println(e.toString()); }
                continue;
            }
            else {
                // stopped is checked only here, so a stop that arrives while paused waits until
                // the pause ends.
                if(stopped) break;
            }
            
            // fruit_counter counts the normal fruits run() places; the first fruit, placed by
            // restart(), is not counted.
            if( fruit_available == 0 ) {
                fruit_available = 0;
                spawnFruit(0);
                fruit_counter++;
            }
            // The 11th such fruit also brings a bonus fruit and restarts the count.
            if( fruit_counter == 11 ) {
                bonusfruit_counter = 0;
                
                fruit_counter = 0;
                spawnFruit(1);
            }
            // A bonus fruit still uneaten 30 passes after it appeared is removed; at speed 100
            // that is at least 3 s. Testing the cell for code 4 keeps an eaten bonus, now head or
            // body, from being erased.
            if( (bonusfruit_counter == 30) && (grid[bonusfruit_x][bonusfruit_y] == 4)) {
                    grid[bonusfruit_x][bonusfruit_y]=0;
                    bonusfruit_counter = 0;
            }
            
            got_direction_change = false; //on a new move, allow handleKey to change direction
            // The head's cell before the move; on growth the new neck segment goes there.
            byte old_x = x_block[0];
            byte old_y = y_block[0];
            switch(heading) //snake is moving UP, DOWN..etc.
            {
                case RIGHT:
                    moveSegment( 0,RIGHT );
                    break;
                    
                case LEFT:
                    moveSegment( 0,LEFT );
                    break;
                
                case UP:
                    moveSegment( 0,UP );
                    break;
                    
                case DOWN:
                    moveSegment( 0,DOWN );
                    break;
            }
            // Recorded so the body shift below can pass this heading to the neck.
            direction[0] = heading;
            
            // On growth every body segment stays in place and the new segment at index length+1
            // becomes the neck; its direction is this step's heading, which leads to the head's
            // new cell.
            if(grew) { 
                //the new body segment takes the head's previous cell
                grid[old_x][old_y]=1;
                
                length++;
                x_block[length] = old_x;
                y_block[length] = old_y;
                
                
                direction[length] = heading;
                
               
            }
                
            else
            {
                // Keeps the old directions, because the shift below overwrites entries it still
                // has to read.
                byte temp_direction[] = new byte[400];
                //let the bodysegments advance by one segment [nearer the head]
                if( length > 0 ) {
                    temp_direction[0] = direction[0];
                    // Moves from the neck down to the tail, each segment entering the cell the one
                    // before it left; if the tail moved first, the following segment would clear
                    // the tail's new cell.
                    for(i=length;i > 0;i-- )
                    {
                        moveSegment( i,direction[i] );
                        temp_direction[i] = direction[i];
                    }
                    // Directions then pass one place toward the tail: the neck takes the head's
                    // heading and index i takes the old value of i+1. With length 2, head UP and
                    // both body entries RIGHT, afterwards direction[2] is UP and direction[1] is
                    // RIGHT.
                    direction[length] = temp_direction[0];
                    for(i=(short)(length-1);i > 0;i-- )
                    {
                        direction[i] = temp_direction[i+1]; 
                    }
                    //iterates through each body segment, first refreshing the direction that each movesegment is to take
                    //i.e the snakes continue to move in the same direction, unless a new direction is given.
                }
                
            }
                
            
            // Cleared so the next step shifts the body unless another fruit is eaten.
            grew = false;
            max99.canv.repaint();
        } //end while
        
        state=ENDED;
        state=GAMEOVER;
        
        // The score is sent as a decimal string.
        ChatHandler.connection.send( MessageEncoder.encodeSnakeScore( score + "" ));
        stopGame();
        max99.canv.repaint();
        
     }
    
    /**
     * Resets everything run() resets, sets state MENU, places the first fruit itself and starts
     * the music.
     */
    public final void restart() {     
        // After GAME OVER run() has returned: Activate needs a new game thread, started before the
        // sleep below as startSnake does for the first game.
        if(stopped && state == GAMEOVER) new Thread(this).start();
                
        // The 300 ms pause gives a newly started run() time to set state NEW and clear the board
        // before this method does the same; the MENU state set below is what ends run()'s wait.
        try {
            Thread.currentThread().sleep(300);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
        fruit_available = 0;
        bonusfruit_counter = 0;
        length = 0; //game length increment
        score = 0;         //user score
        paused = false;
        stopped = false;
        speed = 100; //game delay length (ms)
        heading = RIGHT;
        
        if( AppState.screenWidth > AppState.screenHeight ) {
            x_change = AppState.screenHeight / 20;
            
        } else {
            x_change = AppState.screenWidth / 20; 
        }
         y_change = x_change;
        
        screen_x = (AppState.screenWidth - x_change*20) /2;
        screen_y = AppState.lineHeight <<1;
        

        
        // MENU ends run()'s wait at NEW; paint() or a key press then turns it into INGAME.
        state = MENU;
        grew = false;
       
        died = false;
        got_direction_change=false;
        //clear all snake elements on the board
        for (i=0; i <= 19; i++)
        {
        for (j=0; j <= 19; j++)
        {
            grid[i][j]=0;
        }
        }
        
        for(i=0; i <= 399; i++ )
            {   
                x_block[i] = -1;
                y_block[i] = -1;
                direction[i] = -1;
            }
        grid[0][10]=2; //place new snake
        
        x_block[0] = 0;
        y_block[0] = 10;
        direction[0] = RIGHT;
        // Same placement as spawnFruit(0); setting fruit_available to 1 stops run() from placing a
        // second fruit on its first step.
        Random ranno = new Random();
        
        boolean found = false;
        short fruit_x=0,fruit_y=0;
        while(!(found))
        {
            fruit_x =(short) (Math.abs(ranno.nextInt())/107374182);
            fruit_y = (short) (Math.abs(ranno.nextInt())/107374182) ;

            if(grid[fruit_x][fruit_y] == 0) found = true;
        }
        grid[fruit_x][fruit_y] = 3;
        
        fruit_available = 1;
                
        max99.canv.repaint();        
        // Called after state has left GAMEOVER, which playMusic() checks before it plays.
        playMusic();
        
    }
}
