/*
 * Checked exception that the native trace calls throw, optionally carrying a failure message.
 */
package com.ti.xds560trace;

public class JTraceException extends java.lang.Exception
{
    public JTraceException()
    {
        super();
    }

    public JTraceException(String txt)
    {
        super(txt);
    }
}
