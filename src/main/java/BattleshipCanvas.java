/*
 * Plays a Battleship match on a 9 by 9 grid drawn as isometric tiles: the player deploys five
 * ships by hand or at random, the CPU's ships are placed at random, and the sides alternate fire
 * until one reaches 17 hits, the total ship cells. Progress is a state machine in screenState;
 * paint draws each state and advances most transitions, while keyPressed drives the menu,
 * placement, aiming and firing. playerGrid and cpuGrid hold the game facts, and renderGrid,
 * placeShip and clearShip mirror them into tile layers. initScreen must run first, since it sets
 * texts, layout, sound and the starting state -1.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Grid positions are passed as (col, row) while both grids are indexed [row][col]. The CPU's cell
 * ids are row * 9 + col, so id 40 is row 4, column 4, and id 80 is the bottom-right cell.
 */
public final class BattleshipCanvas extends GameCanvas {
   
    /**
     * Set true by pause; cleared again by initScreen, resume and exitGame.
     */
    public boolean paused;
    /**
     * True only when pause stopped a player that was in the STARTED state; resume then restarts
     * the hit or miss sound that matches screenState -5 or -6.
     */
    private boolean soundStopped;
    /**
     * Local copy of the host's sound setting as of the last initScreen or resume. resume compares
     * it with game.soundEnabled so the players are only rebuilt or closed when that setting has
     * changed.
     */
    private boolean soundEnabled;
    private boolean soundStarted;
    private MainCanvas game;
    private LayerManager layers;
    private BoardLayers board;
    public Player hitPlayer;
    public Player missPlayer;
    /**
     * Left edge of the 216 by 144 view window into the layers. It scrolls only as far as needed to
     * keep the 24-pixel-wide cursor on screen.
     */
    private int viewX;
    private int viewY;
    /**
     * Screen offset of the board, width / 2 - 108 and height / 2 - 72, which centres the 216 by
     * 144 board; set in initScreen.
     */
    private int boardX;
    private int boardY;
    private Sprite cursor;
    /**
     * Cursor cell, each 0..8. During the CPU's turn it is the cell being fired at, and
     * updateTargetWeights and prioritizeTargets read it as the shot cell.
     */
    private int cursorCol;
    private int cursorRow;
    /**
     * Cell of the player's last miss. The CPU turn moves the cursor, so state -8 restores this
     * cell when the player's turn returns and aiming resumes where it stopped.
     */
    private int savedCol;
    private int savedRow;
    // Cell values: > 0 ship id, 0 water, -1 miss, -2 hit, -3 revealed ship
    private byte[][] playerGrid = new byte[9][9];
    /**
     * Same encoding as playerGrid, holding the CPU's fleet; it is filled at random during the -1
     * setup paint.
     */
    private byte[][] cpuGrid = new byte[9][9];
    private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    /**
     * Ship ids double as grid values, menu rows (menuSelection) and shipIcon tile indices. Id 1
     * covers 2 cells, ids 2 and 3 cover 3, id 4 covers 4 and id 5 covers 5: 17 cells in all, which
     * is the hit count that ends the game.
     */
    private byte minesweeperId = 1;  
    private byte submarineId = 2;
    private byte frigateId = 3;
    private byte battleshipId = 4;
    private byte carrierId = 5;
    /**
     * Points at one of the two name arrays below, chosen by game.language in initScreen and
     * resume; the index is ship id - 1.
     */
    private String[] shipLabels;
    private String[] englishShipNames = {"MineSweeper", "SubMarine", "Frigate", "BattleShip", "AirCraftCarrier"};
    private String[] vietnameseShipNames = {"Tàu phá mìn", "Tàu ngầm", "Tàu khu trục", "Tàu thiết giáp", "Tàu sân bay"};
    /**
     * Left edge of the menu rows, computed as (width - labelWidth - 24) >> 1 so a 24-pixel icon
     * plus one label is centred.
     */
    private int menuX;
    private int menuY;
    /**
     * Offset that centres one font line inside a 24-pixel menu row: (24 - fontHeight) >> 1.
     */
    private int menuTextOffset;
    /**
     * Indexed by ship id - 1. A flag is set as soon as its ship is picked from the menu, which
     * greys its row and stops it being picked again.
     */
    private boolean[] shipPlaced = new boolean[5];
    /**
     * Highlighted menu row and the ship id being placed, 1..5; reset to 1 in the -1 setup.
     */
    private byte menuSelection;
    /**
     * Orientation of the ship being placed and scratch space during random placement. True lays a
     * ship along increasing columns from its anchor cell, false along increasing rows.
     */
    private boolean horizontal;
    /**
     * Whether the ship under placement fits at the cursor; confirming the placement is refused
     * while this is false.
     */
    private boolean placementValid;
    /**
     * Game phase: -1 setup, -2 deploy title slides up, 0 ship menu, 1 placing a ship, -3 START
     * banner slides in, -4 one idle paint, 2 player aims, -5 hit animation, -6 miss animation, -7
     * CPU fires, -8 turn change, 3 win, 4 loss. In negative states keyPressed allows only pausing.
     */
    public byte screenState;
    /**
     * 0 while the player fires and 1 while the CPU fires; it is flipped only in state -8.
     */
    private byte turn;
    /**
     * Player score; every player hit adds 100 times the current multiplier.
     */
    public int score;
    /**
     * Grows by one with each consecutive player hit and is reset to 1 when the turn passes to the
     * CPU, so three hits in a row score 100 + 200 + 300 = 600.
     */
    private int multiplier;
    /**
     * Ship cells hit by each side so far; reaching 17 ends the match.
     */
    private byte playerHits;
    private byte cpuHits;
    // CPU targeting queue: [cell id (row * 9 + col), weight]
    private byte[][] cellOrder = new byte[81][2];
    /**
     * Number of cells the CPU has fired at; their ids occupy the tail of the queue, cellOrder[81 -
     * processedCount] through cellOrder[80].
     */
    private byte processedCount;
    /**
     * Number of follow-up cells queued at cellOrder[0] through cellOrder[candidateCount - 1].
     * While it is above zero the CPU fires at cellOrder[0] without consulting weights.
     */
    private byte candidateCount;
    
    /**
     * Index order is shared with vietnameseTexts; initScreen and resume read both arrays by
     * position.
     */
    private String[] englishTexts = {"START", "YOU WIN", "YOU LOSE", "LOADING...", "SHIP DEPLOYMENT",
            "Player", "CPU", "Player Turn", "CPU Turn", "Rotate", "Exit", "Select", "Quick"};
    private String[] vietnameseTexts = {"BẮT ĐẦU", "THẮNG", "THUA", "Đang Tải...", "TRIỂN KHAI TÀU",
            "Người", "Máy", "Lượt người", "Lượt máy", "Xoay", "Thoát", "Chọn", "Nhanh"};
    private String startText;
    private String winText;
    private String loseText;
    private String loadingText;
    private String deployText;
    private String playerLabel;
    private String cpuLabel;
    private String playerTurnText;
    private String cpuTurnText;
    private String rotateText;
    private String exitText;
    /**
     * Cached string forms of score and multiplier, rebuilt only when those values change, so paint
     * does no formatting.
     */
    private String scoreText;
    private String multiplierText;
    private String selectText;
    private String quickText;
    
    private int startX;
    private int winX;
    private int loseX;
    private int loadingX;
    private int deployX;
    private int playerLabelX;
    private int cpuLabelX;
    private int playerTurnX;
    private int cpuTurnX;
    /**
     * Top y that centres one font line vertically; used by the loading text, the START banner, the
     * turn banners and the end texts.
     */
    private int textY;
    private int exitX;
    private int selectX;
    /**
     * Index into board.fireFrames for the animated fire tile, advanced by advanceAnimation once
     * per paint in the animated states.
     */
    private int animFrame;
    /**
     * Moving coordinate shared by two animations: the y of the deploy title in state -2, then the
     * x of the START banner in state -3.
     */
    private int slideY;
   
    /**
     * Builds the layers once; game state is set later by initScreen and the -1 paint. Passing
     * false to GameCanvas keeps key events flowing to keyPressed.
     */
    public BattleshipCanvas(MainCanvas game, boolean suppressKey) {
        super(false);
        setFullScreenMode(true);
        this.game = game;
        layers = new LayerManager();
        board = new BoardLayers();
        // Every board layer goes into the LayerManager, which paint draws in one call through the
        // view window.
        board.appendTo(layers);
        cursor = board.getCursor();
    }
    
    /**
     * Maps a grid cell to isometric pixels within the board: x = (col + row) * 12 and y = (row + 8
     * - col) * 8. Cell (4, 4) gives (96, 64), (0, 8) gives (96, 128) and (8, 0) gives (96, 0), so
     * x spans 0..192 and y 0..128, matching the 216 by 144 board with the 24-pixel cursor.
     */
    private void moveCursor(int col, int row) {
        board.getCursor().setPosition((col + row) * 12, (row + 8 - col) << 3);
    }

