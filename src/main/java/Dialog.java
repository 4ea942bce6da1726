// Dialog object holding message text, position, size, and interactive menu items
public final class Dialog {

	public Ma midlet;
	public int x;
	public int y;
	public int width;
	public int height;
	public String text;
	public int kind;
	public int[] itemX;
	public int[] itemY;
	public int[] itemData;
	public String[] itemLabels;
	public int maxItems;
	public int firstItem;
	public byte lastItem;
	public byte selected;
	public String[] lines;
	public byte lineIndex;
	public byte result;
	public int choice;
	public int margin;
	public byte cursor;
	public byte style;
	public boolean visible;
	public byte mode;

	public Dialog(Ma midlet) {
		this.itemX = new int[2];
		this.itemY = new int[2];
		this.itemData = new int[2];
		this.itemLabels = new String[2];
		this.maxItems = 2;
		this.firstItem = 0;
		this.lastItem = -1;
		this.selected = 0;
		this.lineIndex = 0;
		this.result = -1;
		this.margin = 5;
		this.cursor = 0;
		this.style = 0;
		this.visible = false;
		this.midlet = midlet;
	}

	// Sets the dialog kind, position, size, style and text
	public final void setDialog(int kind, int x, int y, int width, int height, byte style, String text) {
		this.kind = kind;
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.text = text;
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

	public final void showMessage(String message, int choice, byte result) {
		this.result = result;
		this.choice = choice;
		this.midlet.canvas.wrapText(this.kind, message);
	}
}
