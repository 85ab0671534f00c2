package beldalio;

/**
 * Keeps sprites on two doubly linked lists: free, walked from head through prev to tail, and used,
 * walked from usedHead (oldest) through prev to usedTail (newest).
 */
public final class ObjectPool {
	
	private Sprite head;
	private Sprite tail;
    Sprite usedHead;
    private Sprite usedTail;
	/**
	 * Both stay -1 when built from a null or empty array, so hasCapacity is false and acquire
	 * returns null.
	 */
	int capacity = -1;
	int activeCount = -1;
	
	/**
	 * Constructs an ObjectPool of sprites
	 * @param objs the sprites to chain into the free list
	 */
	public ObjectPool(Sprite[] objs)
	{ 
		if (objs != null && objs.length >= 1)
		{
			head = objs[0];
			tail = objs[objs.length-1];
			for (int i=0;i<objs.length;i++)
			{
				if (i < objs.length-1) //not at the end
					objs[i].prev = objs[i+1]; //grab the upcoming one
				else objs[i].prev = null;
				if (i > 0) //not at the head
					objs[i].next = objs[i-1]; //grab previous one
				else objs[i].next = null;
			}
			capacity = objs.length;
			activeCount = 0;
		}
	}
	
	/**
	 * Retrieves an available object and moves it to the used list
	 * @return an available object or null if the max
	 * capacity has been reached or the pool is empty
	 */
	public final Sprite acquire()
	{
		if (capacity-activeCount == 0 || head == null) return null; //full already or never existed
		//not full, hand back the head of the free list
		if (head.prev != null)
			head.prev.next = null;
		Sprite nextHead = head.prev;
		head.prev = null; //disconnect it
		if (usedTail != null)
		{
			head.next = usedTail;
			usedTail.prev = head;
		}
		usedTail = head; // move pointer up
		if (usedHead == null) usedHead = head; // set first node if available
		// Taking the last free sprite empties the list; release then makes the returned sprite
		// both head and tail.
		if (tail == head) tail = null; // take away return node if present
		Sprite returnItem = head;
		head = nextHead;
		returnItem.onAcquire();
		activeCount++;
		return returnItem;
	}
	
	/**
	 * The limit grows with traffic level but never passes capacity: level 2 allows 2*3+4 = 10
	 * active sprites.
	 */
	public final boolean hasCapacity ()
	{
		if (activeCount < (BeldaLio.trafficLevel*3+4)
				&& activeCount < capacity)
			return true;
		else return false;
	}
	
	/**
	 * Replaces the given object back in the pool so that it can be reused.
	 * This function just resets state internal to the pool, the state of a sprite it returned needs
	 * to be updated by client (position, visibility, etc)
	 * @param returnSprite instance of a sprite previously
	 * checked out via a call to acquire()
	 */
	public final void release (Sprite returnSprite)
	{
		//place back at the tail of the free list (so that it is reused LAST)
        //this will unlink properly even if head is passed in
        if (returnSprite.next != null)
            returnSprite.next.prev = returnSprite.prev; // assign newer prev to older prev
        if (returnSprite.prev != null)
            returnSprite.prev.next = returnSprite.next;
        
		if (usedHead == returnSprite) usedHead = returnSprite.prev; //move up
        if (usedTail == returnSprite) usedTail = returnSprite.next; //move down
		// Callers walking the used list must read prev before calling release, since it is cleared
		// here.
		returnSprite.prev = null; //disconnect
		if (head == null)
		{
			head = returnSprite;
			head.next = null;
		}
		if (tail != null)
		{
			returnSprite.next = tail;
			tail.prev = returnSprite;
		}
		else returnSprite.next = null;
		tail = returnSprite;
		returnSprite.onReset();
		activeCount--;
	}
}
