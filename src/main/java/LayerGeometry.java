public final class LayerGeometry {

	public int offsetX;
	public int frame;
	public int minY;
	public int startY;
	public int originX;
	public int originY;

	public int [] angleTable;
	
	public int baseSize;
	private int tileSize;
	
	public byte[][][] cells;

	public int phase, level, maxLevel, tick, index, steps;
	public int counter, pivot;

	public LayerGeometry(){}
	public LayerGeometry(int x, int y, GameScene g){
		tileSize=g.bank.getTable(15)[0][0];
		baseSize=g.bank.getTable(15)[0][1];
		
		g.bank.releaseTable(15);
		
		angleTable=new int[6];
		angleTable[0]=0;
		angleTable[1]=1278;
		angleTable[2]=2556;
		angleTable[3]=3834;
		angleTable[4]=5112;
		angleTable[5]=6390;
		
		originX=FixedMath.toFixed(x);
		originY=FixedMath.toFixed(y);
		
		counter=0;
		minY = -FixedMath.toFixed(5);
		pivot = 0;
		startY = minY;
		steps = 0;
		index = 0;
		maxLevel = 5;
		level=maxLevel;
		phase = 0;
		offsetX = 0;
		frame = 0;

		cells=new byte[11][2][4];
		for(int i=0;i<cells.length;i++){
			int mX=0,MX=0,mY=0,MY=0;
			if(i<5){
				mX=FixedMath.toInt(-FixedMath.mulFixed(FixedMath.toFixed(baseSize/2),FixedMath.sinFixed(angleTable[5-i])));
				mY=FixedMath.toInt(-FixedMath.mulFixed(FixedMath.toFixed(baseSize/2),FixedMath.cosFixed(angleTable[5-i])));
				MX=FixedMath.toInt(FixedMath.mulFixed(FixedMath.toFixed(baseSize/2),FixedMath.sinFixed(angleTable[5-i])));
				MY=FixedMath.toInt(FixedMath.mulFixed(FixedMath.toFixed(baseSize/2),FixedMath.cosFixed(angleTable[5-i])));
			}else{
				mX=FixedMath.toInt(FixedMath.mulFixed(FixedMath.toFixed(baseSize/2),FixedMath.sinFixed(angleTable[i-5])));
				mY=FixedMath.toInt(-FixedMath.mulFixed(FixedMath.toFixed(baseSize/2),FixedMath.cosFixed(angleTable[i-5])));
				MX=FixedMath.toInt(-FixedMath.mulFixed(FixedMath.toFixed(baseSize/2),FixedMath.sinFixed(angleTable[i-5])));
				MY=FixedMath.toInt(FixedMath.mulFixed(FixedMath.toFixed(baseSize/2),FixedMath.cosFixed(angleTable[i-5])));
			}
			for(int j=0;j<cells[i].length;j++){
				if(i<5){
					cells[i][j][0]=(byte)(mX-tileSize/2+MX*j);
					cells[i][j][1]=(byte)(mY+MY*j);
					cells[i][j][2]=(byte)(mX+tileSize/2+MX*(j+1));
					cells[i][j][3]=(byte)(cells[i][j][1]+MY);
				}else{
					cells[i][j][0]=(byte)(mX-tileSize/2+MX*(j+1));
					cells[i][j][1]=(byte)(mY+MY*j);
					cells[i][j][2]=(byte)(mX+tileSize/2+MX*j);
					cells[i][j][3]=(byte)(cells[i][j][1]+MY);
				}
			}
		}
		
		
		
	}

}
