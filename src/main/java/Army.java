// Army record: type, position, health and the indexes of attached members
public final class Army {

	public byte type;
	public byte x;
	public byte y;
	public byte leader;
	public byte moves;
	public byte actions;
	public byte[] members;
	public short health;

	public Army(byte type, byte x, byte y) {
		this.members = new byte[5];
		this.x = x;
		this.y = y;
		this.type = type;
		for (byte slot = 0; slot < 5; ++slot) {
			this.members[slot] = -1;
		}
		this.leader = -1;
		this.health = BoardCanvas.cursorData[this.type];
		this.moves = 10;
		this.actions = 0;
	}
}
