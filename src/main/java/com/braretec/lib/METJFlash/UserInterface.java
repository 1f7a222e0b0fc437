package com.braretec.lib.METJFlash;

/**
 * Progress callbacks from METJFlash. sendingMetlet is the only point where the caller can stop
 * flashing, and a stop makes flash return normally instead of throwing.
 */
public interface UserInterface {

    /**
     * Called before bootloader initialization.
     */
    public void initializingBootloader();

    /**
     * Called after successful bootloader initialization.
     */
    public void initializedBootloader();

    /**
     * Called before sending a metlet.
     *
     * @param metletNumber number of the metlet in its group (starting from 1)
     * @param metletCount  number of metlets in the group
     * @return true if the flashing process should be stopped
     */
    public boolean sendingMetlet(int metletNumber, int metletCount);

    /**
     * Called when a metlet is about to be resent if bootloader responds with CRC error.
     */
    public void retryingMetlet();

    /**
     * Called before flushing the incoming receive buffer.
     */
    public void flushingRecvBuffer();

    /**
     * Called after the incoming receive buffer has been flushed.
     */
    public void flushedRecvBuffer();

}
