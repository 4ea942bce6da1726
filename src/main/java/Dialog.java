// Dialog object holding message text, position, size, and interactive menu items
public final class Dialog {

	public Ma midlet;
	public int x;
	public int y;
	public int width;
	public int height;
	public String heading;
	public int kind;
	public int[] itemX;
	public int[] itemY;
	public int[] itemData;
	public String[] itemLabels;
	public int padX;
	public int padY;
	/**
	 * Index of the last filled item, where -1 means none; addItem pre-increments it, so the first
	 * item lands in slot 0.
	 */
	public byte lastItem;
	public byte selected;
	public String[] lines;
	public byte lineCount;
	public byte visibleLines;
	public int textTop;
	public int margin;
	public byte topLine;
	public byte style;
	public boolean boldText;
	public byte mode;

	public Dialog(Ma midlet) {
		// The item arrays have two slots, so addItem can be called at most twice on one dialog.
		this.itemX = new int[2];
		this.itemY = new int[2];
		this.itemData = new int[2];
		this.itemLabels = new String[2];
		this.padX = 2;
		this.padY = 0;
		this.lastItem = -1;
		this.selected = 0;
		this.lineCount = 0;
		// Stays -1 until showMessage supplies how many text lines the dialog shows.
		this.visibleLines = -1;
		this.margin = 5;
		this.topLine = 0;
		this.style = 0;
		this.boldText = false;
		this.midlet = midlet;
	}

	// Sets the dialog kind, position, size, style and heading
	public final void setDialog(int kind, int x, int y, int width, int height, byte style, String heading) {
		this.kind = kind;
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.heading = heading;
		this.style = style;
	}

	// Adds a single interactive menu item to the dialog
	public final void addItem(String label, int x, int y, int data) {
		this.lastItem++;
		this.itemLabels[this.lastItem] = label;
		this.itemX[this.lastItem] = x;
		this.itemY[this.lastItem] = y;
		this.itemData[this.lastItem] = data;
	}

	/**
	 * Stores where the text starts and how many lines fit, then hands the message to the canvas's
	 * wrapText with this dialog's kind, so setDialog must run first.
	 */
	public final void showMessage(String message, int textTop, byte visibleLines) {
		this.visibleLines = visibleLines;
		this.textTop = textTop;
		this.midlet.canvas.wrapText(this.kind, message);
	}
}
