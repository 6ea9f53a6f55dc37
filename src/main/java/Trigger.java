/**
 * Holds one trigger's map and background names, world, stage, coordinates, target coordinates and
 * role file.
 */
public class Trigger {
    public String mapName;
    public String backgroundName;
    public int world;
    public int stage;
    public int x;
    public int y;
    public int targetX;
    public int targetY;
    public String roleFileName;
}
