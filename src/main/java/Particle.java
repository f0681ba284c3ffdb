/**
 * One particle of a ParticleEmitter: flake, burst and spark fields side by side.
 */
public final class Particle {
    int x, y, vx, vy, size;
    boolean alive, dead;
    int age, maxAge, frame, remainingBursts;
    int sparkX, sparkY, sparkVx, sparkVy, sparkAccel, sparkLife, sparkDecay;
}
