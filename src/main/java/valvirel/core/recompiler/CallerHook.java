/*
 * A hook that decides which calling classes it applies to. Calls from the hook's own class are
 * refused, and so is any caller whose slash-form name starts with a prefix added through
 * rejectCaller. A null caller or an empty reject list accepts every other caller.
 */
package valvirel.core.recompiler;

import java.util.ArrayList;

class CallerHook
extends Hook
{
    private ArrayList<String> rejectList;

    CallerHook(String hookClass, String hookMethod, String hookDescriptor)
    {
        super(hookClass, hookMethod, hookDescriptor);
    }

    void rejectCaller(String callerPrefix)
    {
        // Dotted prefixes are converted so they compare with slash names; "com.foo." becomes
        // "com/foo/".
        callerPrefix = callerPrefix.replace('.', '/');
        if (rejectList == null)
        {
            // Created on first use, so hooks without rejections keep a null list.
            rejectList = new ArrayList<>(4);
        }
        if (!rejectList.contains(callerPrefix))
        {
            rejectList.add(callerPrefix);
        }
    }

    boolean acceptCaller(String callerClass)
    {
        // The self check runs first, so even with no reject list the hook's own class is refused.
        if (hookClassName.getSlashName().equals(callerClass)) // reject self-caller
        {
            return false;
        }
        else if (rejectList == null || callerClass == null)
        {
            return true;
        }
        else
        {
            for (int i = 0, len = rejectList.size(); i < len; i++)
            {
                String rejectPrefix = rejectList.get(i);
                // Matching is plain text, so a prefix "com/foo" also refuses "com/foobar/X".
                if (callerClass.startsWith(rejectPrefix))
                {
                    return false;
                }
            }
            return true;
        }
    }
}
