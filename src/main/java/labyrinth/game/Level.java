/*
 * Loads a level description from a zip archive into holes, boxes, a start position and physics
 * factors, then moves a ball one step per call to updatePosition. Each step turns accelerometer
 * tilt into acceleration, damps and integrates speed, and pushes the ball out of boxes with bounce
 * and friction. It then pulls the ball toward holes and returns the index of the hole it dropped
 * into, or -1. Speed, tilt and scratch points are fields shared by the collision helpers, so those
 * helpers only make sense inside a step. Vibration and wall sounds scale with impact speed, and a
 * vibrator must be set before vibration is enabled.
 */
package labyrinth.game;

import android.content.Context;
import android.os.Vibrator;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import labyrinth.Labyrinth;
import labyrinth.game.sound.SoundManager;
import labyrinth.input.Acc;

// level class takes care of collision detection (players vs boundaries and players vs objects).
// reads in the level file, hosts and refreshes player (ball) objects.
public class Level {
	/**
	 * Longest vibration in milliseconds that vibrate_capped allows.
	 */
	private static final int VIBRATE_CAP = 14;
	/**
	 * An impact strength above the threshold becomes (strength - 0.5) * 5, used as both vibration
	 * milliseconds and sound strength; e.g. a speed change of 3.0 gives 12.5, truncated to 12 ms.
	 */
	private static final float VIBRATE_AMOUNT_MOD = 5f;
	private static final float VIBRATE_CORNER_THRES_MOD = 0.6f;
	private static final float VIBRATE_WALL_THRES = 0.5f;

	/**
	 * Results of collideCorner; COLL_UNKNOWN means the contact is with a side of the box, and
	 * collideBox then resolves it as a flat wall.
	 */
	private static final int COLL_CLEARED = 0;
	private static final int COLL_COLLIDE = 1;
	private static final int COLL_UNKNOWN = 2;

	private static final boolean DEBUG = false;
	
	/**
	 * Ball velocity in units per step; it persists between steps and is damped by 0.98 each step.
	 */
	private float speedx;
	private float speedy;
    
	/**
	 * Tilt acceleration of the current step; wall impact is measured as the difference between
	 * speed and this value.
	 */
	float tx;
	float ty;
	
	
	private boolean vibrationEnabled;
	private Vibrator vb;

	public static final int MAX_HOLES = 100;
	public static final int MAX_BOXES = 100;

	private boolean loadingLevel = false;

	protected int width;
	protected int height;

	protected int nbrHoles;
	/**
	 * Fixed-size arrays; only the first nbrHoles and nbrBoxes entries belong to the current level,
	 * because init resets the counts but not the arrays.
	 */
	protected Hole ppHoles[];

	protected int nbrBoxes;
	protected Box ppBoxes[];

	protected Point startPos;
	protected Ball pBall;

	protected float factorFriction;
	protected float factorBounce;
	private static final float PHYSICS_HOLE_FORCE = 0.15f;
	private static final float PHYSICS_HOLE_RADIUS = 14.0f;


	/**
	 * Scratch points reused by every collision call; their contents are only meaningful during one
	 * call.
	 */
	private Point depth;
	private Point sConst;
	private Point sReflect;
	private Point cc;

	/**
	 * Index in ppHoles of the last "h_end" hole read, or -1 if the level has none; dropping into
	 * it plays no hole sound.
	 */
	protected int endHole;
	
	protected long iTime;
	protected int iTimeLimit;
	protected long iStartTime;

	/**
	 * Last ball position seen while it was not dropping into a hole; reset to the start position
	 * by initBallState.
	 */
	public float lastPosx;
	public float lastPosy;
	protected int curLevel;
	
	/**
	 * Lets the first step seed lastTx and lastTy from its own tilt.
	 */
	private boolean bFirstRun = true;
	protected float lastTx;
	protected float lastTy;
	protected int iMaxLevelIdx;

	private Acc acc;
	private Context context;
	public SoundManager sm;
	private float offsetX;
	private float offsetY;
	/**
	 * Counts consecutive steps the ball spent within 7 units of a hole centre; at 8 the ball drops
	 * in.
	 */
	private int forceFall;

