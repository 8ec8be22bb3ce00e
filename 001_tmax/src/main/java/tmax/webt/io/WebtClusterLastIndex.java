/*
 * A counter whose methods all lock the instance. setLastIndex stores one past its target, so
 * setLastIndex(4) followed by getLastIndex() returns 5.
 */
package tmax.webt.io;

class WebtClusterLastIndex {

    private int lastIndex = 0;
    
    public WebtClusterLastIndex(){
    }

    public synchronized void increaseIndex() {
        lastIndex++;
    }

    public synchronized int getLastIndex() {
        return lastIndex;
    }
    
    public synchronized void setLastIndex(int targetIndex){ 
        lastIndex = targetIndex;
        lastIndex++;
    }

}
