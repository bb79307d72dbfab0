/*
 * Runnable base for background work. run records the executing thread, then calls execute and
 * swallows InterruptedException; subclasses such as HttpTask check the cancelled flag.
 */
package app.play.http;

import java.util.concurrent.atomic.AtomicBoolean;

public class BaseTask implements Runnable
{
    public final AtomicBoolean cancelled = new AtomicBoolean(false);

    public Thread thread;

    // Subclasses supply the actual work.
    public void execute() throws InterruptedException
    {
        // The base version throws NullPointerException, so every subclass must override execute.
        throw null;
    }

    @Override
    public void run() {
        thread = Thread.currentThread();
        try {
            execute();
        } catch (InterruptedException ie) {
        }
    }

}