	/**
	 * Allocates the hole and box arrays and the scratch points once, so loading a level only
	 * refills them.
	 */
	public Level(Context context, SoundManager sm)
	{
		ppHoles = new Hole[MAX_HOLES];
		ppBoxes = new Box[MAX_BOXES];
		depth = new Point();
		sConst = new Point();
		sReflect = new Point();
		cc = new Point();
		startPos = new Point();
		pBall = new Ball(context, this);
		forceFall = 0;
		this.context = context; 
		acc = Acc.getInstance(this.context);
		offsetX = 0;
		offsetY = 0;
		this.sm = sm;
	}

	/**
	 * Defaults for a level: start (280, 430), unit bounce and friction, no end hole, no time
	 * limit. LoadLevel runs this before parsing, so any keyword a file omits keeps these values.
	 */
	private void init()
	{
		startPos.x = 280;
		startPos.y = 430;

		factorBounce = 1.f;
		factorFriction = 1.f;
		endHole = -1;
		nbrBoxes = 0;
		nbrHoles = 0;

		// set start time when a level is loaded
		iStartTime = iTime;
		iTimeLimit = -1;
	}

	/**
	 * Puts the ball back at the start position at rest with radius 13 and acceleration unlocked,
	 * then applies the requested lock, hidden and disappear state. updatePosition also calls it
	 * when the ball leaves the playfield.
	 */
	public void initBallState( boolean bLocked, boolean bHidden, boolean bSetDisappearTimeAndHole, int iHoleNumber ) {
		speedx = 0;
		speedy = 0;
		tx=0;
		ty=0;


		pBall.position.x = startPos.x;
		pBall.position.y = startPos.y;

		lastPosx = startPos.x;
		lastPosy = startPos.y;
		pBall.radius = 13;
		pBall.lockAcc = false;
		pBall.setBallLockState( this, bLocked, bHidden, bSetDisappearTimeAndHole, iTime, iHoleNumber );
	}


	void SetStartTime( long iNewStartTime ) {
		iStartTime = iNewStartTime;
	}


	/**
	 * Reads "level<n>.txt" from the zip named by the current directory. Each keyword line is
	 * followed by its value lines, and unknown lines are skipped. Returns false when the zip can't
	 * be opened.
	 */
	boolean LoadLevel(int levelNbr)
	{
		BufferedReader buffer = null;
		ZipFile zf = null;
		try {
			// The archive is the file named by GameInfo.getCurrentDir inside the app's private
			// file storage.
			zf=new ZipFile(context.getFileStreamPath(GameInfo.getCurrentDir()));
			ZipEntry ze=zf.getEntry("level"+levelNbr+".txt");

			InputStreamReader isr = new InputStreamReader( zf.getInputStream(ze));
		    buffer = new BufferedReader(isr);


		} catch (FileNotFoundException e1) {
			Log.e(Labyrinth.TAG, "File not found: "+ e1.getMessage());
		} catch (IOException e) {
			Log.e(Labyrinth.TAG, "Error reading file: "+ e.getMessage());
		}

		// Runs even when opening failed, so a failed load still leaves no holes or boxes.
		init();
		if (buffer == null) {
			return false;
		}


		String line;
		try {
			line = buffer.readLine();


			Point tl=null;
			Point tr=null;
			Point bl=null;
			Point br=null;
			Point position=null;
			String name="";
			// Each keyword consumes the value lines after it; lines matching no keyword, including
			// coordinate lines of boxes or holes past the caps, are skipped.
			while(line != null)
			{
				if (line.compareTo("factorBounce") == 0) {
					line = buffer.readLine();
					factorBounce = Float.parseFloat(line);
				}
				else if (line.compareTo("factorFriction") == 0) {
					line = buffer.readLine();
					factorFriction = Float.parseFloat(line);
				}
				else if (line.startsWith("bx")&&(nbrBoxes<MAX_BOXES))
				{
					name = line;

					line = buffer.readLine();
					tl = createPointFromString(line);

					line = buffer.readLine();
					tr = createPointFromString(line);

					line = buffer.readLine();
					br = createPointFromString(line);

					line = buffer.readLine();
					bl = createPointFromString(line);
					// Coordinates are read as top-left, top-right, bottom-right, bottom-left, but
					// the Box constructor takes bottom-left before bottom-right.
					ppBoxes[nbrBoxes] = new Box(context,tl, tr, bl, br,name);

					nbrBoxes++;
				}
				else if (line.compareTo("startPos") == 0)
				{
					line = buffer.readLine();

					int index = line.indexOf(" ");
					startPos.x = Float.parseFloat(line.substring(0, index));
					// The y substring starts at the space, which Float.parseFloat tolerates
					// because it ignores surrounding whitespace.
					startPos.y = Float.parseFloat(line.substring(index,line.length()));

				}
				else if (line.compareTo("h_end") == 0 && (nbrHoles<MAX_HOLES))
				{

					name = line;

					line = buffer.readLine();
					position = createPointFromString(line);

					ppHoles[nbrHoles] = new Hole(context, position,  name);

					endHole = nbrHoles;
					nbrHoles++;
				}
				else if (line.startsWith("h_") && (nbrHoles<MAX_HOLES))
				{

					name = line;

					line = buffer.readLine();
					position = createPointFromString(line);
					ppHoles[nbrHoles] = new Hole(context,position, name);

					nbrHoles++;

				}
				else if (line.compareTo("timeLimit") == 0) {
					line = buffer.readLine();
					// Seconds, possibly fractional, truncated and then converted to milliseconds;
					// e.g. "45.7" becomes 45000.
					iTimeLimit = (int)Float.parseFloat( line );
					iTimeLimit *= 1000;
				}
				else if (line.compareTo("end") == 0) {
					break;
				}
				line = buffer.readLine();
			}


			buffer.close();
			zf.close();
			
		} catch (IOException e) {
			Log.e(Labyrinth.TAG, e.getMessage());

		}
		// Also returns true when reading stops on an IOException, keeping whatever was parsed up
		// to that point.
		return true;
	}

