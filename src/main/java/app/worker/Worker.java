/*
 * A Runnable task that can be asked to stop and be released.
 */
package app.worker;

public interface Worker extends Runnable {


    void destroy();
    void shutdown();
}