    /**
     * Draws ship shipType anchored at (col, row) and writes its id into playerGrid. Each grid cell
     * lives on one of two tile layers chosen by the parity of col + row, at tile ((col + row) / 2,
     * (row + 8 - col) / 2), so a ship's cells alternate between the even and odd layers and the
     * tile offsets depend on the anchor's parity. Each cell gets its own tile index, so the ship's
     * picture is assembled piece by piece. Callers check canPlaceShip first.
     */
    private void placeShip(byte shipType, int col, int row, boolean horizontal) {
        // Example: anchor (3, 4) gives baseCol 3 and baseRow (4 + 8 - 3) / 2 = 4; 3 + 4 is odd, so
        // the first cell goes on the odd layer at tile (3, 4).
        int baseCol = (col + row) / 2;
        int baseRow = (row + 8 - col) / 2;
        if (horizontal) {
            switch (shipType) {
                case 1: if (col < 8) {
                        // From an even anchor, each step right alternates layers and the tiles run
                        // (0,0), (0,-1), (1,-1), (1,-2), (2,-2) relative to the base; from an odd
                        // anchor they run (0,0), (1,0), (1,-1), (2,-1), (2,-2).
                        if ((col + row) % 2 == 0) {
                            board.getShipLayerEven().setCell(baseCol, baseRow, 19);
                            board.getShipLayerOdd().setCell(baseCol, baseRow - 1, 20);
                        } else {
                            board.getShipLayerOdd().setCell(baseCol, baseRow, 19);
                            board.getShipLayerEven().setCell(baseCol + 1, baseRow, 20);
                        }
                        playerGrid[row][col] = 1;
                        playerGrid[row][col + 1] = 1;
                        return;
                    }
                case 2: if (col < 7) {
                        if ((col + row) % 2 == 0) {
                            board.getShipLayerEven().setCell(baseCol, baseRow, 14);
                            board.getShipLayerOdd().setCell(baseCol, baseRow - 1, 15);
                            board.getShipLayerEven().setCell(baseCol + 1, baseRow - 1, 16);
                        } else {
                            board.getShipLayerOdd().setCell(baseCol, baseRow, 14);
                            board.getShipLayerEven().setCell(baseCol + 1, baseRow, 15);
                            board.getShipLayerOdd().setCell(baseCol + 1, baseRow - 1, 16);
                        }
                        playerGrid[row][col] = shipType;
                        playerGrid[row][col + 1] = shipType;
                        playerGrid[row][col + 2] = shipType;
                        return;
                    }
                case 3: if (col < 7) {
                        if ((col + row) % 2 == 0) {
                            board.getShipLayerEven().setCell(baseCol, baseRow, 24);
                            board.getShipLayerOdd().setCell(baseCol, baseRow - 1, 25);
                            board.getShipLayerEven().setCell(baseCol + 1, baseRow - 1, 26);
                        } else {
                            board.getShipLayerOdd().setCell(baseCol, baseRow, 24);
                            board.getShipLayerEven().setCell(baseCol + 1, baseRow, 25);
                            board.getShipLayerOdd().setCell(baseCol + 1, baseRow - 1, 26);
                        }
                        playerGrid[row][col] = shipType;
                        playerGrid[row][col + 1] = shipType;
                        playerGrid[row][col + 2] = shipType;
                        return;
                    }
                case 4: if (col < 6) {
                        if ((col + row) % 2 == 0) {
                            board.getShipLayerEven().setCell(baseCol, baseRow, 31);
                            board.getShipLayerOdd().setCell(baseCol, baseRow - 1, 32);
                            board.getShipLayerEven().setCell(baseCol + 1, baseRow - 1, 33);
                            board.getShipLayerOdd().setCell(baseCol + 1, baseRow - 2, 34);
                        } else {
                            board.getShipLayerOdd().setCell(baseCol, baseRow, 31);
                            board.getShipLayerEven().setCell(baseCol + 1, baseRow, 32);
                            board.getShipLayerOdd().setCell(baseCol + 1, baseRow - 1, 33);
                            board.getShipLayerEven().setCell(baseCol + 2, baseRow - 1, 34);
                        }
                        playerGrid[row][col] = shipType;
                        playerGrid[row][col + 1] = shipType;
                        playerGrid[row][col + 2] = shipType;
                        playerGrid[row][col + 3] = shipType;
                        return;
                    }
                case 5: if (col < 5) {
                        if ((col + row) % 2 == 0) {
                            board.getShipLayerEven().setCell(baseCol, baseRow, 40);
                            board.getShipLayerOdd().setCell(baseCol, baseRow - 1, 41);
                            board.getShipLayerEven().setCell(baseCol + 1, baseRow - 1, 42);
                            board.getShipLayerOdd().setCell(baseCol + 1, baseRow - 2, 43);
                            board.getShipLayerEven().setCell(baseCol + 2, baseRow - 2, 44);
                        } else {
                            board.getShipLayerOdd().setCell(baseCol, baseRow, 40);
                            board.getShipLayerEven().setCell(baseCol + 1, baseRow, 41);
                            board.getShipLayerOdd().setCell(baseCol + 1, baseRow - 1, 42);
                            board.getShipLayerEven().setCell(baseCol + 2, baseRow - 1, 43);
                            board.getShipLayerOdd().setCell(baseCol + 2, baseRow - 2, 44);
                        }
                        playerGrid[row][col] = shipType;
                        playerGrid[row][col + 1] = shipType;
                        playerGrid[row][col + 2] = shipType;
                        playerGrid[row][col + 3] = shipType;
                        playerGrid[row][col + 4] = shipType;
                    }
                    return;
            }
        } else {
            switch (shipType) {
                case 1: if (row < 8) {
                        if ((col + row) % 2 == 0) {
                            board.getShipLayerEven().setCell(baseCol, baseRow, 17);
                            board.getShipLayerOdd().setCell(baseCol, baseRow, 18);
                        } else {
                            board.getShipLayerOdd().setCell(baseCol, baseRow, 17);
                            board.getShipLayerEven().setCell(baseCol + 1, baseRow + 1, 18);
                        }
                        playerGrid[row][col] = 1;
                        playerGrid[row + 1][col] = 1;
                        return;
                    }
                case 2: if (row < 7) {
                        if ((col + row) % 2 == 0) {
                            board.getShipLayerEven().setCell(baseCol, baseRow, 11);
                            board.getShipLayerOdd().setCell(baseCol, baseRow, 12);
                            board.getShipLayerEven().setCell(baseCol + 1, baseRow + 1, 13);
                        } else {
                            board.getShipLayerOdd().setCell(baseCol, baseRow, 11);
                            board.getShipLayerEven().setCell(baseCol + 1, baseRow + 1, 12);
                            board.getShipLayerOdd().setCell(baseCol + 1, baseRow + 1, 13);
                        }
                        playerGrid[row][col] = shipType;
                        playerGrid[row + 1][col] = shipType;
                        playerGrid[row + 2][col] = shipType;
                        return;
                    }
                case 3: if (row < 7) {
                        if ((col + row) % 2 == 0) {
                            board.getShipLayerEven().setCell(baseCol, baseRow, 21);
                            board.getShipLayerOdd().setCell(baseCol, baseRow, 22);
                            board.getShipLayerEven().setCell(baseCol + 1, baseRow + 1, 23);
                        } else {
                            board.getShipLayerOdd().setCell(baseCol, baseRow, 21);
                            board.getShipLayerEven().setCell(baseCol + 1, baseRow + 1, 22);
                            board.getShipLayerOdd().setCell(baseCol + 1, baseRow + 1, 23);
                        }
                        playerGrid[row][col] = shipType;
                        playerGrid[row + 1][col] = shipType;
                        playerGrid[row + 2][col] = shipType;
                        return;
                    }
                case 4: if (row < 6) {
                        if ((col + row) % 2 == 0) {
                            board.getShipLayerEven().setCell(baseCol, baseRow, 27);
                            board.getShipLayerOdd().setCell(baseCol, baseRow, 28);
                            board.getShipLayerEven().setCell(baseCol + 1, baseRow + 1, 29);
                            board.getShipLayerOdd().setCell(baseCol + 1, baseRow + 1, 30);
                        } else {
                            board.getShipLayerOdd().setCell(baseCol, baseRow, 27);
                            board.getShipLayerEven().setCell(baseCol + 1, baseRow + 1, 28);
                            board.getShipLayerOdd().setCell(baseCol + 1, baseRow + 1, 29);
                            board.getShipLayerEven().setCell(baseCol + 2, baseRow + 2, 30);
                        }
                        playerGrid[row][col] = shipType;
                        playerGrid[row + 1][col] = shipType;
                        playerGrid[row + 2][col] = shipType;
                        playerGrid[row + 3][col] = shipType;
                        return;
                    }
                case 5: if (row < 5) {
                        if ((col + row) % 2 == 0) {
                            board.getShipLayerEven().setCell(baseCol, baseRow, 35);
                            board.getShipLayerOdd().setCell(baseCol, baseRow, 36);
                            board.getShipLayerEven().setCell(baseCol + 1, baseRow + 1, 37);
                            board.getShipLayerOdd().setCell(baseCol + 1, baseRow + 1, 38);
                            board.getShipLayerEven().setCell(baseCol + 2, baseRow + 2, 39);
                        } else {
                            board.getShipLayerOdd().setCell(baseCol, baseRow, 35);
                            board.getShipLayerEven().setCell(baseCol + 1, baseRow + 1, 36);
                            board.getShipLayerOdd().setCell(baseCol + 1, baseRow + 1, 37);
                            board.getShipLayerEven().setCell(baseCol + 2, baseRow + 2, 38);
                            board.getShipLayerOdd().setCell(baseCol + 2, baseRow + 2, 39);
                        }
                        playerGrid[row][col] = shipType;
                        playerGrid[row + 1][col] = shipType;
                        playerGrid[row + 2][col] = shipType;
                        playerGrid[row + 3][col] = shipType;
                        playerGrid[row + 4][col] = shipType;
                    }
                    return;
            }
            
        }
    }