	/**
	 * Splits a trimmed "x y" line at its first space; e.g. "12 34.5" gives index 2, x = 12 and y =
	 * 34.5.
	 */
	private Point createPointFromString(String line) {

		line = line.trim();
		int index = line.indexOf(" ");

		Point position = new Point();


		position.x = Float.parseFloat(line.substring(0, index));
		position.y = Float.parseFloat(line.substring(index,line.length()));
		return position;
	}
	/*****************************************************************************/
	void vibrate_capped(long uncapped_ms)
	{
		// Does nothing while vibration is disabled; longer requests are clamped, so 20 ms becomes
		// 14 ms.
		if(!vibrationEnabled)
			return;
		
		long ms = (uncapped_ms > VIBRATE_CAP) ? VIBRATE_CAP : uncapped_ms;
		vb.vibrate(ms); 
	}
	
	/**
	 * Same as vibrate_capped but passes the duration through unclamped.
	 */
	void vibrate(long uncapped_ms)
	{
		if(!vibrationEnabled)
			return;

		vb.vibrate(uncapped_ms); 
	}
	

	/**
	 * Resolves contact with one box corner. The depths are overlaps of the ball's bounding square
	 * past the corner, positive meaning overlap, and cc runs from the corner to the ball centre,
	 * mirrored by xDir and yDir so one formula serves all four corners. A depth beyond the radius
	 * means the centre lies within the box's extent on that axis, so the contact is a side and
	 * COLL_UNKNOWN is returned.
	 */
	private int collideCorner( float xDepth, float yDepth, Point cc, float xDir, float yDir ) {
		if ((xDepth <= 0) || (yDepth <= 0)){
			return COLL_CLEARED;
		}else 
		if ((xDepth>pBall.radius) || (yDepth>pBall.radius)){
			return COLL_UNKNOWN;
		}else
		{
				float dl=(float) Math.sqrt(cc.x*cc.x+cc.y*cc.y);

				if (dl >= pBall.radius){
					return COLL_CLEARED;
				}
				// Scaling cc to the radius and subtracting cc gives a push of length radius -
				// distance; e.g. cc (3, 4), distance 5, radius 13 gives depth (4.8, 6.4), length
				// 8.
				float rDivDl = pBall.radius / dl; 


				// Corner impact is 0.6 times the mean absolute speed; speeds 3 and 1 give 1.2, so
				// (1.2 - 0.5) * 5 = 3.5, or 3 ms.
				float collisionAmount = VIBRATE_CORNER_THRES_MOD*(Math.abs(speedx)+Math.abs(speedy)) / 2.0f;

				if(collisionAmount> VIBRATE_WALL_THRES) {
					vibrate_capped((long)((collisionAmount-VIBRATE_WALL_THRES) * VIBRATE_AMOUNT_MOD));
					sm.playWall((collisionAmount-VIBRATE_WALL_THRES) * VIBRATE_AMOUNT_MOD);
				}

				// collision
				float dp;
				depth.x=cc.x*rDivDl-cc.x;
				depth.y=cc.y*rDivDl-cc.y;

				// Multiplying by xDir and yDir turns the mirrored push back into screen
				// directions.
				pBall.position.x+=depth.x*xDir;
				pBall.position.y+=depth.y*yDir;

				// Projecting the mirrored speed onto cc gives the normal component, which is
				// reflected.
				dp=speedx*xDir*cc.x+speedy*yDir*cc.y;

				sReflect.x=(dp/(cc.x*cc.x+cc.y*cc.y))*cc.x;
				sReflect.y=(dp/(cc.x*cc.x+cc.y*cc.y))*cc.y;


				// The perpendicular (-cc.y, cc.x) gives the tangential component, which is kept.
				float px=-cc.y;
				float py=cc.x;

				dp=speedx*xDir*px+speedy*yDir*py;

				sConst.x=(dp/(px*px+py*py))*px;
				sConst.y=(dp/(px*px+py*py))*py;

				// New speed is tangential times friction minus normal times bounce, mirrored back
				// to screen axes.
				speedx=(sConst.x*factorFriction-sReflect.x*factorBounce)*xDir; 
				speedy=(sConst.y*factorFriction-sReflect.y*factorBounce)*yDir; 

				return COLL_COLLIDE;
		}
	}

