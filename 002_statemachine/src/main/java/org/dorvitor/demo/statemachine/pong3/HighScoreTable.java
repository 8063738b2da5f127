/*
 * Keeps a synchronized, sorted set of name, score and time entries and renders the best ten as an
 * HDS tree with zero-padded scores and the elapsed time. Entries sort by descending score, and the
 * later time goes first on a tie. The set starts with one seed entry and is cut back to ten
 * whenever it grows past twenty.
 */
package org.dorvitor.demo.statemachine.pong3;

import java.text.NumberFormat;
import java.util.Iterator;
import java.util.Locale;
import java.util.TreeSet;

import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.representation.impl.HDSBuilder;

/** Maintains a list of high scores.
 */
public class HighScoreTable
    {
    private static class HighScoreEntry implements Comparable<HighScoreEntry>
        {
        private final String mName;
        private final int mScore;
        private final long mTime;
        
        public HighScoreEntry(String aName, int aScore, long aTime)
            {
            mName = aName;
            mScore = aScore;
            mTime = aTime;
            }
        
        public String getName() {return mName;}
        public int getScore() {return mScore;}
        public long getTime() {return mTime;}
        
        @Override
        public int compareTo(HighScoreEntry o)
            {
            // For scores 512 and 300 the result is 300-512 < 0, so 512 sorts first. A tie never
            // returns 0, so the TreeSet keeps entries with equal score and time as separate
            // entries.
            int result = o.mScore-mScore;
            if(result == 0)
                {
                result = mTime < o.mTime? 1:-1;
                }
            return result;
            }
        
        @Override
        public boolean equals(Object aOther)
            {
            // TreeSet ordering and membership use compareTo, not this method.
            HighScoreEntry other = (HighScoreEntry)aOther;
            if(other.mScore == this.mScore) return true;
            return false;
            }
        }
    
    private final TreeSet<HighScoreEntry> mScores = new TreeSet<HighScoreEntry>();
    private final NumberFormat mScoreFormat;
    private final int SIZE = 10;
    
 
    public HighScoreTable()
        {
        mScoreFormat = NumberFormat.getInstance(Locale.US);
        mScoreFormat.setMinimumIntegerDigits(4);
        mScoreFormat.setGroupingUsed(false);
        mScores.add(new HighScoreEntry("zed",512,System.currentTimeMillis()));
        }
    
    public synchronized void addHighScore(String aName, int aScore, long aTime)
        {
        HighScoreEntry toAdd = new HighScoreEntry(aName,aScore,aTime);
        mScores.add(toAdd);
        // The 21st entry triggers a trim that keeps the first ten in sorted order, so the set
        // holds between 10 and 20 entries.
        if(mScores.size() > 2*SIZE)
            {
            int count = 0;
            Iterator<HighScoreEntry> i = mScores.iterator();
            while(i.hasNext())
                {
                HighScoreEntry hse = i.next();
                if(++count > SIZE)
                    {
                    i.remove();
                    }
                }
            }
        }
    
    public synchronized IHDSNode getHighScores()
        {
        HDSBuilder b = new HDSBuilder();
        b.pushNode("scores");
        int count = 0;
        long now = System.currentTimeMillis();
        Iterator<HighScoreEntry> i = mScores.iterator();
        while(i.hasNext())
            {
            HighScoreEntry hse = i.next();
            // Only the first ten entries are rendered; the loop still walks the rest.
            if(count++ <  SIZE)
                {
                b.pushNode("score");
                b.addNode("name",hse.getName());
                b.addNode("score",mScoreFormat.format(hse.getScore()));
                // Milliseconds since the entry's time, formatted as a period.
                long tdiff = now-hse.getTime();
                b.addNode("time",org.dorvitor.layer0.util.Utils.formatPeriod(tdiff,false));
                b.popNode();
                }
            }
        
        return b.getRoot();
        }
    
    }
