/*
 * Receives the application-ready callback and stores its context in
 * SpringBootApplicationContextAccess, which then runs the registered listeners.
 */
package valvirel.core.apip.spring.boot.discovery;

import valvirel.core.trampolines.SpringBootApplicationStartTrampoline;

public class SpringBootApplicationStartTrampolineImpl extends SpringBootApplicationStartTrampoline
{
    @Override
    protected void onApplicationReadyImpl(Object runListener, Object context, Object duration)
    {
        SpringBootApplicationContextAccess.setApplicationContext(context);
    }
}