	/**
	 * Picks the box corner in the ball's quadrant relative to the box centre and lets
	 * collideCorner try it. On a side contact, it pushes the ball out along the axis with the
	 * smaller overlap, negates that speed component times bounce and scales the other by friction.
	 * It moves pPos in place and returns COLL_CLEARED or COLL_COLLIDE.
	 */
	private int collideBox(Box pBx, Point pPos)
	{
		int coll_result;

			// top right corner
			if (pPos.x>=pBx.centre.x)
				if (pPos.y>=pBx.centre.y)
				{
					float xDepth = pBx.tr.x-(pPos.x-pBall.radius);
					float yDepth = pBx.tr.y-(pPos.y-pBall.radius);
					// vector to close corner
					cc.x=pPos.x-pBx.tr.x;
					cc.y=pPos.y-pBx.tr.y;
					coll_result = collideCorner(xDepth, yDepth, cc, 1.0f, 1.0f);
					if(coll_result == COLL_UNKNOWN) {
						// The smaller overlap is the shorter way out; with xDepth 3 and yDepth 10
						// the ball moves 3 along x.
						if (xDepth<yDepth) {
							// Impact is speed relative to tilt; speedx 4 and tx 0.5 give 3.5, so
							// (3.5 - 0.5) * 5 = 15, clamped to 14 ms.
							if(Math.abs(speedx-tx)>VIBRATE_WALL_THRES) {
								vibrate_capped((long)((Math.abs(speedx-tx)-VIBRATE_WALL_THRES) * VIBRATE_AMOUNT_MOD));
								sm.playWall((Math.abs(speedx-tx)-VIBRATE_WALL_THRES) * VIBRATE_AMOUNT_MOD);
							}
							pPos.x+= xDepth;

							speedx=-speedx*factorBounce;
							speedy*=factorFriction;
						}
						else {
							if(Math.abs(speedy-ty)>VIBRATE_WALL_THRES) {
								vibrate_capped((long)((Math.abs(speedy-ty)-VIBRATE_WALL_THRES) * VIBRATE_AMOUNT_MOD));
								sm.playWall((Math.abs(speedy-ty)-VIBRATE_WALL_THRES) * VIBRATE_AMOUNT_MOD);
							}
							pPos.y+= yDepth;
							speedy=-speedy*factorBounce;
							speedx*=factorFriction;
						}
						coll_result = COLL_COLLIDE;
					}
				}
				else
				{
					float xDepth = pBx.br.x-(pPos.x-pBall.radius);
					// For lower corners the y overlap and cc.y are sign-flipped, matching yDir -1
					// in collideCorner.
					float yDepth = (-pBx.br.y)+(pPos.y+pBall.radius);

					cc.x=pPos.x-pBx.br.x;
					cc.y=(-pPos.y)+pBx.br.y;

					coll_result = collideCorner(xDepth, yDepth, cc, 1.0f, -1.0f);
					if(coll_result == COLL_UNKNOWN) {
						if (xDepth<yDepth) {
							if(Math.abs(speedx-tx)>VIBRATE_WALL_THRES) {
								vibrate_capped((long)((Math.abs(speedx-tx)-VIBRATE_WALL_THRES) * VIBRATE_AMOUNT_MOD));
								sm.playWall((Math.abs(speedx-tx)-VIBRATE_WALL_THRES) * VIBRATE_AMOUNT_MOD);
							}
							pPos.x+= xDepth;
							speedx=-speedx*factorBounce;
							speedy*=factorFriction;
						}
						else {
							if(Math.abs(speedy-ty)>VIBRATE_WALL_THRES) {
								vibrate_capped((long)((Math.abs(speedy-ty)-VIBRATE_WALL_THRES) * VIBRATE_AMOUNT_MOD));
								sm.playWall((Math.abs(speedy-ty)-VIBRATE_WALL_THRES) * VIBRATE_AMOUNT_MOD);
							}
							pPos.y-= yDepth;
							speedy=-speedy*factorBounce;
							speedx*=factorFriction;
						}
						coll_result = COLL_COLLIDE;
					}
				}
			else
				if (pPos.y>=pBx.centre.y)
				{
					float xDepth = (-pBx.tl.x)+(pPos.x+pBall.radius);
					float yDepth = pBx.tl.y-(pPos.y-pBall.radius);
					cc.x=(-pPos.x)+pBx.tl.x;
					cc.y=pPos.y-pBx.tl.y;

					coll_result = collideCorner(xDepth, yDepth, cc, -1.0f, 1.0f);
					if(coll_result == COLL_UNKNOWN) {
						if (xDepth<yDepth) {
							if(Math.abs(speedx-tx)>VIBRATE_WALL_THRES) {
								vibrate_capped((long)((Math.abs(speedx-tx)-VIBRATE_WALL_THRES) * VIBRATE_AMOUNT_MOD));
								sm.playWall((Math.abs(speedx-tx)-VIBRATE_WALL_THRES) * VIBRATE_AMOUNT_MOD);
							}
							pPos.x-= xDepth;
							speedx=-speedx*factorBounce;
							speedy*=factorFriction;
						}
						else {
							if(Math.abs(speedy-ty)>VIBRATE_WALL_THRES) {
								vibrate_capped((long)((Math.abs(speedy-ty)-VIBRATE_WALL_THRES) * VIBRATE_AMOUNT_MOD));
								sm.playWall((Math.abs(speedy-ty)-VIBRATE_WALL_THRES) * VIBRATE_AMOUNT_MOD);
							}
							pPos.y+= yDepth;
							speedy=-speedy*factorBounce;
							speedx*=factorFriction;
						}
						coll_result = COLL_COLLIDE;
					}
				}
				else
				{
					float xDepth = (-pBx.bl.x) + (pPos.x+pBall.radius);
					float yDepth = (-pBx.bl.y) + (pPos.y+pBall.radius);

					cc.x=(-pPos.x)+pBx.bl.x;
					cc.y=(-pPos.y)+pBx.bl.y;

					coll_result = collideCorner(xDepth, yDepth, cc, -1.0f, -1.0f);
					if(coll_result == COLL_UNKNOWN) {
						if (xDepth<yDepth) {
							if(Math.abs(speedx-tx)>VIBRATE_WALL_THRES) {
								vibrate_capped((long)((Math.abs(speedx-tx)-VIBRATE_WALL_THRES) * VIBRATE_AMOUNT_MOD));
								sm.playWall((Math.abs(speedx-tx)-VIBRATE_WALL_THRES) * VIBRATE_AMOUNT_MOD);
							}
							pPos.x-= xDepth;

							speedx=-speedx*factorBounce;
							speedy*=factorFriction;
						}
						else {
							if(Math.abs(speedy-ty)>VIBRATE_WALL_THRES) {
								vibrate_capped((long)((Math.abs(speedy-ty)-VIBRATE_WALL_THRES) * VIBRATE_AMOUNT_MOD));
								sm.playWall((Math.abs(speedy-ty)-VIBRATE_WALL_THRES) * VIBRATE_AMOUNT_MOD);
							}
							pPos.y-= yDepth;

							speedy=-speedy*factorBounce;
							speedx*=factorFriction;
						}
						coll_result = COLL_COLLIDE;
					}
				}

			return coll_result;
	}


