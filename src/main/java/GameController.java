// Executes unit movement along a path and the following attack on a separate thread
public final class GameController implements Runnable {

	public Ma midlet;
	/**
	 * The side and army whose move this controller carries out; run sets both to -1 at its end, so
	 * setPath must be called before each run.
	 */
	public byte side;
	public byte armyIndex;
	/**
	 * With mode 1 the walk is followed by an attack on the target cell; drawPath shows a plain
	 * move cursor when mode is 0.
	 */
	public int mode;
	public int targetX;
	public int targetY;
	public int destX;
	public int destY;
	public boolean moving;
	public boolean cancelled;
	/**
	 * path[0] holds the number of steps left, and steps are read from path[path[0]] down to
	 * path[1], so path[1] is the final cell.
	 */
	public short[] path;

	public GameController(Ma midlet) {
		this.cancelled = false;
		this.midlet = midlet;
	}

	// Sets up the path for movement/attack and takes the path's final cell as its destination
	public final void setPath(short[] path, byte side, byte armyIndex, int mode) {
		this.path = path;
		this.side = side;
		this.armyIndex = armyIndex;
		this.mode = mode;
		if (this.path.length <= 1) {
			this.destX = this.targetX;
			this.destY = this.targetY;
		} else {
			// Converts a flat index to row and column. With mapWidth 10, cell 25 gives row 250 /
			// 95 = 2 and column 25 - (20 - 1) = 6. Rows start at 0, 10, 19 and 29, so odd rows
			// hold one cell fewer.
			this.destY = this.path[1] * 10 / (this.midlet.canvas.mapWidth * 10 - 5);
			this.destX = this.path[1]
					- (this.destY * this.midlet.canvas.mapWidth - this.destY / 2);
		}
		this.cancelled = false;
	}

	public final void setTarget(byte x, byte y) {
		this.targetX = x;
		this.targetY = y;
	}

	// Draws a small highlight rectangle in the given map cell
	private void drawHighlight(byte mapX, byte mapY) {
		// Cells are 16 by 12 pixels and odd rows sit 8 pixels to the right; drawPath uses the same
		// layout.
		if (mapY % 2 == 0) {
			this.midlet.canvas.graphics.drawRect(16 * (mapX - this.midlet.canvas.viewX) + 5,
					12 * (mapY - this.midlet.canvas.viewY) + 6, 5, 4);
		} else {
			this.midlet.canvas.graphics.drawRect(
					8 + 16 * (mapX - this.midlet.canvas.viewX) + 5,
					12 * (mapY - this.midlet.canvas.viewY) + 6,
					5, 4);
		}
	}

	// Draws one frame of the cursor sprite at the given pixel position
	private void drawStatusIcon(byte iconIndex, int posX, int posY) {
		// pathIcons is a strip of 11-pixel frames. Clipping to one 11 by 11 box and raising the
		// image by iconIndex * 11 shows only that frame, and anchor 20 is TOP | LEFT. The clip is
		// then reset to the whole canvas.
		this.midlet.canvas.graphics.setClip(posX, posY, 11, 11);
		this.midlet.canvas.graphics.drawImage(this.midlet.canvas.pathIcons, posX,
				posY - iconIndex * 11, 20);
		this.midlet.canvas.graphics.setClip(0, 0, this.midlet.canvas.width,
				this.midlet.canvas.height);
	}

