/*
 * Drives a fixed pool of Trajectory particles over time. setCount sizes the pool and stops every
 * particle. updateEmitted takes an absolute time, advances running particles by the time since its
 * previous call, and starts new ones in free slots, either filling every free slot or one per
 * elapsed interval, until the emitted time reaches the limit. emitParticle configures each new
 * particle from the frame list and the min/max settings, and moveParticles draws every slot.
 * setFrames must come before the first emission, because emitParticle reads the frame array.
 */
package unnamed;

public final class ParticleEmitter {

    private Trajectory[] particles;
    private Image2[] frames;

    /**
     * Base spawn position; each emission adds a random spread and the caller's offset.
     */
    private int originX;
    private int originY;
    private int spreadX;
    private int spreadY;
    /**
     * count is the pool size, limit the time after which no more particles start (0 for none), and
     * emitted the time of the previous updateEmitted call.
     */
    private int count;
    private int limit;
    private int emitted;

    /**
     * 0 fills all free slots on each call; otherwise one particle starts per interval elapsed
     * since lastEmit.
     */
    private int interval;
    private int lastEmit;
    /**
     * true takes the lowest free slot, false the highest; randomFrames picks a random frame
     * instead of cycling through nextFrame.
     */
    private boolean randomOrder = true;
    private boolean randomFrames = true;
    /**
     * In this class this is only stored and returned by isLooping.
     */
    private boolean looping;
    /**
     * true takes a particle's duration from its frame, otherwise from minRotation and maxRotation.
     */
    private boolean randomSpawn;
    private int nextFrame;

    private boolean randomRotation = true;
    /**
     * Integer.MIN_VALUE means the angle walk has not started; it is used when randomRotation is
     * false.
     */
    private int rotationCursor = Integer.MIN_VALUE;
    private int rotationStep;

    /**
     * minRotation/maxRotation give the particle duration, minScale/maxScale its speed,
     * pivotX/pivotY its speed range, minAlpha/maxAlpha its acceleration, minTint/maxTint its angle
     * and sizeX/sizeY its drift.
     */
    private int minRotation;
    private int maxRotation;
    private int minScale;
    private int maxScale;
    private int pivotX;
    private int pivotY;
    private int minAlpha;
    private int maxAlpha;
    private int minTint;
    private int maxTint;
    private int sizeX;
    private int sizeY;

    public ParticleEmitter(int originX, int originY, int spreadX, int spreadY) {
          this.originX = originX;
          this.originY = originY;
          this.spreadX = spreadX;
          this.spreadY = spreadY;
    }

    public ParticleEmitter() {
    }

    public final void setFrames(Image2[] frames) {
          this.frames = frames;
    }

    public final void setCount(int count) {
          this.count = count;
          // Replaces the pool with new Trajectory objects, dropping any running ones, then resets
          // the cursors.
          this.particles = new Trajectory[count];

          for(int index = count; --index >= 0; this.particles[index] = new Trajectory()) {
          }

          this.resetParticles();
    }

    public final void setLimit(int limit) {
          this.limit = limit;
    }

    // Advances running particles to the given time and emits new ones offset by (x, y).
    public final void updateEmitted(int time, int x, int y) {
          // Time 0 restarts the emitter: every particle stops and the cursors rewind.
          if (time == 0) {
               this.resetParticles();
          } else {
               int delta;
               // Only forward time does work; when time is not above emitted nothing advances or
               // starts, but emitted still takes time at the end.
               if ((delta = time - this.emitted) > 0) {
                    this.emitted += delta;
                    int free = this.count;

                    int index;
                    Trajectory particle;
                    // free is counted from the running state read before each advance.
                    for(index = this.count; --index >= 0; ) {
                         if ((particle = this.particles[index]).isRunning()) {
                              particle.advance(delta);
                              --free;
                         }
                    }

                    if (this.limit == 0 || this.emitted < this.limit) {
                         if (this.interval == 0) {
                              for(index = free; --index >= 0; this.emitParticle(x, y)) {
                              }
                         } else {
                              int batch;
                              // resetParticles does not clear lastEmit, so after a restart it can
                              // exceed emitted; it then falls back to 0.
                              if (this.lastEmit > this.emitted) {
                                   this.lastEmit = 0;
                              }

                              // With interval 100, lastEmit 0 and emitted 350, three particles
                              // start (fewer if fewer slots are free) and lastEmit becomes 350, so
                              // the leftover 50 is not carried over.
                              if ((delta = this.emitted - this.lastEmit) >= this.interval) {
                                   if ((batch = delta / this.interval) > free) {
                                        batch = free;
                                   }

                                   for(int remaining = batch; --remaining >= 0; this.emitParticle(x, y)) {
                                   }

                                   this.lastEmit = this.emitted;
                              }
                         }
                    }
               }
          }

          // After every call emitted equals time, even when time went backwards.
          this.emitted = time;
    }

    public final void setInterval(int interval) {
          this.interval = interval;
    }

    public final void setRandomOrder(boolean randomOrder) {
          this.randomOrder = randomOrder;
    }

