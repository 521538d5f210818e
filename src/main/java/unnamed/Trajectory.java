/*
 * Moves a sprite in a straight line from an origin using fixed-point kinematics: a start speed
 * that accelerates toward a speed limit, plus a drift that grows with the square of time. advance
 * accumulates elapsed time and stops the motion once the duration is reached. draw recomputes the
 * position from elapsed time alone and picks the sprite frame in proportion to it.
 */
package unnamed;

public final class Trajectory
{
    public final void setDuration(int duration)
    {
        this.duration = duration;
    }

    public final void setSprite(Image2 s)
    {
        sprite = s;
    }

    public final void setOrigin(int x, int y)
    {
        originX = x;
        originY = y;
    }

    /**
     * Stopping rewinds elapsed, so a later start replays from the origin.
     */
    public final void setRunning(boolean running)
    {
        this.running = running;

        if (!running)
        {
            elapsed = 0;
        }
    }

    /**
     * Clamped to the current range, so call setSpeedRange first; for example, range 10..50 turns
     * 80 into 50.
     */
    public final void setSpeed(int speed)
    {
        this.speed = Math.min(maxSpeed, Math.max(minSpeed, speed));
    }

    public final void setAccel(int accel)
    {
        this.accel = accel;
    }

    /**
     * Converts degrees to a 65536-per-turn angle, for example 90 to 16384; y is negated because
     * screen y grows downward.
     */
    public final void setAngle(int degrees)
    {
        int angle = (degrees << 16) / 360;
        dirX = Trig.cosine(angle);
        dirY = -Trig.sine(angle);
    }

    public final void setDrift(int driftX, int driftY)
    {
        this.driftX = driftX;
        this.driftY = driftY;
    }

    public final void setSpeedRange(int minSpeed, int maxSpeed)
    {
        this.minSpeed = minSpeed;
        this.maxSpeed = maxSpeed;
    }

    public final void advance(int elapsed)
    {
        this.elapsed += elapsed;

        if (this.elapsed >= duration)
        {
            setRunning(false);
        }
    }

    public final void draw(int offsetX, int offsetY)
    {
        if (!running)
        {
            return;
        }

        // Fixed-point motion: accelerate until the speed limit is reached, then continue at that speed
        int timeSq = (elapsed * elapsed) >> 10;
        int distance;
        int accelTime = 0;
        int targetSpeed = 0;

        if (accel != 0)
        {
            if (accel > 0)
            {
                targetSpeed = maxSpeed;
            }
            else if (accel < 0)
            {
                targetSpeed = minSpeed;
            }

            // Time to reach the limit, in the units of elapsed. For example, speed 100, limit 200
            // and accel 50 give (100 << 10) / 50 = 2048; the result is zero when the speed is
            // already at the limit.
            accelTime = ((targetSpeed - speed) << 10) / accel;
        }

        if (accelTime == 0)
        {
            distance = (elapsed * speed) >> 10;
        }
        else
        {
            if (elapsed < accelTime)
            {
                distance = ((elapsed * speed) >> 10) + ((accel * timeSq) >> 11);
            }
            else
            {
                int phase2 = elapsed - accelTime;
                int afterAccel = ((accel * ((accelTime * accelTime) >> 10)) >> 11)
                        + ((accelTime * speed) >> 10)
                        + ((phase2 * targetSpeed) >> 10);
                distance = afterAccel;
            }
        }

        int x = originX + ((dirX * distance) >> 15);
        int y = originY + ((dirY * distance) >> 15);
        x += (driftX * timeSq) >> 11;
        y += (driftY * timeSq) >> 11;

        // duration must be nonzero. Because advance stops the motion at duration, the frame stays
        // below the frame count; for example, 500 of 1000 with 8 frames gives frame 4.
        sprite.setFrame(elapsed * sprite.getFrameCount() / duration);
        sprite.draw(x + offsetX, y + offsetY);
    }

    public final boolean isRunning()
    {
        return running;
    }
    private int originX;
    private int originY;
    private int dirX;
    private int dirY;
    private int driftX;
    private int driftY;
    private int speed;
    private int minSpeed;
    private int maxSpeed;
    private int accel;
    private int elapsed;
    private int duration;
    private boolean running;
    private Image2 sprite;
}