    /**
     * Undoes placeShip for the same arguments by writing tile 0 into the same layer cells and 0
     * into playerGrid. Ids 2 and 3 share a branch because both cover three cells and differ only
     * in tile indices. The caller must pass the anchor and orientation the ship was drawn with, or
     * other cells are blanked.
     */
    private void clearShip(byte shipType, int col, int row, boolean horizontal) {
        int baseCol = (col + row) / 2;
        int baseRow = (row + 8 - col) / 2;
        if (horizontal) {
            switch (shipType) {
                case 1: if (col < 8) {
                        if ((col + row) % 2 == 0) {
                            board.getShipLayerEven().setCell(baseCol, baseRow, 0);
                            board.getShipLayerOdd().setCell(baseCol, baseRow - 1, 0);
                        } else {
                            board.getShipLayerOdd().setCell(baseCol, baseRow, 0);
                            board.getShipLayerEven().setCell(baseCol + 1, baseRow, 0);
                        }
                        playerGrid[row][col] = 0;
                        playerGrid[row][col + 1] = 0;
                        return;
                    }
                case 2:
                case 3: if (col < 7) {
                        if ((col + row) % 2 == 0) {
                            board.getShipLayerEven().setCell(baseCol, baseRow, 0);
                            board.getShipLayerOdd().setCell(baseCol, baseRow - 1, 0);
                            board.getShipLayerEven().setCell(baseCol + 1, baseRow - 1, 0);
                        } else {
                            board.getShipLayerOdd().setCell(baseCol, baseRow, 0);
                            board.getShipLayerEven().setCell(baseCol + 1, baseRow, 0);
                            board.getShipLayerOdd().setCell(baseCol + 1, baseRow - 1, 0);
                        }
                        playerGrid[row][col] = 0;
                        playerGrid[row][col + 1] = 0;
                        playerGrid[row][col + 2] = 0;
                        return;
                    }
                case 4: if (col < 6) {
                        if ((col + row) % 2 == 0) {
                            board.getShipLayerEven().setCell(baseCol, baseRow, 0);
                            board.getShipLayerOdd().setCell(baseCol, baseRow - 1, 0);
                            board.getShipLayerEven().setCell(baseCol + 1, baseRow - 1, 0);
                            board.getShipLayerOdd().setCell(baseCol + 1, baseRow - 2, 0);
                        } else {
                            board.getShipLayerOdd().setCell(baseCol, baseRow, 0);
                            board.getShipLayerEven().setCell(baseCol + 1, baseRow, 0);
                            board.getShipLayerOdd().setCell(baseCol + 1, baseRow - 1, 0);
                            board.getShipLayerEven().setCell(baseCol + 2, baseRow - 1, 0);
                        }
                        playerGrid[row][col] = 0;
                        playerGrid[row][col + 1] = 0;
                        playerGrid[row][col + 2] = 0;
                        playerGrid[row][col + 3] = 0;
                        return;
                    }
                case 5: if (col < 5) {
                        if ((col + row) % 2 == 0) {
                            board.getShipLayerEven().setCell(baseCol, baseRow, 0);
                            board.getShipLayerOdd().setCell(baseCol, baseRow - 1, 0);
                            board.getShipLayerEven().setCell(baseCol + 1, baseRow - 1, 0);
                            board.getShipLayerOdd().setCell(baseCol + 1, baseRow - 2, 0);
                            board.getShipLayerEven().setCell(baseCol + 2, baseRow - 2, 0);
                        } else {
                            board.getShipLayerOdd().setCell(baseCol, baseRow, 0);
                            board.getShipLayerEven().setCell(baseCol + 1, baseRow, 0);
                            board.getShipLayerOdd().setCell(baseCol + 1, baseRow - 1, 0);
                            board.getShipLayerEven().setCell(baseCol + 2, baseRow - 1, 0);
                            board.getShipLayerOdd().setCell(baseCol + 2, baseRow - 2, 0);
                        }
                        playerGrid[row][col] = 0;
                        playerGrid[row][col + 1] = 0;
                        playerGrid[row][col + 2] = 0;
                        playerGrid[row][col + 3] = 0;
                        playerGrid[row][col + 4] = 0;
                    }
                    return;
            }
        } else {
            switch (shipType) {
                case 1: if (row < 8) {
                        if ((col + row) % 2 == 0) {
                            board.getShipLayerEven().setCell(baseCol, baseRow, 0);
                            board.getShipLayerOdd().setCell(baseCol, baseRow, 0);
                        } else {
                            board.getShipLayerOdd().setCell(baseCol, baseRow, 0);
                            board.getShipLayerEven().setCell(baseCol + 1, baseRow + 1, 0);
                        }
                        playerGrid[row][col] = 0;
                        playerGrid[row + 1][col] = 0;
                        return;
                    }
                case 2:
                case 3: if (row < 7) {
                        if ((col + row) % 2 == 0) {
                            board.getShipLayerEven().setCell(baseCol, baseRow, 0);
                            board.getShipLayerOdd().setCell(baseCol, baseRow, 0);
                            board.getShipLayerEven().setCell(baseCol + 1, baseRow + 1, 0);
                        } else {
                            board.getShipLayerOdd().setCell(baseCol, baseRow, 0);
                            board.getShipLayerEven().setCell(baseCol + 1, baseRow + 1, 0);
                            board.getShipLayerOdd().setCell(baseCol + 1, baseRow + 1, 0);
                        }
                        playerGrid[row][col] = 0;
                        playerGrid[row + 1][col] = 0;
                        playerGrid[row + 2][col] = 0;
                        return;
                    }
                case 4: if (row < 6) {
                        if ((col + row) % 2 == 0) {
                            board.getShipLayerEven().setCell(baseCol, baseRow, 0);
                            board.getShipLayerOdd().setCell(baseCol, baseRow, 0);
                            board.getShipLayerEven().setCell(baseCol + 1, baseRow + 1, 0);
                            board.getShipLayerOdd().setCell(baseCol + 1, baseRow + 1, 0);
                        } else {
                            board.getShipLayerOdd().setCell(baseCol, baseRow, 0);
                            board.getShipLayerEven().setCell(baseCol + 1, baseRow + 1, 0);
                            board.getShipLayerOdd().setCell(baseCol + 1, baseRow + 1, 0);
                            board.getShipLayerEven().setCell(baseCol + 2, baseRow + 2, 0);
                        }
                        playerGrid[row][col] = 0;
                        playerGrid[row + 1][col] = 0;
                        playerGrid[row + 2][col] = 0;
                        playerGrid[row + 3][col] = 0;
                        return;
                    }
                case 5: if (row < 5) {
                        if ((col + row) % 2 == 0) {
                            board.getShipLayerEven().setCell(baseCol, baseRow, 0);
                            board.getShipLayerOdd().setCell(baseCol, baseRow, 0);
                            board.getShipLayerEven().setCell(baseCol + 1, baseRow + 1, 0);
                            board.getShipLayerOdd().setCell(baseCol + 1, baseRow + 1, 0);
                            board.getShipLayerEven().setCell(baseCol + 2, baseRow + 2, 0);
                        } else {
                            board.getShipLayerOdd().setCell(baseCol, baseRow, 0);
                            board.getShipLayerEven().setCell(baseCol + 1, baseRow + 1, 0);
                            board.getShipLayerOdd().setCell(baseCol + 1, baseRow + 1, 0);
                            board.getShipLayerEven().setCell(baseCol + 2, baseRow + 2, 0);
                            board.getShipLayerOdd().setCell(baseCol + 2, baseRow + 2, 0);
                        }
                        playerGrid[row][col] = 0;
                        playerGrid[row + 1][col] = 0;
                        playerGrid[row + 2][col] = 0;
                        playerGrid[row + 3][col] = 0;
                        playerGrid[row + 4][col] = 0;
                    }
                    return;
            }
            
        }
    }

    /**
     * True when the ship fits inside the grid from (col, row) and every cell it would cover is 0.
     * A ship of length n needs its start below 10 - n, so the carrier (5 cells) needs col < 5
     * horizontally and then covers columns col..col + 4. Only water counts as free, so ships and
     * shot cells both block; an unknown id gives false. It is static and takes the grid as a
     * parameter, so it serves both the player's placement and the CPU's.
     */
    private static boolean canPlaceShip(byte[][] grid, byte shipType, int col, int row, boolean horizontal) {
        if (horizontal) {
            switch (shipType) {
                case 1: if (col < 8) {
                        return grid[row][col] == 0 && grid[row][col + 1] == 0;
                    }
                    return false;
                case 2: 
                case 3: if (col < 7) {
                    return grid[row][col] == 0 && grid[row][col + 1] == 0 && grid[row][col + 2] == 0;
                }
                return false;
                case 4: if (col < 6) {
                    return grid[row][col] == 0 && grid[row][col + 1] == 0 && grid[row][col + 2] == 0 && grid[row][col + 3] == 0;
                }
                return false;
                case 5: if (col < 5) {
                    return grid[row][col] == 0 && grid[row][col + 1] == 0 && grid[row][col + 2] == 0 && grid[row][col + 3] == 0 && grid[row][col + 4] == 0;
                }
                return false;
            }
        } else {
            switch (shipType) {
                case 1: if (row < 8) {
                        return grid[row][col] == 0 && grid[row + 1][col] == 0;
                    }
                    return false;
                case 2: 
                case 3: if (row < 7) {
                    return grid[row][col] == 0 && grid[row + 1][col] == 0 && grid[row + 2][col] == 0;
                }
                return false;
                case 4: if (row < 6) {
                    return grid[row][col] == 0 && grid[row + 1][col] == 0 && grid[row + 2][col] == 0 && grid[row + 3][col] == 0;
                }
                return false;
                case 5: if (row < 5) {
                    return grid[row][col] == 0 && grid[row + 1][col] == 0 && grid[row + 2][col] == 0 && grid[row + 3][col] == 0 && grid[row + 4][col] == 0;
                }
                return false;
            }
            
        }
        return false;
    }

    /**
     * Linear search for the queue slot holding cellId. After the -1 setup the queue holds each id
     * 0..80 exactly once and swaps only reorder it, so any valid id is found.
     */
    private int findCellIndex(int cellId) {
        for (int i = 0; i < 81; i++) {
            if (cellOrder[i][0] == cellId) {
                return i;
            }
        }
        return -1;
    }
    
    /**
     * Swaps id and weight together so each weight stays with its cell; every reordering of the
     * queue goes through here.
     */
    private void swapCells(int i, int j) {
        byte temp = cellOrder[i][0];
        cellOrder[i][0] = cellOrder[j][0];
        cellOrder[j][0] = temp;
        byte tempWeight = cellOrder[i][1];
        cellOrder[i][1] = cellOrder[j][1];
        cellOrder[j][1] = tempWeight;
    }
    
    /**
     * Moves the highest-weight unshot cell to slot 0, where the -7 paint reads the next target.
     * Only slots below 81 - processedCount are searched, so shot cells are skipped. The comparison
     * is strict, so on equal weights the earliest slot wins, and the shuffle in the -1 setup makes
     * that order random.
     */
    private void selectBestCell() {
        int best = 0;
        for (int i = 1; i < 81 - processedCount; i++) {
            if (cellOrder[best][1] < cellOrder[i][1]) {
                best = i;
            }
        }
        swapCells(0, best);
    }
    
    /**
     * Decodes the id as row = id / 9 and col = id % 9 (id 40 is row 4, column 4) and reports
     * whether playerGrid still holds an unhit ship there.
     */
    private boolean hasShip(byte cellId) {
        byte row = (byte) (cellId / 9);
        byte col = (byte) (cellId % 9);
        if (playerGrid[row][col] > 0) {
            return true;
        }
        return false;
    }
    
