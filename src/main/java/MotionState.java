public final class MotionState {
	public int x;

	public int y;

	public int dx;

	public int dy;

	public int width;

	public int height;

	public int speed;

	public boolean active;

	public int lifetime;

	public int category;

	public int sign;

	/**
	 * Seeds the motion state: copies position, velocity and size, then
	 * classifies the velocity (facing sign from {@code dx}'s direction, and an
	 * angle category from the fixed-point atan2 of {@code |dy|/|dx|}).
	 */
	public MotionState(int x, int y, int dx, int dy, int width, int height, int hitWidth, int speed, int frame) {
		this.x = x;
		this.y = y;
		this.dx = dx;
		this.dy = dy;
		this.width = width;
		this.height = height;
		this.speed = speed;
		this.lifetime = frame;
		this.active = false;

		if (dx >= 0) {
			this.sign = 0;
		} else {
			this.sign = 1;
		}

		if (dx == 0) {
			this.category = 0;
			return;
		}

		int l = FixedMath.toInt(FixedMath.scaleLarge(FixedMath.atan2Fixed(Math.abs(dy), Math.abs(dx))));

		if (l >= 84) {
			this.category = 0;
		} else if (l >= 73) {
			this.category = 1;
		} else if (l >= 62) {
			this.category = 2;
		} else if (l >= 51) {
			this.category = 3;
		} else {
			this.category = 4;
		}
	}
}
