// Runnable that drives enemy AI unit actions on its own thread
public final class Main implements Runnable {

	public Ma midlet;
	public byte armyIndex;
	public boolean busy = false;

	public Main(Ma midlet) {
		this.midlet = midlet;
	}

	// Notifies the AI thread to continue processing after a unit finishes an action
	public final void wake() {
		synchronized (this) {
			this.notify();
		}
	}

	// Resets the AI task to its initial idle state
	public final void reset() {
		this.busy = false;
		this.armyIndex = 0;
	}

	// AI turn logic; iterates over enemy units and handles their actions
	public final void run() {
		// The monitor is held for the whole turn; wait() releases it so the controller's wake()
		// can notify.
		synchronized (this) {
			byte retryUnit = -1;
			byte repeatCount = 0;

			this.busy = true;
			this.midlet.canvas.repaint();
			while (this.armyIndex < this.midlet.canvas.sides[1].armyCount) {
				if (this.midlet.canvas.sides[1].armies[this.armyIndex] != null) {
					this.midlet.canvas.planArmyMove(this.armyIndex);
					if (this.midlet.canvas.aiHasTarget[this.armyIndex]) {
						this.midlet.canvas.planMove(
								this.midlet.canvas.aiTargetX[this.armyIndex],
								this.midlet.canvas.aiTargetY[this.armyIndex],
								(byte) 1,
								this.armyIndex);
						// The worker's wake() needs this monitor, which only wait() releases, so
						// the notify cannot arrive before the wait.
						Thread worker = new Thread(this.midlet.canvas.controller);

						worker.start();
						try {
							try {
								this.wait();
								// the controller still clears its side and index after waking us
								worker.join();
							} catch (IllegalMonitorStateException e) {
								System.out.println("ile");
							}
						} catch (InterruptedException e) {
							System.out.println("M.Endturn");
						}
						this.midlet.canvas.repaint();
						// The same army is retried while it has moves left, its order is neither
						// 55 nor 80 and the move was not cancelled, at most 6 repeats; the
						// decrement undoes the increment below.
						if (this.midlet.canvas.sides[1].armies[this.armyIndex] != null
								&& this.midlet.canvas.aiOrders[this.armyIndex] != 55
								&& this.midlet.canvas.aiOrders[this.armyIndex] != 80
								&& !this.midlet.canvas.controller.cancelled
								&& repeatCount < 6
								&& this.midlet.canvas.groupMoves((byte) 1, this.armyIndex) > 0) {
							if (retryUnit == -1) {
								retryUnit = this.armyIndex;
							}
							if (retryUnit == this.armyIndex) {
								++repeatCount;
							}
							--this.armyIndex;
						} else {
							retryUnit = -1;
							repeatCount = 0;
						}
					}
				}
				++this.armyIndex;
			}
			this.midlet.canvas.repaint();
			this.midlet.canvas.serviceRepaints();
			// Cleared before endTurn, so the controller no longer wakes this task.
			this.busy = false;
			this.midlet.canvas.endTurn();
		}
	}
}