    // After a hit, queues neighbouring cells along a randomly chosen direction
    // (1 = up, 2 = down, 4 = right, 8 = left); step accumulates tried directions.
    private void prioritizeTargets() {
        // Called with the cursor on a fresh hit and nothing queued. Cells are swapped into slot
        // candidateCount and onward, so the queue keeps them in the order added and the CPU fires
        // at them first-in first-out.
        Random rand = new Random();
        // Precedence makes this 1 << (n % 4), one of 1, 2, 4 or 8.
        int direction = 1 << Math.abs(rand.nextInt()) % 4;
        // step is the sum of the direction bits already tried; at 15 all four have failed and the
        // loop ends.
        int step = 0;

        while (step < 15) {
            if (direction == 1) {
                if (cursorRow > 0) {
                    int distance;
                    // Walks outward over cells not yet fired at (value >= 0), queueing each one.
                    // The walk stops after queueing the first cell that holds no ship, so at most
                    // one water cell is queued per side.
                    for (distance = 1; cursorRow - distance >= 0 && playerGrid[cursorRow - distance][cursorCol] >= 0; distance++) {
                        swapCells(findCellIndex((cursorRow - distance) * 9 + cursorCol), candidateCount);
                        candidateCount++;
                        if (!hasShip(cellOrder[candidateCount - 1][0])) {
                            break;
                        }
                    }
                    // distance > 1 means at least one cell was queued this way. The opposite side
                    // is then queued as well unless down is already in step; 2, 6, 10 and 14 are
                    // exactly the sums with the down bit set and the up bit clear.
                    if (distance > 1) {
                        if (step != 2 && step != 6 && step != 10 && step != 14) {
                            for (int i = 1; cursorRow + i <= 8 && playerGrid[cursorRow + i][cursorCol] >= 0; i++) {
                                swapCells(findCellIndex((cursorRow + i) * 9 + cursorCol), candidateCount);
                                candidateCount++;
                                if (!hasShip(cellOrder[candidateCount - 1][0])) {
                                    return;
                                }
                            }
                        }
                        return;
                    }
                }
                // Nothing was queued (top edge or a shot neighbour), so pick another direction: at
                // step 0, 1 << (n % 3 + 1) gives 2, 4 or 8; after down failed, 4 or 8; the other
                // sums use fixed choices.
                if (step == 0) {
                    direction = 1 << Math.abs(rand.nextInt()) % 3 + 1;
                } else if (step == 2) {
                    direction = 1 << Math.abs(rand.nextInt()) % 2 + 2;
                } else if (step == 4 || step == 8 || step == 12) {
                    direction = 2;
                } else if (step == 6) {
                    direction = 8;
                } else if (step == 10) {
                    direction = 4;
                }
                // Adds the up bit; the other branches add 2, 4 and 8 the same way.
                step++;
            } else if (direction == 2) {
                if (cursorRow < 8) {
                    int distance;
                    // Same walk downward, bounded by row 8.
                    for (distance = 1; cursorRow + distance <= 8 && playerGrid[cursorRow + distance][cursorCol] >= 0; distance++) {
                        swapCells(findCellIndex((cursorRow + distance) * 9 + cursorCol), candidateCount);
                        candidateCount++;
                        if (!hasShip(cellOrder[candidateCount - 1][0])) {
                            break;
                        }
                    }
                    if (distance > 1) {
                        // Skips the reverse walk when up was already tried: 1, 5, 9 and 13 are the
                        // sums with the up bit set and the down bit clear.
                        if (step != 1 && step != 5 && step != 9 && step != 13) {
                            for (int i = 1; cursorRow - i >= 0 && playerGrid[cursorRow - i][cursorCol] >= 0; i++) {
                                swapCells(findCellIndex((cursorRow - i) * 9 + cursorCol), candidateCount);
                                candidateCount++;
                                if (!hasShip(cellOrder[candidateCount - 1][0])) {
                                    return;
                                }
                            }
                        }
                        return;
                    }
                }
                if (step == 0) {
                    // This gives 2, 4 or 8; 2 is down itself, so it is turned into up, leaving 1,
                    // 4 or 8.
                    direction = 1 << Math.abs(rand.nextInt()) % 3 + 1;
                    if (direction == 2) {
                        direction = 1;
                    }
                } else if (step == 1) {
                    direction = 1 << Math.abs(rand.nextInt()) % 2 + 2;
                } else if (step == 4 || step == 8 || step == 12) {
                    direction = 1;
                } else if (step == 5) {
                    direction = 8;
                } else if (step == 9) {
                    direction = 4;
                }
                step += 2;
            } else if (direction == 4) {
                if (cursorCol < 8) {
                    int distance;
                    // Same walk to the right, bounded by column 8.
                    for (distance = 1; cursorCol + distance <= 8 && playerGrid[cursorRow][cursorCol + distance] >= 0; distance++) {
                        swapCells(findCellIndex(cursorRow * 9 + cursorCol + distance), candidateCount);
                        candidateCount++;
                        if (!hasShip(cellOrder[candidateCount - 1][0])) {
                            break;
                        }
                    }
                    if (distance > 1) {
                        // 8, 9, 10 and 11 are the sums with the left bit set and the right bit
                        // clear.
                        if (step != 8 && step != 9 && step != 10 && step != 11) {
                            for (int i = 1; cursorCol - i >= 0 && playerGrid[cursorRow][cursorCol - i] >= 0; i++) {
                                swapCells(findCellIndex(cursorRow * 9 + cursorCol - i), candidateCount);
                                candidateCount++;
                                if (!hasShip(cellOrder[candidateCount - 1][0])) {
                                    return;
                                }
                            }
                        }
                        return;
                    }
                }
                if (step == 0) {
                    // 1 << (n % 3) gives 1, 2 or 4; 4 is right itself and becomes left, leaving 1,
                    // 2 or 8.
                    direction = 1 << Math.abs(rand.nextInt()) % 3;
                    if (direction == 4) {
                        direction = 8;
                    }
                } else if (step == 8) {
                    direction = 1 << Math.abs(rand.nextInt()) % 2;
                } else if (step == 1 || step == 2 || step == 3) {
                    direction = 8;
                } else if (step == 9) {
                    direction = 2;
                } else if (step == 10) {
                    direction = 1;
                }
                step += 4;
            } else if (direction == 8) {
                if (cursorCol > 0) {
                    int distance;
                    // Same walk to the left, bounded by column 0.
                    for (distance = 1; cursorCol - distance >= 0 && playerGrid[cursorRow][cursorCol - distance] >= 0; distance++) {
                        swapCells(findCellIndex(cursorRow * 9 + cursorCol - distance), candidateCount);
                        candidateCount++;
                        if (!hasShip(cellOrder[candidateCount - 1][0])) {
                            break;
                        }
                    }
                    if (distance > 1) {
                        // 4, 5, 6 and 7 are the sums with the right bit set and the left bit
                        // clear.
                        if (step != 4 && step != 5 && step != 6 && step != 7) {
                            for (int j = 1; cursorCol + j <= 8 && playerGrid[cursorRow][cursorCol + j] >= 0; j++) {
                                swapCells(findCellIndex(cursorRow * 9 + cursorCol + j), candidateCount);
                                candidateCount++;
                                if (!hasShip(cellOrder[candidateCount - 1][0])) {
                                    return;
                                }
                            }
                        }
                        return;
                    }
                }
                if (step == 0) {
                    // Gives 1, 2 or 4; left itself cannot come out because n % 3 stops at 2.
                    direction = 1 << Math.abs(rand.nextInt()) % 3;
                } else if (step == 4) {
                    direction = 1 << Math.abs(rand.nextInt()) % 2;
                } else if (step == 1 || step == 2 || step == 3) {
                    direction = 4;
                } else if (step == 5) {
                    direction = 2;
                } else if (step == 6) {
                    direction = 1;
                }
                step += 8;
            }
        }
    }
    
    // Moves the last shot cell to the end of the queue and, after a miss,
    // lowers the weights of cells in the same row and column segment.
    private void updateTargetWeights() {
        // Called with cellOrder[0] as the shot just taken. With nothing queued that slot is
        // swapped straight into the last unshot slot, 80 - processedCount.
        if (candidateCount == 0) {
            swapCells(80 - processedCount, 0);
        } else {
            // With candidates queued, the shot cell is bubbled up to slot candidateCount - 1 while
            // the others shift down one place in queue order, then it is moved to the tail.
            // Example: queue [A, B, C] with A shot gives [B, C, A]; A goes to the tail and
            // candidateCount becomes 2.
            for (int i = 1; i < candidateCount; i++) {
                swapCells(i, i - 1);
            }
            swapCells(80 - processedCount, candidateCount - 1);
            candidateCount--;
        }
        // After the increment the shot cell sits at slot 81 - processedCount, the first slot of
        // the shot region.
        processedCount++;
        byte targetRow = (byte) (cellOrder[81 - processedCount][0] / 9);
        byte targetCol = (byte) (cellOrder[81 - processedCount][0] % 9);
        // Hits leave the weights unchanged; only misses lower them.
        if (playerGrid[targetRow][targetCol] == -2) {
            return;
        }
        // Along the row, the open segment around the miss runs between the nearest misses or the
        // edges; rightLim is the first miss to the right, or 9.
        int rightLim;
        for (rightLim = cursorCol + 1; rightLim < 9 && playerGrid[cursorRow][rightLim] != -1; rightLim++) {
        }
        int leftLim;
        // Each unshot cell left of the miss loses the column count from the miss to rightLim.
        // Example: a miss at column 4 in a row with no other misses gives rightLim 9, so columns
        // 0..3 each lose 5; leftLim ends at -1.
        for (leftLim = cursorCol - 1; leftLim >= 0 && playerGrid[cursorRow][leftLim] != -1; leftLim--) {
            if (playerGrid[cursorRow][leftLim] >= 0) {
                int idx = findCellIndex(cursorRow * 9 + leftLim);
                cellOrder[idx][1] -= rightLim - cursorCol;
            }
        }
        int leftBound = leftLim;
        // Cells right of the miss lose cursorCol - leftBound; in the same example 4 - (-1) = 5, so
        // columns 5..8 also drop from 16 to 11. Hit cells (-2) extend the segment but are not
        // adjusted.
        for (int i = cursorCol + 1; i < 9 && playerGrid[cursorRow][i] != -1; i++) {
            if (playerGrid[cursorRow][i] >= 0) {
                int idx = findCellIndex(cursorRow * 9 + i);
                cellOrder[idx][1] -= cursorCol - leftBound;
            }
        }
        // Same reduction up and down the column, with rows in place of columns.
        int bottomLim;
        for (bottomLim = cursorRow + 1; bottomLim < 9 && playerGrid[bottomLim][cursorCol] != -1; bottomLim++) {
        }
        int upLim;
        for (upLim = cursorRow - 1; upLim >= 0 && playerGrid[upLim][cursorCol] != -1; upLim--) {
            if (playerGrid[upLim][cursorCol] >= 0) {
                int idx = findCellIndex(upLim * 9 + cursorCol);
                cellOrder[idx][1] -= bottomLim - cursorRow;
            }
        }
        int topBound = upLim;
        for (int j = cursorRow + 1; j < 9 && playerGrid[j][cursorCol] != -1; j++) {
            if (playerGrid[j][cursorCol] >= 0) {
                int idx = findCellIndex(j * 9 + cursorCol);
                cellOrder[idx][1] -= cursorRow - topBound;
            }
        }
    }

    /**
     * Redraws every cell of one grid into the shared tile layers, so they show whichever side's
     * board was rendered last; turn changes call it to switch boards. Water and unhit ships get
     * the same tile (1 or 2 by parity), so ships stay hidden. Misses use tile 9, hits tile 10 plus
     * the animated fire tile -1, and revealed ships tile 10 without fire.
     */
    private void renderGrid(byte[][] grid) {
        for (int i = 0; i < 9; i++) {
            for (int j = 0; j < 9; j++) {
                if ((j + i) % 2 == 0) {
                    if (grid[i][j] >= 0) {
                        board.getGridLayerEven().setCell((j + i) / 2, (i + 8 - j) / 2, 1);
                        board.getFireLayerEven().setCell((j + i) / 2, (i + 8 - j) / 2, 0);
                    } else if (grid[i][j] == -1) {
                        board.getGridLayerEven().setCell((j + i) / 2, (i + 8 - j) / 2, 9);
                        board.getFireLayerEven().setCell((j + i) / 2, (i + 8 - j) / 2, 0);
                    } else if (grid[i][j] == -2) {
                        board.getGridLayerEven().setCell((j + i) / 2, (i + 8 - j) / 2, 10);
                        board.getFireLayerEven().setCell((j + i) / 2, (i + 8 - j) / 2, -1);
                    } else if (grid[i][j] == -3) {
                        board.getGridLayerEven().setCell((j + i) / 2, (i + 8 - j) / 2, 10);
                        board.getFireLayerEven().setCell((j + i) / 2, (i + 8 - j) / 2, 0);
                    }
                } else if (grid[i][j] >= 0) {
                    board.getGridLayerOdd().setCell((j + i) / 2, (i + 8 - j) / 2, 2);
                    board.getFireLayerOdd().setCell((j + i) / 2, (i + 8 - j) / 2, 0);
                } else if (grid[i][j] == -1) {
                    board.getGridLayerOdd().setCell((j + i) / 2, (i + 8 - j) / 2, 9);
                    board.getFireLayerOdd().setCell((j + i) / 2, (i + 8 - j) / 2, 0);
                } else if (grid[i][j] == -2) {
                    board.getGridLayerOdd().setCell((j + i) / 2, (i + 8 - j) / 2, 10);
                    board.getFireLayerOdd().setCell((j + i) / 2, (i + 8 - j) / 2, -1);
                } else if (grid[i][j] == -3) {
                    board.getGridLayerOdd().setCell((j + i) / 2, (i + 8 - j) / 2, 10);
                    board.getFireLayerOdd().setCell((j + i) / 2, (i + 8 - j) / 2, 0);
                }
            }
        }
    }
    
