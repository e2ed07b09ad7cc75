package com.quavovia.Roshan;

import java.util.TimerTask;

import unnamed.ContactList;

/**
 * Control flow of polling thread
 *
 */
public final class PollTask extends TimerTask
{

    /**
     * Reference to forward thread control to
     */
    private ContactList session;

    /**
     * Reference to processor layer
     */
    private DeviceInfo owner;
    /*
     * Run indicator
     */
    private boolean active = false;

    /**
     * Keeps polling once the first pass is done
     */
    private boolean keepPolling = false;

    /**
     * Running indicator
     */
    private volatile boolean running = false;

    /**
     * basic constructor
     * 
     * @param session
     * @param owner
     * @param keepPolling
     */
    public PollTask(ContactList session, DeviceInfo owner, boolean keepPolling)
    {
        super();
        this.session = session;
        this.owner = owner;
        this.keepPolling = keepPolling;
    }

    /*
     * run on timer task
     */
    public final void run()
    {
        // Set before the loop so the first pass can decide whether to keep going; cancel() clears
        // it to end the loop.
        running = true;
        session.polling = true;
        session.startPolling();
        // The first pass always runs inactive and posts event 2. After it the task returns if
        // keepPolling is false, or switches to active polling if it is true.
        while (true)
        {
            if (active)
            {
                owner.postEvent(64);
                // there are none waiting
                if (ContactList.pendingCount == 0)
                {
                    try
                    {
                        // Nothing pending: poll again every 2 seconds.
                        Thread.sleep(2000);
                    }
                    catch (Exception ignore)
                    {
                    }
                    //there are waiting activities
                } else if (ContactList.pendingReset)
                {
                    try
                    {
                        Thread.sleep(1500);
                    }
                    catch (Exception ignore)
                    {
                    }
                    // After the 1.5 second pause the pending state is cleared, so the next pass
                    // sleeps 2 seconds unless new work arrives.
                    ContactList.pendingReset = false;
                    ContactList.pendingCount = 0;
                } else
                {
                    try
                    {
                        // Work is pending without a reset: poll again after 100 ms.
                        Thread.sleep(100);
                    }
                    catch (Exception ignore)
                    {
                    }
                }
                //wait for activation
            } else
            {
                owner.postEvent(2);
                try
                {
                    Thread.sleep(500);
                }
                catch (Exception ignore)
                {
                }
            }
            // is it running?
            if (running)
            {
                // should polling go on?
                if (keepPolling)
                {
                    active = true;
                } else {
                    return;
                }
            }
            // Ends the loop once cancel() clears running or the session clears its polling flag.
            if(!(session.polling && running)) {
                return;
            }
        }
    }

    /**
     * Stop polling thread
     * 
     * @return true
     */
    public final boolean cancel()
    {
        // Only clears flags. The loop notices on its next check, after its current sleep.
        running = false;
        ContactList.pendingCount = 0;
        return true;
    }
}