    public final void setRandomFrames(boolean randomFrames) {
          this.randomFrames = randomFrames;
    }

    public final void setRandomRotation(boolean randomRotation) {
          this.randomRotation = randomRotation;
    }

    public final void setLooping(boolean looping) {
          this.looping = looping;
    }

    public final void setRandomSpawn(boolean randomSpawn) {
          this.randomSpawn = randomSpawn;
    }

    public final void setMinRotation(int minRotation) {
          this.minRotation = minRotation;
    }

    public final void setMaxRotation(int maxRotation) {
          this.maxRotation = maxRotation;
    }

    public final void setMinScale(int minScale) {
          this.minScale = minScale;
    }

    public final void setMaxScale(int maxScale) {
          this.maxScale = maxScale;
    }

    public final void setPivotX(int pivotX) {
          this.pivotX = pivotX;
    }

    public final void setPivotY(int pivotY) {
          this.pivotY = pivotY;
    }

    public final void setMinAlpha(int minAlpha) {
          this.minAlpha = minAlpha;
    }

    public final void setMaxAlpha(int maxAlpha) {
          this.maxAlpha = maxAlpha;
    }

    public final void setMinTint(int minTint) {
          this.minTint = minTint;
    }

    public final void setMaxTint(int maxTint) {
          this.maxTint = maxTint;
    }

    public final void setSizeX(int sizeX) {
          this.sizeX = sizeX;
    }

    public final void setSizeY(int sizeY) {
          this.sizeY = sizeY;
    }

    public final void setRotationStep(int rotationStep) {
          this.rotationStep = rotationStep;
    }

    public final boolean isLooping() {
          return this.looping;
    }

    private void resetParticles() {
          int index;
          // Stops every particle and rewinds the frame cursor, the angle cursor and emitted;
          // lastEmit is left as it was.
          for(index = this.count; --index >= 0; this.particles[index].setRunning(false)) {
          }

          this.nextFrame = 0;
          this.rotationCursor = Integer.MIN_VALUE;
          this.emitted = 0;
    }

    private void emitParticle(int x, int y) {
          Trajectory particle = null;
          int index;
          if (this.randomOrder) {
               for(index = 0; index < this.count; ++index) {
                    if (!this.particles[index].isRunning()) {
                         particle = this.particles[index];
                         break;
                    }
               }
          } else {
               for(index = this.count; --index >= 0; ) {
                    if (!this.particles[index].isRunning()) {
                         particle = this.particles[index];
                         break;
                    }
               }
          }

          // With no free slot nothing is emitted.
          if (particle == null) {
               return;
          }

          if (this.randomFrames) {
               index = Trig.random(this.frames.length);
          } else {
               // Round robin over the frames: with 3 frames the order is 0, 1, 2, 0.
               index = this.nextFrame;
               ++this.nextFrame;
               this.nextFrame %= this.frames.length;
          }

          particle.setSprite(this.frames[index]);
          particle.setOrigin(this.originX + Trig.random(this.spreadX) + x, this.originY + Trig.random(this.spreadY) + y);
          if (this.randomSpawn) {
               particle.setDuration(this.frames[index].getDuration());
          } else {
               particle.setDuration(this.minRotation + Trig.random(this.maxRotation - this.minRotation));
          }

          particle.setDrift(this.sizeX, this.sizeY);
          particle.setSpeedRange(this.pivotX, this.pivotY);
          int value;
          // Speed and acceleration are random only when their range is not empty; otherwise they
          // take the minimum.
          if (this.maxScale != this.minScale) {
               value = this.minScale + Trig.random(this.maxScale - this.minScale);
          } else {
               value = this.minScale;
          }

          particle.setSpeed(value);
          if (this.maxAlpha != this.minAlpha) {
               value = this.minAlpha + Trig.random(this.maxAlpha - this.minAlpha);
          } else {
               value = this.minAlpha;
          }

          particle.setAccel(value);
          value = this.minTint;
          if (this.maxTint != this.minTint) {
               if (this.randomRotation) {
                    value = this.minTint + Trig.random(this.maxTint - this.minTint);
               } else {
                    // Stepping walk: each emission takes the cursor, then adds the step and wraps
                    // past either end to the other. With min 0, max 90 and step 30 the angles are
                    // 0, 30, 60, 90, 0; with step -30 they are 0, 90, 60, 30, 0.
                    if (this.rotationCursor == Integer.MIN_VALUE) {
                         this.rotationCursor = this.minTint;
                    }

                    value = this.rotationCursor;
                    this.rotationCursor += this.rotationStep;
                    if (this.rotationCursor < this.minTint) {
                         this.rotationCursor = this.maxTint;
                    } else if (this.rotationCursor > this.maxTint) {
                         this.rotationCursor = this.minTint;
                    }
               }
          }

          particle.setAngle(value);
          particle.setRunning(true);
    }

    public final void moveParticles(int x, int y) {
          // Draws every slot at the offset, running or not.
          for(int index = 0; index < this.count; ++index) {
               this.particles[index].draw(x, y);
          }

    }
}