    /**
     * Puts the animated fire tile on one cell when a hit animation ends; renderGrid makes the same
     * mark on the next full redraw. The shifts equal / 2 here because both sums are non-negative.
     */
    private void showFire(int col, int row) {
        if ((col + row) % 2 == 0) {
            board.getFireLayerEven().setCell((col + row) >> 1, (row + 8 - col) >> 1, -1);
        } else {
            board.getFireLayerOdd().setCell((col + row) >> 1, (row + 8 - col) >> 1, -1);
        }
    }
    
    /**
     * Steps the cursor sprite and the shared fire animation one frame. Both fire layers point
     * animated tile -1 at the same frame, so every burning cell flickers in step.
     */
    private void advanceAnimation() {
        board.getCursor().nextFrame();
        animFrame = (animFrame + 1) % board.fireFrames.length;
        board.getFireLayerEven().setAnimatedTile(-1, board.fireFrames[animFrame]);
        board.getFireLayerOdd().setAnimatedTile(-1, board.fireFrames[animFrame]);
    }
    
    /**
     * Draws the current screenState and, for most states, performs its transition, so the match
     * advances only as paint runs. Every state clears the whole screen except -2, which clears
     * only the title's band, and -4, which draws nothing.
     */
    public final void paint(Graphics g) {
        if (screenState == -1) {
            g.setFont(font);
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(0xff0000);
            // Setup state: draws the loading text once, resets the match and moves on to -2.
            // slideY starts at the centred text row so the deploy title in -2 slides up from
            // there.
            slideY = textY;
            g.drawString(loadingText, loadingX, textY, 0);
            screenState = -2;
            cursorCol = 4;
            cursorRow = 4;
            moveCursor(cursorCol, cursorRow);
            playerHits = 0;
            cpuHits = 0;
            turn = 0;
            score = 0;
            multiplier = 1;
            menuSelection = 1;
            placementValid = false;
            shipPlaced[0] = false;
            shipPlaced[1] = false;
            shipPlaced[2] = false;
            shipPlaced[3] = false;
            shipPlaced[4] = false;
            Random rand = new Random();
            if (Math.abs(rand.nextInt()) % 2 == 0) {
                horizontal = true;
            } else {
                horizontal = false;
            }
            int row;
            int col;
            // 45 = 9 rows x 5 start columns for a five-cell ship, so every draw is in bounds and a
            // retry only happens on overlap. Vertically the two factors swap roles.
            do {
                int random = Math.abs(rand.nextInt()) % 45;
                if (horizontal) {
                    row = random / 5;
                    col = random % 5;
                } else {
                    row = random % 5;
                    col = random / 5;
                }
            } while (!canPlaceShip(cpuGrid, carrierId, col, row, horizontal));
            if (horizontal) {
                cpuGrid[row][col] = carrierId;
                cpuGrid[row][col + 1] = carrierId;
                cpuGrid[row][col + 2] = carrierId;
                cpuGrid[row][col + 3] = carrierId;
                cpuGrid[row][col + 4] = carrierId;
            } else {
                cpuGrid[row][col] = carrierId;
                cpuGrid[row + 1][col] = carrierId;
                cpuGrid[row + 2][col] = carrierId;
                cpuGrid[row + 3][col] = carrierId;
                cpuGrid[row + 4][col] = carrierId;
            }
            if (Math.abs(rand.nextInt()) % 2 == 0) {
                horizontal = true;
            } else {
                horizontal = false;
            }
            // Each ship gets its own random orientation and the ships go largest first. 54 = 9 x
            // 6, 63 = 9 x 7 and 72 = 9 x 8 cover the start positions for lengths 4, 3 and 2 the
            // same way as 45 does for the carrier.
            do {
                int random = Math.abs(rand.nextInt()) % 54;
                if (horizontal) {
                    row = random / 6;
                    col = random % 6;
                } else {
                    row = random % 6;
                    col = random / 6;
                }
            } while (!canPlaceShip(cpuGrid, battleshipId, col, row, horizontal));
            if (horizontal) {
                cpuGrid[row][col] = battleshipId;
                cpuGrid[row][col + 1] = battleshipId;
                cpuGrid[row][col + 2] = battleshipId;
                cpuGrid[row][col + 3] = battleshipId;
            } else {
                cpuGrid[row][col] = battleshipId;
                cpuGrid[row + 1][col] = battleshipId;
                cpuGrid[row + 2][col] = battleshipId;
                cpuGrid[row + 3][col] = battleshipId;
            }
            if (Math.abs(rand.nextInt()) % 2 == 0) {
                horizontal = true;
            } else {
                horizontal = false;
            }
            do {
                int random = Math.abs(rand.nextInt()) % 63;
                if (horizontal) {
                    row = random / 7;
                    col = random % 7;
                } else {
                    row = random % 7;
                    col = random / 7;
                }
            } while (!canPlaceShip(cpuGrid, frigateId, col, row, horizontal));
            if (horizontal) {
                cpuGrid[row][col] = frigateId;
                cpuGrid[row][col + 1] = frigateId;
                cpuGrid[row][col + 2] = frigateId;
            } else {
                cpuGrid[row][col] = frigateId;
                cpuGrid[row + 1][col] = frigateId;
                cpuGrid[row + 2][col] = frigateId;
            }
            if (Math.abs(rand.nextInt()) % 2 == 0) {
                horizontal = true;
            } else {
                horizontal = false;
            }
            do {
                int random = Math.abs(rand.nextInt()) % 63;
                if (horizontal) {
                    row = random / 7;
                    col = random % 7;
                } else {
                    row = random % 7;
                    col = random / 7;
                }
            } while (!canPlaceShip(cpuGrid, submarineId, col, row, horizontal));
            if (horizontal) {
                cpuGrid[row][col] = submarineId;
                cpuGrid[row][col + 1] = submarineId;
                cpuGrid[row][col + 2] = submarineId;
            } else {
                cpuGrid[row][col] = submarineId;
                cpuGrid[row + 1][col] = submarineId;
                cpuGrid[row + 2][col] = submarineId;
            }
            if (Math.abs(rand.nextInt()) % 2 == 0) {
                horizontal = true;
            } else {
                horizontal = false;
            }
            do {
                int random = Math.abs(rand.nextInt()) % 72;
                if (horizontal) {
                    row = random / 8;
                    col = random % 8;
                } else {
                    row = random % 8;
                    col = random / 8;
                }
            } while (!canPlaceShip(cpuGrid, minesweeperId, col, row, horizontal));
            if (horizontal) {
                cpuGrid[row][col] = minesweeperId;
                cpuGrid[row][col + 1] = minesweeperId;
            } else {
                cpuGrid[row][col] = minesweeperId;
                cpuGrid[row + 1][col] = minesweeperId;
            }
            // Leaves true as the starting orientation for the player's manual placement.
            horizontal = true;
            processedCount = 0;
            candidateCount = 0;
            // CPU queue reset: each cell gets the starting weight 16, then 81 random pair swaps
            // shuffle the order so equal weights in selectBestCell are broken at random.
            Random cellRand = new Random();
            for (byte i = 0; i < 81; i++) {
                cellOrder[i][0] = i;
                cellOrder[i][1] = 16;
            }
            for (int i = 0; i < 81; i++) {
                swapCells(Math.abs(cellRand.nextInt()) % 81, Math.abs(cellRand.nextInt()) % 81);
            }
            scoreText = String.valueOf(score);
            multiplierText = multiplier + "x";
            System.gc();
        } else if (screenState == -2) {
            g.setFont(font);
            g.setColor(0);
            g.fillRect(0, slideY, getWidth(), font.getHeight());
            g.setColor(0xff0000);
            g.drawString(deployText, deployX, slideY, 0);
            if (slideY == menuY) {
                screenState = 0;
                // Primes slideY for state -3, where it becomes the START banner's x, starting one
                // full screen width off the left.
                slideY = -getWidth();
                System.gc();
            } else {
                slideY -= 2;
                if (slideY < menuY) {
                    slideY = menuY;
                }
            }
        } else if (screenState == 0) {
            // Ship menu: a 144-pixel block of six 24-pixel rows, the title and then one row per
            // ship with its icon (shipIcon tile = ship id) and label. Ships already picked are
            // drawn grey, unpicked ones white.
            g.setFont(font);
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
            board.getShipIcon().setVisible(true);
            g.setColor(0x000000);
            g.fillRect(0, menuY, getWidth(), 144);
            g.setFont(font);
            g.setColor(0xff0000);
            g.drawString(deployText, getWidth() - font.stringWidth(deployText) >> 1, menuY, 0);
            if (shipPlaced[0]) {
                g.setColor(0x7f7f7f);
            } else {
                g.setColor(0xffffff);
            }
            board.getShipIcon().setCell(0, 0, minesweeperId);
            board.getShipIcon().setPosition(menuX, menuY + 24);
            board.getShipIcon().paint(g);
            g.drawString(shipLabels[0], menuX + 26, menuY + menuTextOffset + 24, 0);
            if (shipPlaced[1]) {
                g.setColor(0x7f7f7f);
            } else {
                g.setColor(0xffffff);
            }
            board.getShipIcon().setCell(0, 0, submarineId);
            board.getShipIcon().setPosition(menuX, menuY + 48);
            board.getShipIcon().paint(g);
            g.drawString(shipLabels[1], menuX + 26, menuY + menuTextOffset + 48, 0);
            if (shipPlaced[2]) {
                g.setColor(0x7f7f7f);
            } else {
                g.setColor(0xffffff);
            }
            board.getShipIcon().setCell(0, 0, frigateId);
            board.getShipIcon().setPosition(menuX, menuY + 72);
            board.getShipIcon().paint(g);
            g.drawString(shipLabels[2], menuX + 26, menuY + menuTextOffset + 72, 0);
            if (shipPlaced[3]) {
                g.setColor(0x7f7f7f);
            } else {
                g.setColor(0xffffff);
            }
            board.getShipIcon().setCell(0, 0, battleshipId);
            board.getShipIcon().setPosition(menuX, menuY + 96);
            board.getShipIcon().paint(g);
            g.drawString(shipLabels[3], menuX + 26, menuY + menuTextOffset + 96, 0);
            if (shipPlaced[4]) {
                g.setColor(0x7f7f7f);
            } else {
                g.setColor(0xffffff);
            }
            board.getShipIcon().setCell(0, 0, carrierId);
            board.getShipIcon().setPosition(menuX, menuY + 120);
            board.getShipIcon().paint(g);
            g.drawString(shipLabels[4], menuX + 26, menuY + menuTextOffset + 120, 0);
            g.setColor(0xffffff);
            // The frame spans the row at menuY + menuSelection * 24, so selection 1 frames the
            // first ship row under the title.
            g.drawRect(menuX, menuY + menuSelection * 24, getWidth() - (menuX << 1), 24);
            g.setColor(0xffffff);
            g.drawString(exitText, exitX, getHeight() - font.getHeight() - 2, 0);
            g.drawString(selectText, selectX, getHeight() - font.getHeight() - 2, 0);
            g.drawString(quickText, 2, getHeight() - font.getHeight() - 2, 0);
        } else if (screenState == 1) {
            // Placement view: the board with the ship at the cursor; every placement change
            // happens in keyPressed.
            advanceAnimation();
            g.setFont(font);
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
            layers.paint(g, boardX, boardY);
            g.setColor(0xffffff);
            g.drawString(exitText, exitX, getHeight() - font.getHeight() - 2, 0);
            g.drawString(rotateText, 2, getHeight() - font.getHeight() - 2, 0);
            g.drawString(selectText, selectX, getHeight() - font.getHeight() - 2, 0);
        } else if (screenState == -3) {
            g.setFont(font);
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
            layers.paint(g, boardX, boardY);
            // The colour is still black from the background fill, so this is the banner's backing
            // strip.
            g.fillRect(slideY, textY, getWidth(), font.getHeight());
            g.setColor(0xff0000);
            g.drawString(startText, slideY + startX, textY, 0);
            g.setColor(0xffffff);
            g.drawString(exitText, exitX, getHeight() - font.getHeight() - 2, 0);
            slideY += 2;
            if (slideY > 0) {
                board.getShipLayerEven().setVisible(false);
                board.getShipLayerOdd().setVisible(false);
                System.gc();
                screenState = -4;
            }
        } else if (screenState == -4) {
            screenState = 2;
        } else if (screenState == 2) {
            advanceAnimation();
            g.setFont(font);
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
            layers.paint(g, boardX, boardY);
            g.setColor(0xffffff);
            g.drawString(playerLabel, playerLabelX, 0, 0);
            g.drawString(scoreText, 2, 0, 0);
            g.drawString(exitText, exitX, getHeight() - font.getHeight() - 2, 0);
            if (multiplier > 1) {
                if (multiplier < 4) {
                    g.setColor(0xffff00);
                } else if (multiplier < 6) {
                    g.setColor(0xffc90e);
                } else if (multiplier < 8) {
                    g.setColor(0xff7f27);
                } else {
                    g.setColor(0xff0000);
                }
                g.drawString(multiplierText, getWidth() - font.stringWidth(multiplierText) >> 1, 0, 0);
            }
        } else if (screenState == -5) {
            advanceAnimation();
            try {
                // soundStarted stops the sound from restarting on every paint of the animation. It
                // is cleared when the animation ends.
                if (soundEnabled && !soundStarted) {
                    if (hitPlayer != null) {
                        hitPlayer.start();
                    }
                    soundStarted = true;
                }
            } catch (Exception playEx) {
            }
            g.setFont(font);
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
            layers.paint(g, boardX, boardY);
            g.setColor(0xffffff);
            if (turn == 0) {
                g.drawString(playerLabel, playerLabelX, 0, 0);
            } else {
                g.drawString(cpuLabel, cpuLabelX, 0, 0);
            }
            g.drawString(scoreText, 2, 0, 0);
            g.drawString(exitText, exitX, getHeight() - font.getHeight() - 2, 0);
            if (multiplier > 1) {
                if (multiplier < 4) {
                    g.setColor(0xffff00);
                } else if (multiplier < 6) {
                    g.setColor(0xffc90e);
                } else if (multiplier < 8) {
                    g.setColor(0xff7f27);
                } else {
                    g.setColor(0xff0000);
                }
                g.drawString(multiplierText, getWidth() - font.stringWidth(multiplierText) >> 1, 0, 0);
            }
            board.getHitSprite().paint(g);
            board.getHitSprite().nextFrame();
            if (board.getHitSprite().getFrame() == 0) {
                // Player hit: the score adds 100 x multiplier before the multiplier grows, so the
                // fourth hit in a row adds 400. At 17 the player wins; otherwise the player keeps
                // the turn.
                if (turn == 0) {
                    playerHits++;
                    score += 100 * multiplier;
                    multiplier++;
                    scoreText = String.valueOf(score);
                    multiplierText = multiplier + "x";
                    showFire(cursorCol, cursorRow);
                    if (playerHits == 17) {
                        screenState = 3;
                    } else {
                        screenState = 2;
                    }
                } else {
                    // CPU hit: at 17 the player loses; the ship layers are hidden and the CPU's
                    // remaining ships are marked -3 and rendered so they show without fire.
                    cpuHits++;
                    if (cpuHits == 17) {
                        board.getShipLayerEven().setVisible(false);
                        board.getShipLayerOdd().setVisible(false);
                        for (int i = 0; i < 9; i++) {
                            for (int j = 0; j < 9; j++) {
                                if (cpuGrid[i][j] > 0) {
                                    cpuGrid[i][j] = -3;
                                }
                            }
                        }
                        renderGrid(cpuGrid);
                        screenState = 4;
                    } else {
                        showFire(cursorCol, cursorRow);
                        // After a hit, the CPU shoots again, by weight once no follow-ups are queued.
                        if (candidateCount == 0) {
                            selectBestCell();
                        }
                        screenState = -7;
                    }
                }
                soundStarted = false;
            }
        } else if (screenState == -6) {
            advanceAnimation();
            try {
                if (soundEnabled && !soundStarted) {
                    if (missPlayer != null) {
                        missPlayer.start();
                    }
                    soundStarted = true;
                }
            } catch (Exception playEx) {
            }
            g.setFont(font);
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
            layers.paint(g, boardX, boardY);
            g.setColor(0xffffff);
            if (turn == 0) {
                g.drawString(playerLabel, playerLabelX, 0, 0);
            } else {
                g.drawString(cpuLabel, cpuLabelX, 0, 0);
            }
            g.drawString(scoreText, 2, 0, 0);
            g.drawString(exitText, exitX, getHeight() - font.getHeight() - 2, 0);
            board.getMissSprite().paint(g);
            board.getMissSprite().nextFrame();
            if (board.getMissSprite().getFrame() == 0) {
                soundStarted = false;
                screenState = -8;
            }
        } else if (screenState == -7) {
            advanceAnimation();
            g.setFont(font);
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
            layers.paint(g, boardX, boardY);
            g.setColor(0xffffff);
            g.drawString(cpuLabel, cpuLabelX, 0, 0);
            g.drawString(scoreText, 2, 0, 0);
            g.drawString(exitText, exitX, getHeight() - font.getHeight() - 2, 0);
            // Target decode: id / 9 is the row and id % 9 the column.
            cursorRow = cellOrder[0][0] / 9;
            cursorCol = cellOrder[0][0] % 9;
            moveCursor(cursorCol, cursorRow);
            // Scrolls only as far as needed: the view's left edge moves left to the cursor, or
            // right until the cursor's 24 pixels fit on screen. Example: width 176 and boardX -20
            // with the cursor at x 192 and viewX 0 give min(172, 0) = 0, then max(0, 192 - 20 + 24
            // - 176 = 20) = 20.
            viewX = Math.min(cursor.getX() + boardX, viewX);
            viewX = Math.max(viewX, cursor.getX() + boardX + 24 - getWidth());
            layers.setViewWindow(viewX, 0, 216, 144);
            if (playerGrid[cursorRow][cursorCol] > 0) {
                playerGrid[cursorRow][cursorCol] = -2;
                renderGrid(playerGrid);
                board.getHitSprite().setPosition(cursor.getX() - viewX + boardX - 4, cursor.getY() + boardY - 20);
                // A fresh hit with nothing queued starts a new search around this cell; a hit
                // while candidates are queued only consumes the queue head, so the search stays on
                // the line it was following.
                if (candidateCount == 0) {
                    updateTargetWeights();
                    prioritizeTargets();
                } else {
                    updateTargetWeights();
                }
                // When the hit animation ends it sends the CPU back to -7, so the CPU fires again
                // after each hit.
                screenState = -5;
            } else {
                playerGrid[cursorRow][cursorCol] = -1;
                renderGrid(playerGrid);
                // Miss: the weights are lowered around this cell and the miss animation then hands
                // the turn to the player through -8.
                board.getMissSprite().setPosition(cursor.getX() - viewX + boardX - 4, cursor.getY() + boardY - 20);
                updateTargetWeights();
                screenState = -6;
            }
        } else if (screenState == -8) {
            advanceAnimation();
            g.setFont(font);
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
            layers.paint(g, boardX, boardY);
            g.fillRect(0, textY, getWidth(), font.getHeight());
            g.setColor(0xff0000);
            if (turn == 0) {
                g.drawString(cpuTurnText, cpuTurnX, textY, 0);
            } else {
                g.drawString(playerTurnText, playerTurnX, textY, 0);
            }
            g.setColor(0xffffff);
            g.drawString(scoreText, 2, 0, 0);
            if (turn == 0) {
                turn = 1;
                multiplier = 1;
                board.getShipLayerEven().setVisible(true);
                board.getShipLayerOdd().setVisible(true);
                renderGrid(playerGrid);
                if (candidateCount == 0) {
                    selectBestCell();
                }
                screenState = -7;
            } else {
                turn = 0;
                board.getShipLayerEven().setVisible(false);
                board.getShipLayerOdd().setVisible(false);
                renderGrid(cpuGrid);
                cursorRow = savedRow;
                cursorCol = savedCol;
                moveCursor(cursorCol, cursorRow);
                viewX = Math.min(cursor.getX() + boardX, viewX);
                viewX = Math.max(viewX, cursor.getX() + boardX + 24 - getWidth());
                layers.setViewWindow(viewX, 0, 216, 144);
                screenState = 2;
            }
            System.gc();
        } else if (screenState == 3) {
            advanceAnimation();
            g.setFont(font);
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
            layers.paint(g, boardX, boardY);
            g.setColor(0xff0000);
            g.drawString(winText, winX, textY, 0);
            g.setColor(0xffffff);
            g.drawString(scoreText, 2, 0, 0);
        } else if (screenState == 4) {
            advanceAnimation();
            g.setFont(font);
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
            layers.paint(g, boardX, boardY);
            g.setColor(0xff0000);
            g.drawString(loseText, loseX, textY, 0);
            g.setColor(0xffffff);
            g.drawString(scoreText, 2, 0, 0);
        }
    }
   
