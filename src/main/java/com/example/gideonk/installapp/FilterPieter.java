/*
 * Running median: update shifts the history one slot right, puts the new value at index 0, sorts a
 * copy and returns element size/2. With 3 samples starting from zeros, update(5) gives sorted
 * [0,0,5] and returns 0. reset refills the history with zeros.
 */
package com.example.gideonk.installapp;

import java.util.Arrays;

public final class FilterPieter
{

    private double[] historyArray;
    private int size;

    public FilterPieter( final int samples )
    {

        this.historyArray = new double[samples];
        this.size = samples;
        Arrays.fill( this.historyArray, 0 );
    }

    public double update( final double value )
    {

        for ( int i = size - 1; i > 0; i-- )
        {
                historyArray[i] = historyArray[i - 1];
        }
        historyArray[0] = value;

        final double[] historySorted = Arrays.copyOf(historyArray, size);
        Arrays.sort(historySorted);
        return ( historySorted[size/2]);
    }


    public void reset()
    {
        Arrays.fill(historyArray, 0);
    }


}
