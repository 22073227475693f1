/**
* An object moving around the screen, with position and velocity kept in hundredths of a pixel.
*/
public final class Ball {
	
	/**
	* Downward acceleration added to the vertical velocity on each step.
	*/
	public static int gravity = 5;
	/**
	* Position in hundredths of a pixel; getX() and getY() give the screen location.
	*/
	public int
		x, y,
		radius, radiusY,	// second radius for an ellipse
		velocityX, velocityY,
		minX, maxX,
		maxSpeed,		// caps the vertical velocity when non-zero
		counter;
		
	private boolean grounded;
	
	/**
	* If bouncy, the ball bounces off the ground.
	*/
	public boolean bouncy;
	
	/**
	* The ground location
	*/
	public int groundY = 18000;
	
	final void enableBounce() {
		bouncy = true;
	}
	
	final void setXBounds(int minX, int maxX) {
		this.minX = minX;
		this.maxX = maxX;
	}
	
	final void setRadius(int x, int y) {
		this.radius = x;
		this.radiusY = y;
	}
	
	/**
	* Ball constructor.
	*/
	Ball (int inX, int inY) {
		// Coordinates are stored times 100, so Ball(3, 4) holds x = 300, y = 400 and getX()
		// returns 3.
		x = inX * 100;
		y = inY * 100;
		minX = - 100000;
		maxX = 100000;
		bouncy = false;
		counter = 0;
		maxSpeed = 0;
	}
	
	final int getX() {
		return x / 100;
	}
	final int getY() {
		return y / 100;
	}
	
	/**
	* Moves the ball directly, keeping it inside the horizontal bounds and the speed cap.
	*/
	final void nudge(int xAmount, int yAmount) {
		// Each unit of the amount moves the position two hundredths, matching the doubled velocity
		// used in step().
		x += xAmount * 2;
		y += yAmount * 2;
		if(x > (maxX)) x = maxX;
		if(x < (minX)) x = minX;
		if((maxSpeed != 0) && (velocityY > maxSpeed)) {
			velocityY = maxSpeed;
		}
		if((maxSpeed != 0) && (velocityY < - maxSpeed)) {
			velocityY = - maxSpeed;
		}
	}
	
	/**
	* Performs movement.
	*/
	final void step() {
		grounded = false;
		// Gravity is applied before the move, so a ball at rest gains 5 each step and moves 10
		// hundredths.
		velocityY += gravity;
		x += velocityX * 2;
		y += velocityY * 2;
		// A non-bouncy ball stops dead at the ground; a bouncy one reverses only while still
		// moving down.
		if (y > (groundY) && (!bouncy)) {
			y = groundY;
			velocityY = 0;
			grounded = true;
		}
		if (y > (groundY) && (bouncy)&& (velocityY > 0)) {
			y = groundY;
			// Bounce keeps five sixths of the speed, so 60 down becomes 50 up.
			velocityY = -(velocityY * 5) / 6;
			grounded = true;
		}
		if(x > (maxX)) x = maxX;
		if(x < (minX)) x = minX;
		if((maxSpeed != 0) && (velocityY > maxSpeed)) {
			velocityY = maxSpeed;
		}
		if((maxSpeed != 0) && (velocityY < - maxSpeed)) {
			velocityY = - maxSpeed;
		}
	}
	
	final boolean isGrounded() {
		return grounded;
	}
	
	/**
	* Performs movement with the given vertical force in place of gravity.
	*/
	final void stepWithForce(int inForce) {
		grounded = false;
		velocityY += inForce;
		x += velocityX * 2;
		y += velocityY * 2;
		if (y > (groundY) && (!bouncy)) {
			y = groundY;
			velocityY = 0;
			grounded = true;
		}
		if (y > (groundY) && (bouncy)&& (velocityY > 0)) {
			y = groundY;
			velocityY = -(velocityY * 5) / 6;
			grounded = true;
		}
		if(x > (maxX)) x = maxX;
		if(x < (minX)) x = minX;
		if((maxSpeed != 0) && (velocityY > maxSpeed)) {
			velocityY = maxSpeed;
		}
		if((maxSpeed != 0) && (velocityY < - maxSpeed)) {
			velocityY = - maxSpeed;
		}
	}
	
