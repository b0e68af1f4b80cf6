/*
 * Periodic reporter that gathers the controller's status entries every m_interval milliseconds. It
 * nests each entry in a "StatusInfo" PropertyDB, logs it and posts it to the discovery server as a
 * type 7 "disco" message. The loop runs while the volatile currentThread field still names the
 * running thread. stopThread clears that field, and an interrupt or any other exception ends run.
 */
package com.hp.nis.discovery.agent;

import com.hp.jcore.util.PropertyDB;
import com.hp.nis.discovery.common.StatusInfo;
import com.hp.nis.tornado.txport.DAddr;
import com.hp.nis.tornado.txport.Msg;

import java.util.Iterator;
import java.util.Vector;

public class DiscoStatusMonitorThread implements Runnable {

    DomainController m_controller; // reference to controller
    /**
     * 60 * 1000 = 60000 ms, one minute.
     */
    public static final int DEFAULT_INTERVAL = 60 * 1000;   // mili seconds
    /**
     * Volatile so that a setInterval call from another thread takes effect at the next sleep.
     */
    private volatile int m_interval;                 // time interval in ms
    private volatile Thread currentThread;

    public DiscoStatusMonitorThread(DomainController controller, int interval) {
        this.m_controller = controller;
        m_interval = interval;
    }

    public void stopThread(){
        // The loop only checks this at its top, so a sleeping thread can still run for up to
        // m_interval before it ends.
        currentThread = null;
    }

    public void run() {
        Log.println("Starting Status Monitor thread ................ " + m_interval);
        try {
            // set current thread
            currentThread = Thread.currentThread();
            // start checking status
            while (currentThread == Thread.currentThread()) {
                // populate status vector
                Vector<StatusInfo> infoList = m_controller.getStatus();
                Iterator<StatusInfo> infoIter = infoList.iterator();
                PropertyDB pdb = new PropertyDB("StatusInfo");
                while (infoIter.hasNext()) {
                    StatusInfo info = infoIter.next();
                    // Each StatusInfo becomes a subkey of the one PropertyDB that is sent.
                    pdb.addSubkey(info.getAsPropertyDB());
                }
                // getStatus() builds a new list for each cycle, so clearing this one drops nothing
                // later.
                infoList.clear();

                Log.println("Status " + pdb);
                
                // send this to the server
                try {
                    Object[] payload = new Object[1];
                    payload[0] = pdb;
                    Msg msg = new Msg(new DAddr(DomainController.getDomainId()), DomainController.getSerAddr(), "disco", 7L, payload);
                    // A failed post is logged and the loop keeps running, so the next cycle tries
                    // again.
                    m_controller.getAgent().getDispatcher().postMsg(msg);
                }catch(Exception ex1){
                    Log.printError("Post Status mgs to server failed:!!!!! ", ex1);
                }
                // The sleep follows the send, so the first status goes out as soon as the thread
                // starts.
                Thread.sleep(m_interval);
            }
        } catch (InterruptedException ie) {
            Log.printError("Status Monitor thread interrupted.", ie);
        } catch (Exception ex) {
            Log.printError("Exception in Status Monitor thread", ex);
        }
    }

    public void setInterval(int interval){
        m_interval = interval;
    }
}