    /**
     * Prepares a new match screen: picks texts by game.language, computes positions for the
     * current canvas size, builds or releases the sound players, and sets state -1 so the next
     * paint runs the setup. Shifts bind loosest, so (width - textWidth) >> 1 centres a text.
     */
    public final void initScreen() {
        paused = false;
        setFullScreenMode(true);
        viewX = 0;
        viewY = 0;
        layers.setViewWindow(viewX, 0, 216, 144);
        if (game.language == 0) {
            shipLabels = englishShipNames;
            startText = englishTexts[0];
            winText = englishTexts[1];
            loseText = englishTexts[2];
            loadingText = englishTexts[3];
            deployText = englishTexts[4];
            playerLabel = englishTexts[5];
            cpuLabel = englishTexts[6];
            playerTurnText = englishTexts[7];
            cpuTurnText = englishTexts[8];
            rotateText = englishTexts[9];
            exitText = englishTexts[10];
            selectText = englishTexts[11];
            quickText = englishTexts[12];
            // The English menu is sized on label index 4 and the Vietnamese menu on label index 3.
            menuX = getWidth() - font.stringWidth(shipLabels[4]) - 24 >> 1;
        } else {
            shipLabels = vietnameseShipNames;
            startText = vietnameseTexts[0];
            winText = vietnameseTexts[1];
            loseText = vietnameseTexts[2];
            loadingText = vietnameseTexts[3];
            deployText = vietnameseTexts[4];
            playerLabel = vietnameseTexts[5];
            cpuLabel = vietnameseTexts[6];
            playerTurnText = vietnameseTexts[7];
            cpuTurnText = vietnameseTexts[8];
            rotateText = vietnameseTexts[9];
            exitText = vietnameseTexts[10];
            selectText = vietnameseTexts[11];
            quickText = vietnameseTexts[12];
            menuX = getWidth() - font.stringWidth(shipLabels[3]) - 24 >> 1;
        }
        startX = getWidth() - font.stringWidth(startText) >> 1;
        winX = getWidth() - font.stringWidth(winText) >> 1;
        loseX = getWidth() - font.stringWidth(loseText) >> 1;
        deployX = getWidth() - font.stringWidth(deployText) >> 1;
        // Right-aligned against the top-right corner.
        playerLabelX = getWidth() - font.stringWidth(playerLabel);
        cpuLabelX = getWidth() - font.stringWidth(cpuLabel);
        loadingX = getWidth() - font.stringWidth(loadingText) >> 1;
        // Vertical centre for one font line, shared by every centred text.
        textY = getHeight() - font.getHeight() >> 1;
        playerTurnX = getWidth() - font.stringWidth(playerTurnText) >> 1;
        cpuTurnX = getWidth() - font.stringWidth(cpuTurnText) >> 1;
        exitX = getWidth() - font.stringWidth(exitText) - 2;
        selectX = getWidth() - font.stringWidth(selectText) >> 1;
        animFrame = 0;
        // The 144-pixel menu block (title plus five 24-pixel rows) is centred vertically.
        menuY = getHeight() - 144 >> 1;
        menuTextOffset = 24 - font.getHeight() >> 1;
        // Centres the 216 by 144 board; on a narrower screen boardX goes negative.
        boardX = (getWidth() >> 1) - 108;
        boardY = (getHeight() >> 1) - 72;
        soundStarted = false;
        if (game.soundEnabled) {
            soundEnabled = true;
            // Players are created from the bundled WAV resources. Any exception is ignored, and
            // the null checks in the sound paths guard a player that was never created.
            InputStream hit = this.getClass().getResourceAsStream("hit.wav");
            try {
                if (hitPlayer != null) {
                        hitPlayer.close();
                    }
                hitPlayer = Manager.createPlayer(hit, "audio/x-wav");
            } catch (Exception loadEx) {
            }
            InputStream nohit = this.getClass().getResourceAsStream("nohit.wav");
            try {
                if (missPlayer != null) {
                   missPlayer.close();
                }
                missPlayer = Manager.createPlayer(nohit, "audio/x-wav");
            } catch (Exception loadEx) {
            }
        } else {
            soundEnabled = false;
            if (hitPlayer != null) {
                hitPlayer.close();
            }
            if (missPlayer != null) {
                missPlayer.close();
            }
        }
        // The next paint runs the per-match setup of state -1.
        screenState = -1;
    }

