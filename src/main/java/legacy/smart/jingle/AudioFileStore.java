/*
 * Keeps the jingle file listing for a scanner in one shared, index-ordered map, together with the
 * free space reported for the store. The protocol parser clears the map and fills it one record
 * per index through set, and callers read it back through getIndexList and get(int). Every entry
 * is itself an AudioFileStore, and the singleton from get() acts as the handle to the map.
 */
package legacy.smart.jingle;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class AudioFileStore {
	private int index;
    public String fileName;
    public long fileSize;
    public long freeSpace;
    
    /**
     * The singleton is created lazily; the synchronized get() ensures only one is made.
     */
    private static AudioFileStore singleton = null;
    
    public synchronized static AudioFileStore get(){
    	if (singleton == null)
    		singleton = new AudioFileStore();
    	return singleton;
    }
    
    private AudioFileStore(){
    	
    }
    
 
    
    /**
     * The map is static, so every instance reads and writes the same entries. TreeMap keeps the
     * indexes in ascending order.
     */
    private static Map<Integer, AudioFileStore> map = 
    		new TreeMap<Integer,AudioFileStore>();
    
    public void clear(){
    	map.clear();
    }
    
    /**
     * A repeated index replaces the earlier entry.
     */
    public void set(int _index, String _fileName, long _fileSize){
    	AudioFileStore afs = new AudioFileStore();
    	afs.index = _index;
    	afs.fileName = _fileName;
    	afs.fileSize = _fileSize;
    	
    	map.put(_index,afs);
    }
    
    public Set<Integer> getIndexList(){
    	// This is a live view, so a later clear() or set() changes what it shows.
    	return map.keySet();
    }
    
    public AudioFileStore get(int _index){
    	// Returns null for an index that is not in the map.
    	return map.get(_index);
    }
    
    @Override
    public String toString(){
    	String s ="";
    	for(Integer i:map.keySet()){
    		AudioFileStore afs = map.get(i);
    		s += afs.index + " - " + afs.fileName + " - " + afs.fileSize + "\n";
    	}
    	// Only the instance toString is called on reports freeSpace; in practice this is the
    	// singleton that parseFreeSpace writes to.
    	s += "freeSpace: " + freeSpace;
    	return s;
    }
}
