import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap {
    public TileInfo[] tileInfos;
    public int offsetX;
    public int offsetY;
    public byte[][] tileMap;
    public byte[][] overlayMap;
    public byte[][] shadowMap;
    public byte rowCount;
    public byte colCount;
    public byte[][] cachedMap;
    public Image[] tileImages;
    public String[] imageNames;
    public Actor[] sprites;
    public int startCol;
    public int endCol;
    public int startRow;
    public int endRow;
    public boolean[] drawn;
    public int tick = 0;
    
    public TileMap() {
    	offsetX = -40;
        offsetY = 0;
    }
	
	public void loadImage(int index) {
		String imgName = imageNames[index].substring(0, imageNames[index].length() - 4);
		tileImages[index] = GameCanvas.loadImageFile(imgName);
	}

    public void drawVisible(Graphics g) {
        this.startCol = -offsetX / 16 - 4;
        if (startCol < 0) {
            startCol = 0;
        }
        this.startRow = -offsetY / 16 - 4;
        if (startRow < 0) {
            startRow = 0;
        }
        this.endCol = startCol + 20;
        if (this.endCol > colCount) {
            this.endCol = colCount;
        }
        this.endRow = startRow + 25;
        if (this.endRow > rowCount) {
            this.endRow = rowCount;
        }
        for (int i = 0; i < drawn.length; ++i) {
            drawn[i] = false;
        }
        try {
            for (int rowIdx = this.startRow; rowIdx < this.endRow; ++rowIdx) {
                for (int colIdx = this.startCol; colIdx < this.endCol; ++colIdx) {
                    if (tileMap[rowIdx][colIdx] != 0) {
                        if (cachedMap[rowIdx][colIdx] != tileMap[rowIdx][colIdx]) {
                            sprites[tileMap[rowIdx][colIdx] - 1].draw(g, colIdx * 16 + offsetX, rowIdx * 16 + offsetY + GameCanvas.shakeOffset, drawn[tileMap[rowIdx][colIdx] - 1]);
                            if (!drawn[tileMap[rowIdx][colIdx] - 1]) {
                                drawn[tileMap[rowIdx][colIdx] - 1] = true;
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

	public void drawAll(Graphics g) {
		for (int tr = 0; tr < rowCount; tr++) {
			for (int tc = 0; tc < colCount; tc++) {
				if (cachedMap[tr][tc] > 0) {
					int cx = tc * 16 + offsetX;
					int cy = tr * 16 + offsetY;
					sprites[cachedMap[tr][tc] - 1].draw(g, cx,
							cy + GameCanvas.shakeOffset, drawn[cachedMap[tr][tc] - 1]);
					if (!drawn[cachedMap[tr][tc] - 1]) {
						drawn[cachedMap[tr][tc] - 1] = true;
					}
				}
			}
		}
		
		try {
			for (int r = startRow; r < endRow; r++) {
				for (int c = startCol; c < endCol; c++) {
					if (overlayMap[r][c] != 0
							&& cachedMap[r][c] != overlayMap[r][c]) {
						int x = c * 16 + offsetX;
						int y = r * 16 + offsetY;
						sprites[overlayMap[r][c] - 1].draw(g, x,
								y + GameCanvas.shakeOffset, drawn[overlayMap[r][c] - 1]);
						if (!drawn[overlayMap[r][c] - 1]) {
							drawn[overlayMap[r][c] - 1] = true;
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
