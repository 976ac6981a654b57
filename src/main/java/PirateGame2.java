/*
 * Runs the trading and sailing side of a small pirate game. Static fields hold the captain, the
 * calendar, the ports and the screen state. Instances act either as a ship (position, heading,
 * hull, crew, cargo, upgrades) or as a port (docking spot, market, tavern offers). Input arrives
 * through handleAction, handleKey and handleTick, which dispatch on currentState (2 sea, 3 town, 4
 * battle, 5 in-game menu, 6 message) to per-screen handlers keyed by the dialog id given to
 * PirateGame.createMenuSlot; each handler builds the next dialog and calls switchState.
 * processTick drives steering, the camera and the day clock, whose weekly restocks, wages, random
 * encounters, voyages and mission deadlines feed back into those screens, while entering or
 * leaving a port rewrites one RecordStore record that loadGame reads back in the same field order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class PirateGame2
{
    /**
     * World position in fixed-point units, where 256 is one map tile (tileAt uses >> 8). For a
     * ship it is the sprite centre; for a port it is where the marker is drawn.
     */
    public int posX;
    public int posY;
    /**
     * Sprite handle passed to PirateGame.getSprite. initShip sets it to 16 plus shipSpriteBase of
     * the type, so several ship types share one picture.
     */
    public int spriteIndex;
    /**
     * World point the view follows, set from the player ship by setCamera; updateViewCenter
     * derives the scroll and centre fields from it.
     */
    private static int cameraY;
    private static int cameraX;
    /**
     * Pixel offset of the visible 128 by 112 window into the map, clamped so the window stays
     * inside the map; paintWorld translates by it.
     */
    public static int scrollX;
    public static int scrollY;
    /**
     * Centre of the clamped window converted back to world units; isOnScreen compares port
     * positions with it.
     */
    public static int viewCenterX;
    public static int viewCenterY;
    /**
     * Indexed by action id minus 70, so id 70 is Round and id 75 is White flag.
     */
    public static final String[] battleActionNames = { "Round", "Grape", "Chain", "Boarding", "Do nothing", "White flag" };
    /**
     * One row per aim zone returned by PirateGame.getAimZone. Each row lists the action ids
     * offered at that zone, before showItemMenu removes shots whose upgrade is missing.
     */
    public static final int[][] actionMenuIds = { { 70, 71, 72, 73, 74, 75 }, { 70, 71, 72, 74, 75 }, { 70, 74, 75 }, { 74, 75 }, { 73, 74, 75 } };
    private static final String[] cityMenuNames;
    private static final int[] cityMenuIds;
    private static final String[] docksMenuNames;
    private static final int[] docksMenuIds;
    private static final String[] tavernMenuNames;
    private static final int[] tavernMenuIds;
    /**
     * Holds the handle of the city menu's list slot; showCityMenu overwrites it each time the menu
     * is built.
     */
    private static int marketSelection;
    private static int docksSelection;
    private static int shipChoice;
    /**
     * Ship type ids shown on the buy screen, taken from the port's itemIds through
     * PirateGame.cloneArray; shipChoice indexes it.
     */
    private static int[] shipList;
    /**
     * Text slot that showShipDetails rewrites whenever shipChoice changes.
     */
    private static int shipDialogId;
    private static final String[] seaMenuNames;
    private static final int[] seaMenuIds;
    private static final String[] statusMenuNames;
    private static final int[] statusMenuIds;
    private static int seaDialogId;
    private static int seaSelection;
    private static int missionSelection;
    private static int statusSelection;
    private static int missionDialogId;
    /**
     * Days to each port in the Sail to list, in the same order as its entries; showMissionDays
     * reads it with the list's current selection.
     */
    private static int[] missionDistances;
    private static final String[] ingameMenuNames;
    private static final int[] ingameMenuIds;
    private static int ingameSelection;
    /**
     * Screen state that handleAction, handleKey and handleTick dispatch on: 1 for screens run by
     * PirateGame, 2 sea, 3 town, 4 battle, 5 in-game menu, 6 message popup. saveGame sets it to 0
     * for a moment.
     */
    public static int currentState;
    /**
     * State to restore when the message popup closes; while state 6 is active, switchState writes
     * here instead of to currentState.
     */
    public static int savedState;
    /**
     * State that was active when the in-game menu opened, or 0 while that menu is not open;
     * isMenuOpen, resumeFromMenu and finishMenu read it.
     */
    public static int menuReturnState;
    /**
     * State to return to after the help or settings screens; openSubmenu switches back to it.
     */
    public static int mainState;
    /**
     * State that was active when the status menu opened. Closing that menu returns to the sea list
     * for 2 and to the town otherwise.
     */
    public static int seaReturnState;
    /**
     * Soft key labels that paintHud draws on the sea screen, indexed 0 and 1 like dialogButtons.
     */
    private static String[] dialogTexts;
    /**
     * Commands sent by the sea screen's soft keys; hudAcceptsKey skips an entry of -1.
     */
    private static int[] dialogButtons;
    private static final String[] pirateQuotes;
    /**
     * Month lengths for a common year; daysInMonthFor returns 29 for February when years is
     * divisible by 4.
     */
    public static final byte[] daysInMonth;
    /**
     * Weights for choosing a row of eventIds. Each row of eventSubWeights has one weight per entry
     * in the matching row of eventIds.
     */
    public static final int[] eventCategoryWeights;
    public static final int[][] eventSubWeights;
    public static final int[][] eventIds;
    /**
     * 1 while the player sails freely and 2 while a Sail to voyage runs; updateClock, updateGame
     * and paintHud branch on it.
     */
    public static int gameMode;
    /**
     * Days elapsed on the current voyage; arrival happens when it equals travelDistance.
     */
    public static int travelStep;
    public static int travelDistance;
    public static int travelTarget;
    public static PirateGame2[] ports;
    public static int mapWidth;
    public static int mapHeight;
    /**
     * One tile byte per cell, row-major with mapWidth columns. tileAt reads the byte unsigned and
     * offsets it by tileTypeOffset to find the tile's type in tileTypes.
     */
    public static byte[] mapTiles;
    /**
     * Holds 2 * tileTypeOffset bytes, and tileAt reads from tileTypeOffset upward, so every tile
     * byte must be below tileTypeOffset.
     */
    public static byte[] tileTypes;
    public static int tileTypeOffset;
    public static int years;
    public static int months;
    public static int days;
    /**
     * Fraction of the current day, counted to 2000. updateClock adds 83 per call while sailing
     * freely and 2000 per call during a voyage.
     */
    public static int ticks;
    /**
     * Days since the last weekly restock and wage payment; it resets at 7.
     */
    public static int weekCounter;
    /**
     * Days since the last chance of a random encounter; it resets at 5.
     */
    public static int fiveDayCounter;
    /**
     * Ship type of the last encounter, picked from eventIds; it indexes shipNames and
     * standingChanges.
     */
    public static int currentEvent;
    /**
     * Side of the encountered ship: 0 to 3 are nations and standings indexes, and 4 is pirates.
     */
    public static int eventMode;
    /**
     * Set by updateRank. updateGame shows the promotion message on the next tick in free sailing
     * and then clears it.
     */
    public static boolean promotionPending;
    public static final String[] rankNames;
    /**
     * Experience needed for each rank. updateRank also requires the matching rankGoldThresholds
     * net worth, and entry 0 is 0 in both tables.
     */
    public static final int[] rankExpThresholds;
    /**
     * Net worth (gold plus bankSavings) needed for each rank, indexed like rankNames.
     */
    public static final int[] rankGoldThresholds;
    /**
     * Experience granted on completing a mission, indexed by mission type 0 to 3.
     */
    public static final int[] missionRewardMultipliers;
    /**
     * Clamp range applied to standings by raiseStanding and lowerStandings.
     */
    public static int minStanding;
    public static int maxStanding;
    private static String captainName;
    public static int rankIndex;
    public static int experience;
    /**
     * addGold floors this at 0. Bank transfers and cargo trades change it only after checking the
     * amount.
     */
    public static int gold;
    /**
     * Counts missions accepted and missions completed; the pirate screen shows them as completed
     * (accepted).
     */
    public static int acceptedMissions;
    public static int completedMissions;
    /**
     * Port whose town screens are open, or -1 at sea. The save writes ports[selectedPort]'s
     * market, so this must be a valid index whenever rewriteSaveRecord runs.
     */
    public static int selectedPort;
    /**
     * Type of the active mission, indexing missionTexts and missionRewardMultipliers, or -1 when
     * there is none.
     */
    public static int missionIndex;
    public static int missionPortIndex;
    public static int missionReward;
    public static int missionTargetPort;
    /**
     * updateMissionTimer counts this down once per day, and reaching 0 fails the mission.
     */
    public static int missionDaysLeft;
    public static int bankSavings;
    public static PirateGame2 playerShip;
    /**
     * Set when a weekly wage could not be paid in full. The next Enter port request triggers
     * desertion and clears it.
     */
    private static boolean paymentDue;
    /**
     * One value per nation 0 to 3, clamped to minStanding..maxStanding. Higher values raise the
     * odds that the nation's ships attack, and they steer which gossip text a tavern picks.
     */
    public static int[] standings;
    /**
     * One tip per topic: 0 sea, 1 sea list, 2 in-game menu, 3 battle, 4 town, 5 docks, 6 market, 7
     * tavern, 8 status, 9 bank. helpShown uses the same indexes.
     */
    public static final String[] helpTexts;
    public static final boolean[] helpShown;
    /**
     * Selected row (0 to 6) of the cargo panel; scrollCargo keeps it within the four rows that
     * start at cargoScroll.
     */
    private static int cargoSelection;
    private static int cargoScroll;
    /**
     * Working copies that initCargo fills for the cargo panel; createCargoSlot resets them to
     * null.
     */
    private static int[] marketBuyPrices;
    private static int[] marketSellPrices;
    /**
     * Left column of the cargo panel: the port's stock on the market screen, the enemy hold after
     * boarding. applyCargoToShip writes it back as the port's stock.
     */
    private static int[] shipHold;
    /**
     * Right column of the cargo panel, which is the player's hold in both uses; applyCargoToShip
     * copies it into playerShip.cargoHold.
     */
    private static int[] marketHold;
    /**
     * Running totals of the two columns. buyOrSellOne keeps them in step, so the capacity checks
     * need no sum.
     */
    private static int shipHoldUsed;
    private static int marketHoldUsed;
    /**
     * shipHoldCapacity bounds the left column and marketHoldCapacity the right, as canBuyItem and
     * canSellItem test.
     */
    private static int shipHoldCapacity;
    private static int marketHoldCapacity;
    /**
     * Selects which half of header sprite 11 is drawn over the left column and which over the
     * right.
     */
    private static int buyIconIndex;
    private static int sellIconIndex;
    /**
     * Repeated presses in the current bank direction; every 12 presses raise the transfer step by
     * a factor of ten.
     */
    private static int keyPressCount;
    /**
     * Direction of the last bank key: false while gold moves into bankSavings, true while savings
     * move back to gold.
     */
    private static boolean depositMode;
    /**
     * Class per ship type, read through getShipTypeClass.
     */
    public static final int[] shipClasses;
    /**
     * Standing change per encountered ship type, applied by applyBattleOutcome.
     */
    public static final int[] standingChanges;
    /**
     * Rating shown on the ship details screen.
     */
    public static final int[] shipRatings;
    public static final int[] shipSpriteBase;
    /**
     * Attack odds for ship categories 0 and 1. spawnRandomEvent scales them by the nation's
     * standing and shifts right by 8.
     */
    public static final int[] attackOdds;
    /**
     * Category per ship type. Category 2 always meets the player as pirates, category 0 does so
     * one time in ten, and category 1 never does; see spawnRandomEvent.
     */
    public static final int[] shipCategories;
    public static final String[] shipNames;
    public static final String[] shipShortNames;
    /**
     * Per ship type: 0 max hull, 1 cargo capacity, 2 minimum crew, 3 maximum crew, 4 cannons, 5
     * base speed, 6 turn arc, 7 price.
     */
    public static final int[][] shipStats;
    /**
     * Offer text per upgrade, with %1 as the price; indexed by the port's shipyardLevel 0 to 2.
     */
    public static final String[] upgradeTexts;
    /**
     * Upgrade prices as a percent of the current ship's price.
     */
    public static final int[] upgradePrices;
    /**
     * Four rates per attack type in the order hull, crew, speed, cannons; applyBattleDamage scales
     * them by strength and scale.
     */
    public static final int[] damageRates;
    /**
     * Angle in units of 92160 per full turn. paintShip picks one of eight frames with heading /
     * 11520.
     */
    public int heading;
    public int shipTypeIndex;
    /**
     * Current speed in 8.8 fixed point (shipStats column 5 << 8). Battle damage lowers it, never
     * below getMinSpeed, and repairs restore it.
     */
    public int speedFixed;
    public int hullHealth;
    public int crewCount;
    public int cannons;
    /**
     * Passed through initShip and copied by initShipFrom; every direct initShip call in this class
     * passes 4.
     */
    public int ownerType;
    /**
     * Units carried of each of the seven goods, indexed like cargoBasePrices.
     */
    public int[] cargoHold;
    /**
     * Upgrades fitted: 0 cuts hull damage to 75%, 1 unlocks action 72 and 2 unlocks action 71 in
     * showItemMenu.
     */
    public boolean[] upgradeOwned;
    /**
     * Base price of each of the seven goods; restockMarket varies it by up to 25% either way.
     */
    public static final int[] cargoBasePrices;
    /**
     * Ship type offered at each port size tier; entry 0 is offered at every port.
     */
    public static final int[] shipsForSale;
    /**
     * Market stock capacity by portSize, which also scales the restocked quantities.
     */
    public static final int[] portCapacities;
    /**
     * Pairs of bounds for recruitable crew, indexed by 2 * shipClassIndex.
     */
    public static final int[] crewRanges;
    /**
     * Weights for a port's tavern gossip: 0 rumour, 1 standing report, 2 pirate quote.
     */
    public static final int[] eventChances;
    /**
     * Two texts per good: index 2 * good is used for a rumoured price below base, and 2 * good + 1
     * otherwise.
     */
    public static final String[] rumorTexts;
    public static final String[] piracyTexts;
    /**
     * Passed with the nation's standing to PirateGame.weightedIndexFor to pick a piracyTexts line.
     */
    public static final int[] rewardWeights;
    public static final String[] nationNames;
    /**
     * Experience needed before each mission type is offered; restockMarket reads it from the top
     * down.
     */
    public static final int[] missionTypeExperience;
    /**
     * Pairs of lowest and highest level per mission type, each an index into xpThresholds.
     */
    public static final int[] xpLevelRanges;
    public static final int[] xpThresholds;
    /**
     * Pairs of reward bounds per mission type.
     */
    public static final int[] goldRewardRanges;
    public static final String[] missionTexts;
    /**
     * Spot where moveToPort places the player ship for this port, and the point daysToPort
     * measures to. A port's posX and posY mark where its marker is drawn instead.
     */
    private int homeX;
    private int homeY;
    private String portName;
    /**
     * Index into portCapacities and the number of extra ship tiers a restock may offer; the marker
     * frame is portSize / 2.
     */
    private byte portSize;
    /**
     * Picks the crewRanges pair for recruitable crew.
     */
    private byte shipClassIndex;
    /**
     * Good whose price restockMarket sets to specialtyPrice at every restock; rumours never pick
     * it.
     */
    private byte specialtyIndex;
    private int specialtyPrice;
    /**
     * Only tier 4 opens a bank. The tier also selects the icon drawn beside the port name.
     */
    private byte portTier;
    private boolean visited;
    /**
     * Upgrade this port's shipyard sells, 0 to 2; a value of 3 hides the Upgrade entry.
     */
    private byte shipyardLevel;
    private int portIndex;
    /**
     * Per good: buyPrices is what the port pays when the player sells, and sellPrices is what the
     * player pays. restockMarket sets both around a mid price.
     */
    public int[] buyPrices;
    public int[] sellPrices;
    public int[] stockLevels;
    /**
     * Ship types for sale at this port, rebuilt at each restock.
     */
    public int[] itemIds;
    public int recruitableCrew;
    public int rumourItem;
    public int rumourPrice;
    public int rumourRestocks;
    /**
     * Tavern gossip chosen at restock. Type 0 is a rumour about good taskSubtype at port
     * taskTarget for price taskValue, type 1 is a report on nation taskTarget with text
     * taskSubtype, and type 2 is a quote; finishTrade sets 2 once the gossip is heard.
     */
    public int taskType;
    public int taskTarget;
    public int taskSubtype;
    public int taskValue;
    /**
     * The mission on offer here (type, level, reward, destination, days allowed), all rolled by
     * restockMarket and copied into the active mission by applyPortCargo.
     */
    public int portCategory;
    public int portLevel;
    public int portPriceBase;
    public int nearPortIndex;
    public int portDistance;
    
    /**
     * Half the frame width, converted from pixels to world units. Pixels map to world units by 256
     * / 12, and dividing by 24 instead halves the result; a 24-pixel frame gives 256, one tile.
     */
    public final int spriteWidth() {
        return PirateGame.spriteFrameWidth(PirateGame.getSprite(this.spriteIndex)) * 256 / 24;
    }
    
    /**
     * Half the frame height in world units, computed the same way as spriteWidth.
     */
    private int spriteHeight() {
        return PirateGame.spriteFrameHeight(PirateGame.getSprite(this.spriteIndex)) * 256 / 24;
    }
    
    private void setPosition(final int posX, final int posY) {
        this.posX = posX;
        this.posY = posY;
    }
    
    /**
     * Resolves collisions one axis at a time: X moves and is corrected while posY still holds its
     * old value, then Y moves and is corrected.
     */
    private void moveShip(final int dx, final int dy) {
        this.posX += dx;
        this.adjustXForCoast(dx);
        this.posY += dy;
        this.adjustYForCoast(dy);
    }
    
    /**
     * Left edge in pixels: posX is the centre and spriteWidth is half the frame.
     */
    private int getScreenX() {
        return toScreenX(this.posX - this.spriteWidth());
    }
    
    private int getScreenY() {
        return toScreenY(this.posY - this.spriteHeight());
    }
    
    // Pushes the ship back out of a land tile after a vertical move.
    private void adjustYForCoast(final int dy) {
        // The hit box reaches 106 units either side of the centre, a little under half a tile;
        // left and right are the tile columns it spans.
        final int left = this.posX - 106 >> 8;
        final int right = this.posX + 106 >> 8;
        final int top = this.posY - 106;
        final int bottom = this.posY + 106;
        int correction = 0;
        // Only the leading edge is tested: moving up checks the row that holds top, moving down
        // the row that holds bottom. A dy of 0 leaves correction at 0.
        if (dy < 0) {
            final int row = top >> 8;
            for (int column = left; column <= right; ++column) {
                // Type 2 is land, and tileAt reports cells off the map as land too, so the same
                // push also stops the ship at the map border.
                if (tileAt(column, row) == 2) {
                    // The offset runs from top to PirateGame.alignToTile(top + 256), the aligned
                    // value one tile further on, and is then added to posY.
                    correction = PirateGame.alignToTile(top + 256) - top;
                    break;
                }
            }
        }
        else if (dy > 0) {
            final int row = bottom >> 8;
            for (int column = left; column <= right; ++column) {
                if (tileAt(column, row) == 2) {
                    // Moving down aligns bottom itself and subtracts a further 21 units, so the
                    // box ends short of the aligned value instead of on it.
                    correction = PirateGame.alignToTile(bottom) - bottom - 21;
                    break;
                }
            }
        }
        // posY is changed only here, after the scan, so a single correction applies even when
        // several columns are land.
        this.posY = correction + this.posY;
    }
    
    // Pushes the ship back out of a land tile after a horizontal move.
    private void adjustXForCoast(final int dx) {
        // Mirrors adjustYForCoast with columns and rows swapped: the leading column is scanned
        // across every row the box spans.
        final int left = this.posX - 106;
        final int right = this.posX + 106;
        final int topRow = this.posY - 106 >> 8;
        final int bottomRow = this.posY + 106 >> 8;
        int correction = 0;
        if (dx < 0) {
            final int column = left >> 8;
            for (int row = topRow; row <= bottomRow; ++row) {
                if (tileAt(column, row) == 2) {
                    correction = PirateGame.alignToTile(left + 256) - left;
                    break;
                }
            }
        }
        else if (dx > 0) {
            final int column = right >> 8;
            for (int row = topRow; row <= bottomRow; ++row) {
                if (tileAt(column, row) == 2) {
                    // As in the downward case, the push to the right subtracts a further 21 units.
                    correction = PirateGame.alignToTile(right) - right - 21;
                    break;
                }
            }
        }
        this.posX = correction + this.posX;
    }
    
    /**
     * Used when the sea screen opens, so the first frame is already centred on the ship.
     */
    private static void followPlayer() {
        centerCamera(true);
    }
    
    private static final void setCamera(final int x, final int y) {
        PirateGame2.cameraX = x;
        PirateGame2.cameraY = y;
        updateViewCenter();
    }
    
    private static final void updateViewCenter() {
        // The largest scroll keeps the 128 by 112 window inside a map of mapWidth * 12 by
        // mapHeight * 12 pixels.
        final int maxScrollX = PirateGame2.mapWidth * 12 - 128;
        final int maxScrollY = PirateGame2.mapHeight * 12 - 112;
        // Places the camera point at the window centre (64, 56), then clamps. Example: camera X
        // 2560 is pixel 2560 * 12 >> 8 = 120, so scrollX is 56 if the map is wide enough.
        PirateGame2.scrollX = PirateGame.clampInt(toScreenX(PirateGame2.cameraX) - 64, 0, maxScrollX);
        // Converts the clamped centre pixel back to world units; with scrollX 56 this gives 120 *
        // 256 / 12 = 2560. Near a map edge the clamp makes it differ from cameraX.
        PirateGame2.viewCenterX = (64 + PirateGame2.scrollX) * 256 / 12;
        PirateGame2.scrollY = PirateGame.clampInt(toScreenY(PirateGame2.cameraY) - 56, 0, maxScrollY);
        PirateGame2.viewCenterY = (56 + PirateGame2.scrollY) * 256 / 12;
    }
    
    /**
     * With follow false the method only reads the ship position and changes nothing.
     */
    private static final void centerCamera(final boolean follow) {
        final int x = PirateGame2.playerShip.posX;
        final int y = PirateGame2.playerShip.posY;
        if (follow) {
            setCamera(x, y);
        }
    }
    
    /**
     * Called every tick in free sailing right after steering, so the view is set from the ship's
     * new position in the same tick.
     */
    private static void recenterCamera() {
        centerCamera(true);
    }
    
    /**
     * Builds the battle screen from map slot 0 with two hints. The Action hint carries command 76,
     * which handleBattleAction answers with the action list while battlePhase is 0.
     */
    private static void showActionMenu() {
        final int screen = PirateGame.createMapSlot(0);
        PirateGame.setHint(0, "Action", 76);
        PirateGame.setHint(1, "Menu", 10);
        PirateGame.showDialog(screen);
    }
    
    /**
     * Popup id 1 showing the battle stats text. Its Ok sends the given command; handleBattleAction
     * starts the player's turn for 15 and the enemy's turn for anything else.
     */
    public static final void showNotice(final int command) {
        final int dialog = PirateGame.createMenuSlot(1, -1, null);
        PirateGame.addSlot(dialog, PirateGame.createTextSlot(PirateGame.getBattleStats(), false));
        PirateGame.setButton(dialog, 0, "Ok", command);
        PirateGame.showPopup(dialog);
    }
    
    /**
     * Dialog id 8; its Ok returns to the sea through resumeGame.
     */
    public static final void showEscapeDialog() {
        final int dialog = PirateGame.createMenuSlot(8, 2, "Escape");
        PirateGame.addSlot(dialog, PirateGame.createTextSlot("Unfortunately the confrontation has not come to an end. Sometimes it is better to cut your losses and run then to fight to the death. Replenish your crew and supplies and get tem the next time.", false));
        PirateGame.setButton(dialog, 0, "Ok", 15);
        PirateGame.showDialog(dialog);
    }
    
    /**
     * Dialog id 2; its Ok returns to the sea through resumeGame.
     */
    public static final void showVictoryDialog() {
        final int dialog = PirateGame.createMenuSlot(2, 2, "Victory!");
        PirateGame.addSlot(dialog, PirateGame.createTextSlot("You have swept your enemy of the surface of the sea, and shards of the ships are disappearing in the deep.", false));
        PirateGame.setButton(dialog, 0, "Ok", 15);
        PirateGame.showDialog(dialog);
    }
    
    /**
     * Dialog id 3. Yes (15) swaps ships through PirateGame.swapShips before the loot screen, and
     * No (11) goes straight to the loot screen.
     */
    public static final void showBoardingDialog() {
        final int dialog = PirateGame.createMenuSlot(3, 2, "Boarding!");
        PirateGame.addSlot(dialog, PirateGame.createTextSlot("After bravely boarding, you have captured the enemy ship! Do you want to switch ships?", false));
        PirateGame.setButton(dialog, 0, "Yes", 15);
        PirateGame.setButton(dialog, 1, "No", 11);
        PirateGame.showDialog(dialog);
    }
    
    /**
     * Reuses the market cargo panel with prices of 0 on both sides, so goods move between the
     * holds without gold changing hands. The enemy hold is the left column and the player hold the
     * right; one zero array serves as both price columns.
     */
    private static void showLootSummary() {
        final int dialog = PirateGame.createMenuSlot(4, 2, null);
        final int[] prices = new int[7];
        final int panel = createCargoSlot(4);
        initCargo(prices, prices, PirateGame.enemyShip.cargoHold, PirateGame.playerShip.cargoHold, PirateGame.enemyShip.getCargoCapacity(), PirateGame.playerShip.getCargoCapacity(), 0, 0);
        PirateGame.addSlot(dialog, panel);
        PirateGame.setButton(dialog, 0, "Ok", 15);
        PirateGame.showDialog(dialog);
    }
    
    /**
     * Dialog id 6; its Ok leads to rescueFromPrison.
     */
    public static final void showCapturedDialog() {
        final int dialog = PirateGame.createMenuSlot(6, 2, "Captured!");
        PirateGame.addSlot(dialog, PirateGame.createTextSlot("Your might was not enough. You have been defeated and your crew has been killed of. Now you can look forward to spending the next few months in a dark, damp dungeon.", false));
        PirateGame.setButton(dialog, 0, "Ok", 15);
        PirateGame.showDialog(dialog);
    }
    
    /**
     * Dialog id 7; its Ok leads to startNewLife.
     */
    public static final void showBoardedDialog() {
        final int dialog = PirateGame.createMenuSlot(7, 2, "Boarded!");
        PirateGame.addSlot(dialog, PirateGame.createTextSlot("You have been soundly beaten and embarrassed by your enemies, but you're still alive. Thankfully you can still experience the life of a pirate, but you will have to start at the bottom.", false));
        PirateGame.setButton(dialog, 0, "Ok", 15);
        PirateGame.showDialog(dialog);
    }
    
    /**
     * Dialog id 5; its Ok leads to showEpilogue.
     */
    public static final void showDeathDialog() {
        final int dialog = PirateGame.createMenuSlot(5, 2, "Death");
        PirateGame.addSlot(dialog, PirateGame.createTextSlot("You fought bravely till the last minute, but unfortunately your boat with you and your crew onboard sunk like cannon ball.", false));
        PirateGame.setButton(dialog, 0, "Ok", 15);
        PirateGame.showDialog(dialog);
    }
    
    // Lists the battle actions allowed at this range; special shots need their upgrade.
    private static void showItemMenu(final int range) {
        final int dialog = PirateGame.createMenuSlot(9, -1, null);
        final int list = PirateGame.createListSlot(9);
        // count starts at the row length and drops by one for each locked shot in the row, so the
        // arrays below are sized exactly. Example: row 0 with no upgrades keeps Round, Boarding,
        // Do nothing and White flag, four of six.
        int count = PirateGame2.actionMenuIds[range].length;
        if (PirateGame.contains(PirateGame2.actionMenuIds[range], 72) && !PirateGame2.playerShip.upgradeOwned[1]) {
            --count;
        }
        if (PirateGame.contains(PirateGame2.actionMenuIds[range], 71) && !PirateGame2.playerShip.upgradeOwned[2]) {
            --count;
        }
        final int[] ids = new int[count];
        final String[] names = new String[count];
        int index = 0;
        for (int i = 0; i < PirateGame2.actionMenuIds[range].length; ++i) {
            final int id = PirateGame2.actionMenuIds[range][i];
            // The same test as the count above, applied per id: 72 needs upgradeOwned[1] and 71
            // needs upgradeOwned[2].
            if ((PirateGame2.playerShip.upgradeOwned[1] || id != 72) && (PirateGame2.playerShip.upgradeOwned[2] || id != 71)) {
                ids[index] = PirateGame2.actionMenuIds[range][i];
                names[index] = PirateGame2.battleActionNames[ids[index] - 70];
                ++index;
            }
        }
        PirateGame.setMenuItems(names, ids);
        PirateGame.addSlot(dialog, list);
        PirateGame.setButton(dialog, 1, "Back", 11);
        // Shown as a popup over the battle screen. Back sends 11, which handleBattleAction treats
        // as closing the list with no action.
        PirateGame.showPopup(dialog);
    }
    
    /**
     * Key code 35 is Canvas.KEY_POUND ('#'), the help key on every screen; here it works only on
     * the battle screen itself.
     */
    private static void handleBattleKey(final int dialogId, final int command) {
        if (command == 35 && dialogId == 0) {
            showMessageDialog(PirateGame2.helpTexts[3]);
        }
    }
    
    /**
     * Dialog ids match those given to createMenuSlot in the show methods above: 0 battle screen, 1
     * turn notice, 2 victory, 3 boarding, 4 loot, 5 death, 6 captured, 7 boarded, 8 escape, 9
     * action list.
     */
    private static void handleBattleAction(final int dialogId, final int command) {
        if (dialogId == 0) {
            // Once battlePhase leaves 0, commands from the battle screen are ignored here.
            if (PirateGame.battlePhase == 0) {
                if (command == 76) {
                    showItemMenu(PirateGame.getAimZone());
                    return;
                }
                // Any other command, such as Menu (10), goes to PirateGame.requestMenu.
                PirateGame.requestMenu();
                return;
            }
        }
        else {
            if (dialogId == 1) {
                // Closes the notice first, then shows the battle tip the first time if tips are
                // on, before the turn begins.
                PirateGame.closePopup();
                showHelpOnce(3);
                if (command == 15) {
                    PirateGame.startPlayerTurn();
                    return;
                }
                PirateGame.startEnemyTurn();
                return;
            }
            if (dialogId == 2) {
                resumeGame();
                return;
            }
            if (dialogId == 3) {
                if (command == 15) {
                    PirateGame.swapShips();
                }
                // The loot screen follows whether or not the ships were swapped.
                showLootSummary();
                return;
            }
            if (dialogId == 4) {
                // takeLoot runs before the sea view returns; at this point the cargo panel's
                // arrays still hold the edited holds.
                PirateGame.takeLoot();
                resumeGame();
                return;
            }
            if (dialogId == 5) {
                showEpilogue();
                return;
            }
            if (dialogId == 6) {
                rescueFromPrison();
                return;
            }
            if (dialogId == 7) {
                startNewLife();
                return;
            }
            if (dialogId == 9) {
                PirateGame.closePopup();
                // Commands 70 to 75 become action indexes 0 to 5, the same indexes
                // battleActionNames uses.
                if (command != 11) {
                    PirateGame.handleShipAction(command - 70);
                }
            }
            else if (dialogId == 8) {
                resumeGame();
            }
        }
    }
    
    /**
     * Every battle ending that returns to sea comes through here.
     */
    private static void resumeGame() {
        PirateGame.syncPlayerShip();
        PirateGame.showSeaView();
    }
    
    /**
     * Rebuilt on every return to the town, which also updates the Bank entry for the current
     * port's tier.
     */
    private static void showCityMenu() {
        PirateGame.ensureSprite(3);
        final int dialog = PirateGame.createMenuSlot(0, 3, PirateGame.format("%1", getPortName(getSelectedPort())));
        PirateGame2.marketSelection = PirateGame.createListSlot(0);
        int count = PirateGame2.cityMenuIds.length;
        // Only ports of tier 4 have a bank.
        final boolean noBank = getPortTier(PirateGame2.selectedPort) != 4;
        if (noBank) {
            --count;
        }
        final String[] names = new String[count];
        final int[] ids = new int[count];
        // Fills back to front so skipping the bank leaves no gap: index counts down from count
        // while source counts down from the table length. Example: at a tier 2 port count is 5,
        // the Bank entry at source 3 is skipped, and the other five keep their order.
        int index = count;
        int source = PirateGame2.cityMenuIds.length;
        while (--source >= 0) {
            if (PirateGame2.cityMenuIds[source] == 36 && noBank) {
                continue;
            }
            --index;
            names[index] = PirateGame2.cityMenuNames[source];
            ids[index] = PirateGame2.cityMenuIds[source];
        }
        PirateGame.setMenuItems(names, ids);
        PirateGame.addSlot(dialog, PirateGame2.marketSelection);
        PirateGame.setButton(dialog, 1, "Menu", 10);
        PirateGame.showDialog(dialog);
    }
    
    /**
     * At shipyard level 3 the port sells no upgrade. The count drops by one, and because Upgrade
     * is the last entry of docksMenuIds, copying the first count entries leaves it out.
     */
    private static void showDocksMenu() {
        final int dialog = PirateGame.createMenuSlot(1, 4, "Docks");
        PirateGame2.docksSelection = PirateGame.createListSlot(1);
        int count = PirateGame2.docksMenuIds.length;
        if (getShipyardLevel(PirateGame2.selectedPort) == 3) {
            --count;
        }
        final String[] names = new String[count];
        final int[] ids = new int[count];
        int index = count;
        while (--index >= 0) {
            names[index] = PirateGame2.docksMenuNames[index];
            ids[index] = PirateGame2.docksMenuIds[index];
        }
        PirateGame.setMenuItems(names, ids);
        PirateGame.addSlot(dialog, PirateGame2.docksSelection);
        PirateGame.setButton(dialog, 0, "Select", 15);
        PirateGame.setButton(dialog, 1, "Back", 11);
        PirateGame.showDialog(dialog);
    }
    
    /**
     * The price line shows both the full price and the price less getCargoValue, the trade-in for
     * the current ship and its hold at this port's buy prices.
     */
    private static void showShipDetails() {
        final int type = PirateGame2.shipList[PirateGame2.shipChoice];
        final int[] stats = PirateGame2.shipStats[type];
        // Format fields: %1 name, %2 rating, %3 max hull, %4 cargo, %5-%6 crew range, %7 cannons,
        // %8 speed, %9 turn arc, %10 price and %11 price after trade-in. %11 goes negative when
        // the trade-in exceeds the price.
        PirateGame.setTextSlotText(PirateGame2.shipDialogId, PirateGame.format("%1\n%c|%2\n%i|10|%3\n%s\n%i|11|%4\n%s\n%i|12|%5-%6\n%s\n%i|6|%7\n%s\n%i|14|%8\n%s\n%i|13|%9\n%s\n%i|7|%10 (%11)", new String[] { PirateGame2.shipNames[type], Integer.toString(PirateGame2.shipRatings[type]), Integer.toString(stats[0]), Integer.toString(stats[1]), Integer.toString(stats[2]), Integer.toString(stats[3]), Integer.toString(stats[4]), Integer.toString(stats[5]), Integer.toString(stats[6]), Integer.toString(stats[7]), Integer.toString(stats[7] - getCargoValue()) }));
    }
    
    /**
     * shipChoice is reset to 0 for the new list, and the text slot is created before
     * showShipDetails writes into it.
     */
    private static void showShipChoice() {
        PirateGame2.shipList = PirateGame.cloneArray(getItemIds(getSelectedPort()));
        final int dialog = PirateGame.createMenuSlot(5, 4, "Choose ship");
        PirateGame2.shipChoice = 0;
        PirateGame2.shipDialogId = PirateGame.createTextSlot("0", false);
        PirateGame.addSlot(dialog, PirateGame2.shipDialogId);
        PirateGame.setButton(dialog, 0, "Ok", 35);
        PirateGame.setButton(dialog, 1, "Back", 11);
        PirateGame.showDialog(dialog);
        showShipDetails();
    }
    
    /**
     * Affordability counts the trade-in as well as gold, matching what buyShip charges.
     */
    private static void showBuyShipConfirm() {
        final int type = PirateGame2.shipList[PirateGame2.shipChoice];
        final int dialog = PirateGame.createMenuSlot(6, 4, "Buy ship");
        String text;
        if (canAffordShip(type)) {
            text = PirateGame.format("Are you sure you want to buy %1, for %2 gold coins? (You will receive %3 for you old ship together with its hold).", new String[] { PirateGame2.shipNames[type], Integer.toString(PirateGame2.shipStats[type][7]), Integer.toString(getCargoValue()) });
            PirateGame.setButton(dialog, 0, "Yes", 15);
            PirateGame.setButton(dialog, 1, "No", 11);
        }
        else {
            text = PirateGame.format("Unfortunately even after selling your old ship you cannot afford %1, for %2.", PirateGame2.shipNames[type], Integer.toString(PirateGame2.shipStats[type][7]));
            PirateGame.setButton(dialog, 0, "Ok", 11);
        }
        PirateGame.addSlot(dialog, PirateGame.createTextSlot(text, false));
        PirateGame.showDialog(dialog);
    }
    
    /**
     * Three outcomes: no damage (only Ok), affordable (Yes/No) or too costly (Ok). Only Yes sends
     * 15, which handleTownAction answers with repairShip.
     */
    private static void showRepairConfirm() {
        final int dialog = PirateGame.createMenuSlot(7, 4, "Ship repair");
        String text;
        if (isFullyRepaired()) {
            text = "There is no need to repair your ship.";
            PirateGame.setButton(dialog, 0, "Ok", 11);
        }
        else if (canAffordRepair()) {
            text = PirateGame.format("Are you sure you want to repairs your ship for %1 gold coins?", Integer.toString(getRepairCost()));
            PirateGame.setButton(dialog, 0, "Yes", 15);
            PirateGame.setButton(dialog, 1, "No", 11);
        }
        else {
            text = PirateGame.format("You need %1 gold coins for repairs but you don't have enough, maybe next time.", Integer.toString(getRepairCost()));
            PirateGame.setButton(dialog, 0, "Ok", 11);
        }
        PirateGame.addSlot(dialog, PirateGame.createTextSlot(text, false));
        PirateGame.showDialog(dialog);
    }
    
    /**
     * The dialog title shows gold. The upgrade offered is the port's shipyardLevel; showDocksMenu
     * hides this entry at level 3, so it is reached only for the other levels.
     */
    private static void showUpgradeConfirm() {
        final int dialog = PirateGame.createMenuSlot(8, 4, PirateGame.format("Gold: %1", Integer.toString(PirateGame2.gold)));
        final int upgrade = getShipyardLevel(PirateGame2.selectedPort);
        String text;
        if (PirateGame2.playerShip.hasUpgrade(upgrade)) {
            text = "You already have this upgrade on your ship.";
            PirateGame.setButton(dialog, 0, "Ok", 11);
        }
        else {
            // The upgrade text takes the price as %1, and the price scales with the current ship's
            // value.
            text = PirateGame.format(PirateGame2.upgradeTexts[upgrade], Integer.toString(PirateGame2.playerShip.getUpgradePrice(upgrade)));
            PirateGame.setButton(dialog, 0, "Yes", 15);
            PirateGame.setButton(dialog, 1, "No", 11);
        }
        PirateGame.addSlot(dialog, PirateGame.createTextSlot(text, false));
        PirateGame.showDialog(dialog);
    }
    
    /**
     * Left column is the port's stock, limited by its capacity; right column is the player's hold,
     * limited by the ship's cargo capacity. Gold changes with each step in buyOrSellOne, while the
     * goods reach the port and ship only when Ok leads to applyCargoToShip.
     */
    private static void showMarket() {
        final int dialog = PirateGame.createMenuSlot(9, 3, null);
        final int panel = createCargoSlot(9);
        initCargo(getBuyPrices(getSelectedPort()), getSellPrices(getSelectedPort()), getStockLevels(getSelectedPort()), PirateGame2.playerShip.cargoHold, getPortCapacity(getSelectedPort()), PirateGame2.playerShip.getCargoCapacity(), 1, 0);
        PirateGame.addSlot(dialog, panel);
        PirateGame.setButton(dialog, 0, "Ok", 15);
        PirateGame.showDialog(dialog);
    }
    
    /**
     * Transfers happen at once in handleBankKey; Ok only returns to the city menu.
     */
    private static void showBank() {
        final int dialog = PirateGame.createMenuSlot(13, 3, null);
        PirateGame.addSlot(dialog, createBankSlot(13));
        PirateGame.setButton(dialog, 0, "Ok", 15);
        PirateGame.showDialog(dialog);
    }
    
    private static void showTavernMenu() {
        final int dialog = PirateGame.createMenuSlot(2, 5, PirateGame.format("%1", getPortName(getSelectedPort())));
        final int list = PirateGame.createListSlot(2);
        PirateGame.setMenuItems(PirateGame2.tavernMenuNames, PirateGame2.tavernMenuIds);
        PirateGame.addSlot(dialog, list);
        PirateGame.setButton(dialog, 0, "Select", 15);
        PirateGame.setButton(dialog, 1, "Back", 11);
        PirateGame.showDialog(dialog);
    }
    
    /**
     * hasCrewSpace compares the crew with the type's maximum, so any ship below its maximum may
     * recruit. A tavern's recruitableCrew is refilled only by the weekly restock.
     */
    private static void showRecruitDialog() {
        final int dialog = PirateGame.createMenuSlot(10, 5, "Recruitment");
        String text;
        if (PirateGame2.playerShip.hasCrewSpace()) {
            if (PirateGame2.ports[PirateGame2.selectedPort].recruitableCrew == 0) {
                text = "The tavern is empty, you won't be able to recruit new crew members today.";
                PirateGame.setButton(dialog, 0, "Ok", 11);
            }
            else {
                text = PirateGame.format("There are %1 sea wolves in the tavern greedy for gold and adventure. Do you want to replenish your crew?", Integer.toString(PirateGame2.ports[PirateGame2.selectedPort].recruitableCrew));
                PirateGame.setButton(dialog, 0, "Yes", 15);
                PirateGame.setButton(dialog, 1, "No", 11);
            }
        }
        else {
            text = "Your crew is full - no need for new crew members.";
            PirateGame.setButton(dialog, 0, "Ok", 11);
        }
        PirateGame.addSlot(dialog, PirateGame.createTextSlot(text, false));
        PirateGame.showDialog(dialog);
    }
    
    private static void showMissionOffer() {
        final int dialog = PirateGame.createMenuSlot(11, 5, "Mission");
        String text;
        if (getMissionIndex() == -1) {
            // The offer is the mission rolled at the port's last restock; Yes copies it into the
            // active mission.
            text = PirateGame2.ports[PirateGame2.selectedPort].getMissionDescription();
            PirateGame.setButton(dialog, 0, "Yes", 15);
            PirateGame.setButton(dialog, 1, "No", 11);
        }
        else {
            text = "You currently on a mission and cannot accept another one at this time.";
            PirateGame.setButton(dialog, 0, "Ok", 11);
        }
        PirateGame.addSlot(dialog, PirateGame.createTextSlot(text, false));
        PirateGame.showDialog(dialog);
    }
    
    /**
     * Gossip text depends on the port's taskType. Ok calls finishTrade, so a rumour takes effect
     * only after it has been read.
     */
    private static void showMissionReport() {
        final int dialog = PirateGame.createMenuSlot(12, 5, "Mission");
        PirateGame.addSlot(dialog, PirateGame.createTextSlot(PirateGame2.ports[PirateGame2.selectedPort].getTradeText(), false));
        PirateGame.setButton(dialog, 0, "Ok", 11);
        PirateGame.showDialog(dialog);
    }
    
    /**
     * Dialog 5 is the ship browser, where key actions 4 and 8 step backward and forward through
     * shipList. The other town screens react only to '#' (key code 35) with their help tip.
     */
    private static void handleTownKey(final int dialogId, final int keyCode) {
        final int gameAction = GameCanvas.keyAction(keyCode);
        if (dialogId == 5) {
            if (gameAction == 4) {
                // wrapIndex keeps the choice in 0 .. length - 1, so stepping back from 0 lands on
                // the last ship.
                PirateGame2.shipChoice = PirateGame.wrapIndex(PirateGame2.shipChoice - 1, 0, PirateGame2.shipList.length);
                showShipDetails();
                return;
            }
            if (gameAction == 8) {
                PirateGame2.shipChoice = PirateGame.wrapIndex(PirateGame2.shipChoice + 1, 0, PirateGame2.shipList.length);
                showShipDetails();
            }
        }
        else if (keyCode == 35) {
            if (dialogId == 1) {
                showMessageDialog(PirateGame2.helpTexts[5]);
            }
            else if (dialogId == 9) {
                showMessageDialog(PirateGame2.helpTexts[6]);
            }
            else if (dialogId == 2) {
                showMessageDialog(PirateGame2.helpTexts[7]);
            }
        }
    }
    
    /**
     * Dialog ids: 0 city menu, 1 docks, 2 tavern, 5 ship browser, 6 buy confirm, 7 repair, 8
     * upgrade, 9 market, 10 recruit, 11 mission offer, 12 gossip, 13 bank. Commands 15 and 11 are
     * the Yes/Ok and No/Back buttons.
     */
    private static void handleTownAction(final int dialogId, final int command) {
        if (dialogId == 0) {
            PirateGame.ensureSprite(3);
            if (command == 30) {
                openDocksMenu();
                return;
            }
            if (command == 31) {
                openMarket();
                return;
            }
            if (command == 32) {
                openTavern();
                return;
            }
            if (command == 33) {
                openStatusMenu();
                return;
            }
            if (command == 34) {
                leavePort();
                return;
            }
            if (command == 10) {
                enterIngameMenu();
                return;
            }
            if (command == 36) {
                openBank();
                return;
            }
        }
        else {
            if (dialogId == 13) {
                showCityMenu();
                return;
            }
            if (dialogId == 1) {
                if (command == 35) {
                    showShipChoice();
                    return;
                }
                if (command == 36) {
                    showUpgradeConfirm();
                    return;
                }
                if (command == 37) {
                    showRepairConfirm();
                    return;
                }
                if (command == 11) {
                    showCityMenu();
                    return;
                }
            }
            else if (dialogId == 5) {
                if (command == 11) {
                    openDocksMenu();
                    return;
                }
                if (command == 35) {
                    showBuyShipConfirm();
                    return;
                }
            }
            else if (dialogId == 6) {
                if (command == 11) {
                    showShipChoice();
                    return;
                }
                if (command == 15) {
                    // buyShip applies the same trade-in value the confirmation showed. The docks
                    // menu is rebuilt before the message, so the message pops up over it.
                    buyShip(PirateGame2.shipList[PirateGame2.shipChoice]);
                    openDocksMenu();
                    showMessageDialog("Congratulations on the purchase of your new ship - let it be the scariest ship of the Caribbean.");
                    return;
                }
            }
            else if (dialogId == 7) {
                // The docks menu reopens for either answer; only Yes repairs.
                openDocksMenu();
                if (command == 15) {
                    repairShip();
                    showMessageDialog("Ship has been fully repaired and all missing cannons have been replaced.");
                    return;
                }
            }
            else if (dialogId == 8) {
                openDocksMenu();
                if (command == 15) {
                    // buyUpgrade checks gold itself, because the confirmation offers Yes without
                    // comparing gold with the price.
                    if (buyUpgrade(getShipyardLevel(PirateGame2.selectedPort))) {
                        showMessageDialog("The upgrade has been purchased and installed, time to test it out in battle.");
                        return;
                    }
                    showMessageDialog("You can't afford this upgrade.");
                    return;
                }
            }
            else {
                if (dialogId == 9) {
                    // Commits the panel's columns to the port and the ship. The market screen has
                    // only an Ok button, so any command from it ends here.
                    applyCargoToShip();
                    showCityMenu();
                    return;
                }
                if (dialogId == 2) {
                    if (command == 11) {
                        showCityMenu();
                        return;
                    }
                    if (command == 38) {
                        showRecruitDialog();
                        return;
                    }
                    if (command == 39) {
                        showMissionOffer();
                        return;
                    }
                    if (command == 40) {
                        showMissionReport();
                        return;
                    }
                }
                else {
                    if (dialogId == 10) {
                        if (command == 15) {
                            recruitCrew();
                        }
                        openTavern();
                        return;
                    }
                    if (dialogId == 11) {
                        if (command == 15) {
                            // Copies the port's offer into the active mission; showMissionOffer
                            // offers Yes only while no mission is active.
                            applyPortCargo();
                        }
                        openTavern();
                        return;
                    }
                    if (dialogId == 12) {
                        PirateGame2.ports[PirateGame2.selectedPort].finishTrade();
                        openTavern();
                    }
                }
            }
        }
    }
    
    /**
     * The sea screen is a tile-map slot drawn by paintHud. Its soft keys come from setDialogButton
     * rather than PirateGame.setButton, and the Sea key sends 50.
     */
    private static void showSea() {
        PirateGame2.seaDialogId = createSeaSlot(0);
        setDialogButton(1, "Menu", 10);
        setDialogButton(0, "Sea", 50);
        followPlayer();
        PirateGame.showDialog(PirateGame2.seaDialogId);
    }
    
    /**
     * Entries are dropped from the front of the table, one when no port is in reach and one when
     * no port has been visited, and the last count entries are kept. Example: no port in reach but
     * some visited leaves count 2, listing Sail to and Status.
     */
    private static void showSeaList() {
        final int dialog = PirateGame.createMenuSlot(1, 2, "Sea");
        PirateGame2.seaSelection = PirateGame.createListSlot(1);
        int count = PirateGame2.seaMenuIds.length;
        if (findNearbyPort() == -1) {
            --count;
        }
        if (countVisitedPorts() == 0) {
            --count;
        }
        final String[] names = new String[count];
        final int[] ids = new int[count];
        int index = 0;
        for (int i = PirateGame2.seaMenuIds.length - count; i < PirateGame2.seaMenuIds.length; ++i) {
            names[index] = PirateGame2.seaMenuNames[i];
            ids[index++] = PirateGame2.seaMenuIds[i];
        }
        PirateGame.setMenuItems(names, ids);
        PirateGame.addSlot(dialog, PirateGame2.seaSelection);
        PirateGame.setButton(dialog, 0, "Select", 15);
        PirateGame.setButton(dialog, 1, "Resume", 0);
        PirateGame.showDialog(dialog);
    }
    
    private static void showMissionDays() {
        PirateGame.setDialogTitle(PirateGame2.missionDialogId, PirateGame.format("%1 days", Integer.toString(PirateGame2.missionDistances[PirateGame.getListSelection()])));
    }
    
    /**
     * Known ports fill the list back to front. The ids are 60 plus the port index; handleSeaAction
     * subtracts 60 to find the port.
     */
    private static void showMissionList() {
        PirateGame2.missionDialogId = PirateGame.createMenuSlot(2, 2, null);
        PirateGame2.missionSelection = PirateGame.createListSlot(2);
        // count is first the list size and then serves as the fill index running down, so the
        // lowest port index ends up in slot 0.
        int count = countVisitedPorts();
        final String[] names = new String[count];
        final int[] ids = new int[count];
        PirateGame2.missionDistances = new int[count];
        int port = PirateGame2.ports.length;
        while (--port >= 0) {
            if (PirateGame2.ports[port].visited) {
                --count;
                ids[count] = 60 + port;
                names[count] = getPortName(port);
                // Days are computed once from the ship's current position; the title shows them as
                // the selection moves.
                PirateGame2.missionDistances[count] = daysToPort(port);
            }
        }
        PirateGame.setMenuItems(names, ids);
        PirateGame.addSlot(PirateGame2.missionDialogId, PirateGame2.missionSelection);
        PirateGame.setButton(PirateGame2.missionDialogId, 0, "Select", 15);
        PirateGame.setButton(PirateGame2.missionDialogId, 1, "Back", 11);
        showMissionDays();
        PirateGame.showDialog(PirateGame2.missionDialogId);
    }
    
    private static void showStatusMenu() {
        final int dialog = PirateGame.createMenuSlot(3, 2, "Status");
        PirateGame2.statusSelection = PirateGame.createListSlot(3);
        final int length = PirateGame2.statusMenuIds.length;
        final String[] names = new String[length];
        final int[] ids = new int[length];
        int index = length;
        while (--index >= 0) {
            names[index] = PirateGame2.statusMenuNames[index];
            ids[index] = PirateGame2.statusMenuIds[index];
        }
        PirateGame.setMenuItems(names, ids);
        PirateGame.addSlot(dialog, PirateGame2.statusSelection);
        PirateGame.setButton(dialog, 0, "Select", 15);
        PirateGame.setButton(dialog, 1, "Back", 11);
        PirateGame.showDialog(dialog);
    }
    
    /**
     * The title shows the captain's name and age (18 plus elapsed years). The text lists rank, net
     * worth, ship name, hull (max), crew (max) and completed (accepted) missions.
     */
    private static void showPirateInfo() {
        final int dialog = PirateGame.createMenuSlot(4, 2, PirateGame.format("%1, %2", getCaptainName(), Integer.toString(getCaptainAge())));
        PirateGame.addSlot(dialog, PirateGame.createTextSlot(PirateGame.format("%i|17|%1\n%i|7|%2\n%i|16|%3\n%i|10|%4 (%5)\n%i|12|%6 (%7)\n%i|18|%8 (%9)", new String[] { getRankName(), Integer.toString(getNetWorth()), PirateGame2.playerShip.getShipName(), Integer.toString(PirateGame2.playerShip.hullHealth), Integer.toString(PirateGame2.shipStats[PirateGame2.playerShip.shipTypeIndex][0]), Integer.toString(PirateGame2.playerShip.crewCount), Integer.toString(PirateGame2.shipStats[PirateGame2.playerShip.shipTypeIndex][3]), Integer.toString(PirateGame2.completedMissions), Integer.toString(PirateGame2.acceptedMissions) }), false));
        PirateGame.setButton(dialog, 0, "Ok", 15);
        PirateGame.showDialog(dialog);
    }
    
    /**
     * The title shows cargo used against capacity; each of the seven goods is padded to three
     * digits.
     */
    private static void showHoldInfo() {
        final int dialog = PirateGame.createMenuSlot(5, 2, PirateGame.format("Hold %1/%2", Integer.toString(PirateGame2.playerShip.getCargoUsed()), Integer.toString(PirateGame2.playerShip.getCargoCapacity())));
        final int[] cargoHold = PirateGame2.playerShip.cargoHold;
        PirateGame.addSlot(dialog, PirateGame.createTextSlot(PirateGame.format("%i|0|%1\n%s\n%i|1|%2\n%s\n%i|2|%3\n%s\n%i|3|%4\n%s\n%i|4|%5\n%s\n%i|5|%6\n%s\n%i|6|%7", new String[] { PirateGame.padNumber(cargoHold[0], 3), PirateGame.padNumber(cargoHold[1], 3), PirateGame.padNumber(cargoHold[2], 3), PirateGame.padNumber(cargoHold[3], 3), PirateGame.padNumber(cargoHold[4], 3), PirateGame.padNumber(cargoHold[5], 3), PirateGame.padNumber(cargoHold[6], 3) }), false));
        PirateGame.setButton(dialog, 0, "Ok", 15);
        PirateGame.showDialog(dialog);
    }
    
    private static void showMissionDetail() {
        final int dialog = PirateGame.createMenuSlot(6, 2, "Mission");
        PirateGame.addSlot(dialog, PirateGame.createTextSlot(getMissionText(), false));
        PirateGame.setButton(dialog, 0, "Ok", 15);
        PirateGame.showDialog(dialog);
    }
    
    /**
     * When attacked, only Ok (15) is offered, so the battle cannot be refused. Otherwise Yes sends
     * 14 and No sends 11, which handleSeaAction treats as sailing on. The icon index is 19 plus
     * the nation.
     */
    private static void showAttackAlert(final int shipType, final int nation, final boolean attacked) {
        final int dialog = PirateGame.createMenuSlot(7, -1, null);
        String text;
        if (attacked) {
            text = PirateGame.format("Captain, we're under attack!\n%i|%1|%2", Integer.toString(19 + nation), PirateGame2.shipNames[shipType]);
            PirateGame.setButton(dialog, 0, "Ok", 15);
        }
        else {
            text = PirateGame.format("Captain, ship on the horizon! Attack?\n%i|%1|%2", Integer.toString(19 + nation), PirateGame2.shipNames[shipType]);
            PirateGame.setButton(dialog, 0, "Yes", 14);
            PirateGame.setButton(dialog, 1, "No", 11);
        }
        PirateGame.addSlot(dialog, PirateGame.createTextSlot(text, false));
        PirateGame.showPopup(dialog);
    }
    
    /**
     * Popup id 8 in the sea state; its Ok enters the nearby port, so desertion delays entry by one
     * dialog.
     */
    private static void showDesertionDialog(final int lostCrew) {
        final int dialog = PirateGame.createMenuSlot(8, 3, "Desertion!");
        PirateGame.addSlot(dialog, PirateGame.createTextSlot(PirateGame.format("Unfortunately, no one likes to work for free. You lost %1 crew members.", Integer.toString(lostCrew)), false));
        PirateGame.setButton(dialog, 0, "Ok", 15);
        PirateGame.showPopup(dialog);
    }
    
    /**
     * On the Sail to list, any key refreshes the days title, because the selection may have moved.
     */
    private static void handleSeaKey(final int dialogId, final int keyCode) {
        if (dialogId == 2) {
            showMissionDays();
            return;
        }
        if (keyCode == 35) {
            if (dialogId == 3) {
                showMessageDialog(PirateGame2.helpTexts[8]);
            }
            else if (dialogId == 1) {
                showMessageDialog(PirateGame2.helpTexts[1]);
            }
        }
    }
    
    /**
     * Dialog ids: 0 sea screen, 1 sea list, 2 Sail to list, 3 status menu, 4 to 6 status pages, 7
     * encounter alert, 8 desertion.
     */
    private static void handleSeaAction(final int dialogId, final int command) {
        if (dialogId == 0) {
            // The Sea key works only in free sailing (mode 1); during a voyage it is ignored.
            if (PirateGame2.gameMode == 1 && command == 50) {
                PirateGame.showSeaOptions();
            }
            if (command == 10) {
                PirateGame.requestMenu();
            }
        }
        else if (dialogId == 1) {
            if (command == 51) {
                handleCrewPayment();
            }
            else if (command == 52) {
                showMissionList();
            }
            else if (command == 33) {
                openStatusMenu();
            }
            else if (command == 0) {
                PirateGame.showSeaView();
            }
            else if (command == 10) {
                enterIngameMenu();
            }
        }
        else if (dialogId == 8) {
            PirateGame.closePopup();
            enterPort(findNearbyPort());
        }
        else if (dialogId == 2) {
            if (command == 11) {
                PirateGame.showSeaOptions();
            }
            else if (command >= 60) {
                // List ids are 60 plus the port index.
                sailToPort(command - 60);
            }
        }
        else if (dialogId == 3) {
            if (command == 11) {
                openSeaOrPort();
            }
            else if (command == 54) {
                showPirateInfo();
            }
            else if (command == 55) {
                showHoldInfo();
            }
            else if (command == 56) {
                showMissionDetail();
            }
        }
        else if (dialogId == 4 || dialogId == 5 || dialogId == 6) {
            if (command == 15) {
                showStatusMenu();
            }
        }
        else if (dialogId == 7) {
            PirateGame.closePopup();
            if (command != 11) {
                // Command 14 is Yes to an attack offer. 15, the Ok of an attack alert, also starts
                // the battle but counts as not attacking for standings.
                applyBattleOutcome(command == 14);
            }
        }
    }
    
    /**
     * Rebuilds the in-game menu with the entry whose id is item selected; used to return to Exit
     * when quitting is declined.
     */
    private static void openIngameMenu(final int item) {
        openIngameMenuScreen();
        PirateGame.navigateToValue(PirateGame2.ingameSelection, item);
    }
    
    private static void openIngameMenuScreen() {
        final int dialog = PirateGame.createMenuSlot(0, 2, "Ingame");
        PirateGame2.ingameSelection = PirateGame.createListSlot(0);
        PirateGame.setMenuItems(PirateGame2.ingameMenuNames, PirateGame2.ingameMenuIds);
        PirateGame.addSlot(dialog, PirateGame2.ingameSelection);
        PirateGame.setButton(dialog, 0, "Select", 15);
        PirateGame.setButton(dialog, 1, "Resume", 0);
        PirateGame.showDialog(dialog);
    }
    
    private static void handleIngameKey(final int dialogId, final int keyCode) {
        if (keyCode == 35 && dialogId == 0) {
            showMessageDialog(PirateGame2.helpTexts[2]);
        }
    }
    
    private static void showExitConfirm() {
        final int dialog = PirateGame.createMenuSlot(1, 2, "Exit");
        PirateGame.addSlot(dialog, PirateGame.createTextSlot("Are you sure you want to quit? You'll be able to continue your adventure from the last port you visited.", false));
        PirateGame.setButton(dialog, 0, "Yes", 15);
        PirateGame.setButton(dialog, 1, "No", 11);
        PirateGame.showDialog(dialog);
    }
    
    /**
     * Dialog 0 is the in-game menu and dialog 1 the exit confirmation. Any answer but Yes returns
     * to the menu with Exit (id 6) selected.
     */
    private static void handleIngameAction(final int dialogId, final int command) {
        if (dialogId == 0) {
            if (command == 0) {
                resumeFromMenu();
            }
            else if (command == 10) {
                exitToMenu();
            }
            else if (command == 3) {
                openSettings();
            }
            else if (command == 4) {
                openHelpScreen();
            }
            else if (command == 6) {
                showExitConfirm();
            }
        }
        else if (dialogId == 1) {
            if (command == 15) {
                PirateGame.exitGame();
            }
            else {
                openIngameMenu(6);
            }
        }
    }
    
    public static final void showMessageText(final String text) {
        showMessageDialog(text);
    }
    
    // While a message is open (state 6) the new state is only remembered for later.
    private static int switchState(final int state) {
        // Returns the state being left, so callers can keep it as a return point. While a message
        // is open it returns the requested state instead, so a caller that stores the result at
        // that moment stores the new state.
        if (PirateGame2.currentState == 6) {
            return PirateGame2.savedState = state;
        }
        final int previousState = PirateGame2.currentState;
        PirateGame2.currentState = state;
        return previousState;
    }
    
    public static final void refreshScreen() {
        PirateGame.canvas.repaint();
    }
    
    /**
     * Routes a command to the handler for currentState. In state 6 any command closes the message
     * and restores savedState.
     */
    public static final void handleAction(final int dialogId, final int command) {
        if (PirateGame2.currentState == 1) {
            PirateGame.handleMenuAction(dialogId, command);
        }
        else if (PirateGame2.currentState == 2) {
            handleSeaAction(dialogId, command);
        }
        else if (PirateGame2.currentState == 3) {
            handleTownAction(dialogId, command);
        }
        else if (PirateGame2.currentState == 4) {
            handleBattleAction(dialogId, command);
        }
        else if (PirateGame2.currentState == 5) {
            handleIngameAction(dialogId, command);
        }
        else if (PirateGame2.currentState == 6) {
            resumeFromMessage();
        }
    }
    
    /**
     * Screens in state 1 and the message popup take no keys here.
     */
    public static final void handleKey(final int dialogId, final int keyCode) {
        if (PirateGame2.currentState != 1) {
            if (PirateGame2.currentState == 2) {
                handleSeaKey(dialogId, keyCode);
            }
            else if (PirateGame2.currentState == 3) {
                handleTownKey(dialogId, keyCode);
            }
            else if (PirateGame2.currentState == 4) {
                handleBattleKey(dialogId, keyCode);
            }
            else if (PirateGame2.currentState == 5) {
                handleIngameKey(dialogId, keyCode);
            }
        }
    }
    
    /**
     * Only state 1 screens receive this tick; the sea view runs through processTick.
     */
    public static final void handleTick(final int command) {
        if (PirateGame2.currentState == 1) {
            PirateGame.onTick(command);
        }
    }
    
    public static final void beginGame() {
        PirateGame.showSplash();
        switchState(1);
    }
    
    public static final void openTitle() {
        PirateGame.playMusic(27);
        PirateGame.showTitle();
        switchState(1);
    }
    
    /**
     * The state left behind is kept in menuReturnState, which also tells isMenuOpen and
     * hasSavedGame that a game is running behind the menu.
     */
    public static final void enterIngameMenu() {
        openIngameMenuScreen();
        PirateGame2.menuReturnState = switchState(5);
        showHelpOnce(2);
    }
    
    /**
     * Pirates lower every nation's standing by the ship's value in standingChanges. Attacking a
     * nation's ship raises that nation's value instead. Values stay between 0 and 100.
     */
    private static void applyBattleOutcome(final boolean attack) {
        // standingChanges is indexed by the encountered ship type.
        final int change = PirateGame2.standingChanges[PirateGame2.currentEvent];
        // Example: meeting a War Galeon (type 13) sailing as pirates lowers all four standings by
        // 20, floored at 0.
        if (PirateGame2.eventMode == 4) {
            lowerStandings(change);
        }
        else if (attack) {
            raiseStanding(PirateGame2.eventMode, change);
        }
        // The battle starts in every case, including when the player was attacked and only pressed
        // Ok.
        PirateGame.startGame();
        PirateGame.showBattleView();
    }
    
    /**
     * The turn notice pops up over the action screen, and its Ok sends 15 so the player's turn
     * comes first.
     */
    public static final void openBattle() {
        PirateGame.playMusic(-1);
        showActionMenu();
        showNotice(15);
        switchState(4);
    }
    
    public static final void openSeaList() {
        showSeaList();
        showHelpOnce(1);
    }
    
    /**
     * Each of these helpers shows its screen first and then the topic's tip on first use, so the
     * tip pops up over the screen.
     */
    private static void openDocksMenu() {
        showDocksMenu();
        showHelpOnce(5);
    }
    
    private static void openMarket() {
        showMarket();
        showHelpOnce(6);
    }
    
    private static void openTavern() {
        showTavernMenu();
        showHelpOnce(7);
    }
    
    private static void openBank() {
        showBank();
        showHelpOnce(9);
    }
    
    /**
     * Game state stays in memory and menuReturnState stays set, so hasSavedGame reports true and
     * loadGame returns to the running game.
     */
    private static void exitToMenu() {
        PirateGame.playMusic(27);
        PirateGame.showMainMenu();
        switchState(1);
    }
    
    /**
     * mainState remembers the state left (5 when opened from the in-game menu) so openSubmenu can
     * return to it.
     */
    public static final void openHelpScreen() {
        PirateGame.showHelp();
        PirateGame2.mainState = switchState(1);
    }
    
    public static final void openSettings() {
        PirateGame.showSettings();
        PirateGame2.mainState = switchState(1);
    }
    
    /**
     * Switches to state 2 even from the town, because handleSeaAction drives the status screens;
     * seaReturnState records 2 or 3 to go back to.
     */
    private static void openStatusMenu() {
        showStatusMenu();
        PirateGame2.seaReturnState = switchState(2);
        showHelpOnce(8);
    }
    
    public static final void openSea() {
        PirateGame.playMusic(-1);
        showSea();
        switchState(2);
        showHelpOnce(0);
    }
    
    public static final void openTown() {
        PirateGame.playMusic(28);
        showCityMenu();
        switchState(3);
        showHelpOnce(4);
    }
    
    /**
     * Redisplays the view for the recorded state; clearing menuReturnState marks the menu closed
     * for isMenuOpen.
     */
    private static void resumeFromMenu() {
        if (PirateGame2.menuReturnState == 2) {
            PirateGame.showSeaView();
        }
        else if (PirateGame2.menuReturnState == 3) {
            PirateGame.showTownView();
        }
        else if (PirateGame2.menuReturnState == 4) {
            PirateGame.showBattleView();
        }
        PirateGame2.menuReturnState = 0;
    }
    
    /**
     * A port less than one day away is reached at once; otherwise a voyage starts and updateClock
     * moves the ship when it ends.
     */
    private static void sailToPort(final int port) {
        if (daysToPort(port) != 0) {
            startTravel(port);
        }
        else {
            moveToPort(port);
        }
        PirateGame.showSeaView();
    }
    
    /**
     * Returns from help or settings: to the in-game menu when they were opened from it (mainState
     * 5), otherwise to PirateGame's menu with the given screen selected.
     */
    public static final void openSubmenu(final int screen) {
        if (PirateGame2.mainState == 5) {
            openIngameMenuScreen();
        }
        else {
            PirateGame.showMenuWithSelection(screen);
        }
        switchState(PirateGame2.mainState);
    }
    
    private static void openSeaOrPort() {
        if (PirateGame2.seaReturnState == 2) {
            openSeaList();
            return;
        }
        openTown();
    }
    
    private static void showEpilogue() {
        PirateGame.showGameOver();
        switchState(1);
    }
    
    private static void showRetirement() {
        PirateGame.showWin();
        switchState(1);
    }
    
    /**
     * With currentState forced to 0, writeState writes only a false flag, so afterwards
     * hasSavedGame finds no saved game in the record. The state is put back afterwards.
     */
    public static final void saveGame() {
        final int state = PirateGame2.currentState;
        PirateGame2.currentState = 0;
        rewriteSaveRecord();
        PirateGame2.currentState = state;
    }
    
    /**
     * Keeps gold up to 1000 and the visited ports, gives a fresh Pinnace at the nearest visited
     * port, and drops any mission without penalty.
     */
    private static void startNewLife() {
        resetAfterRescue();
        PirateGame.showSeaView();
        showMessageDialog("An unwritten law among the pirates gives you a chance to start again - they dropped you off at the nearest port and gave you some gold. You were able to buy and old boat, get a small crew together, and now you once again have a chance to show everyone how great of a pirate you are.");
    }
    
    /**
     * Same reset as startNewLife plus 18 months in prison, and passing year 30 ends the game in
     * retirement. Example: years 29 and months 8 become years 31 and months 2.
     */
    private static void rescueFromPrison() {
        resetAfterRescue();
        addMonths(18);
        if (PirateGame2.years > 30) {
            showRetirement();
            return;
        }
        PirateGame.showSeaView();
        showMessageDialog("Unbelievable! You old crew and friend have not forgotten you while you were locked away. This old boat is not nearly as nice as you previous ship, the crew is smaller and the amount of gold is also not nearly the same, but you're free and soon you will one again be reaming the seas. ");
    }
    
    /**
     * Only the first message in a row records savedState. A message opened while another is
     * showing keeps the original return state, and a single Ok restores it.
     */
    private static void showMessageDialog(final String text) {
        PirateGame.showPopup(-1);
        final int dialog = PirateGame.createMenuSlot(13, -1, null);
        PirateGame.addSlot(dialog, PirateGame.createTextSlot(text, false));
        PirateGame.setButton(dialog, 0, "Ok", 15);
        PirateGame.showPopup(dialog);
        if (PirateGame2.currentState != 6) {
            PirateGame2.savedState = switchState(6);
        }
    }
    
    private static void resumeFromMessage() {
        PirateGame.showPopup(-1);
        PirateGame2.currentState = PirateGame2.savedState;
        PirateGame.closePopup();
    }
    
    private static final void finishMenu() {
        if (PirateGame2.menuReturnState == 3) {
            PirateGame.showTownView();
        }
        else if (PirateGame2.menuReturnState == 2) {
            PirateGame.showSeaView();
        }
        else if (PirateGame2.menuReturnState == 4) {
            PirateGame.showBattleView();
        }
        PirateGame2.menuReturnState = 0;
    }
    
    public static final boolean isMenuOpen() {
        return PirateGame2.menuReturnState != 0;
    }
    
    /**
     * True while a game runs behind the in-game menu; otherwise reads the leading flag of record 1
     * in GameStore. A missing store or record reads as false.
     */
    public static final boolean hasSavedGame() {
        if (isMenuOpen()) {
            return true;
        }
        RecordStore openRecordStore = null;
        try {
            openRecordStore = RecordStore.openRecordStore("GameStore", false);
            final boolean readBoolean = new DataInputStream(new ByteArrayInputStream(openRecordStore.getRecord(1))).readBoolean();
            openRecordStore.closeRecordStore();
            return readBoolean;
        }
        catch (Exception ex) {
            try {
                openRecordStore.closeRecordStore();
                return false;
            }
            catch (Exception ex2) {
                return false;
            }
        }
    }
    
    /**
     * With a game behind the menu it simply shows that game's view again; otherwise it restores
     * the saved record. On an exception, whatever was read before it stays in place.
     */
    public static final void loadGame() {
        if (isMenuOpen()) {
            finishMenu();
            return;
        }
        RecordStore openRecordStore = null;
        try {
            openRecordStore = RecordStore.openRecordStore("GameStore", false);
            final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(openRecordStore.getRecord(1)));
            readState(dataInputStream);
            dataInputStream.close();
            openRecordStore.closeRecordStore();
        }
        catch (Exception ex) {
            try {
                openRecordStore.closeRecordStore();
            }
            catch (Exception ex2) {}
        }
    }
    
    /**
     * Deletes the record and then the whole store, so the new store's first record gets ID 1
     * again, the ID that hasSavedGame and loadGame read. Every exception is swallowed.
     */
    private static void rewriteSaveRecord() {
        try {
            RecordStore openRecordStore = null;
            try {
                openRecordStore = RecordStore.openRecordStore("GameStore", false);
                openRecordStore.deleteRecord(1);
                openRecordStore.closeRecordStore();
            }
            catch (Exception ex) {
                try {
                    openRecordStore.closeRecordStore();
                }
                catch (Exception ex2) {}
            }
            RecordStore.deleteRecordStore("GameStore");
        }
        catch (Exception ex3) {}
        RecordStore openRecordStore2 = null;
        try {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            writeState(dataOutputStream);
            dataOutputStream.close();
            final byte[] byteArray = byteArrayOutputStream.toByteArray();
            openRecordStore2 = RecordStore.openRecordStore("GameStore", true);
            openRecordStore2.addRecord(byteArray, 0, byteArray.length);
            openRecordStore2.closeRecordStore();
        }
        catch (Exception ex4) {
            try {
                openRecordStore2.closeRecordStore();
            }
            catch (Exception ex5) {}
        }
    }
    
    /**
     * Layout: in-game flag, then core state, then visited flags and calendar, then the selected
     * port's market; readState reads in the same order.
     */
    private static final void writeState(final DataOutputStream dataOutputStream) throws IOException {
        final boolean inGame = PirateGame2.currentState != 0;
        dataOutputStream.writeBoolean(inGame);
        if (inGame) {
            writeCoreState(dataOutputStream);
            writeGameInfo(dataOutputStream);
            // selectedPort must name a port here; enterPort and leavePort call the save while it
            // does.
            PirateGame2.ports[PirateGame2.selectedPort].writeMarket(dataOutputStream);
        }
    }
    
    /**
     * The leading flag is read and ignored here.
     */
    private static final void readState(final DataInputStream dataInputStream) throws IOException {
        dataInputStream.readBoolean();
        readCoreState(dataInputStream);
        readGameInfo(dataInputStream);
        PirateGame2.ports[PirateGame2.selectedPort].readMarket(dataInputStream);
        // Every load reopens the town of the saved selectedPort.
        PirateGame.showTownView();
    }
    
    /**
     * Squares are summed in long so large offsets cannot overflow int before the >> 8 and the
     * fixed-point square root.
     */
    private static int scaledDistance(final int dx, final int dy) {
        return PirateGame.sqrtFixed((int)((dx * (long)dx + dy * (long)dy) >> 8));
    }
    
    /**
     * Squared distance divided by 256, used for comparisons without a square root. Example: dx 512
     * and dy 0 give 262144 >> 8 = 1024.
     */
    public static final int distanceScaled(final int dx, final int dy) {
        return (int)((dx * (long)dx + dy * (long)dy) >> 8);
    }
    
    /**
     * Scales the vector to length 256. The length must not be 0; vectorToAngle returns early for a
     * zero vector.
     */
    private static void normalizeVector(final int[] vector) {
        final int length = scaledDistance(vector[0], vector[1]);
        vector[0] = 256 * vector[0] / length;
        vector[1] = 256 * vector[1] / length;
    }
    
    // Angles run from 0 to 92160 for a full turn.
    public static final int wrapAngle(final int angle) {
        return PirateGame.wrapIndex(angle, 0, 92160);
    }
    
    /**
     * Adds a quarter turn (23040) and wraps.
     */
    public static final int wrapAngleQuarter(final int angle) {
        return wrapAngle(angle + 23040);
    }
    
    /**
     * A zero vector maps to angle 0. Otherwise the normalised vector's PirateGame.atanFixed result
     * is subtracted from 69120 (three quarter turns) and wrapped, giving an angle in this class's
     * heading units.
     */
    public static final int vectorToAngle(final int x, final int y) {
        final int[] vector;
        if (distanceScaled((vector = new int[] { x, y })[0], vector[1]) == 0) {
            return 0;
        }
        normalizeVector(vector);
        return (69120 - PirateGame.atanFixed(vector[1], vector[0])) % 92160;
    }
    
    /**
     * Turn from from to to in the increasing direction, 0 to 92159 for wrapped inputs. Example:
     * from 80000 to 1000 gives 92160 + 1000 - 80000 = 13160.
     */
    public static final int angleDifference(final int from, final int to) {
        if (from > to) {
            return 92160 + to - from;
        }
        return to - from;
    }
    
    /**
     * Tests an arc that may cross 0. Example: start 80000, end 10000 and angle 5000 reach the last
     * line, where 5000 + 92160 >= 80000 and 5000 <= 10000, so the result is true.
     */
    public static final boolean isAngleBetween(final int start, final int end, final int angle) {
        if (start < end) {
            return angle >= start && angle <= end;
        }
        if (angle >= start) {
            return angle <= end + 92160;
        }
        return angle + 92160 >= start && angle <= end;
    }
    
    /**
     * Circle overlap test on scaled squared distances; touching circles count as in range.
     */
    public static final boolean isWithinRange(final int x1, final int y1, final int radius1, final int x2, final int y2, final int radius2) {
        return distanceScaled(x1 - x2, y1 - y2) <= PirateGame.squareFixed(radius1 + radius2);
    }
    
    /**
     * Slot kind 7 with the current map tiles and a 128 by 112 view, so loadMap must have run
     * first.
     */
    private static int createSeaSlot(final int id) {
        final int slot = PirateGame.allocSlot(7);
        PirateGame.setTileLayout(PirateGame2.mapWidth, PirateGame2.mapHeight, PirateGame.ensureUnit(15), PirateGame2.mapTiles, PirateGame2.tileTypes, 128, 112);
        PirateGame.slotIds[slot] = id;
        return slot;
    }
    
    /**
     * Draws the world at the current scroll, then the top bar with rank progress, date and gold,
     * the voyage bar in mode 2, the bottom frame and the soft key labels.
     */
    public static final void paintHud(final Graphics graphics) {
        paintWorld(graphics, PirateGame2.scrollX, PirateGame2.scrollY);
        final int frame = PirateGame.ensureSprite(12);
        int x = (128 - PirateGame.getImageWidth(frame)) / 2;
        PirateGame.drawSprite(frame, graphics, x, 0, 20);
        // rankProgress runs from 0 to 100, so the bar spans up to 50 pixels; 47 draws 23.
        PirateGame.fillRectColor(graphics, x + 35, 13, rankProgress() * 50 / 100, 1, 16768290);
        final int font = PirateGame.ensureFontSlot(23);
        PirateGame.drawString(font, graphics, dateString(), x + 36, 2, 17);
        final int icons = PirateGame.ensureSprite(7);
        final int iconSize = PirateGame.getImageHeight(icons);
        x += 66;
        PirateGame.drawSpriteScaled(icons, graphics, iconSize * 7, 0, iconSize, iconSize, x, 0, 20);
        // Gold above 99999 shows as 99999, padded to five digits.
        PirateGame.drawString(font, graphics, PirateGame.padLeft(Integer.toString(Math.min(PirateGame2.gold, 99999)), 5, '0'), x + (iconSize + 2), 2, 20);
        if (getMode() == 2) {
            final int bar = PirateGame.ensureSprite(13);
            final int barX = (128 - PirateGame.getImageWidth(bar)) / 2;
            final int barY = (128 - PirateGame.getImageHeight(bar)) / 2;
            // Voyage progress over a 66-pixel track. Example: day 3 of 6 gives 33. travelDistance
            // is at least 1 here because startTravel runs only for a non-zero distance.
            final int progress = PirateGame2.travelStep * 66 / PirateGame2.travelDistance;
            PirateGame.drawSprite(bar, graphics, barX, barY, 20);
            PirateGame.fillRectColor(graphics, barX + 20, barY + 6, progress, 5, 0);
            PirateGame.drawSpriteScaled(icons, graphics, 16 * iconSize, 0, iconSize, iconSize, barX + 20 + progress, barY + 6 - iconSize / 2, 20);
        }
        PirateGame.drawSprite(PirateGame.ensureSprite(14), graphics, 0, 128, 36);
        if (PirateGame2.dialogTexts[0] != null) {
            PirateGame.drawSoftKeyLabel(graphics, PirateGame2.dialogTexts[0], 4);
        }
        if (PirateGame2.dialogTexts[1] != null) {
            PirateGame.drawSoftKeyLabel(graphics, PirateGame2.dialogTexts[1], 8);
        }
    }
    
    public static final void processTick() {
        updateGame();
    }
    
    /**
     * Key action 16 sends the first soft key's command (Sea, 50) as if it had been pressed; '#'
     * shows the sea tip.
     */
    public static final void handleHudKey(final int dialogId, final int keyCode) {
        if (GameCanvas.keyAction(keyCode) == 16) {
            PirateGame.setMenuValue(dialogId, PirateGame2.dialogButtons[0]);
        }
        else if (keyCode == 35) {
            showMessageDialog(PirateGame2.helpTexts[0]);
        }
    }
    
    /**
     * Sends the pressed soft key's command unless it is -1, and always reports the key as handled.
     */
    public static final boolean hudAcceptsKey(final int dialogId, final int button) {
        if (PirateGame2.dialogButtons[button] != -1) {
            PirateGame.setMenuValue(dialogId, PirateGame2.dialogButtons[button]);
        }
        return true;
    }
    
    public static final boolean hudUsesSoftKey() {
        return true;
    }
    
    private static void setDialogButton(final int button, final String text, final int command) {
        PirateGame2.dialogTexts[button] = text;
        PirateGame2.dialogButtons[button] = command;
    }
    
    private static String randomPirateQuote() {
        return PirateGame2.pirateQuotes[PirateGame.random(0, PirateGame2.pirateQuotes.length)];
    }
    
    /**
     * Reloads map and ports from resources, which restocks every market and resets visited flags
     * to their resource values. The calendar restarts at 1650.01.01 in free sailing.
     */
    public static final void resetGame() {
        loadMap();
        loadPorts();
        PirateGame2.years = 0;
        PirateGame2.months = 0;
        PirateGame2.days = 0;
        PirateGame2.ticks = 0;
        PirateGame2.weekCounter = 0;
        PirateGame2.fiveDayCounter = 0;
        PirateGame2.promotionPending = false;
        PirateGame2.currentEvent = 0;
        PirateGame2.eventMode = 0;
        setMode(1);
    }
    
    private static void flagPromotion() {
        PirateGame2.promotionPending = true;
    }
    
    // Keeps a single randomly chosen known port as the only known one.
    public static final int pickRandomPort() {
        int count = countVisitedPorts();
        final int[] visitedPorts = new int[count];
        int port = PirateGame2.ports.length;
        while (--port >= 0) {
            if (PirateGame2.ports[port].visited) {
                --count;
                visitedPorts[count] = port;
            }
        }
        final int choice = PirateGame.random(0, visitedPorts.length);
        final int chosenPort = visitedPorts.length > 0 ? visitedPorts[choice] : choice;
        setOnlyVisitedPort(chosenPort);
        return chosenPort;
    }
    
    /**
     * Failures while loading are swallowed; ports may then be missing or partly filled.
     */
    private static final void loadPorts() {
        try {
            final DataInputStream dataInputStream = new DataInputStream(PirateGame.openResourceById(24));
            final short count = dataInputStream.readShort();
            PirateGame2.ports = new PirateGame2[count];
            for (int i = 0; i < count; ++i) {
                final PirateGame2 port = new PirateGame2();
                port.loadPort(dataInputStream, i);
                PirateGame2.ports[i] = port;
            }
            // Markets are filled only after every port exists, because restockMarket picks other
            // ports by index for rumours and missions.
            restockMarkets();
            dataInputStream.close();
        }
        catch (Exception ex) {}
    }
    
    /**
     * Resource 26 holds the map and resource 25 the tile types; any exception is swallowed.
     */
    public static final void loadMap() {
        try {
            final DataInputStream mapStream = new DataInputStream(PirateGame.openResourceById(26));
            readMapHeader(mapStream);
            mapStream.close();
            final DataInputStream typeStream = new DataInputStream(PirateGame.openResourceById(25));
            readTileTypes(typeStream);
            typeStream.close();
        }
        catch (Exception ex) {}
    }
    
    private static final void readMapHeader(final DataInputStream dataInputStream) throws IOException {
        PirateGame2.mapWidth = dataInputStream.readUnsignedShort();
        PirateGame2.mapHeight = dataInputStream.readUnsignedShort();
        // Map size comes first as two unsigned shorts, then one byte per cell.
        dataInputStream.readFully(PirateGame2.mapTiles = new byte[PirateGame2.mapWidth * PirateGame2.mapHeight]);
    }
    
    private static final void readTileTypes(final DataInputStream dataInputStream) throws IOException {
        PirateGame2.tileTypeOffset = dataInputStream.readUnsignedShort();
        // The count read first is the offset tileAt adds to each tile byte, and the array holds
        // twice that many entries.
        dataInputStream.readFully(PirateGame2.tileTypes = new byte[2 * PirateGame2.tileTypeOffset]);
    }
    
    private static void setMode(final int gameMode) {
        PirateGame2.gameMode = gameMode;
    }
    
    private static int getMode() {
        return PirateGame2.gameMode;
    }
    
    /**
     * tileAt and createSeaSlot need loadMap to run again before they are used.
     */
    public static final void unloadMap() {
        PirateGame2.mapTiles = null;
        PirateGame2.tileTypes = null;
    }
    
    private static String getPortName(final int port) {
        return PirateGame2.ports[port].portName;
    }
    
    private static int getPortCapacity(final int port) {
        return PirateGame2.ports[port].getCapacity();
    }
    
    private static int countVisitedPorts() {
        int count = 0;
        int port = PirateGame2.ports.length;
        while (--port >= 0) {
            if (PirateGame2.ports[port].visited) {
                ++count;
            }
        }
        return count;
    }
    
    private static void setOnlyVisitedPort(final int active) {
        int port = PirateGame2.ports.length;
        while (--port >= 0) {
            PirateGame2.ports[port].visited = false;
        }
        PirateGame2.ports[active].visited = true;
    }
    
    /**
     * Returns the highest-index port within isNear's radius of the ship, or -1 when none is close.
     */
    private static int findNearbyPort() {
        int port = PirateGame2.ports.length;
        while (--port >= 0) {
            if (PirateGame2.ports[port].isNear(PirateGame2.playerShip.posX, PirateGame2.playerShip.posY)) {
                return port;
            }
        }
        return -1;
    }
    
    private static void markPortVisited(final int port) {
        PirateGame2.ports[port].markVisited();
    }
    
    private static int[] getBuyPrices(final int port) {
        return PirateGame2.ports[port].buyPrices;
    }
    
    private static int[] getSellPrices(final int port) {
        return PirateGame2.ports[port].sellPrices;
    }
    
    private static int[] getStockLevels(final int port) {
        return PirateGame2.ports[port].stockLevels;
    }
    
    private static int[] getItemIds(final int port) {
        return PirateGame2.ports[port].itemIds;
    }
    
    /**
     * Copies seven stock levels into the port, so the source array needs at least seven entries.
     */
    private static void setCargo(final int port, final int[] stock) {
        System.arraycopy(stock, 0, PirateGame2.ports[port].stockLevels, 0, 7);
    }
    
    /**
     * Distance from the ship to the port's docking point, divided by 1024 and rounded down;
     * anything closer than that counts as 0 days.
     */
    private static int daysToPort(final int port) {
        return scaledDistance(PirateGame2.playerShip.posX - PirateGame2.ports[port].homeX, PirateGame2.playerShip.posY - PirateGame2.ports[port].homeY) / 1024;
    }
    
    /**
     * Measured between the ports' marker positions rather than their docking points.
     */
    private static int daysBetweenPorts(final int first, final int second) {
        return scaledDistance(PirateGame2.ports[first].posX - PirateGame2.ports[second].posX, PirateGame2.ports[first].posY - PirateGame2.ports[second].posY) / 1024;
    }
    
    private static void moveToPort(final int port) {
        PirateGame2.playerShip.setPosition(PirateGame2.ports[port].homeX, PirateGame2.ports[port].homeY);
    }
    
    /**
     * Translates the graphics by the scroll so everything below draws in map pixels, then undoes
     * the shift for the HUD.
     */
    private static void paintWorld(final Graphics graphics, final int offsetX, final int offsetY) {
        graphics.translate(-offsetX, -offsetY);
        PirateGame.drawClipTiles(graphics);
        paintPorts(graphics);
        PirateGame2.playerShip.paintShip(graphics);
        graphics.translate(offsetX, offsetY);
    }
    
    /**
     * Steering, camera and promotion notice run only in free sailing; the clock runs in both
     * modes.
     */
    private static void updateGame() {
        if (PirateGame2.gameMode == 1) {
            steerShip();
            recenterCamera();
            if (PirateGame2.promotionPending) {
                PirateGame.playSound(32);
                showMessageDialog(PirateGame.format("Congratulations on your promotion! Your new rank:\n%i|17|%1", getRankName()));
                // Cleared after the message, so one notice covers every rank gained since the last
                // one.
                PirateGame2.promotionPending = false;
            }
        }
        updateClock();
    }
    
    private static final void paintPorts(final Graphics graphics) {
        int port = PirateGame2.ports.length;
        while (--port >= 0) {
            if (PirateGame2.ports[port].isOnScreen()) {
                PirateGame2.ports[port].paintPortLabel(graphics);
            }
        }
    }
    
    /**
     * World units to pixels, with one 256-unit tile as 12 pixels. Example: 2560 becomes 120.
     */
    public static final int toScreenX(final int x) {
        return x * 12 >> 8;
    }
    
    public static final int toScreenY(final int y) {
        return y * 12 >> 8;
    }
    
    // Anything outside the map counts as land (type 2).
    private static int tileAt(final int column, final int row) {
        if (column >= 0 && column < PirateGame2.mapWidth && row >= 0 && row < PirateGame2.mapHeight) {
            // The tile byte is read unsigned and looked up past tileTypeOffset.
            return PirateGame2.tileTypes[PirateGame2.tileTypeOffset + (PirateGame2.mapTiles[PirateGame2.mapWidth * row + column] & 0xFF)];
        }
        return 2;
    }
    
    /**
     * Years count from 1650; months and days are stored from 0 and shown from 1, padded to two
     * digits. Example: years 2, months 0 and days 4 give 1652.01.05.
     */
    private static String dateString() {
        return new StringBuffer().append(1650 + PirateGame2.years).append(".").append(PirateGame.padNumber(PirateGame2.months + 1, 2)).append(".").append(PirateGame.padNumber(PirateGame2.days + 1, 2)).toString();
    }
    
    /**
     * Restarts at day 0 and carries whole years. Example: months 7 plus 18 is 25, which adds 2
     * years and leaves month 1.
     */
    private static void addMonths(final int count) {
        PirateGame2.days = 0;
        PirateGame2.months += count;
        PirateGame2.years += PirateGame2.months / 12;
        PirateGame2.months %= 12;
    }
    
    /**
     * One call per tick. In free sailing a day takes 25 calls (83 * 25 = 2075 >= 2000); during a
     * voyage every call is a day. Ticks past 2000 are dropped when the counter resets.
     */
    private static void updateClock() {
        if (PirateGame2.gameMode == 1) {
            PirateGame2.ticks += 83;
        }
        else {
            PirateGame2.ticks += 2000;
        }
        if (PirateGame2.ticks >= 2000) {
            PirateGame2.ticks = 0;
            if (++PirateGame2.days >= daysInMonthFor(PirateGame2.months)) {
                PirateGame2.days = 0;
                if (++PirateGame2.months >= 12) {
                    PirateGame2.months = 0;
                    // Passing year 30 ends the game with retirement; the rest of this day's
                    // updates below still run.
                    if (++PirateGame2.years > 30) {
                        showRetirement();
                    }
                }
            }
            // Markets restock and wages are paid together every seventh day.
            if (++PirateGame2.weekCounter == 7) {
                PirateGame2.weekCounter = 0;
                restockMarkets();
                payCrewWages();
            }
            if (++PirateGame2.fiveDayCounter == 5) {
                PirateGame2.fiveDayCounter = 0;
                // Every fifth day an encounter happens with an 80% chance.
                if (PirateGame.randomPercent() < 80) {
                    spawnRandomEvent();
                }
            }
            // Arrival is tested with == after the increment. travelStep must start at 0 and
            // travelDistance must be at least 1; sailToPort only starts travel for a non-zero
            // distance.
            if (PirateGame2.gameMode == 2 && ++PirateGame2.travelStep == PirateGame2.travelDistance) {
                arriveAtPort();
            }
            // The mission deadline counts down once per day in either mode.
            updateMissionTimer();
        }
    }
    
    /**
     * Copies the port's rolled offer, passing its type as both missionIndex and missionPortIndex,
     * its reward, its destination and its allowed days.
     */
    private static void applyPortCargo() {
        final PirateGame2 port = PirateGame2.ports[PirateGame2.selectedPort];
        setMission(port.portCategory, port.portCategory, port.portPriceBase, port.nearPortIndex, port.portDistance);
    }
    
    private static void restockMarkets() {
        int port = PirateGame2.ports.length;
        while (--port >= 0) {
            PirateGame2.ports[port].restockMarket();
        }
    }
    
    /**
     * Month 1 is February; every fourth year counted from year 0 is a leap year.
     */
    private static int daysInMonthFor(final int month) {
        if (month == 1 && PirateGame2.years % 4 == 0) {
            return 29;
        }
        return PirateGame2.daysInMonth[month];
    }
    
    private static void spawnRandomEvent() {
        PirateGame.playSound(29);
        // Two-step pick: a row of eventIds by eventCategoryWeights, then a ship type within that
        // row by the row's own weights.
        final int category = PirateGame.weightedRandom(PirateGame2.eventCategoryWeights);
        PirateGame2.currentEvent = PirateGame2.eventIds[category][PirateGame.weightedRandom(PirateGame2.eventSubWeights[category])];
        final int kind;
        boolean attacked;
        // Category 2 ships always sail as pirates, and category 0 ships do so one time in ten;
        // pirates attack 85% of the time.
        if ((kind = PirateGame2.shipCategories[PirateGame2.currentEvent]) == 0 && PirateGame.randomPercent() < 10 || kind == 2) {
            PirateGame2.eventMode = 4;
            attacked = PirateGame.chance(85);
        }
        else {
            // Any of the four nations, 0 to 3, matching the standings indexes.
            PirateGame2.eventMode = PirateGame.random(0, 4);
            // Nation ships attack with odds scaled by standing. Example: category 1 (odds 512) at
            // standing 50 gives 512 * 50 >> 8 = 100; category 0 (odds 128) at 50 gives 25.
            attacked = PirateGame.chance(PirateGame2.attackOdds[kind] * PirateGame2.standings[PirateGame2.eventMode] >> 8);
        }
        showAttackAlert(PirateGame2.currentEvent, PirateGame2.eventMode, attacked);
    }
    
    /**
     * Only reached when daysToPort is non-zero, so travelDistance is at least 1.
     */
    private static void startTravel(final int travelTarget) {
        PirateGame2.travelDistance = daysToPort(travelTarget);
        PirateGame2.travelStep = 0;
        PirateGame2.travelTarget = travelTarget;
        setMode(2);
    }
    
    private static void arriveAtPort() {
        moveToPort(PirateGame2.travelTarget);
        setMode(1);
    }
    
    /**
     * Looks only at visited ports. Because the loop runs downwards and uses <=, the lowest index
     * wins a tie, and with no visited port the result is 0.
     */
    private static int findNearestPort(final int x, final int y) {
        int bestDistance = Integer.MAX_VALUE;
        int nearest = 0;
        int port = PirateGame2.ports.length;
        while (--port >= 0) {
            final int distance;
            if (PirateGame2.ports[port].visited && (distance = distanceScaled(x - PirateGame2.ports[port].homeX, y - PirateGame2.ports[port].homeY)) <= bestDistance) {
                bestDistance = distance;
                nearest = port;
            }
        }
        return nearest;
    }
    
    private static int randomOtherPort(final int port) {
        return PirateGame.randomOtherThan(port, 0, PirateGame2.ports.length);
    }
    
    private static int pickRumourItem(final int port) {
        return PirateGame2.ports[port].randomOtherItem();
    }
    
    private static void setRumourPrice(final int port, final int item, final int price) {
        PirateGame2.ports[port].setRumour(item, price);
    }
    
    private static int getShipyardLevel(final int port) {
        return PirateGame2.ports[port].shipyardLevel;
    }
    
    private static int getPortTier(final int port) {
        return PirateGame2.ports[port].portTier;
    }
    
    /**
     * One visited flag per port in index order, so the record matches only the port count of the
     * resource it was written with.
     */
    private static void writeGameInfo(final DataOutputStream dataOutputStream) throws IOException {
        for (int i = 0; i < PirateGame2.ports.length; ++i) {
            dataOutputStream.writeBoolean(PirateGame2.ports[i].visited);
        }
        dataOutputStream.writeInt(PirateGame2.years);
        dataOutputStream.writeInt(PirateGame2.months);
        dataOutputStream.writeInt(PirateGame2.days);
        dataOutputStream.writeInt(PirateGame2.ticks);
        dataOutputStream.writeInt(PirateGame2.weekCounter);
        dataOutputStream.writeInt(PirateGame2.fiveDayCounter);
        dataOutputStream.writeBoolean(PirateGame2.promotionPending);
    }
    
    private static void readGameInfo(final DataInputStream dataInputStream) throws IOException {
        // loadPorts rebuilds every port from the resource and restocks all markets, so only the
        // visited flags read next and the one port restored by readMarket keep their saved
        // values.
        loadPorts();
        // A loaded game always starts in free sailing mode.
        setMode(1);
        for (int i = 0; i < PirateGame2.ports.length; ++i) {
            PirateGame2.ports[i].visited = dataInputStream.readBoolean();
        }
        PirateGame2.years = dataInputStream.readInt();
        PirateGame2.months = dataInputStream.readInt();
        PirateGame2.days = dataInputStream.readInt();
        PirateGame2.ticks = dataInputStream.readInt();
        PirateGame2.weekCounter = dataInputStream.readInt();
        PirateGame2.fiveDayCounter = dataInputStream.readInt();
        PirateGame2.promotionPending = dataInputStream.readBoolean();
    }
    
    /**
     * Resets everything that belongs to one captain: tips, rank, missions, money (1000 gold, none
     * banked), a fresh Pinnace and all standings at minStanding. readCoreState calls it to get a
     * clean base before the saved fields overwrite it.
     */
    private static void startNewGame(final String captainName) {
        resetHelpShown();
        PirateGame2.captainName = captainName;
        PirateGame2.rankIndex = 0;
        PirateGame2.experience = 0;
        PirateGame2.acceptedMissions = 0;
        PirateGame2.completedMissions = 0;
        PirateGame2.bankSavings = 0;
        PirateGame2.gold = 1000;
        PirateGame2.missionIndex = -1;
        // -1 means at sea; startNamedGame places the ship at a port but leaves this at -1.
        PirateGame2.selectedPort = -1;
        PirateGame2.paymentDue = false;
        PirateGame2.playerShip = new PirateGame2();
        PirateGame2.playerShip.initShip(0, 0, 0, 4);
        PirateGame2.standings = PirateGame.fillArray(PirateGame2.standings, PirateGame2.minStanding);
    }
    
    /**
     * Position is read before initShip resets it to 0, 0, so the nearest port is found from where
     * the ship was.
     */
    private static void resetAfterRescue() {
        final int x = PirateGame2.playerShip.posX;
        final int y = PirateGame2.playerShip.posY;
        PirateGame2.playerShip.initShip(0, 0, 0, 4);
        moveToPort(findNearestPort(x, y));
        setMode(1);
        PirateGame2.gold = Math.min(PirateGame2.gold, 1000);
        PirateGame2.missionIndex = -1;
    }
    
    public static final void startNamedGame(final String name, final int port) {
        startNewGame(name);
        moveToPort(port);
    }
    
    public static final String getCaptainName() {
        return PirateGame2.captainName;
    }
    
    public static final void addExperience(final int amount) {
        PirateGame2.experience += amount;
        updateRank();
    }
    
    /**
     * A negative amount floors gold at 0. Every change rechecks rank, because net worth counts
     * toward it.
     */
    private static void addGold(final int amount) {
        PirateGame2.gold = Math.max(PirateGame2.gold + amount, 0);
        updateRank();
    }
    
    public static final int getNetWorth() {
        return PirateGame2.gold + PirateGame2.bankSavings;
    }
    
    /**
     * Can climb several ranks at once, each step needing both the experience and the net worth of
     * the next rank; ranks never go down. Example: from rank 0 with 50 experience and 12000 worth,
     * ranks 1 and 2 pass and rank 3 (81 experience) stops the climb.
     */
    private static void updateRank() {
        final int previousRank = PirateGame2.rankIndex;
        while (PirateGame2.rankIndex < PirateGame2.rankNames.length - 1 && PirateGame2.experience >= PirateGame2.rankExpThresholds[PirateGame2.rankIndex + 1] && getNetWorth() >= PirateGame2.rankGoldThresholds[PirateGame2.rankIndex + 1]) {
            ++PirateGame2.rankIndex;
        }
        if (PirateGame2.rankIndex != previousRank) {
            flagPromotion();
        }
    }
    
    /**
     * Half comes from net worth and half from experience, each clamped between the current and
     * next thresholds. Example at rank 0 with 2500 worth and 10 experience: 50 * 2500 / 5001 = 24
     * plus 50 * 10 / 21 = 23 gives 47.
     */
    private static int rankProgress() {
        if (PirateGame2.rankIndex == PirateGame2.rankNames.length - 1) {
            return 100;
        }
        final int clampedWorth = PirateGame.clampInt(getNetWorth(), PirateGame2.rankGoldThresholds[PirateGame2.rankIndex], PirateGame2.rankGoldThresholds[PirateGame2.rankIndex + 1]);
        final int clampedExperience = PirateGame.clampInt(PirateGame2.experience, PirateGame2.rankExpThresholds[PirateGame2.rankIndex], PirateGame2.rankExpThresholds[PirateGame2.rankIndex + 1]);
        return 50 * (clampedWorth - PirateGame2.rankGoldThresholds[PirateGame2.rankIndex]) / (PirateGame2.rankGoldThresholds[PirateGame2.rankIndex + 1] - PirateGame2.rankGoldThresholds[PirateGame2.rankIndex]) + 50 * (clampedExperience - PirateGame2.rankExpThresholds[PirateGame2.rankIndex]) / (PirateGame2.rankExpThresholds[PirateGame2.rankIndex + 1] - PirateGame2.rankExpThresholds[PirateGame2.rankIndex]);
    }
    
    private static String getRankName() {
        return PirateGame2.rankNames[PirateGame2.rankIndex];
    }
    
    public static final int getCaptainAge() {
        return 18 + PirateGame2.years;
    }
    
    private static int getSelectedPort() {
        return PirateGame2.selectedPort;
    }
    
    // Unpaid crew desert before the ship may enter the port.
    private static void handleCrewPayment() {
        if (PirateGame2.paymentDue && PirateGame2.playerShip.crewCount > 5) {
            PirateGame2.paymentDue = false;
            // Loses 10 to 50 percent of the type's minimum crew. Example: a Sloop (minimum 12)
            // rolling 30 loses 360 / 100 = 3.
            int lost = PirateGame.random(10, 50) * PirateGame2.shipStats[PirateGame2.playerShip.shipTypeIndex][2] / 100;
            // Crew never drops below 5. With 5 or fewer aboard, the check above skips desertion
            // and leaves paymentDue set.
            if (PirateGame2.playerShip.crewCount - lost < 5) {
                lost = PirateGame2.playerShip.crewCount - 5;
            }
            PirateGame2.playerShip.crewCount -= lost;
            PirateGame.playSound(30);
            showDesertionDialog(lost);
            return;
        }
        enterPort(findNearbyPort());
    }
    
    /**
     * selectedPort is set before the save, which writes that port's market, and a mission reward
     * is paid before saving so it is kept.
     */
    private static void enterPort(final int selectedPort) {
        PirateGame2.selectedPort = selectedPort;
        markPortVisited(selectedPort);
        PirateGame.showTownView();
        if (isMissionTargetPort()) {
            completeMission();
        }
        rewriteSaveRecord();
    }
    
    /**
     * The ship is placed at the docking point and the game saved while selectedPort still names
     * the port, because writeState reads ports[selectedPort]; only then does it become -1.
     */
    private static void leavePort() {
        moveToPort(PirateGame2.selectedPort);
        rewriteSaveRecord();
        PirateGame2.selectedPort = -1;
        PirateGame.showSeaView();
    }
    
    /**
     * This copies the edited columns back; a screen that never called initCargo leaves these
     * arrays null.
     */
    private static void applyCargoToShip() {
        setCargo(PirateGame2.selectedPort, getShipHold());
        System.arraycopy(getMarketHold(), 0, PirateGame2.playerShip.cargoHold, 0, 7);
    }
    
    /**
     * Trade-in of the current ship: its sale value plus every good in the hold at this port's buy
     * prices. Example: a full-hull Pinnace (3750) with 10 food bought at 9 gives 3750 + 90 = 3840.
     */
    private static int getCargoValue() {
        final int[] prices = getBuyPrices(PirateGame2.selectedPort);
        int value = PirateGame2.playerShip.getSaleValue();
        int item = prices.length;
        while (--item >= 0) {
            value += prices[item] * PirateGame2.playerShip.cargoHold[item];
        }
        return value;
    }
    
    /**
     * Charges the price less the trade-in, or pays out the difference when the trade-in is larger.
     * Then rebuilds the ship in place, which empties the hold, clears upgrades and rolls a new
     * crew.
     */
    private static void buyShip(final int type) {
        addGold(getCargoValue() - PirateGame2.shipStats[type][7]);
        PirateGame2.playerShip.initShip(PirateGame2.playerShip.posX, PirateGame2.playerShip.posY, type, 4);
    }
    
    private static int getRepairCost() {
        return PirateGame2.playerShip.getDamageCost();
    }
    
    /**
     * Pays getDamageCost and restores hull, speed and cannons to the type's values; crew is left
     * as it is.
     */
    private static void repairShip() {
        addGold(-PirateGame2.playerShip.getDamageCost());
        PirateGame2.playerShip.resetShipStats();
    }
    
    private static boolean isFullyRepaired() {
        return PirateGame2.playerShip.isFullHull();
    }
    
    private static boolean canAffordRepair() {
        return PirateGame2.gold >= PirateGame2.playerShip.getDamageCost();
    }
    
    private static boolean canAffordShip(final int type) {
        return PirateGame2.gold + getCargoValue() >= PirateGame2.shipStats[type][7];
    }
    
    private static boolean buyUpgrade(final int upgrade) {
        if (PirateGame2.gold < PirateGame2.playerShip.getUpgradePrice(upgrade)) {
            return false;
        }
        addGold(-PirateGame2.playerShip.getUpgradePrice(upgrade));
        PirateGame2.playerShip.installUpgrade(upgrade);
        return true;
    }
    
    /**
     * Asks for the gap to the maximum crew; the port hands over what it has, and addCrew clamps
     * the total to the type's crew range.
     */
    private static void recruitCrew() {
        PirateGame2.playerShip.addCrew(PirateGame2.ports[PirateGame2.selectedPort].takeCrew(PirateGame2.playerShip.getCrewShortage()));
    }
    
    private static void raiseStanding(final int nation, final int amount) {
        PirateGame2.standings[nation] = PirateGame.clampInt(PirateGame2.standings[nation] + amount, PirateGame2.minStanding, PirateGame2.maxStanding);
    }
    
    private static void lowerStandings(final int amount) {
        int nation = PirateGame2.standings.length;
        while (--nation >= 0) {
            PirateGame2.standings[nation] = PirateGame.clampInt(PirateGame2.standings[nation] - amount, PirateGame2.minStanding, PirateGame2.maxStanding);
        }
    }
    
    /**
     * Every accepted mission adds to acceptedMissions, shown on the pirate screen beside completed
     * missions.
     */
    private static void setMission(final int missionIndex, final int missionPortIndex, final int missionReward, final int missionTargetPort, final int missionDaysLeft) {
        PirateGame2.missionIndex = missionIndex;
        PirateGame2.missionPortIndex = missionPortIndex;
        PirateGame2.missionReward = missionReward;
        PirateGame2.missionTargetPort = missionTargetPort;
        PirateGame2.missionDaysLeft = missionDaysLeft;
        ++PirateGame2.acceptedMissions;
    }
    
    private static int getMissionIndex() {
        return PirateGame2.missionIndex;
    }
    
    /**
     * Fields: %1 destination, %2 days left, %3 reward, %4 the half-reward penalty.
     */
    private static String getMissionText() {
        if (PirateGame2.missionIndex == -1) {
            return "Visit a tavern in a nearby city to receive your next mission.";
        }
        return PirateGame.format(PirateGame2.missionTexts[PirateGame2.missionIndex], new String[] { getPortName(PirateGame2.missionTargetPort), Integer.toString(PirateGame2.missionDaysLeft), Integer.toString(PirateGame2.missionReward), Integer.toString(PirateGame2.missionReward / 2) });
    }
    
    /**
     * Experience gained depends on the mission type: 1, 2, 3 or 5.
     */
    private static void completeMission() {
        PirateGame.playSound(32);
        addGold(PirateGame2.missionReward);
        addExperience(PirateGame2.missionRewardMultipliers[PirateGame2.missionIndex]);
        ++PirateGame2.completedMissions;
        PirateGame2.missionIndex = -1;
        showMessageDialog(PirateGame.format("Bravo! Here is your reward for a job well done.\n%i|7|%1", Integer.toString(PirateGame2.missionReward)));
    }
    
    /**
     * Costs half the reward; addGold floors the result at 0 gold.
     */
    private static void failMission() {
        PirateGame.playSound(31);
        addGold(-PirateGame2.missionReward / 2);
        PirateGame2.missionIndex = -1;
        showMessageDialog(PirateGame.format("Unfortunately you failed miserably, and for that you will have to pay.\n%i|8|%1", Integer.toString(PirateGame2.missionReward / 2)));
    }
    
    /**
     * Counts down only while a mission is active, and the mission fails when the count reaches 0.
     * A mission accepted with 3 days fails at the end of the third day.
     */
    private static void updateMissionTimer() {
        if (PirateGame2.missionIndex != -1 && --PirateGame2.missionDaysLeft == 0) {
            failMission();
        }
    }
    
    private static boolean isMissionTargetPort() {
        return PirateGame2.missionIndex != -1 && PirateGame2.selectedPort == PirateGame2.missionTargetPort;
    }
    
    /**
     * keyState bit 0x4 turns by +11520, an eighth of a turn, and bit 0x8 by -11520; if both are
     * held, only the first applies. Each call turns a whole eighth, matching the eight ship
     * frames.
     */
    private static void handleSteerInput() {
        if ((GameCanvas.keyState & 0x4) != 0x0) {
            PirateGame2.playerShip.turnShip(11520);
            return;
        }
        if ((GameCanvas.keyState & 0x8) != 0x0) {
            PirateGame2.playerShip.turnShip(-11520);
        }
    }
    
    private static void steerShip() {
        handleSteerInput();
        PirateGame2.playerShip.moveForward();
    }
    
    /**
     * One gold per crew member per week. If gold falls short, paymentDue is set and gold drops to
     * 0.
     */
    private static void payCrewWages() {
        if (PirateGame2.gold < PirateGame2.playerShip.crewCount * 1) {
            PirateGame2.paymentDue = true;
        }
        addGold(-PirateGame2.playerShip.crewCount * 1);
    }
    
    /**
     * Field order must match readCoreState: money, name, mission counts, experience, rank, port,
     * mission fields, paymentDue, ship, standings, tips.
     */
    private static void writeCoreState(final DataOutputStream dataOutputStream) throws IOException {
        dataOutputStream.writeInt(PirateGame2.gold);
        dataOutputStream.writeInt(PirateGame2.bankSavings);
        dataOutputStream.writeUTF(PirateGame2.captainName);
        dataOutputStream.writeInt(PirateGame2.acceptedMissions);
        dataOutputStream.writeInt(PirateGame2.completedMissions);
        dataOutputStream.writeInt(PirateGame2.experience);
        dataOutputStream.writeInt(PirateGame2.rankIndex);
        dataOutputStream.writeInt(PirateGame2.selectedPort);
        dataOutputStream.writeInt(PirateGame2.missionIndex);
        dataOutputStream.writeInt(PirateGame2.missionPortIndex);
        dataOutputStream.writeInt(PirateGame2.missionReward);
        dataOutputStream.writeInt(PirateGame2.missionTargetPort);
        dataOutputStream.writeInt(PirateGame2.missionDaysLeft);
        dataOutputStream.writeBoolean(PirateGame2.paymentDue);
        PirateGame2.playerShip.writeShip(dataOutputStream);
        for (int i = 0; i < PirateGame2.standings.length; ++i) {
            dataOutputStream.writeInt(PirateGame2.standings[i]);
        }
        writeHelpShown(dataOutputStream);
    }
    
    /**
     * startNewGame first rebuilds playerShip, so readShip has hold and upgrade arrays to fill, and
     * supplies defaults for anything not saved.
     */
    private static void readCoreState(final DataInputStream dataInputStream) throws IOException {
        startNewGame("");
        PirateGame2.gold = dataInputStream.readInt();
        PirateGame2.bankSavings = dataInputStream.readInt();
        PirateGame2.captainName = dataInputStream.readUTF();
        PirateGame2.acceptedMissions = dataInputStream.readInt();
        PirateGame2.completedMissions = dataInputStream.readInt();
        PirateGame2.experience = dataInputStream.readInt();
        PirateGame2.rankIndex = dataInputStream.readInt();
        PirateGame2.selectedPort = dataInputStream.readInt();
        PirateGame2.missionIndex = dataInputStream.readInt();
        PirateGame2.missionPortIndex = dataInputStream.readInt();
        PirateGame2.missionReward = dataInputStream.readInt();
        PirateGame2.missionTargetPort = dataInputStream.readInt();
        PirateGame2.missionDaysLeft = dataInputStream.readInt();
        PirateGame2.paymentDue = dataInputStream.readBoolean();
        PirateGame2.playerShip.readShip(dataInputStream);
        for (int i = 0; i < PirateGame2.standings.length; ++i) {
            PirateGame2.standings[i] = dataInputStream.readInt();
        }
        readHelpShown(dataInputStream);
    }
    
    /**
     * The topic is marked only when the tip is shown. With tips off nothing is marked, so turning
     * tips on later still shows each topic once.
     */
    private static void showHelpOnce(final int topic) {
        if (PirateGame.tipsEnabled && !PirateGame2.helpShown[topic]) {
            PirateGame2.helpShown[topic] = true;
            showMessageDialog(PirateGame2.helpTexts[topic]);
        }
    }
    
    private static void resetHelpShown() {
        int topic = 10;
        while (--topic >= 0) {
            PirateGame2.helpShown[topic] = false;
        }
    }
    
    /**
     * Written from topic 9 down to 0; readHelpShown reads in the same order.
     */
    private static void writeHelpShown(final DataOutputStream dataOutputStream) throws IOException {
        int topic = 10;
        while (--topic >= 0) {
            dataOutputStream.writeBoolean(PirateGame2.helpShown[topic]);
        }
    }
    
    private static void readHelpShown(final DataInputStream dataInputStream) throws IOException {
        resetHelpShown();
        int topic = 10;
        while (--topic >= 0) {
            PirateGame2.helpShown[topic] = dataInputStream.readBoolean();
        }
    }
    
    /**
     * Clears the panel arrays, so initCargo must run before the panel is painted or used.
     */
    private static int createCargoSlot(final int id) {
        PirateGame2.cargoScroll = 0;
        PirateGame2.cargoSelection = 0;
        final int slot = PirateGame.allocSlot(8);
        PirateGame.slotIds[slot] = id;
        PirateGame2.marketBuyPrices = null;
        PirateGame2.marketSellPrices = null;
        PirateGame2.shipHold = null;
        PirateGame2.marketHold = null;
        return slot;
    }
    
    /**
     * Copies seven entries of each source, so edits stay local until applyCargoToShip. The used
     * totals are summed once here and then kept by buyOrSellOne.
     */
    private static void initCargo(final int[] buyPrices, final int[] sellPrices, final int[] leftHold, final int[] rightHold, final int shipHoldCapacity, final int marketHoldCapacity, final int buyIconIndex, final int sellIconIndex) {
        PirateGame2.marketBuyPrices = new int[7];
        PirateGame2.marketSellPrices = new int[7];
        PirateGame2.shipHold = new int[7];
        PirateGame2.marketHold = new int[7];
        System.arraycopy(buyPrices, 0, PirateGame2.marketBuyPrices, 0, 7);
        System.arraycopy(sellPrices, 0, PirateGame2.marketSellPrices, 0, 7);
        System.arraycopy(leftHold, 0, PirateGame2.shipHold, 0, 7);
        System.arraycopy(rightHold, 0, PirateGame2.marketHold, 0, 7);
        PirateGame2.shipHoldCapacity = shipHoldCapacity;
        PirateGame2.marketHoldCapacity = marketHoldCapacity;
        PirateGame2.sellIconIndex = sellIconIndex;
        PirateGame2.buyIconIndex = buyIconIndex;
        PirateGame2.marketHoldUsed = 0;
        PirateGame2.shipHoldUsed = 0;
        int item = 7;
        while (--item >= 0) {
            PirateGame2.shipHoldUsed += leftHold[item];
            PirateGame2.marketHoldUsed += rightHold[item];
        }
    }
    
    private static int[] getShipHold() {
        return PirateGame2.shipHold;
    }
    
    public static final int[] getMarketHold() {
        return PirateGame2.marketHold;
    }
    
    // Keeps the selected row inside the four visible rows.
    private static void scrollCargo(final int selection) {
        PirateGame2.cargoSelection = PirateGame.wrapIndex(selection, 0, 7);
        if (PirateGame2.cargoSelection < PirateGame2.cargoScroll) {
            PirateGame2.cargoScroll = PirateGame2.cargoSelection;
            return;
        }
        if (PirateGame2.cargoSelection > PirateGame2.cargoScroll + 4 - 1) {
            PirateGame2.cargoScroll = PirateGame2.cargoSelection - 4 + 1;
        }
    }
    
    /**
     * Each row shows left count, left price, the good's icon, right price and right count; four
     * rows from cargoScroll are drawn, with the selected one highlighted.
     */
    public static final void paintCargoSlot(final int slot, final Graphics graphics) {
        PirateGame.drawFrame(graphics, PirateGame.slotX[slot], PirateGame.slotY[slot], PirateGame.slotWidth[slot], PirateGame.slotHeight[slot]);
        PirateGame.drawCenteredText(graphics, PirateGame.format("Gold: %1", Integer.toString(PirateGame2.gold)));
        final int font = PirateGame.ensureFontSlot(23);
        final int fontHeight = PirateGame.fontHeight(font);
        final int headers = PirateGame.ensureSprite(11);
        final int headerWidth = PirateGame.getImageWidth(headers) / 2;
        final int headerHeight = PirateGame.getImageHeight(headers);
        final int top = PirateGame.slotY[slot];
        PirateGame.drawSpriteScaled(headers, graphics, PirateGame2.buyIconIndex * headerWidth, 0, headerWidth, headerHeight, PirateGame.slotX[slot] + PirateGame.slotWidth[slot] / 4 - headerWidth / 2, top, 20);
        PirateGame.drawSpriteScaled(headers, graphics, PirateGame2.sellIconIndex * headerWidth, 0, headerWidth, headerHeight, PirateGame.slotX[slot] + 3 * PirateGame.slotWidth[slot] / 4 - headerWidth / 2, top, 20);
        final int countsY = top + (headerHeight + fontHeight / 2);
        PirateGame.drawString(font, graphics, new StringBuffer().append(PirateGame2.shipHoldUsed).append("/").append(PirateGame2.shipHoldCapacity).toString(), PirateGame.slotX[slot] + PirateGame.slotWidth[slot] / 4, countsY, 17);
        PirateGame.drawString(font, graphics, new StringBuffer().append(PirateGame2.marketHoldUsed).append("/").append(PirateGame2.marketHoldCapacity).toString(), PirateGame.slotX[slot] + 3 * PirateGame.slotWidth[slot] / 4, countsY, 17);
        final int dividerY = countsY + 3 * fontHeight / 2;
        int rowY = dividerY + PirateGame.drawDivider(graphics, PirateGame.slotX[slot], dividerY, PirateGame.slotWidth[slot]);
        final int listTop = rowY;
        final int listHeight = PirateGame.slotHeight[slot] - listTop + PirateGame.slotY[slot] + 4;
        final int icons = PirateGame.ensureSprite(7);
        final int iconSize = PirateGame.getImageHeight(icons);
        final int halfRow = (iconSize + 2) / 2;
        final int numberWidth = PirateGame.stringWidth(font, "000");
        // Four three-digit numbers and one icon share the width, and the rest is split into four
        // gaps.
        final int gap = (PirateGame.slotWidth[slot] - 4 * numberWidth - iconSize) / 4;
        // Rows cargoScroll to cargoScroll + 3. scrollCargo keeps cargoScroll at 3 or less, so row
        // 6 is the last one drawn.
        final int end = PirateGame2.cargoScroll + Math.min(4, 7);
        for (int row = PirateGame2.cargoScroll; row < end; ++row) {
            if (row == PirateGame2.cargoSelection) {
                graphics.setColor(8352081);
                graphics.fillRect(PirateGame.slotX[slot], rowY, PirateGame.slotWidth[slot], halfRow << 1);
                PirateGame.drawIconPair(graphics, PirateGame.slotX[slot], rowY + halfRow, PirateGame.slotWidth[slot]);
            }
            final int centerY = rowY + halfRow;
            PirateGame.drawString(font, graphics, PirateGame.padNumber(PirateGame2.shipHold[row], 3), PirateGame.slotX[slot] + numberWidth + gap / 2, centerY, 10);
            PirateGame.drawString(font, graphics, PirateGame.padNumber(PirateGame2.marketBuyPrices[row], 3), PirateGame.slotX[slot] + 2 * numberWidth + gap, centerY, 10);
            PirateGame.drawSpriteScaled(icons, graphics, row * iconSize, 0, iconSize, iconSize, PirateGame.slotX[slot] + 2 * numberWidth + 2 * gap, centerY - iconSize / 2, 20);
            PirateGame.drawString(font, graphics, PirateGame.padNumber(PirateGame2.marketHold[row], 3), PirateGame.slotX[slot] + PirateGame.slotWidth[slot] - gap / 2, centerY, 10);
            PirateGame.drawString(font, graphics, PirateGame.padNumber(PirateGame2.marketSellPrices[row], 3), PirateGame.slotX[slot] + PirateGame.slotWidth[slot] - numberWidth - gap, centerY, 10);
            rowY = centerY + halfRow;
            // No separator is drawn below the last visible row.
            if (row != end - 1) {
                rowY += PirateGame.drawHorizontalLine(graphics, PirateGame.slotX[slot], rowY, PirateGame.slotWidth[slot]);
            }
        }
        PirateGame.drawColumnLine(graphics, PirateGame.slotX[slot] + 2 * numberWidth + 3 * gap / 2, listTop, listHeight);
        PirateGame.drawColumnLine(graphics, PirateGame.slotX[slot] + PirateGame.slotWidth[slot] - 2 * numberWidth - 3 * gap / 2, listTop, listHeight);
    }
    
    /**
     * Key action 16 is ignored here; actions 1 and 2 move the selection back and forward, wrapping
     * at both ends.
     */
    public static final void handleCargoKey(final int dialogId, final int keyCode) {
        final int gameAction;
        if ((gameAction = GameCanvas.keyAction(keyCode)) != 16) {
            if (gameAction == 1) {
                scrollCargo(PirateGame2.cargoSelection - 1);
            }
            else if (gameAction == 2) {
                scrollCargo(PirateGame2.cargoSelection + 1);
            }
        }
    }
    
    /**
     * Moves one unit of the selected good per call. Bit 0x4 moves it from the right column to the
     * left and adds the left buy price to gold; bit 0x8 moves it from left to right for the right
     * sell price. On the market the player thus sells at buyPrices and buys at sellPrices, and
     * after a battle both prices are 0.
     */
    public static final void buyOrSellOne() {
        if ((GameCanvas.keyState & 0x4) != 0x0) {
            if (canBuyItem()) {
                addGold(PirateGame2.marketBuyPrices[PirateGame2.cargoSelection]);
                --PirateGame2.marketHold[PirateGame2.cargoSelection];
                --PirateGame2.marketHoldUsed;
                ++PirateGame2.shipHold[PirateGame2.cargoSelection];
                ++PirateGame2.shipHoldUsed;
            }
        }
        else if ((GameCanvas.keyState & 0x8) != 0x0 && canSellItem()) {
            addGold(-PirateGame2.marketSellPrices[PirateGame2.cargoSelection]);
            ++PirateGame2.marketHold[PirateGame2.cargoSelection];
            ++PirateGame2.marketHoldUsed;
            --PirateGame2.shipHold[PirateGame2.cargoSelection];
            --PirateGame2.shipHoldUsed;
        }
    }
    
    /**
     * The right column must hold the good and the left column must have room for one more.
     */
    private static final boolean canBuyItem() {
        return PirateGame2.marketHold[PirateGame2.cargoSelection] > 0 && PirateGame2.shipHoldUsed + 1 <= PirateGame2.shipHoldCapacity;
    }
    
    /**
     * The left column must hold the good, the right column must have room, and gold must cover the
     * price.
     */
    private static final boolean canSellItem() {
        return PirateGame2.shipHold[PirateGame2.cargoSelection] > 0 && PirateGame2.marketHoldUsed + 1 <= PirateGame2.marketHoldCapacity && PirateGame2.gold >= PirateGame2.marketSellPrices[PirateGame2.cargoSelection];
    }
    
    /**
     * The panel fills its parent's inner area.
     */
    public static final void layoutCargoSlot(final int slot) {
        final int layout = PirateGame.slotParents[slot];
        PirateGame.slotX[slot] = PirateGame.innerX[layout];
        PirateGame.slotY[slot] = PirateGame.innerY[layout];
        PirateGame.slotWidth[slot] = PirateGame.innerWidth[layout];
        PirateGame.slotHeight[slot] = PirateGame.innerHeight[layout];
    }
    
    private static int createBankSlot(final int id) {
        final int slot = PirateGame.allocSlot(10);
        PirateGame.slotIds[slot] = id;
        PirateGame2.keyPressCount = 0;
        return slot;
    }
    
    /**
     * Draws one row: savings on the left, the same coin icon as the HUD gold counter, and gold on
     * the right.
     */
    public static final void paintBankPanel(final int slot, final Graphics graphics) {
        PirateGame.drawFrame(graphics, PirateGame.slotX[slot], PirateGame.slotY[slot], PirateGame.slotWidth[slot], PirateGame.slotHeight[slot]);
        PirateGame.drawCenteredText(graphics, "Bank");
        final int font = PirateGame.ensureFontSlot(23);
        final int fontHeight = PirateGame.fontHeight(font);
        final int headers = PirateGame.ensureSprite(11);
        final int headerWidth = PirateGame.getImageWidth(headers) / 2;
        final int headerHeight = PirateGame.getImageHeight(headers);
        final int top = PirateGame.slotY[slot];
        PirateGame.drawSpriteScaled(headers, graphics, 1 * headerWidth, 0, headerWidth, headerHeight, PirateGame.slotX[slot] + PirateGame.slotWidth[slot] / 4 - headerWidth / 2, top, 20);
        PirateGame.drawSpriteScaled(headers, graphics, 0 * headerWidth, 0, headerWidth, headerHeight, PirateGame.slotX[slot] + 3 * PirateGame.slotWidth[slot] / 4 - headerWidth / 2, top, 20);
        final int dividerY = top + (headerHeight + fontHeight / 2);
        int listTop = dividerY;
        listTop += PirateGame.drawDivider(graphics, PirateGame.slotX[slot], listTop, PirateGame.slotWidth[slot]);
        final int listHeight = PirateGame.slotHeight[slot] - listTop + PirateGame.slotY[slot] + 4;
        final int icons = PirateGame.ensureSprite(7);
        final int iconSize = PirateGame.getImageHeight(icons);
        final int halfRow = (iconSize + 2) / 2;
        final int gap = (PirateGame.slotWidth[slot] - 2 * iconSize) / 4;
        final int rowY = listTop + halfRow;
        PirateGame.drawIconPair(graphics, PirateGame.slotX[slot], rowY, PirateGame.slotWidth[slot]);
        PirateGame.drawString(font, graphics, Integer.toString(PirateGame2.bankSavings), PirateGame.slotX[slot] + gap, rowY, 3);
        PirateGame.drawSpriteScaled(icons, graphics, 7 * iconSize, 0, iconSize, iconSize, PirateGame.slotX[slot] + 2 * gap + iconSize / 2, rowY - iconSize / 2, 20);
        PirateGame.drawString(font, graphics, Integer.toString(PirateGame2.gold), PirateGame.slotX[slot] + PirateGame.slotWidth[slot] - gap, rowY, 3);
        PirateGame.drawColumnLine(graphics, PirateGame.slotX[slot] + 2 * gap, listTop, listHeight);
        PirateGame.drawColumnLine(graphics, PirateGame.slotX[slot] + PirateGame.slotWidth[slot] - 2 * gap, listTop, listHeight);
    }
    
    /**
     * Bit 0x4 moves gold into savings and bit 0x8 moves savings back to gold; a step larger than
     * the source is skipped. With neither key held, the press count resets, so the next press
     * starts at 1 coin.
     */
    public static final void handleBankKey() {
        if ((GameCanvas.keyState & 0x4) != 0x0) {
            updateTransferMode(false);
            final int step = bankTransferStep();
            if (PirateGame2.gold >= step) {
                PirateGame2.gold -= step;
                PirateGame2.bankSavings += step;
            }
        }
        else if ((GameCanvas.keyState & 0x8) != 0x0) {
            updateTransferMode(true);
            final int step = bankTransferStep();
            if (PirateGame2.bankSavings >= step) {
                PirateGame2.gold += step;
                PirateGame2.bankSavings -= step;
            }
        }
        else {
            PirateGame2.keyPressCount = 0;
        }
    }
    
    // The longer the key is held, the larger the power of ten moved per step.
    private static final int bankTransferStep() {
        final int available = PirateGame2.depositMode ? PirateGame2.bankSavings : PirateGame2.gold;
        int step = 1;
        // Example: 30 presses give 2 boosts. With 500 available the step becomes 100; with 50
        // available it stops at 10, because 100 exceeds 50.
        int boosts = PirateGame2.keyPressCount / 12;
        while (--boosts >= 0 && step * 10 <= available) {
            step *= 10;
        }
        return step;
    }
    
    private static final void updateTransferMode(final boolean depositMode) {
        if (depositMode == PirateGame2.depositMode) {
            ++PirateGame2.keyPressCount;
            return;
        }
        // A change of direction restarts the count at 1, so the speed-up never carries over.
        PirateGame2.depositMode = depositMode;
        PirateGame2.keyPressCount = 1;
    }
    
    /**
     * Height fits the header, half a line and one icon row, capped at the parent's height, and the
     * slot is centred vertically.
     */
    public static final void layoutBankSlot(final int slot) {
        final int fontHeight = PirateGame.fontHeight(PirateGame.ensureFontSlot(23));
        final int headerHeight = PirateGame.getImageHeight(PirateGame.ensureSprite(11));
        final int rowHeight = PirateGame.getImageHeight(PirateGame.ensureSprite(7)) + 2;
        final int height = headerHeight + fontHeight / 2 + rowHeight + 2;
        final int layout = PirateGame.slotParents[slot];
        PirateGame.slotWidth[slot] = PirateGame.innerWidth[layout];
        PirateGame.slotHeight[slot] = Math.min(PirateGame.innerHeight[layout], height);
        PirateGame.slotX[slot] = PirateGame.innerX[layout];
        PirateGame.slotY[slot] = PirateGame.innerY[layout] + (PirateGame.innerHeight[layout] - PirateGame.slotHeight[slot]) / 2;
    }
    
    /**
     * Every stat comes from the type's shipStats row, and crew is random between the minimum and
     * maximum. The hold starts empty, no upgrades are fitted, and heading keeps its old value.
     */
    public final void initShip(final int x, final int y, final int type, final int ownerType) {
        this.spriteIndex = 16 + PirateGame2.shipSpriteBase[type];
        this.shipTypeIndex = type;
        this.cargoHold = new int[7];
        this.upgradeOwned = new boolean[3];
        this.speedFixed = PirateGame2.shipStats[this.shipTypeIndex][5] << 8;
        this.hullHealth = PirateGame2.shipStats[this.shipTypeIndex][0];
        this.crewCount = PirateGame.random(PirateGame2.shipStats[this.shipTypeIndex][2], 1 + PirateGame2.shipStats[this.shipTypeIndex][3]);
        this.cannons = PirateGame2.shipStats[this.shipTypeIndex][4];
        this.ownerType = ownerType;
        this.setPosition(x, y);
    }
    
    /**
     * Copies type, hold, upgrades, crew, speed, hull and cannons from source at the given
     * position; heading is not copied.
     */
    public final void initShipFrom(final PirateGame2 source, final int x, final int y) {
        this.initShip(x, y, source.shipTypeIndex, source.ownerType);
        System.arraycopy(source.cargoHold, 0, this.cargoHold, 0, 7);
        System.arraycopy(source.upgradeOwned, 0, this.upgradeOwned, 0, 3);
        this.crewCount = source.crewCount;
        this.speedFixed = source.speedFixed;
        this.hullHealth = source.hullHealth;
        this.cannons = source.cannons;
    }
    
    public final void copyShip(final PirateGame2 source) {
        this.initShipFrom(source, source.posX, source.posY);
    }
    
    public final void paintShip(final Graphics graphics) {
        PirateGame.drawSpriteAt(PirateGame.getSprite(this.spriteIndex), graphics, this.heading / 11520, this.getScreenX(), this.getScreenY());
    }
    
    /**
     * Returns 30% of shipStats column 5 in 8.8 fixed point; this is the floor for battle damage to
     * speedFixed.
     */
    public final int getMinSpeed() {
        // Example: a Pinnace with speed 12 gives 12 * 256 * 30 / 100 = 921, against a full 3072.
        return PirateGame2.shipStats[this.shipTypeIndex][5] * 256 * 30 / 100;
    }
    
    /**
     * Fixed step of 42 units per tick along the heading, with sin for X and cos for Y, both
     * negated; moveShip then applies the coast checks.
     */
    private void moveForward() {
        this.moveShip(-PirateGame.mulFixed(42, PirateGame.sinFixed(this.heading)), -PirateGame.mulFixed(42, PirateGame.cosFixed(this.heading)));
    }
    
    /**
     * Same direction as moveForward, but with a given distance and no coast check.
     */
    public final void moveAhead(final int distance) {
        this.posX -= PirateGame.mulFixed(distance, PirateGame.sinFixed(this.heading));
        this.posY -= PirateGame.mulFixed(distance, PirateGame.cosFixed(this.heading));
    }
    
    public final void moveBy(final int dx, final int dy) {
        this.posX += dx;
        this.posY += dy;
    }
    
    public final void turnShip(final int angle) {
        this.heading = wrapAngle(this.heading + angle);
    }
    
    public final int getTurnArc() {
        return PirateGame2.shipStats[this.shipTypeIndex][6];
    }
    
    private int getCargoCapacity() {
        return PirateGame2.shipStats[this.shipTypeIndex][1];
    }
    
    private int getCargoUsed() {
        int item = 7;
        int used = 0;
        while (--item >= 0) {
            used += this.cargoHold[item];
        }
        return used;
    }
    
    /**
     * Integer percent, rounded down.
     */
    private int getHullPercent() {
        return this.hullHealth * 100 / PirateGame2.shipStats[this.shipTypeIndex][0];
    }
    
    /**
     * Example: a Pinnace (price 5000) at half hull gives 50 * 5000 * 75 / 10000 = 1875, and 3750
     * at full hull.
     */
    private int getSaleValue() {
        return this.getHullPercent() * PirateGame2.shipStats[this.shipTypeIndex][7] * 75 / 10000;
    }
    
    /**
     * Half the price, scaled by the missing hull. Example: a Pinnace at 50% hull costs 50 * 50 *
     * 5000 / 10000 = 1250.
     */
    private int getDamageCost() {
        return (100 - this.getHullPercent()) * 50 * PirateGame2.shipStats[this.shipTypeIndex][7] / 10000;
    }
    
    private void resetShipStats() {
        this.hullHealth = PirateGame2.shipStats[this.shipTypeIndex][0];
        this.speedFixed = PirateGame2.shipStats[this.shipTypeIndex][5] << 8;
        this.cannons = PirateGame2.shipStats[this.shipTypeIndex][4];
    }
    
    private boolean isFullHull() {
        return this.hullHealth == PirateGame2.shipStats[this.shipTypeIndex][0];
    }
    
    public final boolean isSunk() {
        return this.hullHealth == 0;
    }
    
    private boolean hasCrewSpace() {
        return this.crewCount != PirateGame2.shipStats[this.shipTypeIndex][3];
    }
    
    private void addCrew(final int amount) {
        this.crewCount = PirateGame.clampInt(this.crewCount + amount, PirateGame2.shipStats[this.shipTypeIndex][2], PirateGame2.shipStats[this.shipTypeIndex][3]);
    }
    
    private int getCrewShortage() {
        return PirateGame2.shipStats[this.shipTypeIndex][3] - this.crewCount;
    }
    
    /**
     * Example: fortifying (upgrade 0, 25%) a Pinnace costs 25 * 5000 / 100 = 1250.
     */
    private int getUpgradePrice(final int upgrade) {
        return PirateGame2.upgradePrices[upgrade] * PirateGame2.shipStats[this.shipTypeIndex][7] / 100;
    }
    
    private boolean hasUpgrade(final int upgrade) {
        return this.upgradeOwned[upgrade];
    }
    
    private void installUpgrade(final int upgrade) {
        this.upgradeOwned[upgrade] = true;
    }
    
    public final int getPrizeValue() {
        return this.cannons / 2;
    }
    
    // Each attack type has four damage rates: hull, crew, speed and cannons.
    public final void applyBattleDamage(final int attackType, final int strength, final int scale) {
        int rate = attackType << 2;
        // Example: attack type 0, strength 10, scale 128 gives 512 * 10 * 128 >> 8 = 2560, then /
        // 100 = 25 hull, or 18 with upgrade 0. Crew loss comes to 7 and cannon loss to 5 by the
        // same steps.
        int hullDamage = (PirateGame2.damageRates[rate++] * strength * scale >> 8) / 100;
        if (this.upgradeOwned[0]) {
            hullDamage = 75 * hullDamage / 100;
        }
        this.hullHealth = Math.max(this.hullHealth - hullDamage, 0);
        final int crewLoss = (PirateGame2.damageRates[rate++] * strength * scale >> 8) / 100;
        this.crewCount = Math.max(this.crewCount - crewLoss, 0);
        // Speed damage skips the >> 8 because speedFixed is kept in 8.8 fixed point. It never
        // drops below getMinSpeed, which is 30% of the type's base.
        final int speedLoss = PirateGame2.damageRates[rate++] * strength * scale / 100;
        this.speedFixed = Math.max(this.speedFixed - speedLoss, this.getMinSpeed());
        final int cannonLoss = (PirateGame2.damageRates[rate] * strength * scale >> 8) / 100;
        this.cannons = Math.max(this.cannons - cannonLoss, 0);
    }
    
    private String getShipName() {
        return PirateGame2.shipNames[this.shipTypeIndex];
    }
    
    public final String getShipShortName() {
        return PirateGame2.shipShortNames[this.shipTypeIndex];
    }
    
    public final int getShipTypeClass() {
        return PirateGame2.shipClasses[this.shipTypeIndex];
    }
    
    /**
     * The budget scales with cargo capacity, and cheaper goods get more units. Example: a Pinnace
     * (capacity 25) rolling 50 has budget 1251; food (10) gets 1251 * 264 / 100000 = 3, gems (75)
     * get 0.
     */
    public final void randomizeHold() {
        final int budget = 1 + PirateGame.random(30, 80) * PirateGame2.shipStats[this.shipTypeIndex][1];
        int item = 7;
        while (--item >= 0) {
            this.cargoHold[item] = budget * 264 / (PirateGame2.cargoBasePrices[item] * 10000);
        }
    }
    
    /**
     * Order: position, speed, heading, type, hull, crew, cannons, hold from good 6 down, owner,
     * upgrades from 2 down; readShip mirrors it.
     */
    private void writeShip(final DataOutputStream dataOutputStream) throws IOException {
        dataOutputStream.writeInt(this.posX);
        dataOutputStream.writeInt(this.posY);
        dataOutputStream.writeInt(this.speedFixed);
        dataOutputStream.writeInt(this.heading);
        dataOutputStream.writeInt(this.shipTypeIndex);
        dataOutputStream.writeInt(this.hullHealth);
        dataOutputStream.writeInt(this.crewCount);
        dataOutputStream.writeInt(this.cannons);
        int item = this.cargoHold.length;
        while (--item >= 0) {
            dataOutputStream.writeInt(this.cargoHold[item]);
        }
        dataOutputStream.writeInt(this.ownerType);
        int upgrade = this.upgradeOwned.length;
        while (--upgrade >= 0) {
            dataOutputStream.writeBoolean(this.upgradeOwned[upgrade]);
        }
    }
    
    /**
     * Fills the existing arrays, so cargoHold and upgradeOwned must already be allocated, as
     * initShip does.
     */
    private void readShip(final DataInputStream dataInputStream) throws IOException {
        this.posX = dataInputStream.readInt();
        this.posY = dataInputStream.readInt();
        this.speedFixed = dataInputStream.readInt();
        this.heading = dataInputStream.readInt();
        this.shipTypeIndex = dataInputStream.readInt();
        this.hullHealth = dataInputStream.readInt();
        this.crewCount = dataInputStream.readInt();
        this.cannons = dataInputStream.readInt();
        int item = this.cargoHold.length;
        while (--item >= 0) {
            this.cargoHold[item] = dataInputStream.readInt();
        }
        this.ownerType = dataInputStream.readInt();
        int upgrade = this.upgradeOwned.length;
        while (--upgrade >= 0) {
            this.upgradeOwned[upgrade] = dataInputStream.readBoolean();
        }
    }
    
    /**
     * Reads one port record: marker and docking positions, name, size, ship class, specialty and
     * its price, tier, visited flag and shipyard level. The market arrays are created empty for
     * restockMarket to fill.
     */
    private void loadPort(final DataInputStream dataInputStream, final int portIndex) throws IOException {
        this.posX = dataInputStream.readInt();
        this.posY = dataInputStream.readInt();
        this.homeX = dataInputStream.readInt();
        this.homeY = dataInputStream.readInt();
        this.portName = dataInputStream.readUTF();
        this.portSize = dataInputStream.readByte();
        this.shipClassIndex = dataInputStream.readByte();
        this.specialtyIndex = dataInputStream.readByte();
        this.specialtyPrice = dataInputStream.readShort();
        this.portTier = dataInputStream.readByte();
        this.visited = (dataInputStream.readByte() == 1);
        this.shipyardLevel = dataInputStream.readByte();
        this.portIndex = portIndex;
        this.stockLevels = new int[7];
        this.buyPrices = new int[7];
        this.sellPrices = new int[7];
        this.rumourItem = 7;
    }
    
    /**
     * True within 768 units (three tiles) of the port's marker, since 768 squared is 589824; the
     * squares are taken in long.
     */
    private boolean isNear(final int x, final int y) {
        final long dx = this.posX - x;
        final long dy = this.posY - y;
        return dx * dx + dy * dy < 589824L;
    }
    
    /**
     * Each item's price starts at its base ±25%. A port's specialty uses specialtyPrice instead; an
     * item named by rumourItem (set from gossip) uses rumourPrice. The value 7 matches no item
     * and means no override.
     */
    private void restockMarket() {
        int priceTotal = 0;
        int item = 7;
        while (--item >= 0) {
            // Example: spice (base 32) rolling +10 becomes 32 + 320 / 100 = 35.
            int price = PirateGame2.cargoBasePrices[item] + PirateGame2.cargoBasePrices[item] * PirateGame.random(-25, 25) / 100;
            if (item == this.specialtyIndex) {
                price = this.specialtyPrice;
            }
            else if (item == this.rumourItem) {
                price = this.rumourPrice;
            }
            // The spread is 2.5% to 12.5% of the price on each side. Example: price 35 rolling 20
            // gives 700 / 200 = 3, so buy 32 and sell 38.
            final int spread = PirateGame.random(5, 25) * price / 200;
            this.buyPrices[item] = price - spread;
            priceTotal += this.buyPrices[item];
            this.sellPrices[item] = price + spread;
        }
        int stockItem = 7;
        while (--stockItem >= 0) {
            // Stock grows with port capacity and shrinks with the good's buy price relative to the
            // sum of all buy prices. Example: capacity 1000, roll 50, price total 250 and buy
            // price 25 give 1000 * 50 * 250 / 250000 = 50.
            this.stockLevels[stockItem] = PirateGame2.portCapacities[this.portSize] * PirateGame.random(40, 80) * priceTotal / (this.buyPrices[stockItem] * 10000);
        }
        final int[] offered = new int[PirateGame2.shipsForSale.length];
        // The first ship type is always for sale. Larger ports add one more tier per size step,
        // each with a 70% chance. portSize must not exceed 4, the last index of shipsForSale.
        offered[0] = PirateGame2.shipsForSale[0];
        int offeredCount = 1;
        for (int tier = 1; tier <= this.portSize; ++tier) {
            if (PirateGame.randomPercent() < 70) {
                offered[offeredCount++] = PirateGame2.shipsForSale[tier];
            }
        }
        this.itemIds = new int[offeredCount];
        System.arraycopy(offered, 0, this.itemIds, 0, offeredCount);
        // Recruits are rerolled at each restock within the port's crew range.
        this.recruitableCrew = PirateGame.random(PirateGame2.crewRanges[2 * this.shipClassIndex], PirateGame2.crewRanges[1 + 2 * this.shipClassIndex]);
        this.taskType = PirateGame.weightedRandom(PirateGame2.eventChances);
        // Rumour: another port, a good other than that port's specialty, and a price within 25% of
        // base.
        if (this.taskType == 0) {
            this.taskTarget = randomOtherPort(this.portIndex);
            this.taskSubtype = pickRumourItem(this.taskTarget);
            this.taskValue = PirateGame2.cargoBasePrices[this.taskSubtype] + PirateGame2.cargoBasePrices[this.taskSubtype] * PirateGame.random(-25, 25) / 100;
        }
        else if (this.taskType == 1) {
            // Report: a nation 0 to 3 and a text picked using that nation's standing.
            this.taskTarget = PirateGame.random(0, 4);
            this.taskSubtype = PirateGame.weightedIndexFor(PirateGame2.rewardWeights, PirateGame2.standings[this.taskTarget]);
        }
        // rumourRestocks counts weekly restocks. When it reaches 0, the gossip price override ends;
        // setRumour starts it at 6.
        if (this.rumourRestocks > 0 && --this.rumourRestocks == 0) {
            this.rumourItem = 7;
        }
        // Mission types unlock by experience. The scan finds the highest type whose threshold is
        // met, so types 0 to 2 are always open and type 3 needs 40.
        int categoryCount = 1;
        int limit = 4;
        while (--limit >= 0) {
            if (PirateGame2.experience >= PirateGame2.missionTypeExperience[limit]) {
                categoryCount = 1 + limit;
                break;
            }
        }
        this.portCategory = PirateGame.random(0, categoryCount);
        // portLevel is the highest level in the type's range whose xpThresholds entry is met, or
        // the range's low end. Example: type 3 (levels 2 to 4) with 120 experience gives level 3.
        this.portLevel = PirateGame2.xpLevelRanges[this.portCategory << 1];
        int level = 1 + PirateGame2.xpLevelRanges[(this.portCategory << 1) + 1];
        while (true) {
            --level;
            if (level < PirateGame2.xpLevelRanges[this.portCategory << 1]) {
                break;
            }
            if (PirateGame2.experience >= PirateGame2.xpThresholds[level]) {
                this.portLevel = level;
                break;
            }
        }
        this.portPriceBase = PirateGame.random(PirateGame2.goldRewardRanges[this.portCategory << 1], PirateGame2.goldRewardRanges[(this.portCategory << 1) + 1]);
        this.nearPortIndex = randomOtherPort(this.portIndex);
        // Days allowed are 180% of the sailing days to the destination, at least 3. Example: 5
        // days gives 9.
        this.portDistance = Math.max(180 * daysBetweenPorts(this.portIndex, this.nearPortIndex) / 100, 3);
    }
    
    private String getMissionDescription() {
        return PirateGame.format(PirateGame2.missionTexts[this.portCategory], new String[] { getPortName(this.nearPortIndex), Integer.toString(this.portDistance), Integer.toString(this.portPriceBase), Integer.toString(this.portPriceBase / 2) });
    }
    
    /**
     * The rumour text index is 2 * good, plus 1 when the rumoured price is at or above base.
     * Example: food (base 10) rumoured at 8 uses text 0.
     */
    private String getTradeText() {
        if (this.taskType == 0) {
            return PirateGame.format(PirateGame2.rumorTexts[2 * this.taskSubtype + ((this.taskValue < PirateGame2.cargoBasePrices[this.taskSubtype]) ? 0 : 1)], getPortName(this.taskTarget));
        }
        if (this.taskType == 1) {
            return PirateGame.format(PirateGame2.piracyTexts[this.taskSubtype], PirateGame2.nationNames[this.taskTarget]);
        }
        return randomPirateQuote();
    }
    
    /**
     * A heard rumour is applied to the target port's next restocks, and this tavern switches to
     * quotes until its own next restock.
     */
    private void finishTrade() {
        if (this.taskType == 0) {
            setRumourPrice(this.taskTarget, this.taskSubtype, this.taskValue);
        }
        this.taskType = 2;
    }
    
    private void markVisited() {
        this.visited = true;
    }
    
    private int getCapacity() {
        return PirateGame2.portCapacities[this.portSize];
    }
    
    /**
     * True within 2048 units (96 pixels) of the view centre on both axes, wider than the 128 by
     * 112 window.
     */
    private boolean isOnScreen() {
        return Math.abs(PirateGame2.viewCenterX - this.posX) <= 2048 && Math.abs(PirateGame2.viewCenterY - this.posY) <= 2048;
    }
    
    /**
     * Draws the marker frame for the port size, then the name, or ??? if not visited, with a
     * one-pixel shadow. Visited ports also get the tier icon, and the text shifts right by one
     * icon.
     */
    private void paintPortLabel(final Graphics graphics) {
        final int sprite = PirateGame.getSprite(20);
        final int halfWidth = PirateGame.spriteFrameWidth(sprite) / 2;
        int screenX = toScreenX(this.posX);
        final int screenY = toScreenY(this.posY) - PirateGame.spriteFrameHeight(sprite) / 2;
        PirateGame.drawSpriteAt(sprite, graphics, this.portSize / 2, screenX - halfWidth, screenY);
        final String label = this.visited ? this.portName : "???";
        final int font = PirateGame.ensureFontSlot(22);
        if (this.visited) {
            final int icons = PirateGame.ensureSprite(7);
            final int iconSize = PirateGame.getImageHeight(icons);
            PirateGame.drawSpriteScaled(icons, graphics, iconSize * (19 + this.portTier), 0, iconSize, iconSize, screenX - (PirateGame.stringWidth(font, new StringBuffer().append(label).append(" ").toString()) + iconSize / 2) / 2, screenY - iconSize, 20);
            screenX += iconSize;
        }
        graphics.setColor(0);
        PirateGame.drawString(font, graphics, label, screenX, screenY, 33);
        graphics.setColor(65399);
        PirateGame.drawString(font, graphics, label, screenX - 1, screenY - 1, 33);
    }
    
    private int takeCrew(final int wanted) {
        final int taken = Math.min(wanted, this.recruitableCrew);
        this.recruitableCrew -= taken;
        return taken;
    }
    
    private int randomOtherItem() {
        return PirateGame.randomOtherThan(this.specialtyIndex, 0, 7);
    }
    
    private void setRumour(final int rumourItem, final int rumourPrice) {
        this.rumourItem = rumourItem;
        this.rumourPrice = rumourPrice;
        this.rumourRestocks = 6;
    }
    
    private void writeMarket(final DataOutputStream dataOutputStream) throws IOException {
        int item = 7;
        while (--item >= 0) {
            // Each item writes buy price, sell price and stock together, from item 6 down to 0;
            // readMarket must read them in the same interleaved order.
            dataOutputStream.writeInt(this.buyPrices[item]);
            dataOutputStream.writeInt(this.sellPrices[item]);
            dataOutputStream.writeInt(this.stockLevels[item]);
        }
        // The offer count is written before the offers, so readMarket can size itemIds.
        dataOutputStream.writeInt(this.itemIds.length);
        int offer = this.itemIds.length;
        while (--offer >= 0) {
            dataOutputStream.writeInt(this.itemIds[offer]);
        }
        dataOutputStream.writeInt(this.recruitableCrew);
        dataOutputStream.writeInt(this.rumourItem);
        dataOutputStream.writeInt(this.rumourPrice);
        dataOutputStream.writeInt(this.rumourRestocks);
        dataOutputStream.writeInt(this.taskType);
        dataOutputStream.writeInt(this.taskTarget);
        dataOutputStream.writeInt(this.taskSubtype);
        dataOutputStream.writeInt(this.taskValue);
        dataOutputStream.writeInt(this.portCategory);
        dataOutputStream.writeInt(this.portLevel);
        dataOutputStream.writeInt(this.portPriceBase);
        dataOutputStream.writeInt(this.nearPortIndex);
        dataOutputStream.writeInt(this.portDistance);
    }
    
    /**
     * Reads into the arrays that loadPort created, so loadPorts must have run first.
     */
    private void readMarket(final DataInputStream dataInputStream) throws IOException {
        int item = 7;
        while (--item >= 0) {
            this.buyPrices[item] = dataInputStream.readInt();
            this.sellPrices[item] = dataInputStream.readInt();
            this.stockLevels[item] = dataInputStream.readInt();
        }
        this.itemIds = new int[dataInputStream.readInt()];
        int offer = this.itemIds.length;
        while (--offer >= 0) {
            this.itemIds[offer] = dataInputStream.readInt();
        }
        this.recruitableCrew = dataInputStream.readInt();
        this.rumourItem = dataInputStream.readInt();
        this.rumourPrice = dataInputStream.readInt();
        this.rumourRestocks = dataInputStream.readInt();
        this.taskType = dataInputStream.readInt();
        this.taskTarget = dataInputStream.readInt();
        this.taskSubtype = dataInputStream.readInt();
        this.taskValue = dataInputStream.readInt();
        this.portCategory = dataInputStream.readInt();
        this.portLevel = dataInputStream.readInt();
        this.portPriceBase = dataInputStream.readInt();
        this.nearPortIndex = dataInputStream.readInt();
        this.portDistance = dataInputStream.readInt();
    }
    
    static {
        final String[] cargoNames = { "food", "sugar", "spice", "Tobbaco", "rum", "gems", "guns" };
        cityMenuNames = new String[] { "Market", "Docks", "Tavern", "Bank", "Status", "Sail away" };
        // Ids are the commands handleTownAction tests. Bank (36) is removed by id in showCityMenu,
        // so it may sit anywhere in the table.
        cityMenuIds = new int[] { 31, 30, 32, 36, 33, 34 };
        docksMenuNames = new String[] { "Buy", "Repair", "Upgrade" };
        // Upgrade must stay last, because showDocksMenu drops the last entry at shipyard level 3.
        docksMenuIds = new int[] { 35, 37, 36 };
        tavernMenuNames = new String[] { "Recruit", "Mission", "Gossip" };
        tavernMenuIds = new int[] { 38, 39, 40 };
        seaMenuNames = new String[] { "Enter port", "Sail to", "Status" };
        // Order matters: showSeaList drops entries from the front.
        seaMenuIds = new int[] { 51, 52, 33 };
        statusMenuNames = new String[] { "Pirate", "Stock", "Mission" };
        statusMenuIds = new int[] { 54, 55, 56 };
        ingameMenuNames = new String[] { "Main menu", "Settings", "Help", "Exit" };
        // Ids are the commands handleIngameAction tests; Exit's id 6 is also the entry
        // openIngameMenu reselects.
        ingameMenuIds = new int[] { 10, 3, 4, 6 };
        PirateGame2.dialogTexts = new String[2];
        PirateGame2.dialogButtons = new int[2];
        pirateQuotes = new String[] { "Redbeard eats pirates like you for breakfast.", "It seems that it's easy pickings in the South, and Cortez and his crew have also packed up and left. A whole city of gold!", "A real pirate should have a parrot, and if he doesn\u2019t have one he should catch one. There is lots of parrots around.", "One of the many advantages of rum is that it help to cope with lost ships. Especially your own ship.", "A hook instead of a hand is very impractical because it heats up to much in the sun.", "They say that Redbeard's beard is not red at all, there is just no living witnesses to prove otherwise.", "Laziness is when you're holding the wheel with your legs while heading for the reef, because you hands are occupied by rum.", "Being a pirate should be legal. There would of course have to be taxes but lost lives could be counted as operating costs.", "Hard to say what caused a headache - the rum or the brawl from the night before.", "Giant squid are just things we use to scare the young ones so that they don\u2019t become pirates. Who needs competition.", "The cannon is an natural extension of a pirate's manhood. Misfires should not be commented on.", "Do you have good bird food for you parrot? If not come to the \"Limping Helmsman\". We have the best prices on the market.", "Sailing the greats seas there is always an urge to step on land, at least for a bit. Thankfully the urge always passes quickly.", "We don\u2019t serve clients without a dark past in this bar.", "About a month ago a new model of the Sloop went into production. Too bad the boarding tests didn\u2019t go as planed.", "Shaving your beard at the table is very impolite, and brave.", "At this bar brawls start no earlier then 7pm, but end no later then 4am.", "Surveys say that the cook is the only untouchable crew member on the ship, at least until someone finds a shoe lace in their soup.", "The biggest pirate by far was Flexible John. He was 7.05\" tall." };
        daysInMonth = new byte[] { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };
        eventCategoryWeights = new int[] { 40, 30, 20, 10 };
        // Each row's length must match the row of eventIds beside it.
        eventSubWeights = new int[][] { { 40, 40, 5, 5 }, { 85, 5, 10 }, { 50, 50 }, { 30, 5, 5, 55, 5 } };
        eventIds = new int[][] { { 0, 1, 2, 3 }, { 4, 5, 6 }, { 7, 8 }, { 9, 10, 11, 12, 13 } };
        rankNames = new String[] { "Scoundrel", "Deck-hand", "Seaman", "Pirate", "Skipper", "Sea Wolf", "Boatswain", "Capitan", "Admiral", "Terror of the seas" };
        // Ten ranks; both threshold tables need one entry per name.
        rankExpThresholds = new int[] { 0, 21, 41, 81, 161, 321, 641, 1281, 2561, 5121 };
        rankGoldThresholds = new int[] { 0, 5001, 10001, 22001, 44001, 55001, 66001, 77001, 88001, 99001 };
        missionRewardMultipliers = new int[] { 1, 2, 3, 5 };
        PirateGame2.minStanding = 0;
        PirateGame2.maxStanding = 100;
        PirateGame2.captainName = "INCO";
        PirateGame2.standings = new int[4];
        helpTexts = new String[] { "The Caribbean awaits!\nUse the RIGHT/LEFT buttons to steer you ship.\n\nThe screen always displays the current date as well as the amount of food in your ships hold.\n\nPress the ACTION button to access the menu.\n\nYou can access the help menu on any screen by pressing #.", "TO PORT:\n- visit a nearby city;\nSAIL TO:\n- move to an already visited city;\nSTATUS:\n- info about the games status;", "In the in game menu you can: \n- go back to the main menu (Main Menu);\n- change game settings (Options);\n- get help (Help);\n- exit game (Exit);", "SEA BATTLE:\n- use UP/DOWN buttons to adjust movement distance;\n- use LEFT/RIGHT buttons to adjust turn angle;\n- then use ACTION button to choose attack type;", "MARKET:\n- here you can haggle to buy stuff and sell you loot;\nDOCKS:\n- repair, upgrade or buy a new ship;\nTAVERN:\n- many interesting things await you at the Tavern;", "BUY:\n- when you buy a new ship your old one is sold together with its hold at current market prices;\nUPGRADE:\n- you can upgrade your ship only in certain ports, but it is well worth the gold;\nREPAIR:\n- fix you ship only if there is damage, any missing cannons will be replaced during repairs;", "The market is where you sell all your loot.\n\nPrices of certain articles change from time to time. Some cities specialize in different things then others.\n\nThe left side shows what is in your ships hold and the sale price. The right side shows the amount of free space in your hold and the purchase price. Press LEFT/RIGHT to buy/sell and UP/DOWN to scroll through the list.", "RECRUIT:\n- find new sailors;\nMISSION:\n- here you can find a new mission, but be careful because not completing one is painful;\nGOSSIP:\n- listen to gossip to obtain useful info, some of which can make you lots of money;", "PIRATE:\n- your stats;\nSHIPS HOLD:\n- hold stats;\nMISSION:\n- info about current mission;", "BANK:\n- here you can store your treasure and collect it later in any other pirate town;" };
        helpShown = new boolean[10];
        shipClasses = new int[] { 0, 1, 2, 2, 2, 3, 3, 2, 2, 3, 4, 4, 3, 5 };
        standingChanges = new int[] { 1, 1, 1, 2, 2, 2, 4, 3, 5, 6, 5, 12, 10, 20 };
        shipRatings = new int[] { 0, 1, 1, 1, 2, 2, 2, 3, 4, 4, 4, 4, 4, 4 };
        shipSpriteBase = new int[] { 0, 0, 0, 0, 1, 1, 1, 2, 2, 3, 3, 3, 3, 3 };
        attackOdds = new int[] { 128, 512 };
        shipCategories = new int[] { 0, 0, 2, 1, 0, 2, 1, 0, 0, 0, 2, 1, 1, 1 };
        shipNames = new String[] { "Pinnace", "Sloop", "Bloody Sloop", "War Sloop", "Brig", "Bloody Brig", "War Brig", "Barque", "Merchant", "Frigate", "Bloody Frigate", "War Frigate", "Galeon", "War Galeon" };
        shipShortNames = new String[] { "Pinnace", "Sloop", "B.Sloop", "W.Sloop", "Brig", "B.Brig", "W.Brig", "Barque", "Merchant", "Frigate", "B.Frigate", "W.Frigate", "Galeon", "W.Galeon" };
        // Column 7, the price, also drives trade-in, repair and upgrade costs.
        shipStats = new int[][] { { 50, 25, 8, 40, 8, 12, 100, 5000, 0 }, { 80, 40, 12, 60, 10, 11, 100, 10000, 0 }, { 90, 50, 15, 70, 14, 12, 100, 10000, 1 }, { 100, 60, 20, 80, 16, 10, 100, 10000, 2 }, { 120, 70, 25, 120, 20, 9, 90, 25000, 0 }, { 150, 80, 30, 150, 24, 10, 90, 25000, 1 }, { 170, 80, 36, 180, 30, 9, 90, 25000, 2 }, { 120, 100, 20, 100, 14, 8, 80, 32000, 0 }, { 140, 120, 20, 100, 16, 8, 75, 40000, 0 }, { 200, 90, 36, 180, 28, 10, 80, 60000, 0 }, { 220, 90, 40, 200, 32, 10, 90, 60000, 1 }, { 240, 90, 50, 250, 40, 9, 90, 60000, 2 }, { 300, 140, 40, 200, 32, 8, 75, 90000, 0 }, { 350, 90, 60, 300, 40, 8, 80, 90000, 2 } };
        upgradeTexts = new String[] { "Do you want to fortify your ship for %1?\n\nThis will make you ship more resistant to cannon ball hits. ", "Do you want you upgrade you cannon which destroy your enemies sails for %1?\n\nThese special cannon and cannon balls rip big holes in your enemies sails, slowing them down.", "Do you want to upgrade you cannons designed to take out the enemy crew for %1?\n\nThese special cannon balls do not cause too much damage to the ship, but are designed to eliminate as much enemy crew as possible. " };
        upgradePrices = new int[] { 25, 15, 15 };
        // Rows of four per attack type 0 to 2.
        damageRates = new int[] { 512, 153, 0, 102, 102, 512, 0, 0, 51, 0, 102, 0 };
        cargoBasePrices = new int[] { 10, 18, 32, 48, 56, 75, 25 };
        shipsForSale = new int[] { 0, 1, 4, 7, 8 };
        portCapacities = new int[] { 500, 1000, 1500, 3000, 5000 };
        // Five pairs, one per shipClassIndex.
        crewRanges = new int[] { 2, 5, 2, 10, 5, 20, 10, 30, 15, 50 };
        eventChances = new int[] { 30, 20, 50 };
        rumorTexts = new String[] { "%1, a shipment full of animals and crops has just come from the continent.", "%1, food shortage, they will pay good money for a shipment of food.", "%1, a very good a big crop of sugar cane!", "%1, pirates hijacked a transport. Sugar shortage on the local markets.", "%1, the spice trade season is in full swing!", "%1, warehouse fire! Stockpiles of spice have been completely destroyed.", "%1, exceptionally good tobacco crop. ", "%1, a hurricane has once again destroyed the tobacco plantation.", "%1, the Navy has sacked a pirate hideout! An unprecedented amount of rum barrels is one of the things they found!", "%1, it is thought that the pirates are responsible for the disappearance of rum transports. We have not been able to prove this thus far.", "%1, pirates are selling their priceless loot. ", "%1, all the local beauties are doing their best to charm guests who have come for the Caribbean Festival.", "%1, the fort is liquidating its old equipment.", "%1, fear of terrifying pirates has caused the local population to buy out all the weapons." };
        piracyTexts = new String[] { "%1, thankfully you haven't gotten under skin yet. You can safely sail their waters.", "%1, say you've caused them a lot of grief. Best you stay far away from their waters.", "%1, are offering insane amount of gold for you head. Their ships will show no mercy." };
        rewardWeights = new int[] { 25, 45, 30 };
        nationNames = new String[] { "Spain", "England", "France", "Holland", "Pirates" };
        missionTypeExperience = new int[] { 0, 0, 0, 40 };
        xpLevelRanges = new int[] { 0, 2, 0, 2, 0, 2, 2, 4 };
        xpThresholds = new int[] { 0, 20, 50, 100, 200 };
        goldRewardRanges = new int[] { 200, 500, 500, 750, 750, 1500, 1500, 2500 };
        // Each text takes %1 destination, %2 days, %3 reward and %4 penalty, the order
        // getMissionText and getMissionDescription supply.
        missionTexts = new String[] { "A very important message must be delivered to %1.\n%i|9|%2\n%i|7|%3\n%i|8|%4", "Can you smuggle something into %1?\n%i|9|%2\n%i|7|%3\n%i|8|%4", "Hey! I have to get to %1 urgently. Are you sailing there?\n%i|9|%2\n%i|7|%3\n%i|8|%4", "Can you escort an important person to %1?\n%i|9|%2\n%i|7|%3\n%i|8|%4" };
    }
}
