/*
 * Keeps a tile map of 16-pixel cells with ground, front and moving layers of tile numbers, where 0
 * is empty and n draws tiles[n - 1], scrolled by offsetX and offsetY. drawBack fixes a visible
 * window of columns and rows from the offsets, clears the per-tile drawn flags and paints ground
 * cells. drawFront then paints every moving cell across the whole map and the front cells inside
 * that same window, so drawBack has to run first each frame. The screen shake offset moves every
 * tile vertically.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap {
    public Trigger[] triggers;
    public int offsetX;
    public int offsetY;
    public byte[][] groundTiles;
    public byte[][] frontTiles;
    public byte[][] roleTiles;
    public byte rows;
    public byte columns;
    public byte[][] movingTiles;
    public Image[] images;
    public String[] imageNames;
    public Tile[] tiles;
    public int startCol;
    public int endCol;
    public int startRow;
    public int endRow;
    public boolean[] drawn;
    public int triggerCount = 0;
    
    public TileMap() {
    	offsetX = -40;
        offsetY = 0;
    }
	
	/**
	 * Fills images[index] using its name minus the last four characters.
	 */
	public void loadImage(int index) {
		String imgName = imageNames[index].substring(0, imageNames[index].length() - 4);
		images[index] = GameCanvas.loadImage(imgName);
	}

    public void drawBack(Graphics g) {
        // The window starts 4 cells before the first visible one: offsetX -200 gives column 12 - 4
        // = 8, ending at 28 or the column count; rows span 25.
        this.startCol = -offsetX / 16 - 4;
        if (startCol < 0) {
            startCol = 0;
        }
        this.startRow = -offsetY / 16 - 4;
        if (startRow < 0) {
            startRow = 0;
        }
        this.endCol = startCol + 20;
        if (this.endCol > columns) {
            this.endCol = columns;
        }
        this.endRow = startRow + 25;
        if (this.endRow > rows) {
            this.endRow = rows;
        }
        // drawn is shared by both passes and is handed to Tile.draw to say whether that tile
        // number was already drawn this frame.
        for (int i = 0; i < drawn.length; ++i) {
            drawn[i] = false;
        }
        try {
            for (int rowIdx = this.startRow; rowIdx < this.endRow; ++rowIdx) {
                for (int colIdx = this.startCol; colIdx < this.endCol; ++colIdx) {
                    if (groundTiles[rowIdx][colIdx] != 0) {
                        // A ground cell whose moving-layer number is the same is left to
                        // drawFront.
                        if (movingTiles[rowIdx][colIdx] != groundTiles[rowIdx][colIdx]) {
                            tiles[groundTiles[rowIdx][colIdx] - 1].draw(g, colIdx * 16 + offsetX, rowIdx * 16 + offsetY + GameCanvas.shakeOffset, drawn[groundTiles[rowIdx][colIdx] - 1]);
                            if (!drawn[groundTiles[rowIdx][colIdx] - 1]) {
                                drawn[groundTiles[rowIdx][colIdx] - 1] = true;
                            }
                        }
                    }
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            System.out.println(new StringBuffer().append("error in drawMap0").append(ex).toString());
        }
    }

	public void drawFront(Graphics g) {
		for (int tr = 0; tr < rows; tr++) {
			for (int tc = 0; tc < columns; tc++) {
				// Moving cells ignore the window and have no exception guard, so a bad tile number
				// here propagates to the caller.
				if (movingTiles[tr][tc] > 0) {
					int cx = tc * 16 + offsetX;
					int cy = tr * 16 + offsetY;
					tiles[movingTiles[tr][tc] - 1].draw(g, cx,
							cy + GameCanvas.shakeOffset, drawn[movingTiles[tr][tc] - 1]);
					if (!drawn[movingTiles[tr][tc] - 1]) {
						drawn[movingTiles[tr][tc] - 1] = true;
					}
				}
			}
		}
		
		try {
			for (int r = startRow; r < endRow; r++) {
				for (int c = startCol; c < endCol; c++) {
					if (frontTiles[r][c] != 0
							&& movingTiles[r][c] != frontTiles[r][c]) {
						int x = c * 16 + offsetX;
						int y = r * 16 + offsetY;
						tiles[frontTiles[r][c] - 1].draw(g, x,
								y + GameCanvas.shakeOffset, drawn[frontTiles[r][c] - 1]);
						if (!drawn[frontTiles[r][c] - 1]) {
							drawn[frontTiles[r][c] - 1] = true;
						}
					}
				}
			}
		} catch (Exception ex) {
			System.out.println(new StringBuffer().append("error in drawMap1")
					.append(ex).toString());
		}
    }
}
