/*
 * Lays out and draws word-wrapped text, and paints gradient and outline shapes on a CanvasPainter.
 * drawWrappedText and countLines drive layoutLine one line at a time through an 11-slot int array:
 * 0 start, 1 split, 2 next start, 3 max width, 4 max height, 5 line height, 6 line count, 7 flags,
 * 8 indent, 9 ellipsis width, 10 line width. After each line the caller moves slot 0 to slot 2 and
 * clears the indent, stopping once the split reaches the text length. The shape painters work row
 * by row, and isqrt gives them round corners.
 */
package unnamed;

public class TextRenderer
{
    /**
     * Three dots drawn after a cut line; each layout call measures their width once into slot 9.
     */
    private static final char[] ellipsis = new char[] { '.', '.', '.' };

    /**
     * primaryBrush is restored after each line drawn with flag 1, while secondaryBrush colours the
     * text over that line's filled box.
     */
    public static RgbColor        primaryBrush   = Palette.BLACK;
    public static RgbColor        secondaryBrush = Palette.BLACK;

    /**
     * Square root rounded to the nearest integer, with negative input giving 0: 12 gives 3 and 13
     * gives 4.
     */
    public static int isqrt( int input )
    {
        if ( input < 0 )
        {
            return 0;
        }
        else if ( input == 0 )
        {
            return 0;
        }
        else if ( input == 1 || input == 2 )
        {
            return 1;
        }
        else
        {
            // lower and upper bracket the root. Each pass moves lower to their midpoint and sets
            // upper to input / lower, swapping them so upper stays the smaller, and stops once
            // they are at most 1 apart. For 100 the pairs are (50, 2), (26, 3), (14, 7) and (10,
            // 10).
            int lower = input / 2;
            int upper = 2;
            while ( upper < lower - 1 )
            {
                lower = ( upper + lower ) / 2;
                upper = input / lower;
                if ( upper > lower )
                {
                    int swap = lower;
                    lower = upper;
                    upper = swap;
                }
            }

            // Rounds up when (upper + 0.5)² ≤ input, worked in tenths to stay in integers: for 13,
            // 35² = 1225 ≤ 1300, so 3 becomes 4.
            if ( ( upper * 10 + 5 ) * ( upper * 10 + 5 ) <= input * 100 )
            {
                upper++;
            }

            return upper;
        }
    }

    /**
     * Drops one character at a time from the end, measuring the whole string each time, until it
     * fits or is empty; null gives "".
     */
    public static String truncateToWidth( int maxWidth, String text, int fontIndex )
    {
        if ( text == null )
        {
            return "";
        }

        while ( text.length() > 0 && CanvasPainter.getFontStringWidth( fontIndex, text ) > maxWidth )
        {
            text = text.substring( 0, text.length() - 1 );
        }

        return text;
    }

