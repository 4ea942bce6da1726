// Town record: size, position, owning side, town index, production slots, route and per-turn flags
public final class Unit {

	public byte size;
	/**
	 * x and y are offset from the town's map cell; callers compare and reveal at x + 1, y + 2.
	 */
	public byte x;
	public byte y;
	public byte side;
	public byte productionSlot;
	public byte buildTurns;
	public byte[] production;
	public boolean upgraded;
	public boolean sold;
	public byte routeTarget;
	public byte deliveryTurns;
	public boolean autoSend;
	public byte townIndex;

	public Unit(byte side, byte x, byte y, byte size, byte townIndex) {
		this.productionSlot = -1;
		this.buildTurns = 1;
		this.production = new byte[3];
		this.upgraded = false;
		this.sold = false;
		this.routeTarget = -1;
		this.deliveryTurns = -1;
		this.autoSend = false;
		this.size = size;
		this.x = x;
		this.y = y;
		this.townIndex = townIndex;
		this.side = side;
		// All three production slots are cleared to -1, then slot 0 is set to 1, so a new town
		// starts with a single entry.
		for (byte slot = 0; slot < 3; ++slot) {
			this.production[slot] = -1;
		}
		this.production[0] = 1;
	}
}