    /**
     * Sets the host's static MainCanvas.screenState to 0, stops whichever sound is playing and
     * marks this canvas paused. The match state is left as is, so resume continues from the same
     * screenState.
     */
    private void pause() {
        MainCanvas.screenState = 0;
        // Only the sound actually playing is stopped, and soundStopped
        // records whether resume should restart it.
        if (soundEnabled && hitPlayer != null && hitPlayer.getState() == Player.STARTED) {
            try {
                hitPlayer.stop();
                soundStopped = true;
            } catch (Exception sndEx) {
            }
        } else if (soundEnabled && missPlayer != null && missPlayer.getState() == Player.STARTED) {
            try {
                missPlayer.stop();
                soundStopped = true;
            } catch (Exception sndEx) {
            }
        } else {
            soundStopped = false;
        }
        paused = true;
    }

    /**
     * Continues after pause: reloads texts and text positions in case the language changed and
     * reconciles sound with the host setting. Menu and board offsets keep the values set by
     * initScreen.
     */
    public final void resume() {
        paused = false;
        setFullScreenMode(true);
        if (game.language == 0) {
            shipLabels = englishShipNames;
            startText = englishTexts[0];
            winText = englishTexts[1];
            loseText = englishTexts[2];
            loadingText = englishTexts[3];
            deployText = englishTexts[4];
            playerLabel = englishTexts[5];
            cpuLabel = englishTexts[6];
            playerTurnText = englishTexts[7];
            cpuTurnText = englishTexts[8];
            rotateText = englishTexts[9];
            exitText = englishTexts[10];
            selectText = englishTexts[11];
            quickText = englishTexts[12];
            menuX = getWidth() - font.stringWidth(shipLabels[4]) - 24 >> 1;
        } else {
            shipLabels = vietnameseShipNames;
            startText = vietnameseTexts[0];
            winText = vietnameseTexts[1];
            loseText = vietnameseTexts[2];
            loadingText = vietnameseTexts[3];
            deployText = vietnameseTexts[4];
            playerLabel = vietnameseTexts[5];
            cpuLabel = vietnameseTexts[6];
            playerTurnText = vietnameseTexts[7];
            cpuTurnText = vietnameseTexts[8];
            rotateText = vietnameseTexts[9];
            exitText = vietnameseTexts[10];
            selectText = vietnameseTexts[11];
            quickText = vietnameseTexts[12];
            menuX = getWidth() - font.stringWidth(shipLabels[3]) - 24 >> 1;
        }
        startX = getWidth() - font.stringWidth(startText) >> 1;
        winX = getWidth() - font.stringWidth(winText) >> 1;
        loseX = getWidth() - font.stringWidth(loseText) >> 1;
        deployX = getWidth() - font.stringWidth(deployText) >> 1;
        playerLabelX = getWidth() - font.stringWidth(playerLabel);
        cpuLabelX = getWidth() - font.stringWidth(cpuLabel);
        loadingX = getWidth() - font.stringWidth(loadingText) >> 1;
        textY = getHeight() - font.getHeight() >> 1;
        playerTurnX = getWidth() - font.stringWidth(playerTurnText) >> 1;
        cpuTurnX = getWidth() - font.stringWidth(cpuTurnText) >> 1;
        exitX = getWidth() - font.stringWidth(exitText) - 2;
        selectX = getWidth() - font.stringWidth(selectText) >> 1;
        animFrame = 0;
        soundStarted = false;
        if (game.soundEnabled) {
            // Sound was off and is now on: build both players.
            if (!soundEnabled) {
                soundEnabled = true;
                InputStream hit = this.getClass().getResourceAsStream("hit.wav");
                try {
                    if (hitPlayer != null) {
                        hitPlayer.close();
                    }
                    hitPlayer = Manager.createPlayer(hit, "audio/x-wav");
                } catch (Exception loadEx) {
                }
                InputStream miss = this.getClass().getResourceAsStream("nohit.wav");
                try {
                    if (missPlayer != null) {
                        missPlayer.close();
                    }
                    missPlayer = Manager.createPlayer(miss, "audio/x-wav");
                } catch (Exception loadEx) {
                }
            } else if (soundStopped) {
                try {
                    if (screenState == -5) {
                        if (hitPlayer != null) {
                            hitPlayer.start();
                        }
                    } else if (screenState == -6) {
                        if (missPlayer != null) {
                            missPlayer.start();
                        }
                    }
                } catch (Exception sndEx) {
                }
            }
        } else if (soundEnabled) {
            soundEnabled = false;
            if (hitPlayer != null) {
                hitPlayer.close();
            }
            if (missPlayer != null) {
                missPlayer.close();
            }
        }
        System.gc();
    }
    
    /**
     * Clears both grids and the board layers so the next match starts blank, and shows the ship
     * layers again after play hid them.
     */
    public final void resetBoards() {
        board.reset();
        for (int i = 0; i < 9; i++) {
            for (int j = 0; j < 9; j++) {
                playerGrid[i][j] = 0;
                cpuGrid[i][j] = 0;
            }
        }
        board.getShipLayerEven().setVisible(true);
        board.getShipLayerOdd().setVisible(true);
    }
    
    /**
     * Leaves a finished match only from win (3) or loss (4); other states ignore it. A win writes
     * the score into ScoreForm and shows the score form; a loss sets MainCanvas.screenState to 0.
     */
    private void exitGame() {
        if (screenState == 3) {
            paused = false;
            resetBoards();
            System.gc();
            ScoreForm.scoreItem.setText(String.valueOf(score));
            DisplayHelper.show(game.getScoreForm());
        } else if (screenState == 4) {
            paused = false;
            resetBoards();
            System.gc();
            MainCanvas.screenState = 0;
        }
    }

