/*
 * Holds a participant's id, key and optional key signature in public final fields.
 */
package de.ixnelin.dc.common;

public class Participant {
    public final String id;
    public final byte[] key;
    /** If verified, signature of key */
    public final byte[] signature; 
    
    public Participant(String id, byte[] key, byte[] signature){
        this.id = id;
        this.key = key;
        this.signature = signature;
    }
    
    /**
     * Identity is the id alone, so participants with the same id but different keys or signatures
     * are equal and hash alike.
     */
    public boolean equals(Object obj) {
        return (obj instanceof Participant) && ((Participant)obj).id.equals(id);
    }
    
    public int hashCode() {
        return id.hashCode();
    }
    
    public String toString() {
        return "Participant("+id+")";
    }
}