    /**
     * Returns the widest line drawn, or 0 when maxWidth is not positive or the text is null or
     * empty. Flag bits: 1 fills each line's box in the current colour and draws its text in
     * secondaryBrush, 4 allows an ellipsis on the last line that fits, 8 centres each line, and 32
     * lays out and measures without drawing anything.
     */
    public static int drawWrappedText( String text, int fontIndex, CanvasPainter painter, int maxWidth, int maxHeight, int indent, int flags )
    {
        int maxLineWidth = 0;

        if ( maxWidth <= 0 || text == null || text.length() == 0 )
        {
            return maxLineWidth;
        }

        if ( text == null )
        {
            text = "";
        }

        painter.setFont( fontIndex );

        char[] chars = text.toCharArray();
        int lineHeight = CanvasPainter.getFontHeight( fontIndex );
        int y = 0;

        //@formatter:off
        int[] state = new int[] {
                0, // start
                0, // split
                0, // next start
                maxWidth,
                maxHeight,
                lineHeight,
                0, // line count
                flags,
                indent,
                CanvasPainter.getCharsWidth( fontIndex, ellipsis, 0, 3 ), // ellipsis width
                0  // line width
        };
        //@formatter:on

        int lineNumber;
        do
        {
            lineNumber = state[6];
            lineNumber++;

            // y grows by one line height before layout, so a line is dropped once its lower edge
            // would pass maxHeight. With height 12 and maxHeight 30, lines end at 12 and 24, and
            // the third, at 36, ends the call.
            y += lineHeight;

            if ( y > maxHeight )
            {
                return maxLineWidth;
            }

            // The count is stored only after the height check; layoutLine reads it to tell whether
            // this is the last line that fits.
            state[6] = lineNumber;

            boolean hasOverflow = layoutLine( chars, fontIndex, state );
            int lineStart = state[0];
            int lineEnd = state[1];
            int nextStart = state[2];

            // An empty line, such as a blank line or a word pushed off an indented first line,
            // draws nothing but still takes its height.
            if ( lineEnd > lineStart )
            {
                int alignOffset = ( flags & 8 ) == 8 ? ( maxWidth - state[10] ) / 2 : 0;

                if ( maxLineWidth == 0 || maxLineWidth < state[10] )
                {
                    maxLineWidth = state[10];
                }

                if ( ( flags & 1 ) == 1 && ( flags & 32 ) == 0 )
                {
                    painter.fillRect( indent, y - lineHeight, state[10], lineHeight );
                    painter.setColor( secondaryBrush );
                }

                if ( ( flags & 32 ) == 0 )
                {
                    painter.drawChars( chars, lineStart, lineEnd - lineStart, indent + alignOffset, y, 36 );
                }

                if ( hasOverflow && ( flags & 32 ) == 0 )
                {
                    // The ellipsis follows the drawn text; slot 10 ends with its width.
                    int ellipsisOffset = state[10] - state[9];
                    painter.drawChars( ellipsis, 0, 3, ellipsisOffset + indent + alignOffset, y, 36 );
                }
            }

            if ( ( flags & 1 ) == 1 && ( flags & 32 ) == 0 )
            {
                painter.setColor( primaryBrush );
            }

            // The next line starts where layoutLine said, and only the first line is indented.
            state[0] = nextStart;
            state[8] = 0;
            indent = 0;
        }
        while ( state[1] < chars.length );

        return maxLineWidth;
    }

    /**
     * Lays out one line from state[0]. It sets state[1] to the end of the text to draw, state[2]
     * to where the next line starts and state[10] to the drawn width, and returns true only when
     * the line was cut to make room for the ellipsis.
     */
    static boolean layoutLine( char[] chars, int fontIndex, int[] state )
    {
        int breakIndex = 0;
        boolean canBreakAtSpace = false;
        int ellipsisWidth = 0;

        state[10] = 0;

        int i;
        for ( i = state[0]; i < chars.length; i++ )
        {
            // A newline ends the line before itself, and the next line starts after it.
            if ( chars[i] == '\n' )
            {
                state[1] = i;
                state[2] = i + 1;
                return false;
            }

            // The latest space seen becomes the fallback split, with the next line starting after
            // it.
            if ( chars[i] == ' ' )
            {
                state[1] = i;
                state[2] = i + 1;
                canBreakAtSpace = true;
            }

            state[10] += CanvasPainter.getCharWidth( fontIndex, chars[i] );

            // The ellipsis case needs flag 4, no room for another line below ((count + 1) × height
            // > maxHeight), and a line plus ellipsis that no longer fits. If the remaining text is
            // narrower than the ellipsis and still fits, the whole rest goes on this line instead.
            if ( ( state[7] & 4 ) == 4 && ( state[6] + 1 ) * state[5] > state[4] && state[10] + state[8] + state[9] > state[3] )
            {
                ellipsisWidth = CanvasPainter.getCharsWidth( fontIndex, chars, i + 1, chars.length - i - 1 );

                // Example: maxWidth 50, no indent, ellipsis 9 and glyphs 6 wide. At the seventh
                // glyph, 42 + 9 > 50; with 12 px of text left, 42 + 12 > 50, so the line ends
                // before that glyph at width 42 + 9 - 6 = 45, six glyphs plus the ellipsis.
                if ( state[8] + state[10] + ellipsisWidth > state[3] )
                {
                    // The cut character is not drawn; the ellipsis takes its place.
                    state[10] += state[9] - CanvasPainter.getCharWidth( fontIndex, chars[i] );
                    state[1] = i;
                    state[2] = i;
                    return true;
                }

                state[10] += ellipsisWidth;
                state[1] = chars.length;
                state[2] = chars.length;
                return false;
            }

            // Past the width without an ellipsis, the line ends at the last space if one was seen.
            // Without a space, an indented line hands all its text to the next, unindented line,
            // and an unindented one breaks before the glyph that overflowed.
            if ( state[8] + state[10] > state[3] )
            {
                if ( !canBreakAtSpace )
                {
                    if ( state[8] > 0 )
                    {
                        state[1] = state[0];
                        state[2] = state[0];
                    }
                    else
                    {
                        // A glyph wider than the whole line still takes a line of its own.
                        state[1] = i > state[0] ? i : i + 1;
                        state[2] = state[1];
                    }
                }

                // The width of the drawn text only, without what follows the break.
                state[10] = CanvasPainter.getCharsWidth( fontIndex, chars, state[0], state[1] - state[0] );
                return false;
            }
        }

        // At the end of the text the split becomes the text length, replacing any space split,
        // which ends the caller's loop.
        state[1] = i;
        return false;
    }

