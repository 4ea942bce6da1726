// Army record: type, position, strength, experience, movement points and the indexes of attached members
public final class Army {

	public byte type;
	public byte x;
	public byte y;
	public byte leader;
	public byte strength;
	public byte experience;
	public byte[] members;
	public short movePoints;

	public Army(byte type, byte x, byte y) {
		// Five member slots, -1 meaning empty; a leader value of -2 marks an army whose members
		// move and pay with it.
		this.members = new byte[5];
		this.x = x;
		this.y = y;
		this.type = type;
		for (byte slot = 0; slot < 5; ++slot) {
			this.members[slot] = -1;
		}
		this.leader = -1;
		this.movePoints = BoardCanvas.unitMoves[this.type];
		this.strength = 10;
		this.experience = 0;
	}
}
