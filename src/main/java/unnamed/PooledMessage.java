package unnamed;

/**
 * A message holding a code and two data objects, recycled through a pool.
 */
class PooledMessage{

    /**
     * Pool maximum value
     */
    private static final int POOL_MAX_SIZE = 20;
    
    /**
     * Pool of recycled objects
     */
    private static Pools.SynchronizedPool<PooledMessage> pool = new Pools.SynchronizedPool<PooledMessage>(POOL_MAX_SIZE);
    
    /** 
     * User-defined message code so that the recipient can identify 
     * what this message is about.
     */
    int what;
    
    /**
     * An arbitrary object to send to the recipient.
     */
    public Object obj;
    
    /**
     * A second arbitrary object to send to the recipient.
     */
    public Object obj2;

    /**
     * Instances are created through obtain.
     */
    private PooledMessage(){
    }
    
    /**
     * Return a Message instance to the global pool.  
     * You MUST NOT touch the Message after calling this function -- it has effectively been
     * freed.
     */
    public void recycle() {
        // Clears the references before release, so a pooled message does not keep the caller's
        // objects alive.
        what = -1;
        obj = null;
        obj2 = null;
        
        pool.release(this);
    }
    
    static PooledMessage obtain(int what, Object obj) {
        return obtainWithObj2(what, obj, null);
    }

    /**
     * @return a Message instance from the global pool, or a new one if the pool is empty.
     */
    static PooledMessage obtainWithObj2(int what, Object obj, Object obj2){
        // A null result means the pool is empty, and a fresh instance is made. All three fields
        // are then assigned, so nothing from an earlier use carries over.
        PooledMessage msg =  pool.acquire();
        if (msg == null) {
            msg = new PooledMessage();
        }
        
        msg.what = what;
        msg.obj = obj;
        msg.obj2 = obj2;
        
        return msg;
    }
}