    /**
     * Line count times font height; empty text or a non-positive width gives 0.
     */
    public static int measureTextHeight( String text, int fontIndex, int availWidth, int indent )
    {
        if ( text != null && text.length() != 0 && availWidth > 0 )
        {
            return CanvasPainter.getFontHeight( fontIndex ) * countLines( text.toCharArray(), indent, availWidth, fontIndex );
        }
        return 0;
    }

    /**
     * Uses the same layout with flags 0, so there is no ellipsis and no height limit, and counts
     * lines until the split reaches the end. "ab\n" gives 2: the newline ends line one at index 2,
     * and line two starts and ends at 3.
     */
    public static int countLines( char[] chars, int indent, int availWidth, int fontIndex )
    {
        int lineCount = 0;

        if ( chars == null || chars.length == 0 )
        {
            return lineCount;
        }

        //@formatter:off
        int[] state = new int[] {
                0, // start
                0, // split
                0,
                availWidth,
                0,
                CanvasPainter.getFontHeight( fontIndex ), 
                0, // line count
                0, // flags
                indent,
                CanvasPainter.getCharsWidth( fontIndex, ellipsis, 0, 3 ), // ellipsis width
                0  // line width
        };
        //@formatter:on

        do
        {
            lineCount++;
            state[6] = lineCount;

            layoutLine( chars, fontIndex, state );

            state[0] = state[2];
            state[8] = 0;
        }
        while ( state[1] < chars.length );

        return lineCount;
    }

    /**
     * Draws rows 0 to totalRows inclusive, fading from start to end, with circular top corners of
     * radius topRadius and bottom corners of radius bottomRadius. totalRows must not be 0. The colour steps are
     * kept in hundredths: red 200 to 100 over 10 rows gives 150 at row 5.
     */
    public static void drawGradientArc( CanvasPainter g, RgbColor start, RgbColor end, int x, int y, int width, int totalRows, int topRadius, int bottomRadius )
    {
        if ( topRadius < 0 )
        {
            topRadius = 0;
        }
        if ( bottomRadius < 0 )
        {
            bottomRadius = 0;
        }

        if ( width <= 0 )
        {
            return;
        }

        int deltaRed = ( start.red * 100 - end.red * 100 ) / totalRows;
        int deltaGrn = ( start.green * 100 - end.green * 100 ) / totalRows;
        int deltaBlu = ( start.blue * 100 - end.blue * 100 ) / totalRows;

        // Rows run from 0 to totalRows inclusive, so totalRows + 1 rows are drawn, the last in the
        // end colour up to rounding.
        for ( int rowNo = 0; rowNo <= totalRows; rowNo++ )
        {
            int currentRed = start.red - deltaRed * rowNo / 100;
            int currentGrn = start.green - deltaGrn * rowNo / 100;
            int currentBlu = start.blue - deltaBlu * rowNo / 100;

            g.setColor( new RgbColor( currentRed, currentGrn, currentBlu ) );

            // Top corner indent isqrt(2·r·row − row²) is the half-chord of a circle of radius r at
            // that row. With r 4, row 0 starts at x+4, and row 2 gives isqrt(12) = 3, so it spans
            // x+1 to x+width−1.
            if ( rowNo < topRadius )
            {
                int indent = isqrt( 2 * rowNo * topRadius - rowNo * rowNo );
                g.drawLine( x + topRadius - indent, y + rowNo, x + width - topRadius + indent, y + rowNo );
            }
            else if ( rowNo >= topRadius && rowNo <= totalRows - bottomRadius )
            {
                g.drawLine( x, y + rowNo, x + width, y + rowNo );
            }
            else
            {
                // The same circle with d = totalRows - rowNo counted from the bottom: sqrt(2·bottomRadius·d
                // - d²).
                int indent = isqrt( 2 * bottomRadius * totalRows + 2 * rowNo * totalRows - 2 * rowNo * bottomRadius - rowNo * rowNo - totalRows * totalRows );
                g.drawLine( x + bottomRadius - indent, y + rowNo, x + width - bottomRadius + indent, y + rowNo );
            }
        }
    }