	// Renders the movement or attack path with cost-based highlighting and a target cursor
	public final void drawPath() {
		this.midlet.canvas.graphics.setColor(0xFFFFFF);
		int drawX = 0;
		int drawY = 0;
		int flatIdx = 0;
		// This is the budget that the loop below spends cell by cell to find where the path goes
		// out of reach.
		short remaining = this.midlet.canvas.groupMoves(this.side, this.armyIndex);

		if (this.path[0] > 0) {
			// Walks from the first step to the cell before the last; the final cell is handled
			// after the loop.
			for (flatIdx = this.path[0]; flatIdx > 1; --flatIdx) {
				// path cells are flat hex indexes; decode row and column
				drawY = this.path[flatIdx] * 10 / (this.midlet.canvas.mapWidth * 10 - 5);
				drawX = this.path[flatIdx] - (drawY * this.midlet.canvas.mapWidth - drawY / 2);
				// A step is out of reach when its cost exceeds what is left, unless it is terrain
				// 4 and points remain. Once the colour turns orange, it stays orange for every
				// later cell in this pass.
				if (remaining
						- this.midlet.canvas.cellMoveCost(this.path[flatIdx], this.side, this.armyIndex) < 0
						&& (remaining <= 0 || this.midlet.canvas.terrain[drawX][drawY] != 4)) {
					this.midlet.canvas.graphics.setColor(0xFF8000);
				}
				if (drawX >= this.midlet.canvas.viewX && drawX <= this.midlet.canvas.viewX
						+ this.midlet.canvas.viewCols && drawY >= this.midlet.canvas.viewY
						&& drawY <= this.midlet.canvas.viewY + this.midlet.canvas.viewRows) {
					this.drawHighlight((byte) drawX, (byte) drawY);
				}
				// Terrain 4 can be entered with any points left: an all-terrain army pays 1 and
				// any other army loses the rest, so 3 points become 2 or 0.
				if (this.midlet.canvas.terrain[drawX][drawY] == 4 && remaining > 0) {
					if (this.midlet.canvas.isAllTerrain(this.side, this.armyIndex)) {
						--remaining;
					} else {
						remaining = 0;
					}
				} else {
					remaining -= this.midlet.canvas.cellMoveCost(this.path[flatIdx], this.side,
							this.armyIndex);
				}
			}
			drawY = this.path[1] * 10 / (this.midlet.canvas.mapWidth * 10 - 5);
			drawX = this.path[1] - (drawY * this.midlet.canvas.mapWidth - drawY / 2);
			// If the final cell is off screen, nothing more is drawn, not even the target cursor.
			if (drawX < this.midlet.canvas.viewX
					|| drawX > this.midlet.canvas.viewX + this.midlet.canvas.viewCols
					|| drawY < this.midlet.canvas.viewY
					|| drawY > this.midlet.canvas.viewY + this.midlet.canvas.viewRows) {
				return;
			}
			int screenCellX = 16 * (drawX - this.midlet.canvas.viewX);
			int screenCellY = 12 * (drawY - this.midlet.canvas.viewY);

			if (drawY % 2 != 0) {
				screenCellX = screenCellX + 8;
			}
			short headCost;
			// headCost is what would remain after entering the final cell; it is 0 on terrain 4
			// while points are left.
			if (this.midlet.canvas.terrain[drawX][drawY] == 4 && remaining > 0) {
				headCost = 0;
			} else {
				headCost = (short) (remaining
						- this.midlet.canvas.cellMoveCost(this.path[1], this.side, this.armyIndex));
			}
			if (this.mode == 0) {
				this.midlet.canvas.graphics.setClip(screenCellX, screenCellY, 11, 11);
				if (headCost >= 0) {
					this.drawStatusIcon((byte) 1, screenCellX + 4, screenCellY + 3);
					return;
				}
				this.drawStatusIcon((byte) 0, screenCellX + 3, screenCellY + 3);
				return;
			}
			if (headCost < 0 && (headCost <= 0 || this.midlet.canvas.terrain[drawX][drawY] != 4)) {
				this.midlet.canvas.graphics.setColor(0xFF8000);
			}
			this.drawHighlight((byte) drawX, (byte) drawY);
			screenCellX = 16 * (this.targetX - this.midlet.canvas.viewX);
			screenCellY = 12 * (this.targetY - this.midlet.canvas.viewY);
			if (this.targetY % 2 != 0) {
				screenCellX = screenCellX + 8;
			}
			// Frame 2 means the attack is affordable: what remains after the final cell must cover
			// the target terrain's cost, so 3 left against a cost of 2 passes.
			if (headCost
					- BoardCanvas.terrainCosts[this.midlet.canvas.terrain[this.targetX][this.targetY]]
					>= 0) {
				this.drawStatusIcon((byte) 2, screenCellX + 3, screenCellY + 3);
				return;
			}
			this.drawStatusIcon((byte) 0, screenCellX + 3, screenCellY + 3);
			return;
		}
		// With no steps the army attacks from where it stands, so the check weighs its whole
		// budget against the target terrain's cost.
		if (this.mode == 1) {
			int screenCellX = 16 * (this.targetX - this.midlet.canvas.viewX);
			int screenCellY = 12 * (this.targetY - this.midlet.canvas.viewY);
			if (this.targetY % 2 != 0) {
				screenCellX = screenCellX + 8;
			}
			if (this.midlet.canvas.groupMoves(this.side, this.armyIndex)
					- BoardCanvas.terrainCosts[this.midlet.canvas.terrain[this.targetX][this.targetY]]
					>= 0) {
				this.drawStatusIcon((byte) 2, screenCellX + 3, screenCellY + 3);
				return;
			}
			this.drawStatusIcon((byte) 0, screenCellX + 3, screenCellY + 3);
		}
	}

