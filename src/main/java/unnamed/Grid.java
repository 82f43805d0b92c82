/*
 * Buckets line segments into the cells of a uniform grid. add registers a segment in every cell of
 * the rectangle spanned by the cells of its two endpoints, skipping cells off the grid and
 * segments already in a cell; clear empties all cells. Cell lists grow four slots at a time, and
 * counts[row][col] tracks how many slots are used.
 */
package unnamed;

public final class Grid
{
    public int[][] counts;
    
    public TiledLine[][][] cells;
    
    public int columns;
    
    public int rows;
    
    public long cellWidth;
    
    public long cellHeight;
    
    public Grid(int cellsX, int cellsY, long width, long height)
    {
        this.columns = cellsX;
        this.rows = cellsY;
        // Integer division; for example, width 1000 over 3 columns gives cellWidth 333.
        this.cellWidth = width / cellsX;
        this.cellHeight = height / cellsY;
        this.counts = new int[cellsY][cellsX];
        this.cells = new TiledLine[cellsY][cellsX][];
    }
    
    private void growCell(int row, int col)
    {
        // Makes room for one more entry: first use allocates 4 slots, and a full cell grows by 4
        // with its old entries copied.
        if (this.cells[row][col] == null)
        {
            this.cells[row][col] = new TiledLine[4];
            this.counts[row][col] = 0;
        }
        else if (this.cells[row][col].length == this.counts[row][col])
        {
            TiledLine[] grown = new TiledLine[this.counts[row][col] + 4];
            System.arraycopy(this.cells[row][col], 0, grown, 0, this.cells[row][col].length);
            this.cells[row][col] = grown;
        }
    }
    
    public final void clear()
    {
        for (int row = 0; row < this.rows; ++row)
        {
            for (int col = 0; col < this.columns; ++col)
            {
                this.counts[row][col] = 0;
                // Dropping the arrays means the next add to a cell allocates again.
                this.cells[row][col] = null;
            }
        }
    }
    
    private void addToCell(TiledLine line, int row, int col)
    {
        if (col < 0 || row < 0 || col >= this.columns || row >= this.rows)
        {
            return;
        }
        
        int i;
        // A linear scan keeps each segment at most once per cell.
        for (i = 0; i < this.counts[row][col]; ++i)
        {
            if (this.cells[row][col][i] == line)
            {
                break;
            }
        }
        
        if (i == this.counts[row][col])
        {
            this.growCell(row, col);
            this.cells[row][col][this.counts[row][col]] = line;
            ++this.counts[row][col];
        }
    }
    
    public final void add(TiledLine line)
    {
        int startCol = (int) (line.start.x / this.cellWidth);
        int startRow = (int) (line.start.y / this.cellHeight);
        int endCol = (int) (line.end.x / this.cellWidth);
        int endRow = (int) (line.end.y / this.cellHeight);
        
        int stepX = startCol <= endCol ? 1 : -1;
        int stepY = startRow <= endRow ? 1 : -1;
        
        // The loops walk from the start cell to the end cell in either direction, both ends
        // included; for example, columns 3 to 1 visit 3, 2 and 1.
        for (int row = startRow; row != endRow + stepY; row += stepY)
        {
            for (int col = startCol; col != endCol + stepX; col += stepX)
            {
                this.addToCell(line, row, col);
            }
        }
        
    }
    
    public final String toString()
    {
        String line = "Grid";
        
        for (int row = 0; row < this.rows; ++row)
        {
            line = line + "\n";
            
            for (int col = 0; col < this.columns; ++col)
            {
                line = line + "[";
                
                for (int i = 0; i < this.counts[row][col]; ++i)
                {
                    // Each cell is printed as the instanceIndex values of its segments.
                    line = line + this.cells[row][col][i].instanceIndex + ",";
                }
                
                line = line + "]";
            }
        }
        
        return line;
    }
    
}
