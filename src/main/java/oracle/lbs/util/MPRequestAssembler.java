/*
 * Collects the parts of a multi-part request that share a callback_id into one
 * MPHttpServletRequest, held in a static table until it reports complete. A background thread,
 * started when the class loads, sweeps out entries older than the request lifetime; init replaces
 * it and stopRequestRecycler stops it. Requests lacking pn or callback_id are wrapped alone and
 * never stored.
 */
package oracle.lbs.util;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import oracle.mapviewer.share.util.LogFactory;

public class MPRequestAssembler {

  private static Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.MAPCACHE_SERVER);

  private static long instanceIdCount = 0;
  /**
   * Keyed by callback_id; every compound read and write, here and in the recycler, is made inside
   * synchronized(requestTable).
   */
  private static Hashtable requestTable = new Hashtable(1000);
  /**
   * Sweeps run every 80 seconds and drop entries older than 40, so an abandoned entry lives up to
   * about 120 seconds.
   */
  private static int MAX_REQUEST_LIFE_IN_SECOND = 40;

  private static RequestRecyleThread recycler = null;

  static {
    recycler = new RequestRecyleThread(MAX_REQUEST_LIFE_IN_SECOND);
    recycler.start();
  }

  /**
   * markDead does not interrupt, so the old thread finishes its current sleep and one more sweep
   * before it exits.
   */
  public static void init() {
    if (recycler != null)
      recycler.markDead();
    recycler = new RequestRecyleThread(MAX_REQUEST_LIFE_IN_SECOND);
    recycler.start();
  }

  public static long getNextInstanceId() {
    // Postfix increment returns the old value, so the first call gives 0.
    return instanceIdCount++;
  }

  public static void stopRequestRecycler() {
    log.info("Stopping MP request recycler thread.");
    if (recycler != null)
      recycler.markDead();
    recycler = null;
  }

  public static MPHttpServletRequest processRequest(HttpServletRequest req) {
    String partNumber = req.getParameter("pn");
    String callBackId = req.getParameter("callback_id");
    if (callBackId != null && callBackId.trim().length() == 0)
      callBackId = null;
    if (partNumber == null || callBackId == null) {
      // A whitespace-only callback_id was turned into null above, so it also takes this path.
      return new MPHttpServletRequest(req, callBackId);
    }
    synchronized (requestTable) {
      MPHttpServletRequest request =
        (MPHttpServletRequest)requestTable.get(callBackId);
      // Completion is checked only after a merge, so the first part is always stored; every part
      // returns the same shared object.
      if (request == null) {
        request = new MPHttpServletRequest(req, callBackId);
        requestTable.put(callBackId, request);
      } else {
        request.mergeRequest(req);
        if (request.isComplete()) {
          // all requests have come
          requestTable.remove(callBackId);
        }
      }
      return request;
    }
  }

  // a thread to recycle bad or properly served but not deleted ones
  static class RequestRecyleThread extends Thread {
    /**
     * Written by markDead from another thread and read by run, hence volatile.
     */
    private volatile boolean stop = false;
    int maxLifeInSeconds = 30;

    public RequestRecyleThread(int timeout) {
      this.maxLifeInSeconds = timeout;
    }

    public void markDead() {
      this.stop = true;
    }

    /**
     * Interrupts are swallowed. Keys are gathered first and removed after iteration, so the table
     * is not changed mid-iteration. Exceptions are logged, so one failed sweep does not end the
     * thread.
     */
    public void run() {
      while (!stop) {
        try {
          // A 40-second lifetime gives a sleep of 40 * 1000 * 2 = 80000 ms.
          sleep(maxLifeInSeconds * 1000 * 2);
        } catch (java.lang.InterruptedException e) {
        }
        try {
          synchronized (requestTable) {
            Iterator it = requestTable.entrySet().iterator();
            ArrayList requestsToDelete = new ArrayList(10);
            while (it.hasNext()) {
              Map.Entry entry = (Map.Entry)it.next();
              MPHttpServletRequest req =
                (MPHttpServletRequest)entry.getValue();
              if (req.getAgeInSeconds() > maxLifeInSeconds) {
                requestsToDelete.add(entry.getKey());
              }
            }
            for (int i = 0; i < requestsToDelete.size(); i++) {
              requestTable.remove(requestsToDelete.get(i));
            }
          }
        } catch (Exception ex) {
          log.log(Level.WARNING, "Recycling MP requests failed.", ex);
        }
      }
    }
  }

}
