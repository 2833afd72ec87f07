package valvirel.core.apip.spring.boot.discovery;

/**
 * Application context access API.
 */
public interface ApplicationContextProvider
{
    /**
     * Gets current Spring Boot Application context.
     *
     * @return Application Context obtained from instrumented Spring Boot application listener or
     * {@code null} if the application is not ready.
     */
    Object getApplicationContext();

    /**
     * Adds listener to the application context.
     *
     * @param listener listener to be called when application context has been set.
     */
    void addListener(Runnable listener);
}
