/*
 * Runs three separate particle effects over one Particle array: image bursts (emit, advance,
 * render) that follow the camera and drift under gravity, falling flakes (updateFlakes,
 * drawFlakes), and sparks (spawn, updateParticles, drawParticles). Bounds are fixed at 176 by 208
 * pixels. The image constructors leave every slot null, so emit must fill each slot before advance
 * or render, which read all slots; the count constructor fills them for the flake effect.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ParticleEmitter {
    /**
     * Shared by all emitters.
     */
    public static Random random = new Random();
    Particle[] particles;
    public Image[] frames;
    public boolean finished;
    public int burstCount;
    public int gravityX, gravityY;
    public int deadCount;
    /**
     * 0 draws frames[0] for every particle; 1, set by the array constructor, draws each particle's
     * own frame.
     */
    public byte frameMode = 0;

    public ParticleEmitter(Image image, int count, int bursts) {
        frames = new Image[1];
        frames[0] = image;
        particles = new Particle[count];
        this.burstCount = bursts;
    }

    public ParticleEmitter(Image[] images, int count, int bursts) {
        frames = new Image[images.length];
        int i = 0;
        while (i < frames.length) {
            frames[i] = images[i];
            i++;
        }
        frameMode = 1;
        particles = new Particle[count];
        this.burstCount = bursts;
    }

    public ParticleEmitter(int count) {
        particles = new Particle[count];
        int i = 0;
        while (i < count) {
            particles[i] = new Particle();
            i++;
        }
    }

    public final void updateFlakes() {
        int i = 0;
        while (i < particles.length) {
            if (!particles[i].alive) {
                // A dead flake respawns at the top: x 0 to 175, size 1 to 5, vx -3 to -5 (drifting
                // left), vy 5 to 12. It does not move until the next call.
                particles[i].x = Math.abs(random.nextInt() % 176);
                particles[i].y = 0;
                particles[i].size = Math.abs(random.nextInt() % 5) + 1;
                particles[i].vx = -(Math.abs(random.nextInt() % 3) + 3);
                particles[i].vy = Math.abs(random.nextInt() % 8) + 5;
                particles[i].alive = true;
            } else {
                particles[i].x += particles[i].vx;
                // Flakes leaving the left edge reappear at 176, and they die below 208.
                if (particles[i].x < 0) {
                    particles[i].x = 176;
                }
                particles[i].y += particles[i].vy;
                if (particles[i].y > 208) {
                    particles[i].alive = false;
                }
            }
            i++;
        }
    }

    public final void emit(int index, int x, int y, int vx, int vy, int life) {
        particles[index] = new Particle();
        // Stores a camera-independent position by adding the camera limits' magnitudes; render
        // adds cameraLimitX back, so with cameraLimitX -40 a particle emitted at 10 is stored at
        // 50 and drawn at 10 until the camera moves.
        particles[index].x = x + Math.abs(GameScreen.cameraLimitX);
        particles[index].y = y + Math.abs(GameScreen.cameraLimitY);
        particles[index].vx = vx;
        particles[index].vy = vy;
        particles[index].maxAge = life;
        particles[index].remainingBursts = burstCount;
        // Cycles through the images by slot: 3 images and index 4 give frame 1.
        particles[index].frame = index % frames.length;
    }

    public final void advance() {
        if (finished) {
            return;
        }
        int j = 0;
        deadCount = 0;
        while (j < particles.length) {
            if (!particles[j].dead) {
                // Position moves by the old velocity before gravity changes it; a particle lives
                // maxAge + 1 calls, since it dies only once age exceeds maxAge.
                particles[j].x = particles[j].x + particles[j].vx;
                particles[j].y = particles[j].y + particles[j].vy;
                particles[j].vx = particles[j].vx + gravityX;
                particles[j].vy = particles[j].vy + gravityY;
                particles[j].age = (particles[j].age+1);
                if (particles[j].age > particles[j].maxAge) {
                    particles[j].dead = true;
                }
            } else {
                // Counts the dead particles of this call. Only the slot that brings it to the
                // array length, once every particle is dead, decrements remainingBursts and can
                // spawn the follow-up effect.
                deadCount = (deadCount+1);
                if (deadCount >= particles.length) {
                    finished = true;
                    particles[j].remainingBursts = (particles[j].remainingBursts-1);
                    if (particles[j].remainingBursts >= 1) {
                        MainMidlet.screen.spawnParticles(particles[j].x, particles[j].y, 40, 20, 0, 1, false);
                    }
                }
            }
            j++;
        }
    }

    public final void setGravity(int gx, int gy) {
        gravityX = gx;
        gravityY = gy;
    }

    public final void render(Graphics g) {
        // A finished emitter draws nothing, as advance also stops.
        if (finished) {
            return;
        }
        for (int k = 0; k < particles.length; k++) {
            if (!particles[k].dead) {
                if (frameMode == 0) {
                    g.drawImage(frames[0], particles[k].x + GameScreen.cameraLimitX, particles[k].y + GameScreen.cameraLimitY, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawImage(frames[particles[k].frame], particles[k].x + GameScreen.cameraLimitX, particles[k].y + GameScreen.cameraLimitY, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    public final void drawFlakes(Graphics g, int flakeType) {
        // One of the two flake images is chosen per call, and all flakes share it for that frame.
        int r = Math.abs(random.nextInt() % 2);
        for (int i = 0; i < particles.length; i++) {
            if (flakeType == 1) {
                g.setColor(0xffffff);
                g.fillArc(particles[i].x, particles[i].y, particles[i].size, particles[i].size, 0, 359);
            }
            if (flakeType == 2) {
                if (GameScreen.flakeImages[r] != null) {
                    g.drawImage(GameScreen.flakeImages[r], particles[i].x, particles[i].y, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    public final void spawn(int x, int y) {
        for (int i = 0; i < particles.length; i++) {
            particles[i] = new Particle();
            // Java's % keeps the sign, so positions fall within 175 pixels either side of x (207
            // of y), and velocities range from -1799 to 1801.
            particles[i].sparkX = random.nextInt() % 176 + x;
            particles[i].sparkY = random.nextInt() % 208 + y;
            particles[i].sparkVx = random.nextInt() % 10 * 200 + 1;
            particles[i].sparkVy = random.nextInt() % 10 * 200 + 1;
            particles[i].sparkAccel = 50;
            particles[i].sparkLife = 1000;
            // sparkDecay is 0 to 120 in steps of 5.
            particles[i].sparkDecay = 5 * (Math.abs(random.nextInt()) % 25);
        }
    }

    public final void updateParticles() {
        if (particles == null || particles.length <= 0) {
            return;
        }
        for (int i = 0; i < particles.length; i++) {
            if (particles[i] != null && particles[i].sparkLife > 0) {
                // Vertical velocity counts double: sparkVy 400 moves 4 pixels, while sparkVx 400
                // moves 2.
                particles[i].sparkX += particles[i].sparkVx / 200;
                particles[i].sparkY += particles[i].sparkVy / 100;
                // t is a multiple of 5 smaller than 20 in size, and a zero is replaced by 1 so the
                // division is defined; t of 5 adds 10 to sparkVy.
                int t = 5 * (Math.abs(random.nextInt()) + 1) % 20;
                if (t == 0) {
                    t = 1;
                }
                particles[i].sparkVy += particles[i].sparkAccel / t;
                // Life drops by sparkDecay / 100, so decay 120 costs 1 per call and lasts 1000
                // calls, while any decay below 100 costs nothing and the spark ends only at the
                // screen edges.
                particles[i].sparkLife -= particles[i].sparkDecay / 100;
                if (particles[i].sparkX <= 0 || particles[i].sparkX >= 176) {
                    particles[i].sparkLife = 0;
                }
                if (particles[i].sparkY <= 0 || particles[i].sparkY >= 208) {
                    particles[i].sparkLife = 0;
                }
            }
        }
    }

    public final void drawParticles(Graphics g, Image image) {
        if (particles == null) {
            return;
        }
        for (int i = 0; i < particles.length; i++) {
            // Only sparks with life left are drawn, top-left at their position.
            if (particles[i] != null && particles[i].sparkLife > 0) {
                g.drawImage(image, particles[i].sparkX, particles[i].sparkY, Graphics.TOP | Graphics.LEFT);
            }
        }
    }
}
