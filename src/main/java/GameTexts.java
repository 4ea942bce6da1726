// The game's texts: menus, buttons, messages, unit and town names, the help and the level stories.
// wrapText splits them on single spaces; " \n " breaks a line.
public final class GameTexts {

	// Main menu pages 0-5 (drawMenuScreen): main, new game, campaign, random map, high score, options
	public static final String[][] menuOptions = new String[][]{
		{"Continue", "New game", "High score", "Options", "Help", "Exit"},
		{"Campaign", "Random map", "Load", "Back"},
		{"The Border", "The River", "The Valley", "The Siege", "Golden War", "Back"},
		{"Small map", "Medium map", "Large map", "Start", "Back"},
		{"", "Back"},
		{"Sound on", "Sound off", "Easy", "Normal", "Hard", "Back"}
	};

	/**
	 * Looked up by position, so a new text goes at the end rather than between these.
	 */
	public static final String[] actionLabels = new String[]{
		"Please wait...", "Generating map...", "Saving...", "Loading..."
	};

	// In-game menu: three menus, each a title followed by its items
	public static final String[] mainMenuItems = new String[]{
		"Turn", "End turn", "Realm", "Armies", "Treasury", "Map", "Game", "Load", "Save", "Main menu"
	};

	/**
	 * Read by index, in the tests too: 12 starts the attack line of a unit's info dialog, 17 names
	 * a failed delivery, 18 heads the new-turn screen and 19 follows its turn number, 26 and 27
	 * head defeat and victory, and 30 prefixes the score. The empty strings hold their places, so
	 * removing or reordering any entry shifts every later index.
	 */
	public static final String[] messageTexts = new String[]{
		"Gold", "Towns sold:", "Units disbanded:",
		"Attack: ", "Movement: ", "Build time: ", "Build cost: ", "Price: ", "Upkeep: ", "Ability: ",
		"Moves left: ", "Experience: ", "Attack: ", "Defence: ",
		"Not enough gold!", "Report", "No room for new units in:", "Delivery failed from:", "New turn", "turn",
		"Press a key", "", "Empty slot", "", "", "",
		"Defeat", "Victory", "You have won the war!", "Your realm has fallen.", "Score: ",
		"Game saved.", "Game loaded.", "No saved game."
	};

	/**
	 * The empty labels keep later buttons at their indices; dropping one would move "Replace",
	 * "Buy" and the rest.
	 */
	public static final String[] buttonLabels = new String[]{
		"OK", "Back", "", "", "", "Replace", "Buy", "Produce", "", "Close", "Target", "Upgrade", "Details",
		"Sell", "Start", "Stop", "Disband"
	};

	// Town dialog: tab titles, panel texts, town notes, route and town list
	public static final String[] menuLabels = new String[]{
		"Town", "Production", "New units", "Upgrade", "Route",
		"Producing: ", "Replace which slot?", "Leave town?", "", "Defence: ", "Income: ", "Owner: ", "Cost: ", "",
		"Upgrade cost: ", "New income: ", "New defence: ",
		"The town has", "its top size.", "Price: ", "Upgraded this turn.",
		"One upgrade", "or sale", "a turn.", "Towns",
		"Target: ", "none", "Auto-send: ", "on", "off",
		"Towns", "Town", "Size", "Sold this turn.", "Sell value: "
	};

	// Army list and treasury panels
	public static final String[] panelTexts = new String[]{
		"Armies", "", "Treasury", "Income: ", "Upkeep: ", "Balance: ", "Gold: ", "Str", "Upk", "Mov"
	};

	/**
	 * The key hint comes first and the view names follow it, so the views are read from index 1.
	 */
	public static final String[] mapTexts = new String[]{
		"0: change view", "Overview", "Routes", "Production"
	};

	public static final String[] battleResultTexts = new String[]{
		"Bonus: ", "Won", "Lost"
	};

	// 1-11: unit types; 18-28: their plurals (end-of-turn report)
	public static final String[] unitNames = new String[]{
		"", "Militia", "Spearmen", "Scouts", "Archers", "Swordsmen", "Pikemen", "Riders", "Crossbowmen",
		"Knights", "Rangers", "Dragoons",
		"", "", "", "", "", "",
		"militias", "spearmen", "scouts", "archers", "swordsmen", "pikemen", "riders", "crossbowmen",
		"knights", "rangers", "dragoons"
	};

	// Indexed by unitAbilities[type]
	public static final String[] unitBonusTexts = new String[]{
		"none", "shoots from afar", "charges", "", "holds the line", "fights in forests",
		"any terrain at 1 move, an attack costs 1"
	};

	// Indexed by Unit.level, the town's index in its map
	public static final String[] townNames = new String[]{
		"Aldor", "Brenn", "Caldera", "Dunmoor", "Eskel", "Farrow", "Galen", "Harwick", "Ironford", "Jarn",
		"Kelmar", "Lorn", "Marrow", "Northgate", "Oakham", "Pellin", "Quarry", "Redfield", "Stonehall",
		"Tarrow", "Umber", "Valen", "Westmark", "Yarrow"
	};

	// 0-4: the campaign levels' stories; 5: help
	public static final String[] introStory = new String[]{
		"The king is dead and his lords fight for the golden crown. Take the border towns and drive the enemy out. \n \n Hold every town of the enemy to win.",
		"The enemy has crossed the river. Find the fords, win them back and take his towns on the far bank.",
		"The valley is rich in gold. Build your army, take the neutral towns and hold Northgate, the key to the north.",
		"The enemy's capital stands behind its walls. Besiege it before his armies come back.",
		"The last battle of the golden war. Take every town and the crown is yours.",
		"Move the cursor with the arrows and press fire on your army, then on the cell to move to or the enemy to attack. \n \n Fire on your town opens it: buy units, produce them, upgrade or sell the town and send new units to another town. \n \n The right soft key opens the menu: end turn, armies, treasury, map, load and save. \n \n * scrolls the map. Each town brings gold every turn and each army costs upkeep."
	};
}
