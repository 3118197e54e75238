/**
 * Maps an object to the slot, 0 to 2, of the prototype whose exact runtime class it shares, or
 * returns -1 when none matches.
 */
public final class ComponentRegistry {

	public int stateA, stateB;
	private Object[] prototypes = new Object[3];

	public ComponentRegistry() {
		prototypes[0] = new LayerGeometry();
		prototypes[1] = new TileInfo();
		prototypes[2] = new SegmentData();

	}

	public final int indexOf(Object obj) {
		for (int j = 0; j < 3; j++) {
			if (prototypes[j].getClass() == obj.getClass())
				return j;
		}
		return -1;
	}
}
