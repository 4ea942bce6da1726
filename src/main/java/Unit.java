// Map object data: type, position, owning side, level and state flags
public final class Unit {

	public byte type;
	public byte x;
	public byte y;
	public byte side;
	public byte delay;
	public byte moves;
	public byte[] links;
	public boolean acted;
	public boolean sleeping;
	public byte lastX;
	public byte lastY;
	public boolean hidden;
	public byte level;

	public Unit(byte side, byte x, byte y, byte type, byte level) {
		this.delay = -1;
		this.moves = 1;
		this.links = new byte[3];
		this.acted = false;
		this.sleeping = false;
		this.lastX = -1;
		this.lastY = -1;
		this.hidden = false;
		this.type = type;
		this.x = x;
		this.y = y;
		this.level = level;
		this.side = side;
		for (byte slot = 0; slot < 3; ++slot) {
			this.links[slot] = -1;
		}
		this.links[0] = 1;
	}
}
