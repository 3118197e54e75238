/**
 * Record of a segment's fixed-point position, velocity and pose. The constructor sets posX to 10
 * and posY from y. It reads four bounds from row 0 of bank table 16, then releases that table.
 */
public final class SegmentData {

	public int mode, velX, velY, pose, facing, frame, dirX, dirY;

	public int boundLeft, boundTop, boundRight, boundBottom;
	public int posX, posY;

	public byte[] spriteIds;
	
	public SegmentData(){}
	public SegmentData(int x, int y,GameScene game){
		spriteIds = new byte[] { 0, 1, 2, 3, 3, 4, 4 };
		posX=FixedMath.toFixed(10);
		posY=FixedMath.toFixed(y);
		dirX=0;
		dirY=0;

		boundLeft=game.bank.getTable(16)[0][0];
		boundTop=game.bank.getTable(16)[0][1];
		boundRight=game.bank.getTable(16)[0][2];
		boundBottom=game.bank.getTable(16)[0][3];
		game.bank.releaseTable(16);
		
		facing = 0;
		mode = 2;
		pose = 1;
		frame = 0;
		velX = 0;
		velY = 0;
	}
}
