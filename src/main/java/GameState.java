/**
* The match state that VolleyCanvas reads and writes each frame.
*/
public final class GameState {
	
	/**
	* Sound on or off, flipped from the title menu; the game starts with sound on.
	*/
	public boolean soundOn = true;
	/**
	* predictionDirty asks for a new ball prediction; predictLock marks its second pass.
	*/
	public boolean predictionDirty, predictLock;
	/**
	* The player's character, 0..5.
	*/
	public int leftChar;
	/**
	* Caught power shots per side, 0..2; two cast a special.
	*/
	public int leftCharge, rightCharge;
	/**
	* Points per side; ten ends the match.
	*/
	public int leftScore, rightScore;
	/**
	* Touches in a row per side, and the frames left before another touch counts.
	*/
	public int
		leftHits, rightHits,
		leftHitCooldown, rightHitCooldown;
	/**
	* Ground height per side, times 100; 18000 is the base, lower is raised.
	*/
	public int leftGround, rightGround;
	/**
	* Frame counters of the portal entries and exits.
	*/
	public int leftAnim, rightAnim;
	/**
	* 0 play, 1 right entry, 2 right exit, 3 left entry, 4 left exit.
	*/
	public int roundPhase;
	/**
	* 1 right serves, -1 left serves, 0 in play, 2 none.
	*/
	public int serveState;
	/**
	* Frames of the freeze after a point, and of the opponent's wait after its entry.
	*/
	public int pauseTimer, inputLock;
	/**
	* Pause menu selection: 0 Continue, 1 Exit.
	*/
	public int pauseIndex;
	/**
	* Frames drawn, rising once per frame.
	*/
	public int frameCount;
	/**
	* Camera offset in pixels.
	*/
	public int cameraX, cameraY;
	/**
	* Opponent AI: its mode, and the frames it waits in free flight.
	*/
	public int aiMode, aiWait;
	/**
	* Predicted point the opponent goes for, in pixels.
	*/
	public int targetX, targetY;
	/**
	* Frames since the last prediction, and the prediction's steps to its high point.
	*/
	public int frameTicks, predictSteps;
	
}
