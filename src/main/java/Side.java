// Player side: manages army lists, fog-of-war, turn state, and resource pool
public final class Side {

	public Ma midlet;
	public byte armyCount;
	public boolean[][] occupied;
	public boolean[][] visible;
	public byte selectedArmy;
	public int gold;
	public byte sideId;
	public boolean noRoom;
	public boolean ready;
	public boolean deliveryFailed;
	public boolean townsSold;
	public boolean unitsDisbanded;
	public byte lastSelected;
	public boolean computer;
	public Army[] armies;

	// Factory method; creates a new Army at the given position with default stats
	public static Army newArmy(byte type, byte x, byte y) {
		return new Army(type, x, y);
	}

	// Constructor; initializes occupancy/visibility grids and a 60-slot army array
	public Side(Ma midlet, byte sideId) {
		this.armyCount = 0;
		this.selectedArmy = -1;
		this.noRoom = false;
		this.ready = false;
		this.deliveryFailed = false;
		this.townsSold = false;
		this.unitsDisbanded = false;
		this.lastSelected = 0;
		this.computer = false;
		this.midlet = midlet;
		// Grids are indexed [x][y] and sized from the canvas map, so mapWidth and mapHeight must
		// be set before a Side is built.
		this.occupied = new boolean[this.midlet.canvas.mapWidth][this.midlet.canvas.mapHeight];
		this.visible = new boolean[this.midlet.canvas.mapWidth][this.midlet.canvas.mapHeight];
		this.sideId = sideId;
		// Sixty slots, but addArmy fills only indexes below 58.
		this.armies = new Army[60];
		this.gold = 100;
	}

	// Sums up the upkeep of all armies currently belonging to this side
	public final int totalUpkeep() {
		int total = 0;

		// Null slots are skipped.
		for (byte index = 0; index < this.armyCount; ++index) {
			if (this.armies[index] != null) {
				total += BoardCanvas.upkeepCosts[this.armies[index].type];
			}
		}
		return total;
	}

	// Sums the income of all towns owned by this side
	public final int totalIncome() {
		int total = 0;

		for (byte index = 0; index < this.midlet.canvas.unitCount; ++index) {
			if (this.midlet.canvas.units[index].side == this.sideId) {
				total += BoardCanvas.townIncome[this.midlet.canvas.units[index].size];
			}
		}
		return total;
	}

	// Sells a level of a town: its size drops by one and this side gets 10 gold
	public final void sellTown(byte unit) {
		// size is lowered without a check; it must stay a valid index into townIncome and
		// townSightRange.
		this.midlet.canvas.units[unit].size--;
		this.gold += 10;
	}

	// Creates a new Army record and registers it on this side
	public final void addArmy(byte type, byte x, byte y) {
		// The first null slot below armyCount is reused, otherwise the army is appended. armyCount
		// never shrinks here, and when no slot under 58 is free the call adds nothing.
		boolean reuseSlot = false;
		byte slot = 0;

		for (slot = 0; slot < this.armyCount; ++slot) {
			if (this.armies[slot] == null) {
				reuseSlot = true;
				break;
			}
		}
		if (slot < 58) {
			if (!reuseSlot) {
				slot = this.armyCount++;
			}
			Army army = new Army(type, x, y);
			this.armies[slot] = army;
			this.occupied[x][y] = true;
			this.midlet.canvas.markVisible(this.sideId, x, y, (byte) 4);
		}
	}

	// Returns how many army records are at the specified grid cell
	public final byte countAt(byte x, byte y) {
		byte count = 0;

		for (byte index = 0; index < this.armyCount; ++index) {
			if (this.armies[index] != null && this.armies[index].x == x && this.armies[index].y == y) {
				++count;
			}
		}
		return count;
	}

	// Finds the best army record at a grid cell by type priority; leaders take priority
	public final byte findBestAt(byte x, byte y) {
		// A group leader (leader -2) wins at once; otherwise the highest unitPrices entry wins,
		// earlier slots keeping ties. Returns -1 when no army is there or all prices there are 0.
		byte best = -1;
		int bestValue = 0;

		for (byte index = 0; index < this.armyCount; ++index) {
			if (this.armies[index] != null && this.armies[index].x == x && this.armies[index].y == y) {
				if (BoardCanvas.unitPrices[this.armies[index].type] > bestValue) {
					best = index;
					bestValue = BoardCanvas.unitPrices[this.armies[index].type];
				}
				if (this.armies[index].leader == -2) {
					return index;
				}
			}
		}
		return best;
	}

	// Marks the cells around the given town visible for this side, as far as its size lets it see
	public final void revealAround(byte unit) {
		// Towns are stored one column and two rows before their map cell.
		this.midlet.canvas.markVisible(this.sideId,
				(byte) (this.midlet.canvas.units[unit].x + 1),
				(byte) (this.midlet.canvas.units[unit].y + 2),
				BoardCanvas.townSightRange[this.midlet.canvas.units[unit].size]);
	}
}
