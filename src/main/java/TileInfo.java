/**
 * Plain record of a map tile's type, variant and two size fields.
 */
public final class TileInfo {
	public int type;

	public int variant;

	public int sizeX;

	public int sizeY;
}
