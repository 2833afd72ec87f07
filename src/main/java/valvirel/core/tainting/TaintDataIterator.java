/*
 * Walks a per-character TaintData array in runs: each next() returns one entry, and the index
 * getters give the half-open character range [start, end) it covers. findNext scans from the
 * previous end and skips nulls and entries whose source is not in the requested set. It closes a
 * run when a null or a different accepted entry follows. hasNext stores the entry it finds in
 * nextData and next hands it out, so the getters describe the entry found last; read them before
 * calling hasNext again.
 */
package valvirel.core.tainting;

import java.util.EnumSet;
import java.util.Iterator;
import java.util.NoSuchElementException;

public class TaintDataIterator implements Iterator<TaintData>
{
    public static TaintDataIterator iterator( CharSequence charSequence, TaintData[] taint,
                                              EnumSet<TaintSource> sources )
    {
        if( taint == null )
        {
            return NO_TAINT_ITERATOR;
        }

        return new TaintDataIterator( taint, charSequence, sources );
    }

    private static final String TAINT_ERROR_MESSAGE = "Taint error";

    private static final TaintDataIterator NO_TAINT_ITERATOR =
        new TaintDataIterator( null, null, null )
        {
            @Override
            public boolean hasNext()
            {
                return false;
            }

            @Override
            public TaintData next()
            {
                throw new NoSuchElementException();
            }
        };

    private TaintData[] taintData;

    private int startIndex = 0;

    private int endIndex = 0;

    private final int shorterLength;

    private final EnumSet<TaintSource> sources;

    private TaintData nextData;

    private TaintDataIterator( TaintData[] taint, CharSequence charSequence, EnumSet<TaintSource> sources )
    {
        this.taintData = taint;

        this.sources = sources;

        if( taint == null )
        {
            this.shorterLength = 0;
            return;
        }

        int charLength = charSequence.length();
        // Entries past the end of the text are ignored, and text past the end of the array is
        // treated as untainted.
        this.shorterLength = taint.length < charLength ? taint.length : charLength;
    }

    @Override
    public boolean hasNext()
    {
        if( nextData != null )
        {
            return true;
        }
        return findNext();
    }


    private boolean findNext()
    {
        if( taintData == null )
        {
            return false;
        }

        TaintData currentData = null;

        int nextIndex;
        for( nextIndex = endIndex ; nextIndex < shorterLength ; nextIndex++ )
        {
            TaintData next = taintData[nextIndex];
            // Runs compare by identity, so equal but distinct instances start separate runs; an
            // entry with an unwanted source is skipped without ending the current run, so [A, X,
            // A] with X filtered out gives one run from 0 to 3.
            if( next == currentData || (next != null && !sources.contains( next.source )) )
            {
                // already on the data that we've taken care of OR some other
                // source that we don't care about
                continue;
            }

            if( currentData != null )
            {
                // just started another taint data, so no longer need to continue
                endIndex = nextIndex;
                return true;
            }

            currentData = next;

            startIndex = nextIndex;
            nextData = next;
        }

        // we've reached the end of the characters, so end the taint data list
        endIndex = nextIndex;
        taintData = null;
        return currentData != null;
    }

    @Override
    public TaintData next()
    {
        TaintData next = nextData;
        if( next == null )
        {
            if( !findNext() )
            {
                throw new NoSuchElementException();
            }

            next = nextData;
        }

        nextData = null;

        return next;
    }

    @Override
    public final void remove()
    {
        throw new UnsupportedOperationException();
    }

    public int getStartIndex()
    {
        // endIndex stays 0 until a run has been found, so a call before the first hasNext or next
        // throws IllegalStateException.
        if( endIndex <= shorterLength )
        {
            if( endIndex > 0 )
            {
                return startIndex;
            }
            throw new IllegalStateException( TAINT_ERROR_MESSAGE );
        }

        throw new NoSuchElementException( TAINT_ERROR_MESSAGE );
    }

    public int getEndIndex()
    {
        if( endIndex <= shorterLength )
        {
            if( endIndex > 0 )
            {
                return endIndex;
            }
            throw new IllegalStateException( TAINT_ERROR_MESSAGE );
        }

        throw new NoSuchElementException( TAINT_ERROR_MESSAGE );
    }
}
