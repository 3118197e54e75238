public final class MotionState {
	public int x;

	public int y;

	public int dx;

	public int dy;

	public int slot;

	public int lane;

	public int key;

	public boolean active;

	public int row;

	public int category;

	public int sign;

	/**
	 * Seeds the motion state: copies position, velocity, slot, lane, key and row, then
	 * classifies the velocity (facing sign from {@code dx}'s direction, and an
	 * angle category from the fixed-point atan2 of {@code |dy|/|dx|}).
	 */
	public MotionState(int x, int y, int dx, int dy, int slot, int lane, int effect, int key, int row) {
		this.x = x;
		this.y = y;
		this.dx = dx;
		this.dy = dy;
		this.slot = slot;
		this.lane = lane;
		this.key = key;
		this.row = row;
		this.active = false;

		// A zero dx counts as sign 0.
		if (dx >= 0) {
			this.sign = 0;
		} else {
			this.sign = 1;
		}

		// A purely vertical velocity is category 0 without calling atan2Fixed.
		if (dx == 0) {
			this.category = 0;
			return;
		}

		int l = FixedMath.toInt(FixedMath.scaleLarge(FixedMath.atan2Fixed(Math.abs(dy), Math.abs(dx))));

		// The categories drop by one for each 11 steps below 84.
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
