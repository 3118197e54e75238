public final class SegmentData {

	public int mode, timer, step, count, index, limit, flag, state;

	public int colorR, colorG, colorB, colorA;
	public int baseScale, scale;

	public byte[] pattern;
	
	public SegmentData(){}
	public SegmentData(int g, int m,GameScene game){
		pattern = new byte[] { 0, 1, 2, 3, 3, 4, 4 };
		baseScale=FixedMath.toFixed(10);
		scale=FixedMath.toFixed(m);
		flag=0;
		state=0;

		colorR=game.bank.getTable(16)[0][0];
		colorG=game.bank.getTable(16)[0][1];
		colorB=game.bank.getTable(16)[0][2];
		colorA=game.bank.getTable(16)[0][3];
		game.bank.releaseTable(16);
		
		index = 0;
		mode = 2;
		count = 1;
		limit = 0;
		timer = 0;
		step = 0;
	}
}
