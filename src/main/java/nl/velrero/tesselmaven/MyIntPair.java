package nl.velrero.tesselmaven;

/*
 * Used to pass two integer values
 */

public class MyIntPair
{
    /**
     * Mutable public fields. Both default to 0.
     */
    public int i, j;
    public MyIntPair(){i=0; j=0;}
    public MyIntPair(int ii, int jj) {i=ii; j=jj;}
    
}