	public final void run() {
		if (!this.cancelled) {
			boolean isLocal;
			if (this.side == this.midlet.canvas.humanSide) {
				isLocal = true;
			} else {
				isLocal = false;
			}
			this.moving = true;
			byte mapWidth = this.midlet.canvas.mapWidth;
			int x = this.midlet.canvas.sides[this.side].armies[this.armyIndex].x;
			int y = this.midlet.canvas.sides[this.side].armies[this.armyIndex].y;
			// The start cell is freed only if the army leaves it empty: either it is alone there,
			// or it is a leader (-2) and it plus its members are all the records on that cell.
			if (this.midlet.canvas.sides[this.side].countAt((byte) x, (byte) y) == 1) {
				this.midlet.canvas.sides[this.side].occupied[x][y] = false;
			} else if (this.midlet.canvas.sides[this.side].armies[this.armyIndex].leader == -2) {
				byte memberCount = 0;
				for (byte slot = 0; slot < 5; ++slot) {
					if (this.midlet.canvas.sides[this.side].armies[this.armyIndex].members[slot] != -1) {
						++memberCount;
					}
				}
				if (this.midlet.canvas.sides[this.side].countAt((byte) x, (byte) y) == memberCount + 1) {
					this.midlet.canvas.sides[this.side].occupied[x][y] = false;
				}
			}
			int step;
			for (step = this.path[0]; step > 0; --step) {
				// path cells are flat hex indexes; decode row and column
				int stepY = this.path[step] * 10 / (mapWidth * 10 - 5);
				int stepX = this.path[step] - (stepY * mapWidth - stepY / 2);
				// Uses the same reach rule as drawPath, so the walk stops at the first step the
				// army cannot pay for.
				if (this.midlet.canvas.groupMoves(this.side, this.armyIndex)
						- this.midlet.canvas.cellMoveCost(this.path[step], this.side, this.armyIndex) < 0
						&& (this.midlet.canvas.terrain[stepX][stepY] != 4
								|| this.midlet.canvas.groupMoves(this.side, this.armyIndex) <= 0)) {
					break;
				}
				short cell = this.path[step];
				y = cell * 10 / (mapWidth * 10 - 5);
				x = cell - (y * mapWidth - y / 2);
				this.midlet.canvas.sides[this.side].armies[this.armyIndex].x = (byte) x;
				this.midlet.canvas.sides[this.side].armies[this.armyIndex].y = (byte) y;
				this.midlet.canvas.sides[this.side].armies[this.armyIndex].movePoints -= this.midlet.canvas
						.cellMoveCost(cell, this.side, this.armyIndex);
				// path[0] counts down with each step taken, so after a stop it still gives the
				// number of steps not walked.
				--this.path[0];
				// A leader carries its members to each cell and charges them the cost computed for
				// the leader; empty slots and removed records are skipped.
				if (this.midlet.canvas.sides[this.side].armies[this.armyIndex].leader == -2) {
					for (byte slot = 0; slot < 5; ++slot) {
						if (this.midlet.canvas.sides[this.side].armies[this.armyIndex].members[slot] != -1
								&& this.midlet.canvas.sides[this.side].armies[this.midlet.canvas.sides[this.side].armies[this.armyIndex].members[slot]] != null) {
							this.midlet.canvas.sides[this.side].armies[this.midlet.canvas.sides[this.side].armies[this.armyIndex].members[slot]].x = (byte) x;
							this.midlet.canvas.sides[this.side].armies[this.midlet.canvas.sides[this.side].armies[this.armyIndex].members[slot]].y = (byte) y;
							this.midlet.canvas.sides[this.side].armies[this.midlet.canvas.sides[this.side].armies[this.armyIndex].members[slot]].movePoints -= this.midlet.canvas
									.cellMoveCost(cell, this.side,
											this.armyIndex);
						}
					}
				}
				// The other side's moves are shown step by step wherever the human can see them:
				// the view recentres when the cell is on or beyond its edge, then waits 300 ms.
				if (!isLocal && this.midlet.canvas.sides[this.midlet.canvas.humanSide].visible[x][y]) {
					if (x <= this.midlet.canvas.viewX
							|| x >= this.midlet.canvas.viewX
									+ this.midlet.canvas.viewCols
							|| y <= this.midlet.canvas.viewY
							|| y >= this.midlet.canvas.viewY
									+ this.midlet.canvas.viewRows) {
						this.midlet.canvas.centerView((byte) x, (byte) y);
					}
					this.midlet.canvas.repaint();
					this.midlet.canvas.serviceRepaints();
					try {
						Thread.sleep(300L);
					} catch (InterruptedException e) {
						System.out.println("Chyba M.Moving");
					}
				}
				// Each cell entered reveals a range of 4 around the army for its side.
				this.midlet.canvas.markVisible(this.side,
						this.midlet.canvas.sides[this.side].armies[this.armyIndex].x,
						this.midlet.canvas.sides[this.side].armies[this.armyIndex].y,
						(byte) 4);
				this.midlet.canvas.repaint();
				if (isLocal) {
					try {
						Thread.sleep(300L);
					} catch (InterruptedException e) {
						System.out.println("Chyba M.Moving");
					}
					this.midlet.canvas.repaint();
					this.midlet.canvas.serviceRepaints();
				}
			}
			this.midlet.canvas.pathPlanned = false;
			// Marks the army's final cell as occupied again, even when the army never left its
			// start.
			this.midlet.canvas.sides[this.side]
					.occupied[this.midlet.canvas.sides[this.side].armies[this.armyIndex].x][this.midlet.canvas.sides[this.side].armies[this.armyIndex].y] = true;
			this.moving = false;
			boolean pathDone = false;
			// After a full walk, step and path[0] are both 0, so pathDone is set. After a stop, x
			// and y become the path's final cell so the code can test whether the army got there.
			if (this.path[step] > 0) {
				short cell = this.path[1];
				y = cell * 10 / (mapWidth * 10 - 5);
				x = cell - (y * mapWidth - y / 2);
			} else {
				pathDone = true;
			}
			// Stopping short ends the move with no capture or attack, and a waiting AI thread is
			// woken to go on.
			if (!pathDone
					&& (this.midlet.canvas.sides[this.side].armies[this.armyIndex].x != x
							|| this.midlet.canvas.sides[this.side].armies[this.armyIndex].y != y)) {
				if (this.midlet.canvas.aiTask.busy) {
					this.midlet.canvas.aiTask.wake();
				}
			} else {
				// On terrain 3, towns are matched by their x + 1, y + 2 offset, and the first town
				// on this cell held by another side is taken over.
				if (this.midlet.canvas.terrain[x][y] == 3) {
					for (int unit = 0; unit < this.midlet.canvas.unitCount; ++unit) {
						if (this.midlet.canvas.units[unit].side != this.side
								&& this.midlet.canvas.units[unit].x + 1 == x
								&& this.midlet.canvas.units[unit].y + 2 == y) {
							this.midlet.canvas.assignUnit((byte) unit, this.side);
							break;
						}
					}
				}
				if (this.mode == 1) {
					if (this.midlet.canvas.groupMoves(this.side, this.armyIndex)
							- BoardCanvas.terrainCosts[this.midlet.canvas.terrain[this.targetX][this.targetY]] >= 0) {
						if (this.path[0] > 0) {
							try {
								Thread.sleep(300L);
							} catch (InterruptedException e) {
							}
						}
						// An attack costs 1 point for ability 6 and otherwise the target terrain's
						// cost; attacking into terrain 4 uses up all points. Each member pays
						// according to its own type.
						if (BoardCanvas.unitAbilities[this.midlet.canvas.sides[this.side].armies[this.armyIndex].type] == 6) {
							--this.midlet.canvas.sides[this.side].armies[this.armyIndex].movePoints;
						} else {
							this.midlet.canvas.sides[this.side].armies[this.armyIndex].movePoints -= BoardCanvas.terrainCosts[this.midlet.canvas.terrain[this.targetX][this.targetY]];
							if (this.midlet.canvas.terrain[this.targetX][this.targetY] == 4) {
								this.midlet.canvas.sides[this.side].armies[this.armyIndex].movePoints = 0;
							}
						}
						if (this.midlet.canvas.sides[this.side].armies[this.armyIndex].leader == -2) {
							for (byte slot = 0; slot < 5; ++slot) {
								if (this.midlet.canvas.sides[this.side].armies[this.armyIndex].members[slot] != -1) {
									if (BoardCanvas.unitAbilities[this.midlet.canvas.sides[this.side].armies[this.midlet.canvas.sides[this.side].armies[this.armyIndex].members[slot]].type] == 6) {
										--this.midlet.canvas.sides[this.side].armies[this.midlet.canvas.sides[this.side].armies[this.armyIndex].members[slot]].movePoints;
									} else {
										this.midlet.canvas.sides[this.side].armies[this.midlet.canvas.sides[this.side].armies[this.armyIndex].members[slot]].movePoints -= BoardCanvas.terrainCosts[this.midlet.canvas.terrain[this.targetX][this.targetY]];
										if (this.midlet.canvas.terrain[this.targetX][this.targetY] == 4) {
											this.midlet.canvas.sides[this.side].armies[this.midlet.canvas.sides[this.side].armies[this.armyIndex].members[slot]].movePoints = 0;
										}
									}
								}
							}
						}
						this.midlet.canvas.prepareBattle(this.side, this.armyIndex, this.targetX, this.targetY,
								false);
						this.midlet.canvas.resolveBattle();
					} else if (this.midlet.canvas.aiTask.busy) {
						this.midlet.canvas.aiTask.wake();
					}
				} else if (this.midlet.canvas.aiTask.busy) {
					this.midlet.canvas.aiTask.wake();
				}
			}
		} else if (this.midlet.canvas.aiTask.busy) {
			this.midlet.canvas.aiTask.wake();
		}
		this.midlet.canvas.repaint();
		System.gc();
		// -1 marks that no order is set. Main joins this thread, so it sees these values once run
		// returns.
		this.targetX = -1;
		this.targetY = -1;
		this.armyIndex = -1;
		this.side = -1;
	}
}