	final boolean isAtGroundLevel() {
		if (y >= groundY) return true;
		return false;
	}
	
	final void kick(int power) {
		velocityY += power;
	}
	
	final boolean collidesWith(Ball otherBall) {
		// Compares whole-pixel distance squared with 625, so balls collide when their centres are
		// closer than 25 pixels.
		if((((getX() - otherBall.getX()) * (getX() - otherBall.getX())) + ((getY() - otherBall.getY()) * (getY() - otherBall.getY())) < 625)) {
			return true;
		}
		return false;
	}
	
	final void separateFrom(Ball otherBall) {
		// Loops until apart; if both centres are equal the other ball is pushed straight up.
		while (collidesWith(otherBall)) {
			otherBall.nudge(otherBall.getX() - getX(), otherBall.getY() - getY() - (otherBall.getX() == getX() && otherBall.getY() == getY() ? 1 : 0));
		}
	}
	
	final void launchTowards(Ball otherBall, int force) {
		otherBall.velocityX = 0;
		otherBall.velocityY = 0;
		// Adds the offset repeatedly until the squared speed reaches force squared times 100, then
		// divides by 10; if both centres are equal the other ball is sent straight up.
		while((otherBall.velocityX * otherBall.velocityX) + (otherBall.velocityY * otherBall.velocityY) < force * force * 100) {
			otherBall.velocityX += otherBall.getX() - getX();
			otherBall.velocityY += otherBall.getY() - getY() - (otherBall.getX() == getX() && otherBall.getY() == getY() ? 1 : 0);
		}
		otherBall.velocityX /= 10;
		otherBall.velocityY /= 10;
		// This caps this ball's velocity, not the launched one.
		if((maxSpeed != 0) && (velocityY > maxSpeed)) {
			velocityY = maxSpeed;
		}
		if((maxSpeed != 0) && (velocityY < - maxSpeed)) {
			velocityY = - maxSpeed;
		}
	}
	
	final boolean isInRadius(int x, int y) {
		if((((getX() - x) * (getX() - x)) + ((getY() - y) * (getY() - y)) < (radius * radius))) {
			return true;
		}
		return false;
	}
	
	/**
	* Searches along the line towards the given point for a new velocity, keeping the
	* candidate whose step is closest to perpendicular to the remaining velocity.
	*/
	final void aimAt(int x, int y) {
		int xNext, yNext;
		int xNextVel, yNextVel;
		int nextDiff;
		int nextAbsDot;
		int nextDot;
		int fireVelX = 0;
		int fireVelY = 0;
		xNext = x - getX();
		yNext = y - getY();
		int ballSpeedSq = (velocityX * 10) * (velocityX * 10) + (velocityY * 10) * (velocityY * 10);
		int moveSq;
		int minAbsDot = 100000;
		// Each pass extends the candidate by two more offsets and stops once it outgrows the
		// current speed.
		do {
			xNext += 2 * (x - getX());
			yNext += 2 * (y - getY());
			moveSq = xNext * xNext + yNext * yNext;
			xNextVel = (velocityX * 10) - xNext;
			yNextVel = (velocityY * 10) - yNext;
			nextDiff = xNextVel * xNextVel + yNextVel * yNextVel;
			nextDot = (xNext * xNextVel) + (yNext * yNextVel);
			nextAbsDot = nextDot < 0 ? -nextDot : nextDot;
			if(nextAbsDot < minAbsDot) {
				minAbsDot = nextAbsDot;
				fireVelX = - (velocityX * 10) + xNextVel * 2;
				fireVelY = - (velocityY * 10) + yNextVel * 2;
			}
		} while ((ballSpeedSq > moveSq) && (ballSpeedSq > nextDiff));
		velocityX = fireVelX / 10;
		velocityY = fireVelY / 10;
	}
	
	}
