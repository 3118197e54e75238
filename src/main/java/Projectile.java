/** An effect sprite of LevelController: position, speed and acceleration (fixed point), and its animation. */
public final class Projectile {
    public int x, y, dx, dy, ddx, ddy, mode, timer, sprite, frame;

    public Projectile(int x, int y, int dx, int dy, int ddx, int ddy, int mode, int timer, int high, int sprite, int frame) {
        this.x = x;
        this.y = y;
        this.dx = dx;
        this.dy = dy;
        this.ddx = ddx;
        this.ddy = ddy;
        this.mode = mode;
        this.timer = timer;
        this.sprite = sprite;
        this.frame = frame;
    }
}
