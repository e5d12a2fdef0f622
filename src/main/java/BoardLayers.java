import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;

/**
 * The layers of the isometric 9x9 board. Cell (col, row) lies in the even layers when col + row
 * is even, else in the odd layers, in both at layer cell ((col + row) / 2, (row + 8 - col) / 2).
 * Tiles are 24 x 16 and the odd layers sit at (12, 8), so the 216 x 144 view holds the board.
 * Tile numbers: 1 water on even cells, 2 water on odd cells, 3 to 8 the fire animation, 9 miss,
 * 10 hit, 11 to 44 ship pieces.
 */
public final class BoardLayers {

    public int[] fireFrames = {3, 4, 5, 6, 7, 8};
    private TiledLayer gridLayerEven;
    private TiledLayer gridLayerOdd;
    private TiledLayer shipLayerEven;
    private TiledLayer shipLayerOdd;
    private TiledLayer fireLayerEven;
    private TiledLayer fireLayerOdd;
    private TiledLayer shipIcon;
    private Sprite cursor;
    private Sprite hitSprite;
    private Sprite missSprite;

    public BoardLayers() {
        Image tiles;
        Image shot;
        try {
            tiles = Image.createImage("/tiles.png");
            shot = Image.createImage("/shot.png");
            shipIcon = new TiledLayer(1, 1, Image.createImage("/ships.png"), 24, 24);
            cursor = new Sprite(Image.createImage("/cursor.png"), 24, 16);
        } catch (IOException ex) {
            throw new RuntimeException(ex.toString());
        }
        gridLayerEven = new TiledLayer(9, 9, tiles, 24, 16);
        gridLayerOdd = new TiledLayer(9, 9, tiles, 24, 16);
        shipLayerEven = new TiledLayer(9, 9, tiles, 24, 16);
        shipLayerOdd = new TiledLayer(9, 9, tiles, 24, 16);
        fireLayerEven = new TiledLayer(9, 9, tiles, 24, 16);
        fireLayerOdd = new TiledLayer(9, 9, tiles, 24, 16);
        fireLayerEven.createAnimatedTile(fireFrames[0]);
        fireLayerOdd.createAnimatedTile(fireFrames[0]);
        gridLayerOdd.setPosition(12, 8);
        shipLayerOdd.setPosition(12, 8);
        fireLayerOdd.setPosition(12, 8);
        hitSprite = new Sprite(shot, 32, 36);
        missSprite = new Sprite(shot, 32, 36);
        reset();
    }

    /**
     * The cursor goes on top, then the fire, ship and grid layers.
     */
    public void appendTo(LayerManager layers) {
        layers.append(cursor);
        layers.append(fireLayerEven);
        layers.append(fireLayerOdd);
        layers.append(shipLayerEven);
        layers.append(shipLayerOdd);
        layers.append(gridLayerEven);
        layers.append(gridLayerOdd);
    }

    /**
     * Blanks the ship and fire layers and puts water back on every board cell.
     */
    public void reset() {
        shipLayerEven.fillCells(0, 0, 9, 9, 0);
        shipLayerOdd.fillCells(0, 0, 9, 9, 0);
        fireLayerEven.fillCells(0, 0, 9, 9, 0);
        fireLayerOdd.fillCells(0, 0, 9, 9, 0);
        for (int i = 0; i < 9; i++) {
            for (int j = 0; j < 9; j++) {
                if ((j + i) % 2 == 0) {
                    gridLayerEven.setCell((j + i) / 2, (i + 8 - j) / 2, 1);
                } else {
                    gridLayerOdd.setCell((j + i) / 2, (i + 8 - j) / 2, 2);
                }
            }
        }
    }

    public TiledLayer getGridLayerEven() {
        return gridLayerEven;
    }

    public TiledLayer getGridLayerOdd() {
        return gridLayerOdd;
    }

    public TiledLayer getShipLayerEven() {
        return shipLayerEven;
    }

    public TiledLayer getShipLayerOdd() {
        return shipLayerOdd;
    }

    public TiledLayer getFireLayerEven() {
        return fireLayerEven;
    }

    public TiledLayer getFireLayerOdd() {
        return fireLayerOdd;
    }

    public TiledLayer getShipIcon() {
        return shipIcon;
    }

    public Sprite getCursor() {
        return cursor;
    }

    public Sprite getHitSprite() {
        return hitSprite;
    }

    public Sprite getMissSprite() {
        return missSprite;
    }
}