	/**
	 * One simulation step: tilt, damping, movement, playfield reset, then collisions; returns the
	 * hole index the ball dropped into, or -1.
	 */
	public int updatePosition( float timefactor )
	{
		tx=0;
		ty=0;
		
		// Any timefactor above 1 is replaced by 0.34; e.g. 2.0 becomes 0.34.
		if(timefactor>1.0f)timefactor = 0.34f;

		// Calibrated tilt scaled by the step; a reading of 7 with zero offset and timefactor 1
		// adds 2.0.
		tx+= (acc.GetX()+offsetX)*timefactor/3.5f;
		ty+= (acc.GetY()+offsetY)*timefactor/3.5f;

		if(bFirstRun)
		{
			bFirstRun = false;
			lastTx = tx;
			lastTy = ty;
		}


		speedx *= 0.98f;
		speedy *= 0.98f;


		speedx+=tx;
		speedy+=ty;

		// While a hole holds the ball, speed is not applied and fallHoles moves the position
		// directly.
		if ( !pBall.lockAcc ) {
			pBall.position.x+=speedx;
			pBall.position.y+=speedy;
		}


		// test limits and reset ball if outside
		if((pBall.position.x < -300) || (pBall.position.x > 620) || (pBall.position.y < -300) || (pBall.position.y > 780))
		{
			this.initBallState( false, false, false, 0 );
		}

		int res = checkCollision(pBall.position);
		
		lastTx = tx;
		lastTy = ty;

		return res;
	}

