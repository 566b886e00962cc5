package org.talverel.frozenbubble;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;

import java.util.Random;
import java.util.Vector;

/**
 * Pencil sprite that plays a short drawing animation.
 */
public class PencilSprite extends Sprite {
    public static final int STATE_WAIT_DRAW = 0;
    public static final int STATE_START_DRAW = 1;
    private static final int PENCIL_CELL_WIDTH = 82;
    private static final int PENCIL_CELL_HEIGHT = 54;
    private static final int OFFSET_X = -18;
    private static final int OFFSET_Y = -8;

    /**
     * Each row holds the pencil frame to show and the row to use next. The last row points to 5,
     * one past the end, which ends the animation.
     */
    private static final int[][] DRAWING_SEQUENCE = {
        // pencil drawing, next pencil position
        {0, 1},
        {1, 2},
        {2, 3},
        {3, 4},
        {4, 5}
    };
    
    private final int DEFALT_STATE = 0;
    private final int DEFAULT_CURRENT_PENCIL = 4;

	private BmpWrap spritesImage;

	private int currentPencil = DEFAULT_CURRENT_PENCIL;

	private Random rand;
	private int count;
	private int nextPosition;
	/**
	 * 0 means idle, and any other value means an animation is running.
	 */
	private int finalState = DEFALT_STATE;
	
    private final int FRAME_SPEED = 3;
    
     private final int BASE_X_POSITION = 360;
     private final int BASE_Y_POSITION = 435;

    /**
     * Create a pencil sprite.
     * @param sprites bitmap holding the pencil frames
     * @param rand random number generator shared across the game
     */
    public PencilSprite(BmpWrap sprites,
    		Random rand) {
        // The sprite area is one 82 by 54 cell, matching PENCIL_CELL_WIDTH and PENCIL_CELL_HEIGHT.
        super(new Rect(343, 428, 425, 482));
        
        spritesImage = sprites;
        this.rand = rand;
        currentPencil = DEFAULT_CURRENT_PENCIL;
        nextPosition = 0;
        finalState = DEFALT_STATE;
    }
    /**
     * Restore the sprite from saved values.
     * @param sprites bitmap holding the pencil frames
     * @param rand Random number generator shared across the game
     * @param currentPencil current pencil frame
     * @param count frame counter
     * @param finalState drawing state
     * @param nextPosition next index in the drawing sequence
     */
    public PencilSprite(BmpWrap sprites,
    		Random rand,
			int currentPencil, int count,
			int finalState,int nextPosition) {
		
		super(new Rect(361 + OFFSET_X, 436 + OFFSET_Y, 443 + OFFSET_X, 490 + OFFSET_Y));
        
        spritesImage = sprites;
        this.rand = rand;
        this.currentPencil = currentPencil;
        this.count = count;
        this.finalState = finalState;
        this.nextPosition = nextPosition;

    }

    /**
     * Save the state of the sprites.
     * @param map where state is saved
     * @param saved_sprites cache of known sprites
     */
    @Override
    public void saveState(Bundle map, Vector saved_sprites) {
        /*
         * Check if I was already saved.  If so no need to do it
         * again.
         */
    	if(getSavedId() == -1) {
	        // The parent call gives this sprite its saved id, which prefixes every key written
	        // below.
	        super.saveState(map,saved_sprites);
	
	        /*
	         * Set my own state
	         */
	        map.putInt(String.format("%d-currentPenguin", getSavedId()), 
	                currentPencil);
	        map.putInt(String.format("%d-count", getSavedId()), 
	                count);
	        map.putInt(String.format("%d-finalState", getSavedId()), 
	                finalState);
	        map.putInt(String.format("%d-nextPosition", getSavedId()), 
	                nextPosition);
        }
    }
    
    @Override
    public int getTypeId() {
        return Sprite.TYPE_PENGUIN;
    }
   
    /**
     * Advance the drawing animation; state is STATE_START_DRAW or
     * STATE_WAIT_DRAW.
     */
    public void updateState(int state) {
        
    	// While running, the frame advances each time count reaches a multiple of 3. Five frames
    	// take about 15 updates. After that, row 4's next value of 5 is past the end, and the
    	// sprite resets to frame 4 and goes idle.
    	if(finalState !=DEFALT_STATE){
    		count++;
    		if(count%FRAME_SPEED==0){
    			currentPencil = DRAWING_SEQUENCE[nextPosition][0];
    			nextPosition = DRAWING_SEQUENCE[nextPosition][1];
    			if(nextPosition > DRAWING_SEQUENCE.length - 1){
    				currentPencil = DEFAULT_CURRENT_PENCIL;
    				nextPosition = DEFAULT_CURRENT_PENCIL;
    				finalState = DEFALT_STATE;
    			}
    		}
    	}else{
    		// When idle, STATE_START_DRAW starts at row 0 on this call, and any other state keeps
    		// frame 4. The counter wraps after 100 only while idle.
    		count++;
    		switch(state){
    			case STATE_START_DRAW:
    				currentPencil = 0;
    				nextPosition = 0;
		    		finalState = STATE_START_DRAW;
		    		break;
		    	default:
		    		currentPencil = DEFAULT_CURRENT_PENCIL;
		    		finalState = DEFALT_STATE;
		    		break;
	    	}
	    	if(count>100) {
	    	    count = 0;
	    	}
    	}
    }

    /**
     * Draw this sprite.
     */
    @Override
    public void paint(Canvas c, double scale, int dx, int dy) {
    	final Rect r = getSpriteArea();
    	// Frames run right to left in the bitmap: frame 4 reads from x = 342 - 4*82 = 14, and
    	// frame 0 from x = 342.
    	drawImageClipped(spritesImage, 342-currentPencil * PENCIL_CELL_WIDTH, 427, r, c, scale, dx, dy);
    }
}
