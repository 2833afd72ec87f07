package valvirel.core.apip.spring.boot.discovery;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Provides methods to set and get current Spring Boot Context.
 */
public final class SpringBootApplicationContextAccess
{
    /**
     * The field is volatile so a context set on the startup thread is visible to readers on other
     * threads without locking.
     */
    private static volatile Object applicationContext;
    /**
     * A copy-on-write list lets listeners be added while setApplicationContext is iterating,
     * without a ConcurrentModificationException.
     */
    private static final CopyOnWriteArrayList<Runnable> APPLICATION_CONTEXT_LISTENERS = new CopyOnWriteArrayList<>();

    /**
     * The field is public and non-final, so it can be reassigned, and readers see whichever
     * provider was last assigned.
     */
    public static ApplicationContextProvider PROVIDER = new ApplicationContextProvider()
    {
        @Override
        public Object getApplicationContext()
        {
            return SpringBootApplicationContextAccess.getApplicationContext();
        }

        @Override
        public void addListener(Runnable listener)
        {
            SpringBootApplicationContextAccess.addApplicationContextListener(listener);
        }
    };

    private SpringBootApplicationContextAccess()
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Sets current Spring Boot Application context.
     * <p>
     * This method is called by instrumented Spring Boot application listener.
     *
     * @param context Spring Boot Application Context.
     */
    public static void setApplicationContext(Object context)
    {
        // The context is stored before listeners run, so a listener that calls
        // getApplicationContext sees the new value.
        applicationContext = context;

        for (Runnable listener : APPLICATION_CONTEXT_LISTENERS)
        {
            // Listeners run synchronously on the caller's thread and stay registered. An exception
            // stops the rest, and every later set notifies all of them again.
            listener.run();
        }
    }

    /**
     * Adds listener to the application context.
     *
     * @param listener listener to be called when application context has been set.
     */
    public static void addApplicationContextListener(Runnable listener)
    {
        // A listener added after the context was set is not called until the next set, so callers
        // should also check getApplicationContext.
        APPLICATION_CONTEXT_LISTENERS.add(listener);
    }

    /**
     * Gets current Spring Boot Application context.
     *
     * @return Application Context obtained from instrumented Spring Boot application listener or
     * {@code null} if the application is not ready.
     */
    public static Object getApplicationContext()
    {
        return applicationContext;
    }
}