	/**
	 * Walks holes in index order and returns the first one the ball drops into. Within radius 14,
	 * speed is pulled toward the centre by (14 - dist) * 0.15; a ball 10 units right of a centre
	 * loses 0.6 of x speed.
	 */
	private int fallHoles( Hole[] pHoles, Point pPos )
	{
		int i;
		for (i=0;i<nbrHoles;i++) {
			float distx = pPos.x - pHoles[i].centre.x;
			float disty = pPos.y - pHoles[i].centre.y;
			float dist = (float)Math.sqrt( distx*distx + disty*disty );

			if ( dist <= PHYSICS_HOLE_RADIUS ) {
				// inside area of attraction
				float normx = 0;
				float normy = 0;

				if ( dist > 0 ) {
					// protect against zero divide
					normx = (PHYSICS_HOLE_RADIUS-dist) * PHYSICS_HOLE_FORCE * distx / dist;
					normy = (PHYSICS_HOLE_RADIUS-dist) * PHYSICS_HOLE_FORCE * disty / dist;
				}

				// set attraction
				speedx -= normx;
				speedy -= normy;

				// fix position
				if ( dist <= 7.0f ) {
					 // move inside the hole
					pBall.lockAcc = true;
					pPos.x -= normx;
					pPos.y -= normy;
					forceFall++;

				}
				else {
					forceFall=0;
					pBall.lockAcc = false;
				}

				// Drops at 2 units or after 8 locked steps, unlocking acceleration for the next
				// ball state.
				if ( (dist <= 2.0f) || (forceFall >= 8) ) {
					// close enough for dropping into the hole
					pBall.lockAcc = false;
					return i;
				}
			}
		}
		return -1;
	}

	 private int checkCollision(Point position)
	 {
		 int i;
		 

		 // Boxes are resolved in array order, each possibly moving the position and speed seen by
		 // the next one.
		 for (i=0;i<nbrBoxes;i++)
		 {
				collideBox( ppBoxes[ i ],position );
		 }

		 i = fallHoles( ppHoles, position );


		 if (i!=-1)
		 {
			 // Every hole but the end hole plays a sound.
			 if (!(i == endHole)) {
				 sm.playHole();
			    }

		 }
		 else
		 {
			 lastPosx = pBall.position.x;
			 lastPosy = pBall.position.y;
		 }

		 return i;


	 }

	/**
	 * Offsets are added to the raw accelerometer readings on every step.
	 */
	public void setAccOffsets(float offsetx, float offsety) {
		offsetX = offsetx;
		offsetY = offsety;
				
	}

	/**
	 * Used by both vibrate methods whenever vibration is enabled.
	 */
	public void setVibrator(Vibrator vb) {
		this.vb = vb;
		
	}

	public void setVibrationEnabled(boolean enabled) {
		vibrationEnabled = enabled;
		
	}

	/**
	 * Only stored and returned here; nothing in this class reads it.
	 */
	public boolean isLoadingLevel() {
		return loadingLevel;
	}

	public void setLoadingLevel(boolean loadingLevel) {
		this.loadingLevel = loadingLevel;
	}

}
