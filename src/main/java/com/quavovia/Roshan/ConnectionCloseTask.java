package com.quavovia.Roshan;

import java.util.TimerTask;

/**
 * Utility TimerTask for closing a connection.
 *
 */
public final class ConnectionCloseTask extends TimerTask
{

    /**
     * connection
     */
    private ConnectionThread connection;

    public ConnectionCloseTask(ConnectionThread connection)
    {
        this.connection = connection;
    }

    /**
     * run on timer task
     */
    public final void run()
    {
        // Clearing the reference after the first run makes any repeated run do nothing.
        if (connection != null)
        {
            connection.disconnect();
        }
        connection = null;
    }
}
