package edu.dalremex.cse.mobilab.openworkflow.util;

/**
 * This is a class which handles uncaught exceptions. If it receives one, it writes it to standard
 * error and halts the Java interpreter.
 * <p>
 * Standard usage:
 * <ol>
 * <li>Define your application's <code>main()</code> method.</li>
 * <li>As the first call in your <code>main()</code> method, call
 * <code>FatalUncaughtExceptionHandler.register()</code>.</li>
 * <li>You are done; uncaught exceptions in any thread (even the EDT) will produce useful
 * stack-traces and not lead to zombie applications.</li>
 * </ol>
 */
public class FatalUncaughtExceptionHandler
    implements Thread.UncaughtExceptionHandler {
    /**
     * AWT reads this property, creates the named class through its no-argument constructor and
     * calls handle(Throwable) for exceptions thrown while a modal dialog runs.
     */
    private static final String MODAL_DIALOG_UNCAUGHT_EXCEPTION_HANDLER_PROPERTY =
        "sun.awt.exception.handler";

    /**
     * Register this class as the handler for uncaught exceptions. This will install it (by default)
     * as the handler for all exceptions in all threads. It will also cause this class to be used
     * for uncaught exceptions in modal dialogs.
     * <p>
     * The usual place to call this function is near the start of the application, for example
     * <code>main()</code>.
     * <p>
     * Note that this is not a singleton class -- you can have multiple instances if you wish.
     */
    public static void register() {
        // Uses the class name because AWT creates its own instance; it relies on the implicit
        // public no-argument constructor.
        System.setProperty(MODAL_DIALOG_UNCAUGHT_EXCEPTION_HANDLER_PROPERTY,
            FatalUncaughtExceptionHandler.class.getName());
        Thread.setDefaultUncaughtExceptionHandler(new FatalUncaughtExceptionHandler());
    }

    /**
     * Handle an uncaught exception. Java invokes this method (via reflection) if an uncaught
     * exception occurs during the Swing EDT.
     *
     * @param e the uncaught event to handle.
     */
    public void handle(Throwable e) {
        // The EDT path gives no thread, so the current thread is reported.
        uncaughtException(Thread.currentThread(), e);
    }

    /**
     * Handle an uncaught exception. This implements the basic policy of printing the stack-trace to
     * standard error and calling <code>Runtime.halt()</code>.
     *
     * @param t the thread that threw the event.
     * @param e the uncaught event to handle.
     */
    public void uncaughtException(Thread t, Throwable e) {
        System.err.println("Uncaught exception in thread " + t + ".");
        e.printStackTrace();
        // halt() skips shutdown hooks, so a wedged hook cannot keep a broken process alive after
        // the trace is printed.
        Runtime.getRuntime().halt(1);
    }
}