    /**
     * Keys go through KeyHandler.instance.mapKey, and each action accepts two codes. State 0
     * drives the menu, positive states drive placement, aiming and the end screens, and negative
     * states only allow pausing.
     */
    public final void keyPressed(int key) {
        int gameKey;
        if (screenState == 0) {
            switch (KeyHandler.instance.mapKey(key)) {
                case -202:
                case 203:
                    pause();
                    break;
                case -201:
                case 201:
                    // Quick deployment: place all player ships at random
                    board.reset();
                    // Any ships placed by hand are discarded first, in the layers and in
                    // playerGrid.
                    for (int i = 0; i < 9; i++) {
                        for (int j = 0; j < 9; j++) {
                            playerGrid[i][j] = 0;
                        }
                    }
                    Random rand = new Random();
                    // Same largest-first random placement as the CPU's, but through placeShip so
                    // the ships are drawn. shipPlaced is left unchanged and play goes straight to
                    // -3.
                    horizontal = Math.abs(rand.nextInt()) % 2 == 0;
                    int row;
                    int col;
                    do {
                        int random = Math.abs(rand.nextInt()) % 45;
                        if (horizontal) {
                            row = random / 5;
                            col = random % 5;
                        } else {
                            row = random % 5;
                            col = random / 5;
                        }
                    } while (!canPlaceShip(playerGrid, carrierId, col, row, horizontal));
                    placeShip(carrierId, col, row, horizontal);
                    horizontal = Math.abs(rand.nextInt()) % 2 == 0;
                    do {
                        int random = Math.abs(rand.nextInt()) % 54;
                        if (horizontal) {
                            row = random / 6;
                            col = random % 6;
                        } else {
                            row = random % 6;
                            col = random / 6;
                        }
                    } while (!canPlaceShip(playerGrid, battleshipId, col, row, horizontal));
                    placeShip(battleshipId, col, row, horizontal);
                    horizontal = Math.abs(rand.nextInt()) % 2 == 0;
                    do {
                        int random = Math.abs(rand.nextInt()) % 63;
                        if (horizontal) {
                            row = random / 7;
                            col = random % 7;
                        } else {
                            row = random % 7;
                            col = random / 7;
                        }
                    } while (!canPlaceShip(playerGrid, frigateId, col, row, horizontal));
                    placeShip(frigateId, col, row, horizontal);
                    horizontal = Math.abs(rand.nextInt()) % 2 == 0;
                    do {
                        int random = Math.abs(rand.nextInt()) % 63;
                        if (horizontal) {
                            row = random / 7;
                            col = random % 7;
                        } else {
                            row = random % 7;
                            col = random / 7;
                        }
                    } while (!canPlaceShip(playerGrid, submarineId, col, row, horizontal));
                    placeShip(submarineId, col, row, horizontal);
                    horizontal = Math.abs(rand.nextInt()) % 2 == 0;
                    do {
                        int random = Math.abs(rand.nextInt()) % 72;
                        if (horizontal) {
                            row = random / 8;
                            col = random % 8;
                        } else {
                            row = random % 8;
                            col = random / 8;
                        }
                    } while (!canPlaceShip(playerGrid, minesweeperId, col, row, horizontal));
                    placeShip(minesweeperId, col, row, horizontal);
                    screenState = -3;
                    break;
                case 202:
                case 221:
                    // Moves the highlight up one row, stopping at row 1.
                    if (menuSelection > 1) {
                        menuSelection--;
                    }
                    break;
                case 205:
                case 225:
                    // Picking an unplaced ship marks it placed at once, recentres the cursor at
                    // (4, 4) and tries the ship there; a blocked spot leaves placementValid false
                    // until the cursor moves or the ship rotates.
                    if (!shipPlaced[menuSelection - 1]) {
                        shipPlaced[menuSelection - 1] = true;
                        cursorCol = 4;
                        cursorRow = 4;
                        moveCursor(cursorCol, cursorRow);
                        if (canPlaceShip(playerGrid, menuSelection, cursorCol, cursorRow, horizontal)) {
                            placeShip(menuSelection, cursorCol, cursorRow, horizontal);
                            placementValid = true;
                        } else {
                            placementValid = false;
                        }
                        screenState = 1;
                    }
                    break;
                case 208:
                case 222:
                    // Moves the highlight down one row, stopping at row 5.
                    if (menuSelection < 5) {
                        menuSelection++;
                    }
                    break;
                default:
                    break;
            }
        } else if (screenState > 0) {
            gameKey = KeyHandler.instance.mapKey(key);
            // On the win or loss screen this key leaves the match; elsewhere it pauses.
            if (gameKey == -202 || gameKey == 203) {
                if (screenState == 3 || screenState == 4) {
                    exitGame();
                } else {
                    pause();
                }
            } else if (gameKey == -201 || gameKey == 201) {
                // Rotate: lifts the ship from its anchor when it was drawn there, flips the
                // orientation and redraws it if it fits.
                if (screenState == 1) {
                    if (playerGrid[cursorRow][cursorCol] == menuSelection) {
                        clearShip(menuSelection, cursorCol, cursorRow, horizontal);
                    }
                    horizontal = !horizontal;
                    if (canPlaceShip(playerGrid, menuSelection, cursorCol, cursorRow, horizontal)) {
                        placeShip(menuSelection, cursorCol, cursorRow, horizontal);
                        placementValid = true;
                    } else {
                        placementValid = false;
                    }
                } else if (screenState == 3 || screenState == 4) {
                    exitGame();
                }
            } else if (gameKey == 202 || gameKey == 221) {
                // Steps one row back, wrapping from 0 to 8; the view window then follows the
                // cursor.
                if (cursorRow > 0) {
                    cursorRow--;
                } else {
                    cursorRow = 8;
                }
                moveCursor(cursorCol, cursorRow);
                viewX = Math.min(cursor.getX() + boardX, viewX);
                viewX = Math.max(viewX, cursor.getX() + boardX + 24 - getWidth());
                layers.setViewWindow(viewX, 0, 216, 144);
                // During placement the ship was anchored at the previous cursor cell, one row
                // below or row 0 after a wrap, so it is cleared there before the new anchor is
                // tried. The value check skips clearing when the ship was not drawn there.
                if (screenState == 1) {
                    if (cursorRow == 8) {
                        if (playerGrid[0][cursorCol] == menuSelection) {
                            clearShip(menuSelection, cursorCol, 0, horizontal);
                        }
                    } else if (playerGrid[cursorRow + 1][cursorCol] == menuSelection) {
                        clearShip(menuSelection, cursorCol, cursorRow + 1, horizontal);
                    }
                    if (canPlaceShip(playerGrid, menuSelection, cursorCol, cursorRow, horizontal)) {
                        placeShip(menuSelection, cursorCol, cursorRow, horizontal);
                        placementValid = true;
                    } else {
                        placementValid = false;
                    }
                }
            } else if (gameKey == 208 || gameKey == 222) {
                // Steps one row forward, wrapping from 8 to 0.
                if (cursorRow < 8) {
                    cursorRow++;
                } else {
                    cursorRow = 0;
                }
                moveCursor(cursorCol, cursorRow);
                viewX = Math.min(cursor.getX() + boardX, viewX);
                viewX = Math.max(viewX, cursor.getX() + boardX + 24 - getWidth());
                layers.setViewWindow(viewX, 0, 216, 144);
                // The previous anchor was one row above, or row 8 after the wrap.
                if (screenState == 1) {
                    if (cursorRow == 0) {
                        if (playerGrid[8][cursorCol] == menuSelection) {
                            clearShip(menuSelection, cursorCol, 8, horizontal);
                        }
                    } else if (playerGrid[cursorRow - 1][cursorCol] == menuSelection) {
                        clearShip(menuSelection, cursorCol, cursorRow - 1, horizontal);
                    }
                    if (canPlaceShip(playerGrid, menuSelection, cursorCol, cursorRow, horizontal)) {
                        placeShip(menuSelection, cursorCol, cursorRow, horizontal);
                        placementValid = true;
                    } else {
                        placementValid = false;
                    }
                }
            } else if (gameKey == 205 || gameKey == 225) {
                // Confirms a placement only when it fits. With all five ships placed the match
                // starts; otherwise the menu returns for the next ship.
                if (screenState == 1 && placementValid) {
                    if (shipPlaced[0] && shipPlaced[1] && shipPlaced[2] && shipPlaced[3] && shipPlaced[4]) {
                        screenState = -3;
                    } else {
                        placementValid = false;
                        screenState = 0;
                    }
                } else if (screenState == 2) {
                    if (cpuGrid[cursorRow][cursorCol] > 0) {
                        cpuGrid[cursorRow][cursorCol] = -2;
                        renderGrid(cpuGrid);
                        board.getHitSprite().setPosition(cursor.getX() - viewX + boardX - 4, cursor.getY() + boardY - 20);
                        screenState = -5;
                    } else if (cpuGrid[cursorRow][cursorCol] == 0) {
                        cpuGrid[cursorRow][cursorCol] = -1;
                        renderGrid(cpuGrid);
                        board.getMissSprite().setPosition(cursor.getX() - viewX + boardX - 4, cursor.getY() + boardY - 20);
                        savedRow = cursorRow;
                        savedCol = cursorCol;
                        screenState = -6;
                    }
                } else if (screenState == 3 || screenState == 4) {
                    exitGame();
                }
            } else if (gameKey == 206 || gameKey == 224) {
                // Steps one column forward, wrapping from 8 to 0.
                if (cursorCol < 8) {
                    cursorCol++;
                } else {
                    cursorCol = 0;
                }
                moveCursor(cursorCol, cursorRow);
                viewX = Math.min(cursor.getX() + boardX, viewX);
                viewX = Math.max(viewX, cursor.getX() + boardX + 24 - getWidth());
                layers.setViewWindow(viewX, 0, 216, 144);
                // The previous anchor was one column left, or column 8 after the wrap.
                if (screenState == 1) {
                    if (cursorCol == 0) {
                        if (playerGrid[cursorRow][8] == menuSelection) {
                            clearShip(menuSelection, 8, cursorRow, horizontal);
                        }
                    } else if (playerGrid[cursorRow][cursorCol - 1] == menuSelection) {
                        clearShip(menuSelection, cursorCol - 1, cursorRow, horizontal);
                    }
                    if (canPlaceShip(playerGrid, menuSelection, cursorCol, cursorRow, horizontal)) {
                        placeShip(menuSelection, cursorCol, cursorRow, horizontal);
                        placementValid = true;
                    } else {
                        placementValid = false;
                    }
                }
            } else if (gameKey == 204 || gameKey == 223) {
                // Steps one column back, wrapping from 0 to 8.
                if (cursorCol > 0) {
                    cursorCol--;
                } else {
                    cursorCol = 8;
                }
                moveCursor(cursorCol, cursorRow);
                viewX = Math.min(cursor.getX() + boardX, viewX);
                viewX = Math.max(viewX, cursor.getX() + boardX + 24 - getWidth());
                layers.setViewWindow(viewX, 0, 216, 144);
                // The previous anchor was one column right, or column 0 after the wrap.
                if (screenState == 1) {
                    if (cursorCol == 8) {
                        if (playerGrid[cursorRow][0] == menuSelection) {
                            clearShip(menuSelection, 0, cursorRow, horizontal);
                        }
                    } else if (playerGrid[cursorRow][cursorCol + 1] == menuSelection) {
                        clearShip(menuSelection, cursorCol + 1, cursorRow, horizontal);
                    }
                    if (canPlaceShip(playerGrid, menuSelection, cursorCol, cursorRow, horizontal)) {
                        placeShip(menuSelection, cursorCol, cursorRow, horizontal);
                        placementValid = true;
                    } else {
                        placementValid = false;
                    }
                }
            } else {
                exitGame();
            }
        } else {
            gameKey = KeyHandler.instance.mapKey(key);
            if (gameKey == -202 || gameKey == 203) {
                // Pausing is refused in states -1, -2 and -8; the other negative states may pause.
                if (screenState != -1 && screenState != -2 && screenState != -8) {
                    pause();
                }
            }
        }
    }

}
