/**
 * Holds fixed-point position, velocity and pose state for a moving body and precomputes its
 * collision boxes. The constructor reads tileSize and width from row 0 of bank table 15 and
 * releases that table. It converts the start coordinates to fixed point and begins with a vertical
 * velocity of -5. It then builds 11 orientations from the six angles in angleTable: orientations 0
 * to 4 use angles 5 down to 1, and orientations 5 to 10 use angles 0 to 5 with x mirrored. Each
 * orientation gets two stacked boxes (left, top, right, bottom), stepped along a half-width
 * vector, widened by half a tile on each side and truncated to bytes.
 */
public final class LayerGeometry {

	public int velX;
	public int targetVelX;
	public int velY;
	public int targetVelY;
	public int posX;
	public int posY;

	public int [] angleTable;
	
	public int width;
	private int tileSize;
	
	public byte[][][] hitboxes;

	public int jumpState, pose, prevPose, stateTimer, blinkTimer, stopped;
	public int accelX, accelY;

	public LayerGeometry(){}
	public LayerGeometry(int x, int y, GameScene g){
		tileSize=g.bank.getTable(15)[0][0];
		width=g.bank.getTable(15)[0][1];
		
		g.bank.releaseTable(15);
		
		angleTable=new int[6];
		angleTable[0]=0;
		angleTable[1]=1278;
		angleTable[2]=2556;
		angleTable[3]=3834;
		angleTable[4]=5112;
		angleTable[5]=6390;
		
		posX=FixedMath.toFixed(x);
		posY=FixedMath.toFixed(y);
		
		accelX=0;
		velY = -FixedMath.toFixed(5);
		accelY = 0;
		targetVelY = velY;
		stopped = 0;
		blinkTimer = 0;
		prevPose = 5;
		pose=prevPose;
		jumpState = 0;
		velX = 0;
		targetVelX = 0;

		hitboxes=new byte[11][2][4];
		for(int i=0;i<hitboxes.length;i++){
			int mX=0,MX=0,mY=0,MY=0;
			if(i<5){
				mX=FixedMath.toInt(-FixedMath.mulFixed(FixedMath.toFixed(width/2),FixedMath.sinFixed(angleTable[5-i])));
				mY=FixedMath.toInt(-FixedMath.mulFixed(FixedMath.toFixed(width/2),FixedMath.cosFixed(angleTable[5-i])));
				MX=FixedMath.toInt(FixedMath.mulFixed(FixedMath.toFixed(width/2),FixedMath.sinFixed(angleTable[5-i])));
				MY=FixedMath.toInt(FixedMath.mulFixed(FixedMath.toFixed(width/2),FixedMath.cosFixed(angleTable[5-i])));
			}else{
				mX=FixedMath.toInt(FixedMath.mulFixed(FixedMath.toFixed(width/2),FixedMath.sinFixed(angleTable[i-5])));
				mY=FixedMath.toInt(-FixedMath.mulFixed(FixedMath.toFixed(width/2),FixedMath.cosFixed(angleTable[i-5])));
				MX=FixedMath.toInt(-FixedMath.mulFixed(FixedMath.toFixed(width/2),FixedMath.sinFixed(angleTable[i-5])));
				MY=FixedMath.toInt(FixedMath.mulFixed(FixedMath.toFixed(width/2),FixedMath.cosFixed(angleTable[i-5])));
			}
			for(int j=0;j<hitboxes[i].length;j++){
				if(i<5){
					hitboxes[i][j][0]=(byte)(mX-tileSize/2+MX*j);
					hitboxes[i][j][1]=(byte)(mY+MY*j);
					hitboxes[i][j][2]=(byte)(mX+tileSize/2+MX*(j+1));
					hitboxes[i][j][3]=(byte)(hitboxes[i][j][1]+MY);
				}else{
					hitboxes[i][j][0]=(byte)(mX-tileSize/2+MX*(j+1));
					hitboxes[i][j][1]=(byte)(mY+MY*j);
					hitboxes[i][j][2]=(byte)(mX+tileSize/2+MX*j);
					hitboxes[i][j][3]=(byte)(hitboxes[i][j][1]+MY);
				}
			}
		}
		
		
		
	}

}
