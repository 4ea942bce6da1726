// Animation thread that cycles cell animation states and counters every 400 ms
public final class AnimationTask implements Runnable {

	public Ma midlet;
	/**
	 * One direction flag is shared by every cell, so when one cell flips it, the cells visited
	 * after it in the same pass count the other way.
	 */
	public boolean rising = true;
	public boolean quit = false;

	public AnimationTask(Ma midlet) {
		this.midlet = midlet;
	}

	// Main animation loop; waits 400 ms between iterations
	public final void run() {
		synchronized (this) {
			while (!this.quit) {
				try {
					try {
						// Waiting on this object's monitor lets a notify cut the 400 ms pause
						// short, but quit is only read again after a full pass of repaint and cell
						// updates.
						this.wait(400L);
					} catch (IllegalMonitorStateException e) {
						System.out.println("ile");
					}
				} catch (InterruptedException e) {
					System.out.println("eli");
				}
				this.midlet.canvas.repaint();
				this.midlet.canvas.serviceRepaints();
				for (int col = this.midlet.canvas.viewX; col < this.midlet.canvas.viewX + this.midlet.canvas.viewCols; ++col) {
					for (int row = this.midlet.canvas.viewY; row < this.midlet.canvas.viewY + this.midlet.canvas.viewRows; ++row) {
						if (this.rising) {
							++this.midlet.canvas.cellStates[col][row];
						} else {
							--this.midlet.canvas.cellStates[col][row];
						}
						// States wrap back to 1 at either end: while rising, a cell going from 2
						// to 3 is set to 1 and the direction turns down; while falling, 0 to -1 is
						// set to 1 and it turns up.
						if (this.midlet.canvas.cellStates[col][row] == 3) {
							this.midlet.canvas.cellStates[col][row] = 1;
							this.rising = false;
						}
						if (this.midlet.canvas.cellStates[col][row] == -1) {
							this.midlet.canvas.cellStates[col][row] = 1;
							this.rising = true;
						}
					}
				}
				++this.midlet.canvas.flagFrame;
				++this.midlet.canvas.battleFrame;
				if (this.midlet.canvas.flagFrame == 3) {
					this.midlet.canvas.flagFrame = 0;
				}
				if (this.midlet.canvas.battleFrame == 3) {
					this.midlet.canvas.battleFrame = 0;
				}
			}
			if (this.quit) {
				this.midlet.notifyDestroyed();
			}
		}
	}
}