    /**
     * Draws a one-pixel outline over rows 0 to height: full top and bottom rows and two pixels on
     * each row between, with corners cut on a diagonal cornerSize long. A width below cornerSize
     * draws nothing. With cornerSize 3, row 0 spans x+3 to x+width−3, row 1 sets pixels at x+2 and
     * x+width−2, and middle rows set them at x and x+width.
     */
    public static void drawBeveledFrame( CanvasPainter g, RgbColor color, int x, int y, int width, int height, int cornerSize )
    {
        if ( cornerSize < 0 )
        {
            cornerSize = 0;
        }
        if ( width < cornerSize )
        {
            return;
        }

        g.setColor( color );

        for ( int i = 0; i <= height; i++ )
        {
            int centerOffset;
            if ( i < cornerSize )
            {
                centerOffset = i;
            }
            else if ( i < cornerSize || i > height - cornerSize )
            {
                centerOffset = height - i;
            }
            else
            {
                centerOffset = cornerSize;
            }

            int leftX = x + cornerSize - centerOffset;
            int rightX = x + width - cornerSize + centerOffset;
            int curY = y + i;

            if ( i == 0 || i == height )
            {
                g.drawLine( leftX, curY, rightX, curY );
            }
            else
            {
                g.drawLine( leftX, curY, leftX, curY );
                g.drawLine( rightX, curY, rightX, curY );
            }
        }
    }

    /**
     * Uses the same fading rows as drawGradientArc, but cuts the corners on straight 45°
     * diagonals. Top row i starts at x + topRadius − i and bottom row i at x + bottomRadius −
     * (totalRows − i), while middle rows span x to x+width. With topRadius 3, row 1 spans x+2 to
     * x+width−2. totalRows must not be 0.
     */
    public static void drawGradientBevel( CanvasPainter g, RgbColor start, RgbColor end, int x, int y, int width, int totalRows, int topRadius, int bottomRadius )
    {
        if ( topRadius < 0 )
        {
            topRadius = 0;
        }
        if ( bottomRadius < 0 )
        {
            bottomRadius = 0;
        }

        if ( width <= 0 )
        {
            return;
        }

        int deltaRed = ( start.red * 100 - end.red * 100 ) / totalRows;
        int deltaGrn = ( start.green * 100 - end.green * 100 ) / totalRows;
        int deltaBlu = ( start.blue * 100 - end.blue * 100 ) / totalRows;

        for ( int i = 0; i <= totalRows; i++ )
        {
            int currentRed = start.red - deltaRed * i / 100;
            int currentGrn = start.green - deltaGrn * i / 100;
            int currentBlu = start.blue - deltaBlu * i / 100;

            g.setColor( new RgbColor( currentRed, currentGrn, currentBlu ) );

            if ( i < topRadius )
            {
                int indent = i;
                g.drawLine( x + topRadius - indent, y + i, x + width - topRadius + indent, y + i );
            }
            else if ( i < topRadius || i > totalRows - bottomRadius )
            {
                int indent = totalRows - i;
                g.drawLine( x + bottomRadius - indent, y + i, x + width - bottomRadius + indent, y + i );
            }
            else
            {
                int indent = bottomRadius;
                g.drawLine( x + bottomRadius - indent, y + i, x + width - bottomRadius + indent, y + i );
            }
        }
    }
}
