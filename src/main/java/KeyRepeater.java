// Auto-repeat thread that simulates continuous key input at a fixed repeat rate
public final class KeyRepeater implements Runnable {

	public boolean idle;
	public int keyCode;
	public Ma midlet;

	public KeyRepeater(Ma midlet) {
		this.idle = true;
		this.midlet = midlet;
	}

	// Begins repeating the specified key at a fixed interval
	public final void start(int keyCode) {
		this.keyCode = keyCode;
		this.idle = false;
	}

	// Repeat loop; fires the key handler then waits ~210 ms before next press
	public final void run() {
		while (!this.idle) {
			this.midlet.canvas.keyPressed(this.keyCode);
			try {
				Thread.sleep(210L);
			} catch (InterruptedException e) {
				System.out.println("Chyba keyRepeat");
			}
		}
	}
}
